/*
 * Turns ViewPager positions into inflated views. instantiateItem asks the subclass for a layout
 * id, inflates it against the container without attaching it, lets the subclass fill it through
 * bindItem, then adds it and returns the view itself as the page key. destroyItem and
 * isViewFromObject both depend on that key being the view.
 */
package cz.com.belrinix.lab.adapter;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

public abstract class BasePagerAdapter extends PagerAdapter {
    protected Cursor mCursor;

    protected BasePagerAdapter(Cursor c) {
        super();
        mCursor = c;
    }

    /**
     * Called on each page creation with the page's position, so different pages can use different
     * layouts.
     */
    protected abstract int getLayoutId(int position);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        int layout = getLayoutId(position);
        View result = inflater.inflate(layout, container, false);
        bindItem(result, position);
        container.addView(result);
        return result;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Runs before the view is added to the container, so the subclass binds a view that is not yet
     * attached.
     */
    protected abstract void bindItem(View v, int position);

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
