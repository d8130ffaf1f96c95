/*
 * Robolectric tests of the app's entry path. Launching with an empty intent must end on
 * CulturesActivity, with one tile per culture in resource order. A verminId pushed to the launcher
 * must pass through CulturesActivity into VerminDetailsActivity as an int. The application must
 * have created its shared databases and the Firebase instance. StartApp drives the activities, and
 * collectTiles walks the view tree to gather the tiles for checking.
 */
package cz.com.belrinix.lab.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.com.belrinix.lab.BelrinixApplication;
import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.view.tilebutton.TileButton;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Resource ids, not culture ids: the test resolves each one with getInteger, so the expected
     * ids come from the same resources the app reads. Their order is the order the tiles must
     * appear in.
     */
    private static final int[] CULTURE_IDS = {R.integer.culture_id_wheat, R.integer.culture_id_barley,
            R.integer.culture_id_rapes, R.integer.culture_id_corn, R.integer.culture_id_sugar_beet,
            R.integer.culture_id_potatoes, R.integer.culture_id_sunflower, R.integer.culture_id_poppy,
            R.integer.culture_id_legumes};

    @Test
    public void launcherEndsOnTheCulturesWithTheirTiles() throws Exception {
        Activity activity = StartApp.launch(new Intent());

        assertTrue(activity instanceof CulturesActivity);
        List<TileButton> tiles = new ArrayList<>();
        collectTiles(activity.getWindow().getDecorView(), tiles);
        // Checking the count first means the indexed loop below cannot run past the end of the
        // tile list. It also fails if the screen has an extra tile.
        assertEquals(9, tiles.size());
        for (int i = 0; i < CULTURE_IDS.length; i++) {
            int id = activity.getResources().getInteger(CULTURE_IDS[i]);
            // Tiles are matched by position, so the depth-first order of collectTiles must match
            // the order of CULTURE_IDS.
            assertEquals(id, tiles.get(i).getDatabaseId());
            // The tile's name and the catalogue's name for that id are the same culture.
            assertEquals(BelrinixDatabase.getInstance().getCultureByIdName(id), tiles.get(i).getTextView().getText().toString());
        }
    }

    @Test
    public void aPushedVerminIdIsHandedOnToItsDetails() throws Exception {
        // The extra is pushed as the string "12". The launcher must forward it unchanged as a
        // string, and only the details intent carries it parsed to the int 12.
        StartApp.start(StartApp.launcherIntent(new Intent().putExtra("verminId", "12")));
        Intent cultures = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("12", cultures.getStringExtra(CulturesActivity.EXTRA_VERMIN_ID));

        StartApp.start(cultures);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VerminDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(12, details.getIntExtra(VerminDetailsActivity.EXTRA_VERMIN_ID, 0));
        // With no culture chosen the culture extra must be -1. The lookup default of 0 keeps an
        // absent extra from passing.
        assertEquals(-1, details.getIntExtra(VerminDetailsActivity.EXTRA_CULTURE_ID, 0));
    }

    @Test
    public void applicationSetsUpEverySharedInstance() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BelrinixApplication);
        assertTrue(cz.com.belrinix.lab.database.RequestsDatabase.getInstance() != null);
        assertTrue(cz.com.belrinix.lab.database.PushLogDatabase.getInstance() != null);
        assertTrue(com.google.firebase.iid.FirebaseInstanceId.getInstance() != null);
    }

    /**
     * Depth-first walk that appends each TileButton in child order. It never looks inside a
     * TileButton, because the instanceof checks are exclusive.
     */
    private static void collectTiles(android.view.View view, List<TileButton> tiles) {
        if (view instanceof TileButton) {
            tiles.add((TileButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }
}
