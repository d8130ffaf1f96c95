/*
 * Shows a two-column grid of vermin records for one culture and type, loaded off the main thread
 * and narrowed by a case-insensitive name search typed into a toolbar action view. Every reload
 * goes through CursorAsyncTask: doInBackground calls getFilteredCursor, which copies matching rows
 * from the database cursor into an in-memory MatrixCursor, and onPostExecute hands that cursor to
 * the adapter. mSearchText and mVerminTypeId are the shared filter state; the search watcher, the
 * collapse handler and the filter buttons change them and then call executeQuery. With queryAll
 * the filter row stays visible so the type can be switched; otherwise culture, type and background
 * extras are required and the filters are hidden.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.github.kayvannj.permission_utils.Func2;
import com.github.kayvannj.permission_utils.PermissionUtil;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.compare.CompareActivity;
import cz.com.belrinix.lab.adapter.VerminAdapter;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.fragment.ImageSourceHandlerFragment;
import cz.com.belrinix.lab.fragment.dialogs.ImageSourceChooserDialog;
import cz.com.belrinix.lab.text.SimpleTextWatcher;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.AdvancedRecyclerView;
import cz.com.belrinix.lab.view.AnimatedImageView;
import cz.com.belrinix.lab.view.tilebutton.ColorTileButton;
import cz.com.belrinix.lab.view.tilebutton.SelectableColorTileButton;

import java.io.File;

/**
 * Receives the chosen or captured photo through onPhotoReceived, which is called by the
 * ImageSourceHandlerFragment committed in onCreate.
 */
public class VerminListActivity extends BaseActivity implements ImageSourceHandlerFragment.OnPhotoReceivedListener {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CULTURE_ID = "culture_id";
    public static final String EXTRA_VERMIN_TYPE_ID = "vermin_type_id";
    public static final String EXTRA_QUERY_ALL = "query_all";
    public static final String EXTRA_BG_ID = "bg_id";
    private static final int SPAN_COUNT = 2;
    private PermissionUtil.PermissionRequestObject mAllPermissionRequest;
    /**
     * Culture from the intent, or -1 if absent; it is used by the query and passed on to the
     * details and compare screens.
     */
    private int mCultureId;

    /**
     * Packs every argument as an extra. backgroundId is stored under EXTRA_BG_ID, which onCreate only
     * checks for presence when queryAll is false.
     */
    public static void startActivity(Context context, int backgroundId, int cultureId, int verminTypeId, String title, boolean queryAll) {


        Intent i = new Intent(context, VerminListActivity.class);
        i.putExtra(EXTRA_CULTURE_ID, cultureId);
        i.putExtra(EXTRA_VERMIN_TYPE_ID, verminTypeId);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_QUERY_ALL, queryAll);
        i.putExtra(EXTRA_BG_ID, backgroundId);

        context.startActivity(i);

    }

    /**
     * Current type filter. It starts from the extra (-1 if absent) and is replaced by
     * onFilterClicked.
     */
    private int mVerminTypeId;
    /**
     * Null or empty means no name filter. It is read on the background thread inside
     * getFilteredCursor.
     */
    private String mSearchText;

    private ImageSourceHandlerFragment mSourceHandlerFragment;


    /**
     * Passed to ask(); the grant result comes back through onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ALL = 16;

    /**
     * Each instance runs one filtered query with the filter state at the moment it executes.
     */
    private class CursorAsyncTask extends AsyncTask<Void, Void, Cursor>{


        @Override
        protected Cursor doInBackground(Void... voids) {
            return getFilteredCursor();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // Swaps the newly filtered rows into the adapter built by the first load.
            mAdapter.changeCursor(cursor);

        }
    }


    private VerminAdapter mAdapter;
    private boolean mQueryAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is required in both modes, because onPostCreate uses it as the screen title.
        checkExtras(EXTRA_TITLE);
        mCultureId = getIntent().getIntExtra(EXTRA_CULTURE_ID, -1);
        mVerminTypeId = getIntent().getIntExtra(EXTRA_VERMIN_TYPE_ID, -1);
        mQueryAll = getIntent().getBooleanExtra(EXTRA_QUERY_ALL, false);
        // In single-type mode all three integer extras must be present.
        if (!mQueryAll) checkIntegerExtras(EXTRA_CULTURE_ID, EXTRA_VERMIN_TYPE_ID, EXTRA_BG_ID);


        setContentView(R.layout.activity_vermins);

        // Filter buttons are only useful when the list covers every type.
        if (!mQueryAll) findView(R.id.filters).setVisibility(View.GONE);
        AnimatedImageView bgView = findView(R.id.animated_bg_view);
        bgView.setAnimationBackground(R.drawable.bg_main);
        bgView.setAnimationEnabled(false);

        final AdvancedRecyclerView list = findView(R.id.vermins_list);
        list.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        list.setHasFixedSize(true);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onComparePhotoClicked(v);
            }
        });

        // The first load overrides onPostExecute to create the adapter, because mAdapter does not
        // exist yet. Later reloads use a plain CursorAsyncTask, which only swaps the cursor.
        new CursorAsyncTask(){
            @Override
            protected void onPostExecute(Cursor cursor) {
                mAdapter = new VerminAdapter(cursor, R.layout.grid_item_vermin);
                mAdapter.setItemClickListener(new VerminAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(View view, int position) {
                        mAdapter.getItemText(position);
                        // The adapter returns a long id, which is narrowed to int for the details
                        // screen; the current culture goes along with it.
                        int id = (int) mAdapter.getItemId(position);
                        VerminDetailsActivity.startActivity(VerminListActivity.this, id, mCultureId);
                    }
                });
                list.setAdapter(mAdapter);

            }
        }.execute();



        // The committed fragment shows the image source chooser and reports the result back
        // through onPhotoReceived.
        mSourceHandlerFragment = ImageSourceHandlerFragment.commit(getSupportFragmentManager(), null);

        // Only highlights the "all" button. mVerminTypeId is left as it is, so the first query
        // still uses the value from the intent.
        if (mQueryAll) selectFilterButton(findView(R.id.filter_all));
    }

    @Override
    public String getScreenName() {
        return getString(R.string.vermin_activity);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        resetToolbarMargins();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the last cursor the adapter holds. The adapter is null if the first load never
        // finished.
        if (mAdapter != null) Utils.closeCursor(mAdapter.getCursor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vermin, menu);

        MenuItem search = menu.findItem(R.id.menu_search);
        search.setActionView(R.layout.toolbar_vermin_actionview);

        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {

                final EditText edit = Utils.findView(menuItem.getActionView(), R.id.vermin_search_edit);
                // Removing before adding keeps repeated expansions from registering the watcher
                // more than once.
                edit.removeTextChangedListener(mSearchTextWatcher);
                edit.addTextChangedListener(mSearchTextWatcher);

                int width = edit.getWidth();
                // A width of 0 means the field has not been laid out yet. The listener waits for
                // the first layout, removes itself so it runs once, and then animates from the
                // real width.
                if (width == 0) {
                    edit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Utils.removeGlobalLayoutListener(edit, this);
                            animate(edit, edit.getWidth());
                        }
                    });
                } else {
                    animate(edit, width);
                }

                // Picks up any text left in the field from an earlier expansion and filters by it
                // again, so the filter state and the list match what is shown.
                mSearchText = edit.getText().toString();
                if (!TextUtils.isEmpty(mSearchText)) executeQuery();

                return true;
            }

            // Starts the field shifted right by its own width and slides it back to 0. For
            // example, a width of 300 gives translationX 300, which animates to 0.
            private void animate(final EditText edit, int width) {
                edit.setTranslationX(width);
                edit.animate().translationX(0);
                edit.animate().setInterpolator(new AccelerateInterpolator());
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Reloads only if a filter was active. Collapsing with an empty field keeps the
                // current list without a query.
                if (!TextUtils.isEmpty(mSearchText)) {
                    mSearchText = null;
                    executeQuery();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            // Expanding the action view triggers onMenuItemActionExpand above.
            item.expandActionView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onComparePhotoClicked(View view) {
        // The request is kept in a field so onRequestPermissionsResult can forward the system
        // result to it. It is created again on every click.
        mAllPermissionRequest = PermissionUtil.with(this).request(
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA)

                .onResult(new Func2() {
                    @Override
                    protected void call(int requestCode, String[] permissions, int[] grantResults) {
                        for (int i = 0; i < permissions.length; i++) {
                            int result = grantResults[i];
                        }
                    }
                })

                .ask(REQUEST_CODE_ALL);

        // Grant states are read right after asking. The chooser opens only if all four permissions
        // are already held during this click; the result callback above does not open it.
        boolean hasCam = PermissionUtil.with(this).has(android.Manifest.permission.CAMERA);
        boolean hasGallery = PermissionUtil.with(this).has(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasLocation = PermissionUtil.with(this).has(android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasPhone = PermissionUtil.with(this).has(android.Manifest.permission.READ_PHONE_STATE);

        if (hasCam && hasGallery && hasLocation && hasPhone) {
            // A fresh JPEG file in the public photos directory is passed to the chooser as the
            // output target.
            File outputFile = RequestsUtils.generateJpegFileName(RequestsUtils.getPublicPhotosDir());
            mSourceHandlerFragment.showChooserDialog(outputFile);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The field is null until the first compare click, so nothing is forwarded before then.
        if (mAllPermissionRequest != null) mAllPermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPhotoReceived(String photoUri, ImageSourceChooserDialog.PhotoSource source) {
        // Registers the photo with the media scanner, then opens the comparison with the current
        // culture and type filter.
        RequestsUtils.scanMediaFiles(this, photoUri);
        CompareActivity.startActivity(this, photoUri, mCultureId, mVerminTypeId);
    }

    /**
     * Highlights the tapped button and adopts its database id as the type filter. It reloads only
     * when the id changes, so tapping the same button twice runs no second query.
     */
    public void onFilterClicked(View view) {
        selectFilterButton(view);
        ColorTileButton button = (ColorTileButton) view;
        int old = mVerminTypeId;
        mVerminTypeId = button.getDatabaseId();
        if (old != mVerminTypeId) executeQuery();
    }

    private void executeQuery() {
        new CursorAsyncTask().execute();
    }

    /**
     * Copies the current row, reading every column as a string. MatrixCursor getters such as
     * getInt parse these strings back when numeric access is needed.
     */
    private Object[] makeColumnValues(Cursor c) {
        Object[] values = new Object[c.getColumnCount()];
        for (int i = 0; i < c.getColumnCount(); i++) {
            values[i] = c.getString(i);
        }
        return values;
    }

    /**
     * Runs on the background thread. The match is a case-insensitive substring test: a search for
     * "BLIG" keeps a row named "Late blight". The source cursor is closed in finally, even if
     * copying throws, and the in-memory result is unaffected by that close.
     */
    private Cursor getFilteredCursor() {
        // Read once, because the main thread may change or clear the search text meanwhile.
        String searchText = mSearchText;
        Cursor source = BelrinixDatabase.getInstance().getVermin(mCultureId, mVerminTypeId, null);
        MatrixCursor result;
        try {
            result = new MatrixCursor(source.getColumnNames());


            // Rewinds before the loop so the first moveToNext lands on row 0.
            source.moveToPosition(-1);
            int nameCol = source.getColumnIndex("name");

            while (source.moveToNext()) {
                String name = source.getString(nameCol);
                if (TextUtils.isEmpty(searchText) || name.toLowerCase().contains(searchText.toLowerCase())) {
                    result.addRow(makeColumnValues(source));
                }
            }

        } finally {
            Utils.closeCursor(source);
        }

        return result;
    }

    /**
     * Every text change updates the search text and starts a new query.
     */
    private TextWatcher mSearchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            mSearchText = editable.toString();
            executeQuery();
        }
    };



    /**
     * Sets the selected state of each SelectableColorTileButton in the filter row by comparing its
     * id with the tapped view's id, so exactly the matching one is selected. Other child types are
     * left untouched.
     */
    private void selectFilterButton(View view) {

        ViewGroup filters = findView(R.id.filters);

        for (int i = 0; i < filters.getChildCount(); i++) {
            View v =filters.getChildAt(i);
            if (v instanceof SelectableColorTileButton) {
                ((SelectableColorTileButton) v).setButtonSelected(v.getId() == view.getId());
            }

        }
    }
}
