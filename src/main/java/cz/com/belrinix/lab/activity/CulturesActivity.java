/*
 * Shows the app's home screen and starts the catalogue update check. Tile and entry taps open
 * other screens, and onResume refreshes the unread counts on two entries. DbUpdater reports
 * version changes through its listener: a minor change starts DbDownloadService, whose progress
 * and error broadcasts come back through the two receivers and into DbUpdater. The receivers are
 * registered in onCreate before checkUpdate and unregistered in onDestroy. The update check and
 * the optional jump to a pest's details run only on a fresh start, not when the activity is
 * recreated from saved state.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.database.PushLogDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.dbupdater.DbDownloadService;
import cz.com.belrinix.lab.dbupdater.DbUpdater;
import cz.com.belrinix.lab.dbupdater.models.DownloadModel;
import cz.com.belrinix.lab.dbupdater.models.UpdateModel;
import cz.com.belrinix.lab.receiver.LocalBroadcastReceiver;
import cz.com.belrinix.lab.view.tilebutton.TileButton;

/**
 * Home screen: one tile per culture, which opens that culture's pest types, and the entries for
 * the whole catalogue, the camera, my requests and the pest alarms. LauncherActivity hands on the
 * optional "verminId" extra of a push that names a pest: that pest's details open at once.
 * On start it checks the server for a catalogue update: a new minor version is downloaded by
 * DbDownloadService and replaces the catalogue when complete; a failed download restores the
 * bundled backup; a new major version needs a new app.
 */
public class CulturesActivity extends BaseActivity {

    /**
     * Holds the pest id as a string; onCreate parses it with Integer.parseInt.
     */
    public static final String EXTRA_VERMIN_ID = "verminId";

    /** Each culture tile and the background that its pest types screen grows from it. */
    private static final int[][] TILES = {
            {R.id.tile_wheat, R.drawable.bg_culture_wheat},
            {R.id.tile_barley, R.drawable.bg_culture_barley},
            {R.id.tile_rapes, R.drawable.bg_culture_rapes},
            {R.id.tile_corn, R.drawable.bg_culture_corn},
            {R.id.tile_sugar_beet, R.drawable.bg_culture_sugar_beet},
            {R.id.tile_potatoes, R.drawable.bg_culture_potatoes},
            {R.id.tile_sunflower, R.drawable.bg_culture_sunflower},
            {R.id.tile_poppy, R.drawable.bg_culture_poppy},
            {R.id.tile_legumes, R.drawable.bg_culture_legumes},
    };

    /**
     * Created in onCreate; both receivers call it, so they must not receive anything before that
     * point.
     */
    private DbUpdater mDbUpdater;

    /**
     * Ignores every progress step below 100 and hands over the finished download only once it
     * reaches 100.
     */
    private final LocalBroadcastReceiver mDownloadProgressReceiver = new LocalBroadcastReceiver(DbDownloadService.MESSAGE_PROGRESS) {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadModel download = intent.getParcelableExtra(DbDownloadService.EXTRA_DOWNLOAD);
            if (download.getProgress() == 100) {
                // The temporary file must be set before onDownloadComplete, which is given the
                // update model sent with the same broadcast.
                mDbUpdater.setTmpDbFile(getDatabasePath(DbUpdater.TEMP_DB_FILENAME));
                mDbUpdater.onDownloadComplete(intent.getParcelableExtra(DbDownloadService.EXTRA_UPDATE));
            }
        }
    };

    /**
     * Passes any download error straight to DbUpdater, which then decides what to restore.
     */
    private final LocalBroadcastReceiver mDownloadErrorReceiver = new LocalBroadcastReceiver(DbDownloadService.MESSAGE_ERROR) {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDbUpdater.onError();
        }
    };

    /**
     * A null or empty verminId opens the home screen without opening any pest's details.
     */
    public static void startActivity(Context context, String verminId) {
        Intent intent = new Intent(context, CulturesActivity.class);
        intent.putExtra(EXTRA_VERMIN_ID, verminId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cultures);

        // Each listener captures its own tile row, so a tap opens the background paired with that
        // tile.
        for (final int[] tile : TILES) {
            findViewById(tile[0]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast holds only if every id in TILES belongs to a TileButton in the
                    // layout.
                    onCultureClicked((TileButton) v, tile[1]);
                }
            });
        }
        findViewById(R.id.entry_catalogue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the entry's own visible text as the argument that follows the two -1
                // values.
                VerminListActivity.startActivity(CulturesActivity.this, R.drawable.bg_main, -1, -1,
                        ((TextView) v).getText().toString(), true);
            }
        });
        findViewById(R.id.entry_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraActivity.startActivityAdvanced(CulturesActivity.this);
            }
        });
        findViewById(R.id.entry_requests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestsListActivity.startActivity(CulturesActivity.this);
            }
        });
        findViewById(R.id.entry_alarms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(InfoAlarmListActivity.makeStartIntent(CulturesActivity.this));
            }
        });

        // Uses the application context, so the updater does not keep this activity alive.
        mDbUpdater = new DbUpdater(getSharedPreferences(DbUpdater.SHARED_PREFS, MODE_PRIVATE), getApplicationContext());
        mDbUpdater.setVersionChangedListener(new DbUpdater.OnVersionChanged() {
            @Override
            public void minorChanged(UpdateModel update) {
                // Hands the update model to the download service; the service reports back through
                // the two receivers registered below.
                startService(new Intent(CulturesActivity.this, DbDownloadService.class)
                        .putExtra(DbDownloadService.EXTRA_UPDATE, update));
            }

            @Override
            public void majorChanged(UpdateModel update) {
                Toast.makeText(CulturesActivity.this, R.string.db_update_needs_new_app, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReplaceDb() {
                // Opens the catalogue again once its file has been replaced.
                BelrinixDatabase.getInstance().getReadableDatabase();
            }
        });
        // Registered before checkUpdate, so the receivers are already listening for a download it
        // may start.
        mDownloadProgressReceiver.register(this);
        mDownloadErrorReceiver.register(this);
        // A null state means a fresh start; a rotation or restore skips this, so the check does
        // not run twice.
        if (savedInstanceState == null) {
            mDbUpdater.checkUpdate();
        }

        String verminId = getIntent().getStringExtra(EXTRA_VERMIN_ID);
        // Uses the same fresh-start guard, so a recreated screen does not open the pest's details
        // a second time.
        if (savedInstanceState == null && !TextUtils.isEmpty(verminId)) {
            VerminDetailsActivity.startActivity(this, Integer.parseInt(verminId), -1);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The home screen shows no up arrow.
        setHomeAsUpEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; after this, a download that is still running
        // reports to no receiver on this screen.
        mDownloadProgressReceiver.unregister(this);
        mDownloadErrorReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the counts reflect requests and alarms read on
        // other screens.
        super.onResume();
        ((TextView) findViewById(R.id.entry_requests)).setText(getString(R.string.entry_requests_count,
                RequestsDatabase.getInstance().getUnreadRequestsCount()));
        ((TextView) findViewById(R.id.entry_alarms)).setText(getString(R.string.entry_alarms_count,
                PushLogDatabase.getInstance().getUnreadPushLogCount()));
    }

    /**
     * Passes the tile's bounds in window coordinates to the next screen. For example, a tile at
     * (40, 300) that is 200 by 150 gives Rect(40, 300, 240, 450).
     */
    private void onCultureClicked(TileButton tile, int backgroundId) {
        int[] location = new int[2];
        tile.getLocationInWindow(location);
        Rect rect = new Rect(location[0], location[1], location[0] + tile.getWidth(), location[1] + tile.getHeight());
        VerminTypesActivity.startActivity(this, tile.getTextView().getText().toString(), tile.getDatabaseId(),
                new VerminTypesActivity.BackgroundInfo(rect, backgroundId));
    }

    @Override
    public String getScreenName() {
        // The screen's name is taken from a string resource.
        return getString(R.string.cultures_activity);
    }
}
