/*
 * Walks the pest catalogue in Ukrainian at a 360x720dp xhdpi size. It goes from the home screen's
 * culture tiles through type screens, searchable and filterable lists, detail groups and photo
 * galleries to the photo compare screens. TestCatalogue.fill loads known rows before each test, so
 * the names, counts and ids asserted come from those rows. A click queues an intent, next pops it,
 * and StartApp.start or Robolectric.buildActivity opens it. Permissions are granted only after a
 * first press has shown the request for them. comparePhoto stores its photo path in photoPath for
 * later checks.
 */
package cz.com.belrinix.lab.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.TestCatalogue;
import cz.com.belrinix.lab.activity.compare.CompareActivity;
import cz.com.belrinix.lab.activity.compare.FullscreenCompareActivity;
import cz.com.belrinix.lab.adapter.PhotoPageAdapter;
import cz.com.belrinix.lab.adapter.VerminAdapter;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.fragment.dialogs.PrepInfoDialog;
import cz.com.belrinix.lab.view.AnimatedImageView;
import cz.com.belrinix.lab.view.tilebutton.TileButton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.com.belrinix.lab.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "uk-w360dp-h720dp-xhdpi")
public class CatalogueJobsTest {

    /**
     * The four permissions asked for before a new request or a compare photo. Once all are
     * granted, the second press goes through.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void fill() {
        TestCatalogue.fill();
    }

    @Test
    public void pestTypesOfACultureGrowFromTheTileThenOpenListsAndRequests() throws Exception {
        Activity home = StartApp.launch(new Intent());
        View tile = home.findViewById(R.id.tile_wheat);
        tile.performClick();
        Intent intent = next();
        // The types screen receives the tapped tile's bounds in window coordinates and the
        // culture's background drawable id.
        VerminTypesActivity.BackgroundInfo info = intent.getParcelableExtra(VerminTypesActivity.EXTRA_BG_INFO);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        assertEquals(new Rect(at[0], at[1], at[0] + tile.getWidth(), at[1] + tile.getHeight()), info.mRect);
        assertEquals(R.drawable.bg_culture_wheat, info.mDrawableId);

        // Frames only on demand, so the background animation and the fade-in can be watched.
        ShadowChoreographer.setPaused(true);
        ActivityController<VerminTypesActivity> controller = Robolectric.buildActivity(VerminTypesActivity.class, intent).setup();
        final View content = controller.get().findViewById(R.id.content);
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        // Content shows only after the background animation. A first alpha below 0.5 shows it then
        // fades in rather than appearing fully at once.
        float firstAlpha = content.getAlpha();
        waitFor(() -> content.getAlpha() == 1f);
        assertTrue("content was shown without fading in: " + firstAlpha, firstAlpha < 0.5f);
        ShadowChoreographer.setPaused(false);

        // A recreated screen shows the still background and its content at once.
        Bundle state = new Bundle();
        // Built from the first screen's saved state, a new screen has its content visible straight
        // after setup, with no animation to wait for.
        controller.saveInstanceState(state);
        VerminTypesActivity types = Robolectric.buildActivity(VerminTypesActivity.class, intent).setup(state).get();
        assertEquals(View.VISIBLE, types.findViewById(R.id.content).getVisibility());

        // The tile with database id 3 opens the list for wheat and type 3.
        tileWithId(types.findViewById(R.id.content), 3).performClick();
        Intent list = next();
        assertEquals(VerminListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(TestCatalogue.WHEAT, list.getIntExtra(VerminListActivity.EXTRA_CULTURE_ID, 0));
        assertEquals(3, list.getIntExtra(VerminListActivity.EXTRA_VERMIN_TYPE_ID, 0));

        types.findViewById(R.id.new_request_button).performClick();
        // The first press only asks for permissions: the permission activity starts, and nothing
        // after it.
        assertTrue(Arrays.asList(shadowOf(types).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        assertNull(next());
        // After the grant, the same press opens a request for wheat.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        types.findViewById(R.id.new_request_button).performClick();
        Intent request = next();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(TestCatalogue.WHEAT, request.getIntExtra(RequestActivity.EXTRA_CULTURE_ID, 0));
    }

    @Test
    public void leavingThePestTypesWhileTheBackgroundGrowsStopsIt() throws Exception {
        StartApp.launch(new Intent()).findViewById(R.id.tile_wheat).performClick();
        ShadowChoreographer.setPaused(true);
        ActivityController<VerminTypesActivity> controller = Robolectric.buildActivity(VerminTypesActivity.class, next()).setup();
        AnimatedImageView background = controller.get().findViewById(R.id.vermin_types_bg_image);
        // The animation's private flag is read by reflection to wait until the growing has
        // started.
        Field active = AnimatedImageView.class.getDeclaredField("mAnimationActive");
        active.setAccessible(true);
        waitFor(() -> active.getBoolean(background));
        controller.pause().stop().destroy();
        // A hundred idles of 20 ms move looper time 2 seconds on after destroy, long enough for
        // any leftover animation step to run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        ShadowChoreographer.setPaused(false);
        // Stopped before it covered the screen: no fade-out ends it, so the content never fades in.
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.content).getVisibility());
    }

    @Test
    public void pestListIsSearchedByNameAndATileOpensItsDetails() throws Exception {
        VerminListActivity list = openList(R.id.tile_wheat, 1);
        // Wheat's type 1 holds three weeds, listed in this order.
        assertEquals(Arrays.asList("Амброзія", "берізка польова", "Осот рожевий"), names(list));

        MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        EditText edit = search.getActionView().findViewById(R.id.vermin_search_edit);
        // Upper-case ОСОТ still matches Осот рожевий, so the search ignores case.
        edit.setText("ОСОТ");
        waitFor(() -> names(list).size() == 1);
        assertEquals(Arrays.asList("Осот рожевий"), names(list));
        // Collapsing the search brings all three weeds back.
        search.collapseActionView();
        waitFor(() -> names(list).size() == 3);

        RecyclerView grid = list.findViewById(R.id.vermins_list);
        View frame = grid.getChildAt(0).findViewById(R.id.vermin_item_foreground_frame);
        // The tile's frame is stroked in the weeds type colour.
        assertEquals(list.getColor(R.color.vermin_type_weeds), shadowOf((GradientDrawable) frame.getForeground()).getStrokeColor());
        // Child 0 is Ambrosia, and its details intent carries both the pest id and the culture id.
        grid.getChildAt(0).performClick();
        Intent details = next();
        assertEquals(VerminDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(TestCatalogue.AMBROSIA, details.getIntExtra(VerminDetailsActivity.EXTRA_VERMIN_ID, 0));
        assertEquals(TestCatalogue.WHEAT, details.getIntExtra(VerminDetailsActivity.EXTRA_CULTURE_ID, 0));
    }

    @Test
    public void wholeCatalogueSwitchesTypesWithTheFilterButtons() throws Exception {
        Activity home = StartApp.launch(new Intent());
        home.findViewById(R.id.entry_catalogue).performClick();
        VerminListActivity list = (VerminListActivity) StartApp.start(next());
        // The whole catalogue holds nine pests. The diseases filter leaves three, and the all
        // filter brings back nine.
        waitFor(() -> names(list).size() == 9);
        assertEquals(View.VISIBLE, list.findViewById(R.id.filters).getVisibility());
        list.findViewById(R.id.filter_diseases).performClick();
        waitFor(() -> names(list).size() == 3);
        assertEquals(Arrays.asList("Борошниста роса", "Іржа бура", "Септоріоз"), names(list));
        list.findViewById(R.id.filter_all).performClick();
        waitFor(() -> names(list).size() == 9);
    }

    @Test
    public void detailsShowTheGroupsOfTheTypeProductsAndLinks() throws Exception {
        VerminListActivity list = openList(R.id.tile_wheat, 1);
        ((RecyclerView) list.findViewById(R.id.vermins_list)).getChildAt(0).performClick();
        VerminDetailsActivity details = (VerminDetailsActivity) StartApp.start(next());
        assertEquals("Ambrosia artemisiifolia", ((TextView) details.findViewById(R.id.vermin_details_long_name)).getText().toString());
        ImageView header = details.findViewById(R.id.vermin_details_image_main);
        // The header image loads after start, so it is polled.
        waitFor(() -> header.getDrawable() != null);

        RecyclerView groups = details.findViewById(R.id.vermin_details_list);
        // The seven group headers for a weed, in this order, are the first seven rows.
        int[] titles = {R.string.weed_classification, R.string.weed_importance, R.string.weed_protect_description,
                R.string.weed_description, R.string.weed_reproduction, R.string.weed_regulation, R.string.weed_preps};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(details.getString(titles[i]), ((TextView) groups.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        // The protection group: its text with a pest link; with it still open, the products group
        // lists the culture's products.
        tap(groups.getChildAt(2));
        // The opened group's text row is inserted right after its header, at row 3.
        View child = groups.getChildAt(3);
        TextView text = child.findViewById(android.R.id.text1);
        assertEquals("Захист від сусіда", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        // The span's click opens the linked pest, id 2, keeping the culture.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent linked = next();
        assertEquals(VerminDetailsActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals(2, linked.getIntExtra(VerminDetailsActivity.EXTRA_VERMIN_ID, 0));
        assertEquals(TestCatalogue.WHEAT, linked.getIntExtra(VerminDetailsActivity.EXTRA_CULTURE_ID, 0));

        // After that insert, the products header (title index 6) sits at row 7 and its first
        // product at row 8. Row 3 still holds the protection text, so opening one group leaves the
        // other open.
        tap(groups.getChildAt(7));
        child = groups.getChildAt(8);
        assertEquals("Захист від сусіда", ((TextView) groups.getChildAt(3).findViewById(android.R.id.text1)).getText().toString());
        TextView product = child.findViewById(R.id.prep_button_text_id);
        assertEquals("Гербіцид А", product.getText().toString());
        // The product is coloured by its group, and the request hint stays hidden.
        assertEquals(details.getColor(R.color.prep_group_herb), product.getCurrentTextColor());
        assertFalse(child.findViewById(R.id.request_hint).isShown());
        // The product opens its info dialog, where the web row starts the product's link.
        child.findViewById(R.id.prep_clickable_group).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, PrepInfoDialog.ITEM_LINK_WEB, PrepInfoDialog.ITEM_LINK_WEB);
        assertEquals("http://preps.example/1", next().getDataString());

        // The footer is the adapter's last item, so the list is scrolled to it before its view is
        // looked up.
        groups.scrollToPosition(groups.getAdapter().getItemCount() - 1);
        idle();
        View footer = groups.getChildAt(groups.getChildCount() - 1).findViewById(R.id.requests_new);
        // Only location is granted, and the footer still opens a request for wheat, with no photo
        // extra.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        footer.performClick();
        Intent request = next();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(TestCatalogue.WHEAT, request.getIntExtra(RequestActivity.EXTRA_CULTURE_ID, 0));
        assertNull(request.getStringExtra(RequestActivity.EXTRA_PHOTO));
    }

    @Test
    public void galleryKeepsStripAndPagerInStep() throws Exception {
        VerminListActivity list = openList(R.id.tile_wheat, 2);
        ((RecyclerView) list.findViewById(R.id.vermins_list)).getChildAt(0).performClick();
        VerminDetailsActivity details = (VerminDetailsActivity) StartApp.start(next());
        // A disease's seven groups (details and culture columns) and the footer.
        assertEquals(8, ((RecyclerView) details.findViewById(R.id.vermin_details_list)).getAdapter().getItemCount());
        waitFor(() -> ((ImageView) details.findViewById(R.id.vermin_details_image_main)).getDrawable() != null);
        // Clicking the header image opens the photo gallery, titled with the pest's name.
        details.findViewById(R.id.vermin_details_image_main).performClick();
        PhotoViewerActivity gallery = (PhotoViewerActivity) StartApp.start(next());
        assertEquals("Борошниста роса", gallery.getTitleView().getText().toString());
        RecyclerView strip = gallery.findViewById(R.id.photo_compare_list);
        ViewPager pager = gallery.findViewById(R.id.viewpager);
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(3, pager.getAdapter().getCount());
        // A click on strip cell 2 moves the pager to page 2.
        strip.getChildAt(2).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        PhotoPageAdapter pages = (PhotoPageAdapter) pager.getAdapter();
        // instantiateItem gives the fragment for page 2, whose description and zoomable image view
        // are checked.
        Fragment shown = (Fragment) pages.instantiateItem(pager, 2);
        assertEquals("Фото для пшениці", ((TextView) shown.getView().findViewById(R.id.photo_compare_description)).getText().toString());
        assertTrue(shown.getView().findViewById(R.id.photo_compare_image) instanceof SubsamplingScaleImageView);
    }

    @Test
    public void compareMyPhotoWithTheListsPestsAndGoFullScreen() throws Exception {
        CompareActivity compare = (CompareActivity) StartApp.start(comparePhoto(openList(R.id.tile_wheat, 2)));
        VerticalViewPager pests = compare.findViewById(R.id.compare_list);
        assertEquals(3, pests.getAdapter().getCount());
        // Compare pages are found by their position, which they carry as a tag.
        View page = pests.findViewWithTag(0);
        assertEquals("Борошниста роса", ((TextView) page.findViewById(R.id.button_text)).getText().toString());
        ViewPager photos = page.findViewById(R.id.item_pager);
        assertEquals(3, photos.getAdapter().getCount());
        // The left arrow is hidden on the first photo. On the last photo, index 2 of 3, the right
        // arrow is hidden and the left one shown.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.left_nav).getVisibility());
        photos.setCurrentItem(2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.left_nav).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.right_nav).getVisibility());
        assertEquals(View.VISIBLE, compare.findViewById(R.id.helpTip).getVisibility());
        // Five seconds of looper time hide the help tip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, compare.findViewById(R.id.helpTip).getVisibility());

        // A click on the page opens that pest's details, with the user's photo path passed along.
        page.findViewById(R.id.compare_item_root).performClick();
        Intent details = next();
        assertEquals(TestCatalogue.POWDERY_MILDEW, details.getIntExtra(VerminDetailsActivity.EXTRA_VERMIN_ID, 0));
        assertEquals(photoPath, details.getStringExtra(VerminDetailsActivity.EXTRA_IMAGE_PATH));
        compare.findViewById(R.id.compare_new_request).performClick();
        Intent request = next();
        assertEquals(TestCatalogue.WHEAT, request.getIntExtra(RequestActivity.EXTRA_CULTURE_ID, 0));
        assertEquals(photoPath, request.getStringExtra(RequestActivity.EXTRA_PHOTO));

        // Full screen opens on the pest and photo shown and returns to the pest it ended on.
        assertArrayEquals(new int[]{3, 2}, fullScreenAndBack(compare, 2, 0));
        assertEquals(2, pests.getCurrentItem());
    }

    @Test
    public void compareIndexIsKeptAcrossFullScreenWithCultureOnlyPhotos() throws Exception {
        // A barley-only photo first in order: the wheat screens must leave it out on both sides.
        BelrinixDatabase.getInstance().getWritableDatabase().execSQL("INSERT INTO photos VALUES (?,?,?,?,?,?)",
                new Object[]{TestCatalogue.POWDERY_MILDEW, TestCatalogue.BARLEY, "barley.png", "Ячмінь", 0, 0});
        // Full screen still opens on three photos at index 2, so the barley row is neither counted
        // nor shifts the index. Back on compare, pest 0 shows photo 1.
        CompareActivity compare = (CompareActivity) StartApp.start(comparePhoto(openList(R.id.tile_wheat, 2)));
        VerticalViewPager pests = compare.findViewById(R.id.compare_list);
        ((ViewPager) pests.findViewWithTag(0).findViewById(R.id.item_pager)).setCurrentItem(2);
        assertArrayEquals(new int[]{3, 2}, fullScreenAndBack(compare, 0, 1));
        assertEquals(0, pests.getCurrentItem());
        assertEquals(1, ((ViewPager) pests.findViewWithTag(0).findViewById(R.id.item_pager)).getCurrentItem());
    }

    @Test
    public void searchAndTypeFilterNarrowTogetherInAlphabeticalOrder() throws Exception {
        Activity home = StartApp.launch(new Intent());
        home.findViewById(R.id.entry_catalogue).performClick();
        VerminListActivity list = (VerminListActivity) StartApp.start(next());
        // The collator's order: lower-case initials and the database order don't change it.
        waitFor(() -> names(list).size() == 9);
        // This order matches neither case nor insertion: берізка sits between Амброзія and
        // Борошниста.
        assertEquals(Arrays.asList("Амброзія", "берізка польова", "Борошниста роса", "Жужелиця", "Іржа бура",
                "Клоп черепашка", "Осот рожевий", "Попелиця", "Септоріоз"), names(list));

        MenuItem search = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        EditText edit = search.getActionView().findViewById(R.id.vermin_search_edit);
        // "А" matches five names case-insensitively. Жужелиця, Осот рожевий, Попелиця and
        // Септоріоз contain no а.
        edit.setText("А");
        waitFor(() -> names(list).size() == 5);
        assertEquals(Arrays.asList("Амброзія", "берізка польова", "Борошниста роса", "Іржа бура", "Клоп черепашка"), names(list));
        // The type filter keeps the search text, and the search keeps the type.
        list.findViewById(R.id.filter_weeds).performClick();
        // Of the weeds, Амброзія and берізка польова contain а; Осот рожевий does not, which
        // leaves 2.
        waitFor(() -> names(list).size() == 2);
        // Text that matches nothing empties the list, and collapsing the search restores the three
        // weeds of the type still chosen.
        edit.setText("ЯЯЯ");
        waitFor(() -> names(list).isEmpty());
        search.collapseActionView();
        waitFor(() -> names(list).size() == 3);
        assertEquals(Arrays.asList("Амброзія", "берізка польова", "Осот рожевий"), names(list));
    }

    @Test
    public void productDialogEnablesTheWebRowOnlyForAProductWithALink() throws Exception {
        CulturesActivity activity = (CulturesActivity) StartApp.launch(new Intent());
        // With null as the second argument, the app row is enabled and the web row disabled.
        PrepInfoDialog.newInstance(102, null, "Фунгіцид Б").show(activity.getSupportFragmentManager(), null);
        idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(rows.getAdapter().isEnabled(PrepInfoDialog.ITEM_LINK_APP));
        assertFalse(rows.getAdapter().isEnabled(PrepInfoDialog.ITEM_LINK_WEB));
        // Without the other app, its row opens the app's store page.
        rows.performItemClick(null, PrepInfoDialog.ITEM_LINK_APP, PrepInfoDialog.ITEM_LINK_APP);
        // Without the other app installed, the opened link names its package.
        assertTrue(next().getDataString().contains(PrepInfoDialog.OLD_APP_PACKAGE_NAME));
    }

    /**
     * Set by comparePhoto to the camera intent's save path; the compare tests check that later
     * intents carry this path.
     */
    private String photoPath;

    /** Asks the permissions, takes a photo through the chooser and gives the compare screen's intent. */
    private Intent comparePhoto(VerminListActivity list) throws Exception {
        list.findViewById(R.id.button).performClick();
        // The first press only requests permissions, and no chooser dialog appears.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // After the grant, the press shows the chooser, and item 0 starts the camera.
        list.findViewById(R.id.button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        Intent camera = next();
        photoPath = camera.getStringExtra(CameraActivity.EXTRA_SAVE_PATH);
        File photo = new File(photoPath);
        // The asset photo is copied to the save path, with parent folders made first. An OK result
        // with no data then makes the list open the compare screen for that path.
        photo.getParentFile().mkdirs();
        try (InputStream in = list.getAssets().open("photos/" + TestCatalogue.PHOTO)) {
            Files.copy(in, photo.toPath());
        }
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        Intent compare = next();
        assertEquals(CompareActivity.class.getName(), compare.getComponent().getClassName());
        assertEquals(photoPath, compare.getStringExtra(CompareActivity.EXTRA_IMAGE_PATH));
        return compare;
    }

    /**
     * Opens full screen from the compare screen's current pest and photo, moves to the given ones,
     * and returns; gives the full screen's photo count of its first page and the inner index it
     * opened on.
     */
    private static int[] fullScreenAndBack(CompareActivity compare, int pest, int photo) throws Exception {
        ((ViewGroup) compare.findViewById(R.id.main_image).getParent()).getChildAt(1).performClick();
        // The second child of the main image's parent opens full screen for the pest and photo
        // being shown.
        Intent intent = next();
        FullscreenCompareActivity full = (FullscreenCompareActivity) StartApp.start(intent);
        VerticalViewPager pests = full.findViewById(R.id.fullscreen_pager);
        // The page is looked up by its position tag before anything moves, so seen records where
        // full screen opened.
        ViewPager opened = pests.findViewWithTag(pests.getCurrentItem()).findViewById(R.id.item_pager);
        int[] seen = {opened.getAdapter().getCount(), opened.getCurrentItem()};
        pests.setCurrentItem(pest);
        idle();
        ((ViewPager) pests.findViewWithTag(pest).findViewById(R.id.item_pager)).setCurrentItem(photo);
        // The immersive button finishes full screen, and its result is handed back to the compare
        // screen by hand.
        full.findViewById(R.id.immersive_button).performClick();
        assertTrue(full.isFinishing());
        shadowOf(compare).receiveResult(intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        idle();
        return seen;
    }

    private static VerminListActivity openList(int cultureTile, int typeId) throws Exception {
        Activity home = StartApp.launch(new Intent());
        home.findViewById(cultureTile).performClick();
        VerminTypesActivity types = (VerminTypesActivity) StartApp.start(next());
        tileWithId(types.findViewById(R.id.content), typeId).performClick();
        VerminListActivity list = (VerminListActivity) StartApp.start(next());
        // The list's adapter is set only after start, so the helper waits for it.
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.vermins_list)).getAdapter() != null);
        return list;
    }

    private static List<String> names(Activity list) {
        RecyclerView grid = list.findViewById(R.id.vermins_list);
        VerminAdapter adapter = (VerminAdapter) grid.getAdapter();
        List<String> names = new ArrayList<>();
        // A missing adapter gives an empty list instead of failing, so waitFor can poll while
        // loading is still going on.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            names.add(adapter.getItemText(i));
        }
        return names;
    }

    private static TileButton tileWithId(View view, int databaseId) {
        // Depth-first search: the first tile with the database id wins, and null comes back when
        // none matches.
        if (view instanceof TileButton && ((TileButton) view).getDatabaseId() == databaseId) {
            return (TileButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TileButton tile = tileWithId(((ViewGroup) view).getChildAt(i), databaseId);
            if (tile != null) return tile;
        }
        return null;
    }

    private static void tap(View row) throws InterruptedException {
        RecyclerView list = (RecyclerView) row.getParent();
        // Row left and top are relative to the RecyclerView, so the centre is in its coordinates.
        // The touch is sent to the list, so its own touch handling sees it.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() {
        // Pops the next started intent; it is null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

}
