/*
 * Shows a list of photo file paths in two linked views: a swipeable full-size pager and a
 * horizontal strip of thumbnails, both loaded with Glide. Tapping a thumbnail moves the pager, and
 * every page change scrolls the strip and marks the matching thumbnail; mSelectedIndex holds the
 * shared selection that binding and switching both use. A button opens the request screen for the
 * photo on the current page, and the paths arrive as a string list extra through startActivity.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.BasePagerAdapter;
import cz.com.belrinix.lab.util.Utils;

import java.util.ArrayList;

public class CameraGalleryActivity extends BaseActivity {
    private static final String EXTRA_PHOTOS = "photos";

    private RecyclerView mRecyclerView;
    private ViewPager mViewPager;
    private LinearLayoutManager mLayoutManager;
    /**
     * Starts at 0, so the first thumbnail is marked, which matches the pager's first page.
     */
    private int mSelectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkExtras(EXTRA_PHOTOS);

        setContentView(R.layout.activity_camera_gallery);

        final ArrayList<String> photos = getIntent().getStringArrayListExtra(EXTRA_PHOTOS);
        mRecyclerView = findView(R.id.photos_list);
        mViewPager = findView(R.id.photos_pager);
        View requestButton = findView(R.id.new_request_button);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(new CameraPhotosAdapter(photos));

        mViewPager.setAdapter(new PhotosPagerAdapter(photos));
        // The strip is scrolled first, and the selection is posted so the thumbnail's holder
        // exists after layout; a holder that is not laid out cannot be found.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                mLayoutManager.scrollToPosition(position);
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        switchSelection(position, true);
                    }
                });
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo is taken from the pager's current page, whatever thumbnail was last
                // tapped.
                final String photoPath = photos.get(mViewPager.getCurrentItem());
                RequestActivity.startActivity(CameraGalleryActivity.this, -1, photoPath);
            }
        });
    }

    private void onItemClicked(int adapterPosition) {
        mViewPager.setCurrentItem(adapterPosition);
    }

    /**
     * Unmarks the old item, marks the new one and stores its index; for example, going from 2 to 5
     * unmarks holder 2 and marks holder 5. When both are the same index, the second call marks it
     * again, so it stays selected.
     */
    private void switchSelection(int position, boolean selected) {
        setSelectedItem(mSelectedIndex, !selected);
        setSelectedItem(position, selected);
        mSelectedIndex = position;
    }

    /**
     * Holders that are off screen are null and are skipped; onBindViewHolder gives them the right
     * state when they are bound later.
     */
    private void setSelectedItem(int position, boolean selected) {
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.setSelected(selected);
        }
    }

    public static void startActivity(Context context, ArrayList<String> photos) {
        Intent intent = new Intent(context, CameraGalleryActivity.class);
        intent.putStringArrayListExtra(EXTRA_PHOTOS, photos);
        context.startActivity(intent);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.camera_gallery_activity);
    }

    private class PhotosPagerAdapter extends BasePagerAdapter {
        private ArrayList<String> mPhotos;

        public PhotosPagerAdapter(ArrayList<String> photos) {
            super(null);
            mPhotos = photos;
        }

        @Override
        protected int getLayoutId(int position) {
            return R.layout.pager_item_camera_photo;
        }

        @Override
        protected void bindItem(View view, int position) {
            ImageView imageView = Utils.findView(view, R.id.image);

            Glide.with(CameraGalleryActivity.this)
                    .load(mPhotos.get(position))
                    .into(imageView);
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }
    }

    private class CameraPhotosAdapter extends RecyclerView.Adapter<CameraPhotosAdapter.PhotoViewHolder> {
        private ArrayList<String> mPhotos;

        public CameraPhotosAdapter(ArrayList<String> photos) {
            mPhotos = photos;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_camera_photo, parent, false);
            return new PhotoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, final int position) {
            // Recycled views take their marked state from mSelectedIndex, so a stale mark does not
            // move with the view.
            boolean selected = mSelectedIndex == position;
            holder.itemView.setSelected(selected);

            Glide.with(CameraGalleryActivity.this)
                    .load(mPhotos.get(position))
                    .into(holder.mImageView);
        }

        @Override
        public int getItemCount() {
            return mPhotos.size();
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ImageView mImageView;

            public PhotoViewHolder(View itemView) {
                super(itemView);

                mImageView = Utils.findView(itemView, R.id.image);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switchSelection(getAdapterPosition(), true);
                onItemClicked(getAdapterPosition());
            }
        }
    }
}
