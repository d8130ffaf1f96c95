package cz.com.belrinix.lab.misc;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter of items split into sections. A subheader goes before the first item and
 * between items n and n + 1 wherever onPlaceSubheaderBetweenItems(n) says so. Subclasses work
 * with item positions (0 to getItemSize() - 1); this class maps them to adapter positions.
 *
 * @param <SVH> view holder of the subheaders
 * @param <VH>  view holder of the items
 */
public abstract class SectionedRecyclerViewAdapter<SVH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_SUBHEADER = 1;
    public static final int TYPE_ITEM = 2;

    /** Per adapter position: the item position, or for a subheader the position of the item after it. */
    private int[] mItemPositions;
    private boolean[] mSubheaders;

    public SectionedRecyclerViewAdapter() {
        // Any change of the data makes the positions be counted again on next use.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mItemPositions = null;
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mItemPositions = null;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mItemPositions = null;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mItemPositions = null;
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                mItemPositions = null;
            }
        });
    }

    /**
     * @return true to put a subheader between the item at itemPosition and the next one
     */
    public abstract boolean onPlaceSubheaderBetweenItems(int itemPosition);

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract SVH onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(VH holder, int itemPosition);

    /**
     * @param nextItemPosition position of the first item of the subheader's section
     */
    public abstract void onBindSubheaderViewHolder(SVH holder, int nextItemPosition);

    /**
     * @return number of items, without the subheaders
     */
    public abstract int getItemSize();

    private void countPositions() {
        if (mItemPositions != null) {
            return;
        }
        int itemSize = getItemSize();
        int sections = 0;
        boolean[] sectionStarts = new boolean[itemSize];
        for (int i = 0; i < itemSize; i++) {
            sectionStarts[i] = i == 0 || onPlaceSubheaderBetweenItems(i - 1);
            if (sectionStarts[i]) {
                sections++;
            }
        }
        int[] itemPositions = new int[itemSize + sections];
        boolean[] subheaders = new boolean[itemSize + sections];
        int position = 0;
        for (int i = 0; i < itemSize; i++) {
            if (sectionStarts[i]) {
                itemPositions[position] = i;
                subheaders[position] = true;
                position++;
            }
            itemPositions[position] = i;
            position++;
        }
        mSubheaders = subheaders;
        mItemPositions = itemPositions;
    }

    @Override
    public int getItemCount() {
        countPositions();
        return mItemPositions.length;
    }

    @Override
    public int getItemViewType(int position) {
        countPositions();
        return mSubheaders[position] ? TYPE_SUBHEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_SUBHEADER
                ? onCreateSubheaderViewHolder(parent, viewType)
                : onCreateItemViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        countPositions();
        if (mSubheaders[position]) {
            onBindSubheaderViewHolder((SVH) holder, mItemPositions[position]);
        } else {
            onBindItemViewHolder((VH) holder, mItemPositions[position]);
        }
    }
}
