package com.rallazo.simpleadapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A generic adapter which handles the most cases
 *
 * @param <I> the type of the displayed data items
 */
public abstract class SimpleAdapter<I, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private AppCompatActivity mActivity;

    // Listener
    private ItemClickListener<I> mItemClickListener;
    private ItemLongClickListener<I> mItemLongClickListener;

    // Data
    private List<I> mItems;

    // Helper
    private ClickListenerHelper mClickListenerHelper;

    public SimpleAdapter(AppCompatActivity activity) {
        this(activity, new ArrayList<I>());
    }

    public SimpleAdapter(AppCompatActivity activity, List<I> items) {
        mActivity = activity;
        mItems = items;
        mClickListenerHelper = new ClickListenerHelper(this);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params but is not attached to, because RecyclerView
        // attaches item views itself.
        VH vh = createViewHolder(LayoutInflater.from(mActivity).inflate(getLayoutResource(viewType), parent, false), viewType);
        // Listeners are added at creation rather than at binding, so each holder is registered
        // once however often it is rebound.
        mClickListenerHelper.addClickListeners(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bind(holder, getItem(position));
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // The super call runs the two-argument onBindViewHolder, so the full bind always runs
        // before the payload bind.
        super.onBindViewHolder(holder, position, payloads);
        bind(holder, getItem(position), payloads);
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
        unbind(holder);
    }

    /**
     * Override this method to provide more custom view holders
     *
     * @param v        the view
     * @param viewType the view type
     * @return the viewholder created from this view
     */
    protected abstract VH createViewHolder(View v, int viewType);

    /**
     * Override this to unbind yourself from recycled viewholders
     *
     * @param holder the recycled viewholder
     */
    protected void unbind(VH holder) {
        // Do nothing by default
    }

    /**
     * Override this method for binding the data to the view, called from {@link SimpleAdapter#onBindViewHolder(RecyclerView.ViewHolder, int)}
     *
     * @param holder the viewholder
     * @param item   the data
     */
    protected abstract void bind(VH holder, I item);

    /**
     * Runs after the full bind on every payload bind. Does nothing by default.
     */
    protected void bind(VH holder, I item, List<Object> payloads) {

    }

    /**
     * Get the layout res of the view holder
     *
     * @param viewType the view type
     * @return the layout res
     */
    protected abstract int getLayoutResource(int viewType);

    @Override
    public int getItemCount() {
        // A null list counts as empty here. The data methods below need a non-null list.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Handle presses
     *
     * @param view       the view
     * @param viewHolder the viewholder
     */
    public void handleItemClick(View view, RecyclerView.ViewHolder viewHolder) {
        if (mItemClickListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            // The position is read at click time because the holder's position can change after it
            // was bound. A holder on its way out has none.
            I item = getItem(viewHolder.getAdapterPosition());
            mItemClickListener.onItemClick(view, item);
        }
    }

    /**
     * Handle long presses
     *
     * @param view       the view
     * @param viewHolder the viewholder
     */
    public boolean handleItemLongClick(View view, RecyclerView.ViewHolder viewHolder) {
        if (mItemLongClickListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            I item = getItem(viewHolder.getAdapterPosition());
            return mItemLongClickListener.onItemLongClick(view, item);
        }
        return false;
    }

    // Methods for managing the data

    /**
     * Sets a new list and call notifyDatasetChanged
     *
     * @param items the new list
     */
    public void setNewList(List<I> items) {
        // The list is stored, not copied. Later outside changes show only after a notify call.
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Set the item's data at position, but does not call any notify methods
     *
     * @param index the position of the old data, has to be less than the list's size
     * @param item  the new data
     */
    public void set(int index, I item) {
        // The caller must notify, for example with notifyItemChanged(index).
        mItems.set(index, item);
    }

    @SuppressWarnings("unused")
    public void add(I item) {
        // The current size is the append position: with 3 items, the new one goes to index 3.
        add(mItems.size(), item);
    }

    @SuppressWarnings("unused")
    public void add(int position, I item) {
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    public void add(I... items) {
        add(mItems.size(), Arrays.asList(items));
    }

    public void add(int position, I... items) {
        add(position, Arrays.asList(items));
    }

    @SuppressWarnings("unused")
    public void add(List<I> items) {
        add(mItems.size(), items);
    }

    public void add(int position, List<I> items) {
        mItems.addAll(position, items);
        // The count comes from the inserted list. Two items at position 4 notify positions 4 and
        // 5.
        notifyItemRangeInserted(position, items.size());
    }

    @SuppressWarnings("unused")
    public void move(int fromPosition, int toPosition) {
        mItems.add(toPosition, mItems.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public void remove(I item) {
        // The item must be in the list. Only the first equal item is removed.
        remove(mItems.indexOf(item));
    }

    @SuppressWarnings("WeakerAccess")
    public void remove(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @SuppressWarnings("unused")
    public void remove(I... items) {
        remove(Arrays.asList(items));
    }

    @SuppressWarnings("unused")
    public void remove(List<I> items) {
        // Each item removes only its first match, with one notification per item.
        for (I item : items) {
            remove(item);
        }
    }

    /**
     * endPosition is exclusive: removeRange(2, 5) removes indices 2, 3 and 4 and notifies a count
     * of 3.
     */
    public void removeRange(int startPosition, int endPosition) {
        // The following items shift down after each removal, so always remove at the start
        for (int i = startPosition; i < endPosition; i++) {
            mItems.remove(startPosition);
        }
        notifyItemRangeRemoved(startPosition, endPosition - startPosition);
    }

    @SuppressWarnings("WeakerAccess")
    public void clear() {
        // The size is read before clearing because the notification needs it.
        int size = mItems.size();
        mItems.clear();
        notifyItemRangeRemoved(0, size);
    }

    public List<I> getItems() {
        // This is the live list. Changes made through it are not notified.
        return mItems;
    }

    public I getItem(int position) {
        return mItems.get(position);
    }

    public int getPosition(I item) {
        return getItems().indexOf(item);
    }

    /**
     * Return the activity
     */
    protected AppCompatActivity getActivity() {
        return mActivity;
    }

    // Listeners

    public interface ItemClickListener<I> {
        void onItemClick(View view, I data);
    }

    public void setItemClickListener(ItemClickListener<I> itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public interface ItemLongClickListener<I> {
        boolean onItemLongClick(View view, I data);
    }

    public void setItemLongClickListener(ItemLongClickListener<I> itemLongClickListener) {
        mItemLongClickListener = itemLongClickListener;
    }
}
