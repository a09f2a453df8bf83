package com.rallazo.simpleadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;

/**
 * Delegates click actions from viewholders
 */
class ClickListenerHelper implements View.OnClickListener, View.OnLongClickListener {

    // We need to keep track of the clickable viewholders, in order to delegate the click actions
    // to their own viewholders
    private HashMap<View, RecyclerView.ViewHolder> mClickableViews = new HashMap<>();

    private SimpleAdapter mAdapter;

    ClickListenerHelper(SimpleAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * One listener instance serves every holder, so the map is how a clicked item view finds its
     * holder. A holder is registered once, when it is created.
     */
    public void addClickListeners(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.itemView.setOnLongClickListener(this);
        mClickableViews.put(viewHolder.itemView, viewHolder);
    }

    @Override
    public void onClick(View v) {
        mAdapter.handleItemClick(v, mClickableViews.get(v));
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long click as consumed, so no normal click follows it.
        return mAdapter.handleItemLongClick(v, mClickableViews.get(v));
    }
}
