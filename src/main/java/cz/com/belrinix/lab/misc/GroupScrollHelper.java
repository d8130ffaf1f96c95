/*
 * When a group expands, collapses the app bar, scrolls to the group and records the flat adapter
 * position just after it. The attach listener waits for the view at that position. A one-shot
 * global layout listener then reads the view's height once it is laid out and scrolls to the group
 * again, using that height as the offset. mAwaitingIndex, mAwaitingGroup and mAttachedChild carry
 * this state between the callbacks, and attach must be called before any of them fire.
 */
package cz.com.belrinix.lab.misc;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import cz.com.belrinix.lab.util.Utils;

/**
 *  Scrolls to an expanded group once the item after it has been attached and laid out,
 *  offset by that item's height.
 */
public class GroupScrollHelper implements
        RecyclerViewExpandableItemManager.OnGroupExpandListener,
        RecyclerView.OnChildAttachStateChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private static final int NO_INDEX = -1;

    private RecyclerView mRecyclerView;
    private AppBarLayout mAppBarLayout;
    private RecyclerViewExpandableItemManager mItemManager;
    private View mAttachedChild;
    private int mAwaitingIndex = NO_INDEX;
    private int mAwaitingGroup = NO_INDEX;

    public GroupScrollHelper(RecyclerView recyclerView, AppBarLayout appBarLayout,
                             RecyclerViewExpandableItemManager itemManager) {
        mRecyclerView = recyclerView;
        mAppBarLayout = appBarLayout;
        mItemManager = itemManager;
    }

    public void attach() {
        mRecyclerView.addOnChildAttachStateChangeListener(this);
        mItemManager.setOnGroupExpandListener(this);
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // NO_INDEX is negative, so attaches are skipped while no expansion is pending.
        if (mAwaitingIndex >= 0) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(view);
            if (holder != null && holder.getAdapterPosition() == mAwaitingIndex) {
                // Reset at once so later attaches at the same position don't register the layout
                // listener again.
                mAwaitingIndex = NO_INDEX;
                mAttachedChild = view;
                view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {

    }

    @Override
    public void onGlobalLayout() {
        // Guards against layout passes after the single scroll has already run.
        if (mAttachedChild == null) {
            return;
        }
        // The listener is removed before scrolling, because the scroll causes more layouts and
        // should happen only once per expansion.
        Utils.removeGlobalLayoutListener(mAttachedChild, this);
        int childHeight = mAttachedChild.getHeight();
        mItemManager.scrollToGroup(mAwaitingGroup, childHeight);
        mAttachedChild = null;
    }

    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser) {
        mAppBarLayout.setExpanded(false);
        // Adding one to the group's flat position gives the row right after its header.
        mAwaitingIndex = getGroupRawPosition(groupPosition)+1;
        mAwaitingGroup = groupPosition;
        // The first scroll goes to the group, with no offset.
        mItemManager.scrollToGroup(groupPosition, 0);
    }

    /**
     * Counts one row per group header plus the children of each expanded group before it. Example:
     * group 0 is expanded with 3 children and group 1 is collapsed; for group 2, pos becomes 4
     * after i=0 and 5 after i=1, so 5 is returned.
     */
    private int getGroupRawPosition(int groupPosition) {
        int pos = 0;
        for (int i = 0; i < mItemManager.getGroupCount(); i++) {
            if (groupPosition == i) {
                return pos;
            }
            if (mItemManager.isGroupExpanded(i)) {
                pos += mItemManager.getChildCount(i);
            }
            pos++;
        }
        // Reached when groupPosition is negative or not below the group count.
        throw new IllegalArgumentException("Group position can't be found:" + groupPosition);
    }
}
