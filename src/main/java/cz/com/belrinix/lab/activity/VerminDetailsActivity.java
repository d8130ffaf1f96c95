/*
 * Shows the detail page for one vermin record within a culture: a header image, the long name and
 * an expandable list backed by a database cursor. onCreate reads the ids from the intent and
 * fetches one row with getSingleVermin. It hands that cursor to the header, name and list setup in
 * turn; the adapter keeps it, and onDestroy closes the adapter's cursor. The expandable manager's
 * state is saved to the bundle and restored when the list is rebuilt. Tapping the header opens a
 * photo viewer unless the image failed, and the list's create-request action checks fine location
 * permission before opening a request screen.
 */
package cz.com.belrinix.lab.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.adapter.VerminDetailsAdapter;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.misc.GroupScrollHelper;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.ViewUtils;

public class VerminDetailsActivity extends BaseActivity {

    /**
     * Required int extra; onCreate checks it with checkIntegerExtras.
     */
    public static final String EXTRA_VERMIN_ID = "vermin_id";
    /**
     * Optional; when absent, -1 is passed to the database query and on to the other screens.
     */
    public static final String EXTRA_CULTURE_ID = "culture_id";
    /**
     * Optional path passed on to RequestActivity; makeStartIntent leaves it out when null.
     */
    public static final String EXTRA_IMAGE_PATH = "image_path";

    /**
     * Bundle key under which the expandable manager's state is saved and restored.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "ExpandableItemManager";
    /**
     * Request code given to ask() for the location permission request.
     */
    private static final int REQUEST_FINE_LOCATION= 22;

    private String mTitle;
    private int mTypeColor;
    /**
     * Set by the Glide error callback; while true, tapping the header does nothing.
     */
    private boolean mNoImage;

    private RecyclerViewExpandableItemManager mItemManager;

    private AppBarLayout mAppBarLayout;
    private RecyclerView mRecyclerView;
    private VerminDetailsAdapter mAdapter;

    private int mVerminId;
    private int mCultureId;
    private int mVerminTypeId;

    private String mRequestImagePath;

    private PermissionUtil.PermissionRequestObject mFineLocationPermisionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIntegerExtras(EXTRA_VERMIN_ID);
        mVerminId = getIntent().getIntExtra(EXTRA_VERMIN_ID, -1);
        mCultureId = getIntent().getIntExtra(EXTRA_CULTURE_ID, -1);
        mRequestImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);

        setContentView(R.layout.activity_vermin_details);

        // The reads below use the row that moveToFirst positions on, so they need the query to
        // return at least one row.
        final Cursor cursor = BelrinixDatabase.getInstance().getSingleVermin(mVerminId, mCultureId);
        cursor.moveToFirst();

        mVerminTypeId = Utils.getInt(cursor, "vermin_type_id");
        mTypeColor = VerminTypesActivity.verminTypeToColor(mVerminTypeId, this);
        mTitle = Utils.getString(cursor, "name");

        initHeaderImage(cursor);
        initLongName(cursor);
        // Looked up before initRecyclerView because GroupScrollHelper receives mAppBarLayout
        // there.
        mAppBarLayout = findView(R.id.app_bar);
        initRecyclerView(savedInstanceState, cursor);

        reportVermin(mTitle, mVerminTypeId);
    }

    private void reportVermin(String name, int verminTypeId) {
        VerminTypesActivity.verminTypeToName(verminTypeId, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdapter is still null if onCreate stopped before initRecyclerView.
        if (mAdapter != null) {
            Utils.closeCursor(mAdapter.getCursor());
        }
    }

    @Override
    public String getScreenName() {
        return getString(R.string.vermin_details_activity);
    }

    private void initRecyclerView(Bundle savedInstanceState, Cursor cursor) {
        mRecyclerView = findView(R.id.vermin_details_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // On first launch there is no bundle, so the manager starts with null state and default
        // expansion.
        Parcelable eimSavedState = (savedInstanceState != null) ?
                savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER) : null;
        mItemManager = new RecyclerViewExpandableItemManager(eimSavedState);
        mItemManager.attachRecyclerView(mRecyclerView);

        mAdapter = new VerminDetailsAdapter(cursor, mVerminId, mCultureId, this, getSupportFragmentManager(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateRequestClicked(v);
            }
        });
        // The RecyclerView gets the manager's wrapper rather than mAdapter itself, so expanding
        // and collapsing goes through mItemManager.
        RecyclerView.Adapter wrappedAdapter = mItemManager.createWrappedAdapter(mAdapter);
        mRecyclerView.setAdapter(wrappedAdapter);

        // Attached only after the adapter is set, and given the same manager and app bar.
        new GroupScrollHelper(mRecyclerView, mAppBarLayout, mItemManager).attach();
    }

    private void initLongName(Cursor cursor) {
        String longName = Utils.getString(cursor, "long_name");
        TextView textView = Utils.findView(this, R.id.vermin_details_long_name);
        textView.setText(longName);
    }

    private void initHeaderImage(Cursor cursor) {
        final String imageUrl = Utils.getString(cursor, "photo");
        ImageView imageView = Utils.findView(this, R.id.vermin_details_image_main);

        // Loads the photo named in the row as an asset URI; on failure a placeholder chosen by
        // vermin type is shown.
        Glide.with(getApplicationContext())
                .load(Utils.makeAssetImageUri(imageUrl))
                .error(ViewUtils.getNoImageResId(mVerminTypeId))
                .centerCrop()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide still apply the error drawable; the flag only
                        // records the failure.
                        mNoImage = true;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Title is set here, after the base post-create setup, from the name read in onCreate.
        setTitle(mTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guards against saving before initRecyclerView has created the manager.
        if (mItemManager != null) {
            outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, mItemManager.getSavedState());
        }
    }



    /**
     * Passes the title view's current text, not mTitle, to the viewer.
     */
    public void onMainImageClicked(View view) {
        if (!mNoImage) {
            PhotoViewerActivity.startActivity(this, getTitleView().getText().toString(), mVerminId, mCultureId);
        }
    }

    public static void startActivity(Context context, int verminId, int cultureId, String imagePath) {
        context.startActivity(makeStartIntent(context, verminId, cultureId, imagePath));
    }

    public static void startActivity(Context context, int verminId, int cultureId) {
        context.startActivity(makeStartIntent(context, verminId, cultureId, null));
    }

    /**
     * Builds the intent for both startActivity overloads; an absent image path adds no extra.
     */
    public static Intent makeStartIntent(Context context, int verminId, int cultureId, String imagePath) {
        Intent intent = new Intent(context, VerminDetailsActivity.class);
        intent.putExtra(EXTRA_VERMIN_ID, verminId);
        intent.putExtra(EXTRA_CULTURE_ID, cultureId);
        if (imagePath != null) {
            intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        }
        // NEW_TASK lets a non-activity Context, such as the application context, start this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * hasLocation is read before permisionCheck asks, so a tap without permission shows the toast
     * even if the user then grants it; a later tap opens RequestActivity.
     */
    public void onCreateRequestClicked(View view) {
        boolean hasLocation = PermissionUtil.with(this).has(Manifest.permission.ACCESS_FINE_LOCATION);
        this.permisionCheck();
        if (!hasLocation) {
            Toast.makeText(this, R.string.error_temp_request_geo_adapter, Toast.LENGTH_SHORT).show();
        } else {
            RequestActivity.startActivity(this, mCultureId, mRequestImagePath);
        }
    }

    /**
     * Issues the runtime request with REQUEST_FINE_LOCATION; both callbacks are empty, so the
     * result changes nothing here, and the request object is stored in the field.
     */
    private void permisionCheck() {
        this.mFineLocationPermisionRequest = PermissionUtil.with(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .onAllGranted(new Func() {
                    @Override
                    protected void call() {
                    }
                })
                .onAnyDenied(new Func() {
                    @Override
                    protected void call() {
                    }
                })
                .ask(REQUEST_FINE_LOCATION);
    }
}
