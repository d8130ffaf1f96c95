/*
 * Pager over one vermin's images cursor for the compare page. Each photo is loaded with Glide into
 * an ImageView, center-cropped. The no-image resource for mTypeId is used on a load error and when
 * there are no images. The full-screen variant extends this class and reuses mTypeId and getCount.
 */
package cz.com.belrinix.lab.adapter.compare;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.BasePagerAdapter;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.ViewUtils;

public class NestedItemPagerAdapter extends BasePagerAdapter {

    protected int mTypeId;

    public NestedItemPagerAdapter(Cursor cursor, int typeId) {
        super(cursor);
        mTypeId = typeId;
    }

    @Override
    protected void bindItem(View view, int position) {
        ImageView imageView = Utils.findView(view, R.id.image);

        // For the empty case the placeholder is fit-centred instead of cropped.
        if (mCursor.getCount() == 0) {
            // Display note "no image"
            Glide.with(view.getContext()).load(ViewUtils.getNoImageResId(mTypeId))
                    .error(ViewUtils.getNoImageResId(mTypeId))
                    .fitCenter()
                    .into(imageView);
            return;
        }
        mCursor.moveToPosition(position);
        String fileName = Utils.getString(mCursor, "photo");
        Glide.with(view.getContext()).load(Utils.makeAssetImageUri(fileName))
                .error(ViewUtils.getNoImageResId(mTypeId))
                .centerCrop()
                .into(imageView);
    }

    @Override
    public int getCount() {
        // count should be at least 1 for situations when vermin does not have an image
        return Math.max(1, mCursor.getCount());
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.list_item_photo_compare_nested;
    }
}
