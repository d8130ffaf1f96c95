/*
 * Shared base for the comparison screens. It reads an image path, a culture id and a vermin type
 * id from the launching intent, opens a vermin cursor for that culture and type, and closes that
 * cursor in onDestroy. Subclasses call super.onCreate first, then hand mCursor to their pager
 * adapters, and build launch intents with makeStartActivityIntent so the extra keys match what
 * onCreate reads. The screen is fixed to landscape.
 */
package cz.com.belrinix.lab.activity.compare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;

import cz.com.belrinix.lab.activity.BaseActivity;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.util.Utils;

public abstract class BaseCompareActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_CULTURE_ID = "culture_id";
    public static final String EXTRA_VERMIN_TYPE_ID = "vermin_type_id";

    protected String mMainImagePath;
    protected int mCultureId;
    protected int mVerminTypeId;
    protected Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkExtras(EXTRA_IMAGE_PATH);
        mMainImagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // A missing culture or type id falls back to -1, and that value goes to the vermin query
        // unchanged.
        mCultureId = getIntent().getIntExtra(EXTRA_CULTURE_ID, -1);
        mVerminTypeId = getIntent().getIntExtra(EXTRA_VERMIN_TYPE_ID, -1);
        mCursor = BelrinixDatabase.getInstance().getVermin(mCultureId, mVerminTypeId, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Utils.closeCursor(mCursor);
    }

    @Override
    protected void onSetBasicOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Packs the three extras under the same keys onCreate reads back; subclasses add their own
     * extras on top.
     */
    protected static Intent makeStartActivityIntent(Class<?> intentClass, Context context, String imagePath, int cultureId, int verminTypeId) {
        Intent intent = new Intent(context, intentClass);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        intent.putExtra(EXTRA_CULTURE_ID, cultureId);
        intent.putExtra(EXTRA_VERMIN_TYPE_ID, verminTypeId);
        return intent;
    }
}
