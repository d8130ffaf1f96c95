/*
 * Shows the photos of one vermin and culture pair as a horizontal thumbnail strip together with a
 * swipeable pager. One cursor from getImagesFor feeds both adapters, and tapping a thumbnail moves
 * the pager to the same position, which relies on both indexing the same rows. The cursor is
 * closed in onDestroy through the thumbnail adapter, and the title comes from the start intent.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.PhotoPageAdapter;
import cz.com.belrinix.lab.adapter.PhotoViewerAdapter;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.util.Utils;

public class PhotoViewerActivity extends BaseActivity {

    private static final String TAG = "PhotoViewerActivity";
    public static final String KEY_IMAGE_URI = "imageUri";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_VERMIN_ID= "vermin_id";
    public static final String EXTRA_CULTURE_ID = "culture_id";


    private PhotoViewerAdapter mAdapter;
    private PhotoPageAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private String mCurrentImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkIntegerExtras(EXTRA_VERMIN_ID);
        checkExtras(EXTRA_TITLE);
        // Missing ids read as -1; only the vermin id is checked, so an absent culture id reaches
        // the query as -1.
        int verminId = getIntent().getIntExtra(EXTRA_VERMIN_ID, -1);
        int cultureId = getIntent().getIntExtra(EXTRA_CULTURE_ID, -1);


        setContentView(R.layout.activity_photo_viewer);
        // A URI saved before recreation is restored here; onSaveInstanceState writes it back only
        // when it is non-null.
        if (savedInstanceState != null) {
            mCurrentImageUri = savedInstanceState.getString(KEY_IMAGE_URI);
        }
        RecyclerView recyclerView = findView(R.id.photo_compare_list);
        mViewPager = findView(R.id.viewpager);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.hasFixedSize();
        // Not closed here because both adapters keep reading this cursor for as long as the screen
        // lives.
        Cursor cursor = BelrinixDatabase.getInstance().getImagesFor(verminId,cultureId);
        mAdapter = new PhotoViewerAdapter(cursor, this);
        mAdapter.setItemClickListener(new PhotoViewerAdapter.OnPhotoClickedListener() {
            @Override
            public void onPhotoClicked(int pos) {
                // Thumbnail position and pager page share an index because both adapters wrap the
                // same cursor.
                mViewPager.setCurrentItem(pos);
            }
        });
        recyclerView.setAdapter(mAdapter);

        mViewPager.setCurrentItem(0);
        initViewPager(cursor);
    }

    private void initViewPager(Cursor cursor) {
        mPagerAdapter = new PhotoPageAdapter(getSupportFragmentManager(), cursor, getApplicationContext());
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public String getScreenName() {
        return getString(R.string.photo_viewer_activity);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Closing the thumbnail adapter's cursor also releases the pager's rows, since both
            // were built on the same cursor.
            Utils.closeCursor(mAdapter.getCursor());
        }
    }

    /**
     * Builds and starts the intent in one step; ids go in as int extras to match the getIntExtra
     * reads in onCreate.
     */
    public static void startActivity(Context context, String title, int verminId, int cultureId) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_VERMIN_ID, verminId);
        intent.putExtra(EXTRA_CULTURE_ID, cultureId);
        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentImageUri != null) {
            outState.putString(KEY_IMAGE_URI, mCurrentImageUri);
        }
    }

}
