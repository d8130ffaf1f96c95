/*
 * Base for the app's activities: it holds typed view and fragment lookups, intent extra checks
 * passed on to Utils, a portrait lock and toolbar wiring. onPostCreate runs after the subclass's
 * onCreate has set the content view. If the layout has R.id.toolbar, it becomes the action bar,
 * the activity title is copied into the toolbar's text view, and the Up arrow is turned on.
 * Tapping Up goes through onOptionsItemSelected to onHomePressed, which by default finishes the
 * activity. mToolbar stays null until onPostCreate.
 */
package cz.com.belrinix.lab.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;

public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar mToolbar;

    /**
     * The result type is inferred at the call site, so a wrong view type fails with a
     * ClassCastException where the result is assigned.
     */
    protected <T extends View> T findView(@IdRes int id) {
        return findViewById(id);
    }

    /**
     * clss is not read; it only lets the caller pin T explicitly.
     */
    protected <T extends View> T findView(Class<T> clss, @IdRes int id) {
        return findViewById(id);
    }

    public <T extends Fragment> T findFragment(int id) {
        return Utils.findFragment(getSupportFragmentManager(), id);
    }

    public <T extends android.app.Fragment> T findFragmentNative(int id) {
        return Utils.findFragment(getFragmentManager(), id);
    }

    protected void checkExtras(String... keys) {
        Utils.checkExtras(getIntent(), keys);
    }

    protected void checkIntegerExtras(String... keys) {
        Utils.checkIntegerExtras(getIntent(), keys);
    }

    public TextView getTitleView() {
        return findView(R.id.toolbar_text);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both setTitle overloads write to the toolbar_text view, so the layout must contain it or
        // getTitleView returns null.
        getTitleView().setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        getTitleView().setText(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null only on a fresh start, not on recreation after rotation, so a screen
        // view is sent once per real opening.
        if (savedInstanceState == null) {
            sendScreenViewed();
        }
        onSetBasicOrientation();
    }

    protected void sendScreenViewed() {
        String screenName = getScreenName();
        if (screenName != null) {
        }
    }

    /**
     * Set basic orientation of the activity
     */
    protected void onSetBasicOrientation() {
        // Subclasses can override onSetBasicOrientation to allow other orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Optional name of the screen/activity.
     *
     * @return screen name or null
     */
    public abstract String getScreenName();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The lookup is done here because onCreate of the subclass has set the layout by now;
        // layouts without a toolbar skip all toolbar setup.
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getTitleView().setText(getTitle());
            setHomeAsUpEnabled(true);
        }
    }

    /**
     * Handle for back button press
     *
     * @param item item
     */
    protected void onHomePressed(MenuItem item) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives to its Up button.
        if (item.getItemId() == android.R.id.home) {
            onHomePressed(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void resetToolbarMargins() {
        View v = Utils.findView(mToolbar, R.id.toolbar_content);

        // toolbar_content must be a direct child of the Toolbar, because its layout params are
        // cast to Toolbar.LayoutParams.
        Toolbar.LayoutParams lp = (Toolbar.LayoutParams) v.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
    }

    protected void setHomeAsUpEnabled(boolean enable) {
        // getSupportActionBar is non-null only after setSupportActionBar, so call this only once
        // onPostCreate has installed the toolbar; disabling Up also needs mToolbar for the margin
        // reset.
        getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        if (!enable) {
            resetToolbarMargins();
        }
    }
}
