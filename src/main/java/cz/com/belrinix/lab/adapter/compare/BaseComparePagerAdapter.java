/*
 * Base for the compare pagers. The constructor reads the name and photo column indexes once, then
 * builds an alphabetical position translator over the cursor, passing this adapter as the
 * NameRetriever. Each page it instantiates is tagged with its adapter position. When a page is
 * destroyed, it closes the images cursor that the subclass stored on that page. Subclasses supply
 * bindItem, getCount and getLayoutId.
 */
package cz.com.belrinix.lab.adapter.compare;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.BasePagerAdapter;
import cz.com.belrinix.lab.misc.AlphabeticalTranslator;
import cz.com.belrinix.lab.misc.NameRetriever;
import cz.com.belrinix.lab.util.Utils;

public abstract class BaseComparePagerAdapter extends BasePagerAdapter implements NameRetriever {

    protected final int mNameIndex;
    protected final int mPhotoIndex;
    protected final AlphabeticalTranslator mTranslator;

    protected BaseComparePagerAdapter(Cursor cursor) {
        super(cursor);
        mNameIndex = cursor.getColumnIndex("name");
        mPhotoIndex = cursor.getColumnIndex("photo");

        mTranslator = new AlphabeticalTranslator();
        // This runs inside the constructor, so mNameIndex must already be assigned: the adapter
        // passes itself as the translator's NameRetriever.
        mTranslator.buildSortTranslationMap(mCursor, this);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = (View) super.instantiateItem(container, position);
        // The tag holds the raw adapter position, not the translated cursor row.
        view.setTag(position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Each subclass keeps the page's images cursor under R.id.item_pager.
        Utils.closeCursor((Cursor) ((View) object).getTag(R.id.item_pager));
    }

    @Override
    public String getName(Cursor cursor) {
        // Trimmed, so surrounding whitespace is not part of the name handed to the translator.
        return cursor.getString(mNameIndex).trim();
    }
}
