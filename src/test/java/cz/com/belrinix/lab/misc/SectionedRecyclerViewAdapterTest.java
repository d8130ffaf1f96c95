/*
 * Checks how SectionedRecyclerViewAdapter maps adapter positions onto items and subheaders. It
 * uses a small subclass whose items are culture ids and whose onPlaceSubheaderBetweenItems reports
 * a change of culture between neighbours. bindAll binds every position in order and returns the
 * log, so one expected list states both the layout and the item positions the base class passes
 * down.
 */
package cz.com.belrinix.lab.misc;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cz.com.belrinix.lab.misc.SectionedRecyclerViewAdapter.TYPE_ITEM;
import static cz.com.belrinix.lab.misc.SectionedRecyclerViewAdapter.TYPE_SUBHEADER;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the helpers need none of the app's start
public class SectionedRecyclerViewAdapterTest {

    /**
     * A bare View is enough, since no test inflates a layout or reads the holder's view.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder() {
            super(new View(RuntimeEnvironment.getApplication()));
        }
    }

    /** Items are culture ids; a new culture starts a section. Binding is logged as "S<next>" or "I<item>". */
    static class Adapter extends SectionedRecyclerViewAdapter<Holder, Holder> {
        final List<Integer> mCultures;
        final List<String> mBound = new ArrayList<>();

        Adapter(Integer... cultures) {
            mCultures = new ArrayList<>(Arrays.asList(cultures));
        }

        @Override
        public boolean onPlaceSubheaderBetweenItems(int itemPosition) {
            // Reads the following item, so it relies on being asked only about positions that have
            // one.
            return !mCultures.get(itemPosition).equals(mCultures.get(itemPosition + 1));
        }

        @Override
        public Holder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new Holder();
        }

        @Override
        public Holder onCreateSubheaderViewHolder(ViewGroup parent, int viewType) {
            return new Holder();
        }

        @Override
        public void onBindItemViewHolder(Holder holder, int itemPosition) {
            mBound.add("I" + itemPosition);
        }

        @Override
        public void onBindSubheaderViewHolder(Holder holder, int nextItemPosition) {
            mBound.add("S" + nextItemPosition);
        }

        @Override
        public int getItemSize() {
            return mCultures.size();
        }

        List<String> bindAll() {
            // Cleared first so each call returns only the bindings of this pass.
            mBound.clear();
            for (int i = 0; i < getItemCount(); i++) {
                // A fresh holder per position; the log, not the holder, records what was bound.
                onBindViewHolder(new Holder(), i);
            }
            return mBound;
        }
    }

    @Test
    public void subheadersGoBeforeFirstItemAndBetweenSections() {
        Adapter adapter = new Adapter(1, 1, 2, 3, 3);
        // Cultures 1,1,2,3,3 give five items and three subheaders: one before the first item and
        // one at each change, 1 to 2 and 2 to 3.
        assertEquals(8, adapter.getItemCount());
        // Each subheader is logged with the index of the item after it, so S2 sits at adapter
        // position 3, just before item 2, and S3 at position 5.
        assertEquals(Arrays.asList("S0", "I0", "I1", "S2", "I2", "S3", "I3", "I4"), adapter.bindAll());
        assertEquals(TYPE_SUBHEADER, adapter.getItemViewType(0));
        assertEquals(TYPE_ITEM, adapter.getItemViewType(2));
        assertEquals(TYPE_SUBHEADER, adapter.getItemViewType(5));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // createViewHolder stamps the requested view type on the holder it returns.
        assertEquals(TYPE_ITEM, adapter.createViewHolder(parent, TYPE_ITEM).getItemViewType());
    }

    @Test
    public void positionsFollowDataChanges() {
        Adapter adapter = new Adapter();
        // No items means no positions at all, not even a leading subheader.
        assertEquals(0, adapter.getItemCount());
        adapter.mCultures.addAll(Arrays.asList(4, 4));
        // After the change notice the count is expected to follow the list: one subheader and two
        // items.
        adapter.notifyDataSetChanged();
        assertEquals(Arrays.asList("S0", "I0", "I1"), adapter.bindAll());
    }
}
