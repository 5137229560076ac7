/*
 * Adapts a shared List of Site into swipeable rows. Each created row keeps its name text and both
 * layers in MyViewHolder, and binding writes only the site name. removeItem and restoreItem change
 * the list the caller holds, then tell RecyclerView which position changed, so only that row
 * animates.
 */
package com.torrerel.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the saved sites. Each row shows the site's name on a foreground that a swipe slides
 * away, uncovering the background beneath it. The list is the one ListingActivity holds.
 */
public class SitesListAdpater extends RecyclerView.Adapter<SitesListAdpater.MyViewHolder> {
    private Context context;
    private List<Site> sitesList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public RelativeLayout viewBackground, viewForeground;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            viewBackground = view.findViewById(R.id.view_background);
            viewForeground = view.findViewById(R.id.view_foreground);
        }
    }

    public SitesListAdpater(Context context, List<Site> sitesList) {
        this.context = context;
        this.sitesList = sitesList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView add the row itself while the row
        // still takes the parent's layout parameters.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.site_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.name.setText(sitesList.get(position).site_name);
    }

    @Override
    public int getItemCount() {
        return sitesList.size();
    }

    public void removeItem(int position) {
        // The list changes before the notify call, because RecyclerView then asks getItemCount and
        // rebinds rows, and those must already see the new size.
        sitesList.remove(position);
        notifyItemRemoved(position);
    }

    public void restoreItem(Site item, int position) {
        // The position must lie from 0 to the current size. Restoring at the position a removal
        // used puts the site back where it was.
        sitesList.add(position, item);
        notifyItemInserted(position);
    }
}
