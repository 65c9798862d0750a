/*
 * Lists the user's linked vehicles in a RecyclerView. Each row shows name, registration, an icon
 * and status badges for manual or automatic mode, silent or active notifications, a service-mode
 * countdown and an inactive marker. Binding copies fields of a GTVehicleLinkInfo into the row
 * through one setup method per badge, each choosing text, tint, icon or visibility from a single
 * field. A tap stores the link in GTHelper.vehicleLinkSelected and navigates to the
 * "LinkedVehicleInfo" screen, which reads it from there. Icons are requested from VehicleManager
 * on each bind and are not cached on the link.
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
import com.quavano.driver_id.Managers.ColorManager;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

// 
// LinkedVehicleInformation Adapter
// 
// [VehicleIcon]           Make
//                         Reg
// [Manual / Automatic] [Silent / Notifications]
// 
public class SettingsLinkedVehicleRecyclerAdapter extends RecyclerView.Adapter<SettingsLinkedVehicleRecyclerAdapter.ViewHolder>
{
    /**
     * Public list of links; getItemCount treats null as no rows.
     */
    public List<GTVehicleLinkInfo> links;

    private LayoutInflater inflator;
    /**
     * Used by the mode and notification badges to look up tints and drawables.
     */
    private Context con;
    private FragmentNavigationActivity navigationActivity;

    public SettingsLinkedVehicleRecyclerAdapter(Context context, List<GTVehicleLinkInfo> links, FragmentNavigationActivity nav)
    {
        this.inflator = LayoutInflater.from(context);
        this.links = links;
        this.con = context;
        this.navigationActivity = nav;
    }

    @Override
    public SettingsLinkedVehicleRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflator.inflate(R.layout.recycler_item_linked_vehicle_list, parent, false);
        SettingsLinkedVehicleRecyclerAdapter.ViewHolder viewHolder = new SettingsLinkedVehicleRecyclerAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SettingsLinkedVehicleRecyclerAdapter.ViewHolder holder, int position)
    {
        final GTVehicleLinkInfo link = links.get(position);

        // Text Boxes
        holder.txtCarMake.setText(link.vehicleName);
        holder.txtReg.setText(link.vehicleReg);

        // Each setup call sets its own views in both of its branches, so a recycled row keeps no
        // badge state from the link it showed before.
        setUpIcon(holder, link);

        setUpMode(holder, link.isManual);

        setUpNotification(holder, link.isSilent);

        setUpService(holder, link.serviceMode);

        setUpDidInactive(holder, link.isInactive);

        // Events
        holder.conMain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sets the link that was selected so other views + actions can access it
                GTHelper.getInstance().vehicleLinkSelected = link;
                navigationActivity.navigateTo("LinkedVehicleInfo");
            }
        });
    }

    private void setUpIcon(final ViewHolder holder, final GTVehicleLinkInfo link)
    {
        // A new manager is made on each bind, and a row that is rebound often starts a request
        // each time, since the bitmap is not stored on the link.
        VehicleManager vehicleManager = new VehicleManager();
        // The row remembers the link it shows, and drops the previous link's icon, so that a
        // late icon for a link it showed before is not put on it.
        holder.imgCarIcon.setTag(link);
        holder.imgCarIcon.setImageDrawable(null);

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
                        // Scaled to a fixed 150 by 150 pixels regardless of source size, so the
                        // aspect ratio is not kept.
                        Bitmap vehicleIcon = Bitmap.createScaledBitmap(result, 150, 150, false);

                        // Show icon
                        if (holder.imgCarIcon.getTag() == link) holder.imgCarIcon.setImageBitmap(vehicleIcon);
                    }
                    catch (Exception e)
                    {
                        // A failure is only logged; the row stays without an icon.
                        Log.d("GET VEHICLE ICON ERROR", e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String message)
            {
                // Request errors are only logged; the icon stays cleared from the bind.
                Log.d("GET VEHICLE ICON ERROR", message);
            }
        };

        // The link's vehicleIcon field fills the same argument that the vehicle list fills with an
        // icon URL.
        vehicleManager.getVehicleIcon(iconCallback, link.vehicleIcon);
    }

    /**
     * Manual rows get the purple tint and the icon_face drawable, and automatic rows get the blue
     * tint and the icon_smallai drawable. Both branches set text, tint and image, so recycling
     * leaves nothing stale.
     */
    private void setUpMode(final ViewHolder holder, boolean isManual)
    {
        ColorManager colorManager = ColorManager.getInstance();

        if(isManual)
        {
            holder.txtMode.setText(R.string.txt_manual);
            holder.conMode.setBackgroundTintList(colorManager.getPurpleTintColour(con));
            holder.imgMode.setImageDrawable(con.getDrawable(R.drawable.icon_face));
            
        }
        else
        {
            holder.txtMode.setText(R.string.txt_automatic);
            holder.conMode.setBackgroundTintList(colorManager.getBlueTintColour(con));
            holder.imgMode.setImageDrawable(con.getDrawable(R.drawable.icon_smallai));
        }
    }

    /**
     * Silent rows get the red tint and silent icon, and active rows get the yellow tint and
     * notification icon, with the same full reset in each branch.
     */
    private void setUpNotification(final ViewHolder holder, boolean isSilent)
    {
        ColorManager colorManager = ColorManager.getInstance();

        if(isSilent)
        {
            holder.txtNotification.setText(R.string.txt_silent);
            holder.conNotification.setBackgroundTintList(colorManager.getRedTintColour(con));
            holder.imgNotification.setImageDrawable(con.getDrawable(R.drawable.icon_silent));
            
        }
        else
        {
            holder.txtNotification.setText(R.string.txt_active);
            holder.conNotification.setBackgroundTintList(colorManager.getYellowTintColour(con));
            holder.imgNotification.setImageDrawable(con.getDrawable(R.drawable.icon_notification));
        }
    }

    /**
     * GONE rather than INVISIBLE, so the marker's space collapses when the link is not inactive.
     */
    private void setUpDidInactive(final ViewHolder holder, boolean isInactive)
    {
        if(isInactive)
        {
            holder.conDisarmed.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.conDisarmed.setVisibility(View.GONE);
        }
        
    }

    /**
     * The badge shows the time left until serviceMode, truncated to whole minutes and split into
     * hours and minutes.
     */
    private void setUpService(final ViewHolder holder, Date serviceMode)
    {
        Date currentDate = Calendar.getInstance().getTime();

        if (serviceMode != null)
        {
            holder.conServiceMode.setVisibility(View.VISIBLE);

            // Example: a serviceMode 90 minutes ahead gives a diff of 5,400,000 ms, so minutes is
            // 90, hours is 1 and the remaining minutes are 30, giving "Service Mode 1h 30m".
            long diff = serviceMode.getTime() - currentDate.getTime();
            long minutes = diff /1000 / 60;
            long hours = minutes / 60;

            minutes = minutes % 60;

            String txt = "Service Mode ";

            // Zero parts are left out: exactly 2 hours shows "Service Mode 2h ", and under a
            // minute left shows just "Service Mode ". A past date gives negative parts, such as
            // "-1h -30m" for 90 minutes ago.
            if (hours != 0)
            {
                txt += hours + "h ";
            }

            if (minutes != 0)
            {
                txt += minutes + "m";
            }

            holder.txtService.setText(txt);
        }
        else
        {
            // With no service date, the badge is removed from the layout.
            holder.conServiceMode.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        if (links != null)
        {
            return links.size();
        }
        else
        {
            return 0;
        }
    }

    public GTVehicleLinkInfo getItem(int id)
    {
        return links.get(id);
    }

    /**
     * Holds the row's views, which are looked up once when the item is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        // Images
        ImageView imgCarIcon;
        ImageView imgNotification;
        ImageView imgMode;

        // Text Views
        TextView txtReg;
        TextView txtCarMake;
        TextView txtMode;
        TextView txtNotification;
        TextView txtService;
        TextView txtDisarmed;

        // Containers
        ConstraintLayout conMain;
        ConstraintLayout conMode;
        ConstraintLayout conNotification;
        ConstraintLayout conServiceMode;
        ConstraintLayout conDisarmed;

        ViewHolder(View itemView)
        {
            super(itemView);

            // Images
            imgCarIcon = itemView.findViewById(R.id.img_carIcon);
            imgNotification = itemView.findViewById(R.id.img_notification);
            imgMode = itemView.findViewById(R.id.img_mode);

            // Text Views
            txtCarMake = itemView.findViewById(R.id.txt_carMake);
            txtReg = itemView.findViewById(R.id.txt_reg);
            txtMode = itemView.findViewById(R.id.txt_mode);
            txtNotification = itemView.findViewById(R.id.txt_notification);
            txtService = itemView.findViewById(R.id.txt_service);
            txtDisarmed = itemView.findViewById(R.id.txt_disarmed);

            // Containers
            conMode = itemView.findViewById(R.id.con_mode);
            conNotification = itemView.findViewById(R.id.con_notification);
            // The tap target comes from the scr_main id, and onBindViewHolder hangs its click
            // listener on it.
            conMain = itemView.findViewById(R.id.scr_main);
            conServiceMode = itemView.findViewById(R.id.con_service);
            conDisarmed = itemView.findViewById(R.id.con_disarmed);
        }
    }
}
