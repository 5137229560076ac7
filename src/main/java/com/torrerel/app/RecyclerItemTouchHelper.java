/*
 * Swipe callback for the site list. While a row is swiped it moves only that row's foreground
 * view, and it hands the finished swipe to a listener. Every drawing and selection hook casts the
 * holder to SitesListAdpater.MyViewHolder and passes its viewForeground to the default
 * ItemTouchHelper UI utility, so the row's background stays in place. onSwiped forwards the
 * holder, direction and adapter position to the RecyclerItemTouchHelperListener, which
 * ListingActivity implements.
 */
package com.torrerel.app;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchHelper
        extends ItemTouchHelper.SimpleCallback {
    private int count;
    private RecyclerItemTouchHelperListener listener;

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener,int count) {
        super(dragDirs, swipeDirs);
        this.count=count;
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper calls this with a null holder when the interaction goes idle, so the
        // cast runs only for a real selection.
        if (viewHolder != null) {
            final RelativeLayout foregroundView = ((SitesListAdpater.MyViewHolder) viewHolder).viewForeground;

            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

  @Override
  public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
      if (recyclerView.getAdapter().getItemCount()==0);
        final RelativeLayout foregroundView = ((SitesListAdpater.MyViewHolder) viewHolder).viewForeground;

        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets the foreground view's translation when the swipe and its animation end.
        final RelativeLayout foregroundView = ((SitesListAdpater.MyViewHolder) viewHolder).viewForeground;

        getDefaultUIUtil().clearView(foregroundView);
    }
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final RelativeLayout foregroundView = ((SitesListAdpater.MyViewHolder) viewHolder).viewForeground;

        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Returns true, but ListingActivity passes drag flags of 0, so no move ever starts.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return true;
    }
    @Override
    public int convertToAbsoluteDirection (int flags, int layoutDirection)
    {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Reads the adapter position at swipe time, so it matches the adapter's current contents.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }




}
