/*
 * Lists Bluetooth devices in a RecyclerView and lets a tap on a row toggle whether that device is
 * selected, which a tick image shows. With no vehicle link passed in, the selection lives in the
 * shared GTHelper bluetoothDevicesList. With a link, it lives in the matching vehicle link inside
 * the helper's user settings, which are stored after each tap. Binding reads the same source to
 * decide the tick, so a row that is rebound later shows what earlier taps left.
 */
package com.quavano.driver_id.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

import java.util.List;

public class LinkBluetoothRecyclerAdapter extends RecyclerView.Adapter<LinkBluetoothRecyclerAdapter.ViewHolder>
{
    /**
     * Public, and read directly by getItemCount and getItem; getItemCount treats null as zero
     * rows, while binding and getItem index it directly.
     */
    public List<GTBluetoothDevice> devices;

    private LayoutInflater inflator;
    private Context con;
    /**
     * Chooses where selections are kept: null means the helper's global list, and anything else
     * means a vehicle link. The click handler replaces it with the settings' own entry for the
     * same registration.
     */
    private GTVehicleLinkInfo vehicleInfo;

    public LinkBluetoothRecyclerAdapter(Context context, List<GTBluetoothDevice> devices, GTVehicleLinkInfo vehicleInfo)
    {
        this.inflator = LayoutInflater.from(context);
        this.devices = devices;
        this.con = context;
        this.vehicleInfo = vehicleInfo;
    }

    @Override
    public LinkBluetoothRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflator.inflate(R.layout.recycler_item_bluetooth_list, parent, false);
        LinkBluetoothRecyclerAdapter.ViewHolder viewHolder = new LinkBluetoothRecyclerAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final LinkBluetoothRecyclerAdapter.ViewHolder holder, int position)
    {
        final GTBluetoothDevice device = devices.get(position);

        final GTHelper helper = GTHelper.getInstance();

        // Text Views
        holder.txtName.setText(device.name);
        
        // Image Views
        GTBluetoothDevice foundDevice;
        
        // Devices are matched by address, so a different object for the same device still gets a
        // tick.
        if (vehicleInfo != null)
        {
             foundDevice =  vehicleInfo.linkedBluetoothDevices.stream().filter(x -> x.address.equals(device.address)).findFirst().orElse(null);
        }
        else
        {
            foundDevice =  helper.bluetoothDevicesList.stream().filter(x -> x.address.equals(device.address)).findFirst().orElse(null);
        }

        if (foundDevice != null)
        {
            holder.imgTick.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.imgTick.setVisibility(View.INVISIBLE);
        }

        // The handler captures holder and device at bind time and sets the tick itself instead of
        // asking for a rebind.
        holder.conMain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (vehicleInfo == null)
                {
                    // Here contains and remove use the list's equality test on the device object,
                    // not the address match used at bind.
                    if (helper.bluetoothDevicesList.contains(device))
                    {
                        helper.bluetoothDevicesList.remove(device);
                        holder.imgTick.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        helper.bluetoothDevicesList.add(device);
                        holder.imgTick.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // The link is looked up again in the stored settings by registration, so edits
                    // land on the settings' entry, which may be a different object from the one
                    // the adapter was given.
                    GTVehicleLinkInfo linkInfo = helper.userSettings.vehicleInfoLinks.stream().filter(x -> x.vehicleReg.equals(vehicleInfo.vehicleReg)).findFirst().orElse(null);

                    // Matching by address means a removal takes out the stored entry even when it
                    // is a different object from the row's device.
                    GTBluetoothDevice foundDevice =  linkInfo.linkedBluetoothDevices.stream().filter(x -> x.address.equals(device.address)).findFirst().orElse(null);

                    if (foundDevice != null)
                    {
                        linkInfo.linkedBluetoothDevices.remove(foundDevice);
                        holder.imgTick.setVisibility(View.INVISIBLE);
                    }
                    else
                    {                        
                        linkInfo.linkedBluetoothDevices.add(device);
                        holder.imgTick.setVisibility(View.VISIBLE);
                    }

                    helper.checkRetrievedSettings(con);

                    // From here on, binds and taps read the settings' entry, which keeps the tick
                    // in line with what is saved.
                    vehicleInfo = linkInfo;
                    helper.storeUserSettings(con);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        if (devices != null)
        {
            return devices.size();
        }
        else
        {
            return 0;
        }
    }

    public GTBluetoothDevice getItem(int id)
    {
        return devices.get(id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView txtName;

        ConstraintLayout conMain;

        ImageView imgTick;

        ViewHolder(View itemView)
        {
            super(itemView);

            txtName = itemView.findViewById(R.id.txt_bluetoothName);

            imgTick = itemView.findViewById(R.id.img_tick);

            conMain = itemView.findViewById(R.id.con_bluetooth);
        }
    }
}
