/*
 * Pages through a cursor of photos, with one PhotoViewFragment per row. Each fragment is built
 * from the row's photo column, turned into an asset URI, and its photodescription column.
 * FragmentStatePagerAdapter creates fragments through getItem and saves and drops them as pages
 * leave. The instantiateItem and destroyItem overrides keep a position-to-fragment map in step
 * with the fragments currently alive.
 */
package cz.com.belrinix.lab.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cz.com.belrinix.lab.fragment.PhotoViewFragment;
import cz.com.belrinix.lab.util.Utils;

public class PhotoPageAdapter extends FragmentStatePagerAdapter {
    private Cursor mCursor;
    private Context mContext;
    private FragmentManager mFragMan;
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public PhotoPageAdapter(FragmentManager fragmentManager, Cursor cursor, Context context) {
        super(fragmentManager);
        mCursor = cursor;
        mContext = context;
        mFragMan = fragmentManager;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Each call moves the shared cursor to the requested row before reading. The page count
        // comes from the same cursor.
        mCursor.moveToPosition(position);
        String description = Utils.getString(mCursor, "photodescription");
        String photo = Utils.getString(mCursor, "photo");
        return PhotoViewFragment.newInstance(Utils.makeAssetImageUri(photo), description);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment under its position whether it was newly created or reused by the
        // superclass.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The map entry is removed before the superclass saves and removes the fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
