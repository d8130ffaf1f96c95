package cz.com.belrinix.lab.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;

/**
 * Recycler view that sets it's visibility to GONE if adapter has no items. On the other
 * side, it sets the visibility of attached empty view to VISIBLE if adapter is empty.
 *
 */

public class AdvancedRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Observer that triggers {@link #checkIfEmpty} when adapter changes some of it's items
     * (or whole item set).
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        // Item changes that keep the count (onItemRangeChanged, onItemRangeMoved) are not
        // overridden, since they cannot change the empty state.
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public AdvancedRecyclerView(Context context) {
        super(context);
    }

    public AdvancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Checks if adapter has items and if so, switch the view visibility
     * if we have attached an empty view before {@link #mEmptyView}
     */
    void checkIfEmpty() {
        // Does nothing until both an empty view and an adapter are set, so the visibility of
        // neither view changes before then.
        if (mEmptyView != null && getAdapter() != null) {
            final boolean isEmpty = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(isEmpty ? VISIBLE : GONE);
            // The list and the empty view always get opposite visibility: with zero items the list
            // is GONE and the empty view VISIBLE.
            this.setVisibility(isEmpty ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // The observer is detached from the previous adapter so its later changes no longer
            // toggle the visibility of this view.
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        // Runs even when the new adapter is null; in that case checkIfEmpty leaves both
        // visibilities as they were.
        checkIfEmpty();
    }

    /**
     * Use this method to attach an empty view to recycler view
     * <p></p>
     * Tries to find some attached view (using {@link Utils#findView(Activity, int)}
     * inside an activity
     *
     * @param activity currently using activity containing empty view
     */
    public void tryAttachEmptyView(Activity activity){
        View placeholder = Utils.findView(activity, R.id.empty_placeholder);
        // When no view with id empty_placeholder is found, nothing is attached and any earlier
        // empty view is kept.
        if (placeholder != null){
            setEmptyView(placeholder);
        }
    }

    /**
     * Use this method to attach an empty view to recycler view
     * <p></p>
     * Tries to find some attached view (using {@link Utils#findView(View, int)}
     * inside a view
     *
     * @param view current view containing empty view
     */
    public void tryAttachEmptyView(View view){
        View placeholder = Utils.findView(view, R.id.empty_placeholder);
        if (placeholder != null){
            setEmptyView(placeholder);
        }
    }

    /**
     * Does the attaching for a view set manually
     *
     * @param emptyView empty view attached
     */
    public void setEmptyView(View emptyView){
        this.mEmptyView = emptyView;
        // Applies the current adapter state at once, so attaching after setAdapter still shows the
        // right view.
        checkIfEmpty();
    }
}
