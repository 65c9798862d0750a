/*
 * Shows vehicles in a RecyclerView with registration, name and an icon, and turns a tap into a
 * navigation step. The tapped vehicle is put in GTHelper.vehicleToLink, and the activity then
 * moves to the "LinkBluetoothSelect" screen, which can read it from there. Icons are fetched
 * through VehicleManager on first bind, scaled, and kept on the vehicle object, so later binds of
 * the same vehicle use the cached bitmap with no new request. Each row's image view is tagged with
 * its vehicle, so a reply that arrives after the row was reused is dropped.
 */
package com.quavano.driver_id.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

import java.util.List;

public class LinkVehicleRecyclerAdapter extends RecyclerView.Adapter<LinkVehicleRecyclerAdapter.ViewHolder>
{
    /**
     * Public list backing the rows; getItemCount returns zero when it is null.
     */
    public List<GTVehicle> vehicles;

    private LayoutInflater inflator;
    private Context con;
    /**
     * Receives the navigateTo call on a tap; it is used inside the click handler, not at bind
     * time.
     */
    private FragmentNavigationActivity navigationActivity;

    public LinkVehicleRecyclerAdapter(Context context, List<GTVehicle> vehicles, FragmentNavigationActivity navigationActivity)
    {
        this.inflator = LayoutInflater.from(context);
        this.vehicles = vehicles;
        this.navigationActivity = navigationActivity;
    }

    @Override
    public LinkVehicleRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflator.inflate(R.layout.recycler_item_vehicle_list, parent, false);
        LinkVehicleRecyclerAdapter.ViewHolder viewHolder = new LinkVehicleRecyclerAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final LinkVehicleRecyclerAdapter.ViewHolder holder, int position)
    {
        final GTVehicle vehicle = vehicles.get(position);

        final GTHelper helper = GTHelper.getInstance();

        // Text Views
        holder.txtReg.setText(vehicle.getVehicleRegistration());
        holder.txtMake.setText(vehicle.getName());
        
        // Events
        holder.conMain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Set before navigating, so the next screen finds the choice already in place.
                helper.vehicleToLink = vehicle;

                navigationActivity.navigateTo("LinkBluetoothSelect");
            }
        });

        setUpIcon(holder, vehicle);
    }

    private void setUpIcon(final ViewHolder holder, final GTVehicle vehicle)
    {
        // A new manager is made on each bind, and the request it starts is tied only to the
        // callback below.
        VehicleManager vehicleManager = new VehicleManager();
        // The row remembers the vehicle it shows, so that a late icon for a vehicle it showed
        // before is not put on it.
        holder.imgVehicleIcon.setTag(vehicle);

        if (vehicle.vehicleIcon != null)
        {
            holder.imgVehicleIcon.setImageBitmap(vehicle.vehicleIcon);
        }
        else
        {
            // The previous vehicle's icon goes until this one's arrives.
            holder.imgVehicleIcon.setImageDrawable(null);
            // Get Vehicle Icon Bitmap
            APIClient.ItemCallback<Bitmap> iconCallback = new APIClient.ItemCallback<Bitmap>()
            {
                @Override
                public void onResult(Bitmap result)
                {
                    if (result != null)
                    {
                        try
                        {                        
                            // Every icon is scaled to 150 by 150 pixels without filtering,
                            // whatever its source size.
                            Bitmap vehicleIcon = Bitmap.createScaledBitmap(result, 150, 150, false);
    
                            // Store icon
                            vehicle.vehicleIcon = vehicleIcon;
    
                            // The identity check against the tag drops the bitmap when the row now
                            // shows another vehicle. The cache above is filled either way, so that
                            // vehicle's next bind shows the icon at once.
                            if (holder.imgVehicleIcon.getTag() == vehicle) holder.imgVehicleIcon.setImageBitmap(vehicleIcon);
                        }
                        catch (Exception e)
                        {
                            // Scaling errors are logged by message only and leave the row blank.
                            Log.d("GET VEHICLE ICON ERROR", e.getMessage());
                        }
                    }
                }
    
                @Override
                public void onError(String message)
                {
                    // Errors are only logged, with no retry; the row stays without an icon.
                    Log.d("GET VEHICLE ICON ERROR", message);
                }
            };
    
            // The address comes from the vehicle; a null result makes the callback do nothing, so
            // the row stays blank.
            vehicleManager.getVehicleIcon(iconCallback, vehicle.getVehicleIconURL());
        }
    }

    @Override
    public int getItemCount()
    {
        if (vehicles != null)
        {
            return vehicles.size();
        }
        else
        {
            return 0;
        }
    }

    public GTVehicle getItem(int id)
    {
        return vehicles.get(id);
    }

    /**
     * Caches the row's views once per inflated item, so binds avoid repeated findViewById lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView txtMake;
        TextView txtReg;
        ImageView imgVehicleIcon;

        ConstraintLayout conMain;

        ViewHolder(View itemView)
        {
            super(itemView);

            txtMake = itemView.findViewById(R.id.txt_carMake);
            txtReg = itemView.findViewById(R.id.txt_carReg);

            imgVehicleIcon = itemView.findViewById(R.id.img_carIcon);

            conMain = itemView.findViewById(R.id.con_vehicle);
        }
    }
}
