/*
 * Drives the camera, camera gallery and single-photo screens under Robolectric: a request's photo
 * chooser leads to shooting, reviewing, saving and handing the path back. setUp gives the shadow
 * one back camera and keeps its Parameters object in params, so each test edits the settings the
 * app reads and checks what the app wrote into them. The helpers run in order. chooseSource gives
 * the camera intent, openCamera starts the screen and creates its surface, and shoot presses the
 * shutter and feeds it the JPEG kept in jpeg. Results go back to the request through
 * receiveResult, and lastPhoto reads the path the request kept.
 */
package cz.com.belrinix.lab.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.StartApp;
import cz.com.belrinix.lab.fragment.request.item.PhotosRequestItemFragment;
import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.view.CameraPreviewSurface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.com.belrinix.lab.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {

    /**
     * The tests build URIs with this authority and compare them with the ones the app put into
     * intents, so it has to match the app's file provider.
     */
    private static final String AUTHORITY = "cz.com.belrinix.lab.fileprovider";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The back camera's parameters: the shadow hands the app this same object. */
    private Camera.Parameters params;
    /**
     * A 40x30 JPEG made in setUp for each test. shoot passes it as the camera's picture, and saved
     * files are compared with it byte for byte.
     */
    private byte[] jpeg;

    @Before
    public void setUp() {
        // Storage as on a device: the public Pictures folder inside external storage; and
        // FileProvider's roots read again for this test's folders.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // One back camera with id 0 and sensor orientation 90. The display orientation of 90 and
        // the turned focus area expected later both follow from this value.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened only to read its parameters and is released at once; the app opens
        // its own instance later.
        Camera camera = Camera.open(0);
        params = camera.getParameters();
        camera.release();
        // Zoom is on with a maximum of 30. The seek bar's max and every zoom step asserted in
        // takesAPhotoForARequest depend on these two values.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed at quality 90. Its 40x30 size is the source size that
        // singlePhotoShowsTheRotatedImageAndExportsIt expects back.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
    }

    @After
    public void tearDown() {
        // Camera info is static shadow state; without clearing it, the camera added in setUp would
        // carry over into the next test.
        ShadowCamera.clearCameraInfo();
    }

    // ---- jobs ----

    @Test
    public void takesAPhotoForARequest() throws Exception {
        RequestActivity request = (RequestActivity) StartApp.start(new Intent(app, RequestActivity.class));
        // Chooser item 0 is the in-app camera, and the intent it gives carries the save path
        // checked at the end.
        Intent cameraIntent = chooseSource(request, 0);
        CameraActivity camera = openCamera(cameraIntent);

        // Tap focus: macro on the tapped area (turned to the sensor), then the mode comes back.
        // The group that maps taps is the picture's area, not the screen below it.
        View preview = camera.findViewById(R.id.preview_group);
        View surface = camera.findViewById(R.id.camera_surface);
        // Equal heights with the surface, and less height than the parent, show that the group
        // covers only the picture and not the space below it.
        assertEquals(surface.getHeight(), preview.getHeight());
        assertTrue(preview.getHeight() < ((View) preview.getParent()).getHeight());
        // In the camera's -1000..1000 area space, a quarter of the width and half the height is
        // (-500, 0). Turned for the 90-degree sensor it becomes (0, 500), which the next asserts
        // check within 4 and 2.
        tap(preview, preview.getWidth() / 4f, preview.getHeight() / 2f);
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, params.getFocusMode());
        Rect area = params.getFocusAreas().get(0).rect;
        assertEquals(0, area.centerX(), 4);
        assertEquals(500, area.centerY(), 2);
        // The app's private mCamera field is read to reach the shadow of the device the screen
        // really holds.
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        ShadowCamera shadowCamera = shadowOf(device);
        assertTrue(shadowCamera.hasRequestedAutoFocus());
        // Reporting focus success through the shadow ends the tap focus, and params is back on
        // continuous picture mode.
        shadowCamera.invokeAutoFocusCallback(true, device);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());

        // Zoom by the seek bar and +/-: steps of 5, held to the camera's maximum.
        SeekBar zoom = camera.findViewById(R.id.zoom_seekbar);
        ViewGroup zoomGroup = camera.findViewById(R.id.zoom_group);
        assertEquals(30, zoom.getMax());
        // Child 2 of the zoom group raises the zoom by 5 and child 0 lowers it by 5: here it goes
        // from 0 to 5.
        zoomGroup.getChildAt(2).performClick();
        assertEquals(5, params.getZoom());
        // From 28 one step up would be 33, which is held to the maximum of 30; the step down then
        // gives 25.
        zoom.setProgress(28);
        zoomGroup.getChildAt(2).performClick();
        assertEquals(30, params.getZoom());
        zoomGroup.getChildAt(0).performClick();
        assertEquals(25, params.getZoom());

        // shoot returns only once the photo is saved and offered for review, so accept has a file
        // to confirm.
        shoot(camera);
        camera.findViewById(R.id.capture_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = cameraIntent.getStringExtra(CameraActivity.EXTRA_SAVE_PATH);
        // The saved file holds exactly the JPEG bytes the camera delivered, with nothing changed.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(path).toPath()));

        // The camera's result is delivered to the request by hand. idle then runs what the request
        // posts in reply, before its photo list is read.
        shadowOf(request).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        idle();
        assertEquals(path, lastPhoto(request));
    }

    @Test
    public void multiShotCameraCollectsPhotosIntoTheGalleryAndANewRequest() throws Exception {
        Activity home = StartApp.launch(new Intent());
        home.findViewById(R.id.entry_camera).performClick();
        // The home camera entry starts the camera with no request. The photos button stays hidden
        // until photos have been accepted.
        CameraActivity camera = openCamera(shadowOf(app).getNextStartedActivity());
        View photosButton = camera.findViewById(R.id.camera_photos_button);
        assertEquals(View.GONE, photosButton.getVisibility());

        shoot(camera);
        camera.findViewById(R.id.capture_accept).performClick();
        // Each accept also starts an activity. Popping it here keeps the queue in step, so the
        // read after the photos button returns the gallery intent.
        shadowOf(app).getNextStartedActivity();
        shoot(camera);
        camera.findViewById(R.id.capture_accept).performClick();
        shadowOf(app).getNextStartedActivity();
        assertEquals(View.VISIBLE, photosButton.getVisibility());
        photosButton.performClick();
        Intent galleryIntent = shadowOf(app).getNextStartedActivity();
        // The gallery gets the accepted paths in the "photos" string list extra, one entry per
        // accepted shot.
        List<String> photos = galleryIntent.getStringArrayListExtra("photos");
        assertEquals(2, photos.size());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(photos.get(1)).toPath()));

        CameraGalleryActivity gallery = (CameraGalleryActivity) StartApp.start(galleryIntent);
        RecyclerView strip = gallery.findViewById(R.id.photos_list);
        ViewPager pager = gallery.findViewById(R.id.photos_pager);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(2, pager.getAdapter().getCount());
        // Clicking strip cell 1 moves the pager to page 1 and selects that cell. Moving the pager
        // back to 0 moves the selection, so the strip and the pager stay in step both ways.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(strip.findViewHolderForAdapterPosition(1).itemView.isSelected());
        pager.setCurrentItem(0);
        idle();
        assertTrue(strip.findViewHolderForAdapterPosition(0).itemView.isSelected());
        assertFalse(strip.findViewHolderForAdapterPosition(1).itemView.isSelected());

        // The new request's last photo is photos.get(0), the photo the pager shows when the button
        // is pressed.
        gallery.findViewById(R.id.new_request_button).performClick();
        RequestActivity request = (RequestActivity) StartApp.start(shadowOf(app).getNextStartedActivity());
        assertEquals(photos.get(0), lastPhoto(request));
    }

    @Test
    public void singlePhotoShowsTheRotatedImageAndExportsIt() throws Exception {
        // The photo lives in internal files with an EXIF rotation of 90 degrees, while its pixels
        // stay 40x30.
        File photo = new File(app.getFilesDir(), "leaf.jpg");
        Files.write(photo.toPath(), jpeg);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        RequestActivity request = (RequestActivity) StartApp.start(new Intent(app, RequestActivity.class)
                .putExtra(RequestActivity.EXTRA_PHOTO, photo.getAbsolutePath()));
        RecyclerView list = request.findViewById(R.id.photos_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        SinglePhotoActivity single = (SinglePhotoActivity) StartApp.start(shadowOf(app).getNextStartedActivity());
        SubsamplingScaleImageView image = single.findViewById(R.id.image);
        // The viewer takes the EXIF rotation as its orientation but reports the source size
        // unturned, width 40 and height 30. The size is polled because decoding finishes later.
        assertEquals(90, image.getOrientation());
        waitFor(() -> image.getSWidth() == 40 && image.getSHeight() == 30);

        assertTrue(shadowOf(single).clickMenuItem(R.id.photo_download));
        // The export lands under external storage in BelrinixLab, with IMG_ before the original
        // name. Its bytes equal the source file's, EXIF included.
        File exported = new File(Environment.getExternalStorageDirectory(), "BelrinixLab/IMG_leaf.jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(exported.toPath()));
        // After the export, a view intent opens the copy through the file provider and grants read
        // permission on its URI.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(FileProvider.getUriForFile(app, AUTHORITY, exported), viewer.getData());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertTrue(shadowOf(single).clickMenuItem(R.id.photo_close));
        assertTrue(single.isFinishing());
    }

    // ---- rules ----

    @Test
    public void denyDropsThePhotoAndReturnsToThePreview() throws Exception {
        File target = new File(app.getFilesDir(), "deny.jpg");
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_SAVE_PATH, target.getAbsolutePath()));
        shoot(camera);
        // Shooting saves the file at once, before accept or deny. The review image then replaces
        // the shutter.
        assertTrue(target.exists());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.preview_image_view).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.capture_button).getVisibility());

        // Deny deletes the saved file, hides the review, and has the same camera previewing again,
        // while the screen stays open.
        camera.findViewById(R.id.capture_deny).performClick();
        waitFor(() -> !target.exists());
        assertEquals(View.GONE, camera.findViewById(R.id.preview_image_view).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.capture_button).getVisibility());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera")).isPreviewing());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void aShutterTappedWhileTheCameraOpensCanBeTappedAgain() throws Exception {
        List<Runnable> opening = new ArrayList<>();
        // Async tasks are only collected here and never run, so the camera is still opening when
        // the shutter is pressed.
        ShadowPausedAsyncTask.overrideExecutor(opening::add);
        CameraActivity camera = (CameraActivity) StartApp.start(new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_SAVE_PATH, new File(app.getFilesDir(), "early.jpg").getAbsolutePath()));
        // The shutter is tapped while the camera is still opening (its task waits).
        View shutter = camera.findViewById(R.id.capture_button);
        shutter.performClick();
        // With no camera, a shutter press shows the take-picture failure toast and leaves the
        // shutter enabled for another try.
        assertEquals(app.getString(R.string.camera_take_picture_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shutter.isEnabled());
    }

    @Test
    public void aCameraOpenedWhilePausedIsReleasedAndOpenedAgainOnResume() throws Exception {
        List<Runnable> opening = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(opening::add);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_SAVE_PATH, new File(app.getFilesDir(), "pause.jpg").getAbsolutePath())).setup();
        // The screen is left while the camera opens.
        controller.pause();
        // The open queued by the first resume finishes only after the pause. The screen does not
        // keep that camera, so mCamera is null.
        opening.remove(0).run();
        idle();
        assertNull(ReflectionHelpers.getField(controller.get(), "mCamera"));
        // Resuming queues a second open, and the camera it gives stays open.
        controller.resume();
        opening.remove(0).run();
        idle();
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(controller.get(), "mCamera")).isReleased());
    }

    @Test
    public void aPhotoThatCannotBeWrittenIsReportedAndNotOffered() throws Exception {
        // The save path lies under a file, so the photo cannot be written.
        File notAFolder = new File(app.getFilesDir(), "file");
        Files.write(notAFolder.toPath(), jpeg);
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_SAVE_PATH, new File(notAFolder, "p.jpg").getAbsolutePath()));
        View shutter = camera.findViewById(R.id.capture_button);
        // The press and the delivered JPEG follow the same steps as shoot, but the write fails.
        // The shutter is enabled again, the save failure is shown, and accept stays hidden.
        shutter.performClick();
        camera.onPictureTaken(jpeg, ReflectionHelpers.getField(camera, "mCamera"));
        waitFor(shutter::isEnabled);
        assertEquals(app.getString(R.string.camera_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, camera.findViewById(R.id.capture_accept).getVisibility());
    }

    @Test
    public void anExportThatFailsIsReported() throws Exception {
        // The photo's file is gone.
        SinglePhotoActivity gone = (SinglePhotoActivity) StartApp.start(new Intent(app, SinglePhotoActivity.class)
                .putExtra(SinglePhotoActivity.EXTRA_IMAGE, new File(app.getFilesDir(), "gone.jpg").getAbsolutePath()));
        // With the source file missing, the export reports the save failure.
        assertTrue(shadowOf(gone).clickMenuItem(R.id.photo_download));
        assertEquals(app.getString(R.string.camera_save_failed), ShadowToast.getTextOfLatestToast());

        // No storage to make the export folder in.
        File photo = new File(app.getFilesDir(), "leaf.jpg");
        Files.write(photo.toPath(), jpeg);
        // External storage points at a folder that was never created. Resetting the toasts makes
        // the next assertion read a new toast, not the one from the first case.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getFilesDir(), "unmounted/storage").toPath());
        ShadowToast.reset();
        SinglePhotoActivity single = (SinglePhotoActivity) StartApp.start(new Intent(app, SinglePhotoActivity.class)
                .putExtra(SinglePhotoActivity.EXTRA_IMAGE, photo.getAbsolutePath()));
        assertTrue(shadowOf(single).clickMenuItem(R.id.photo_download));
        assertEquals(app.getString(R.string.camera_save_failed), ShadowToast.getTextOfLatestToast());
        // A failed export starts no viewer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cameraFailureFallsBackToTheSystemCameraAndTheGalleryGivesThePickedPath() throws Exception {
        // With no camera info the in-app camera fails at once. handles makes the system capture
        // and pick intents resolve to a handler.
        ShadowCamera.clearCameraInfo();
        handles(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        handles(new Intent(Intent.ACTION_PICK).setType("image/*"));
        RequestActivity request = (RequestActivity) StartApp.start(new Intent(app, RequestActivity.class));

        Intent cameraIntent = chooseSource(request, 0);
        CameraActivity camera = (CameraActivity) StartApp.start(cameraIntent);
        waitFor(camera::isFinishing);
        // RESULT_FAILED with no data makes the request fall back to the system camera. That camera
        // gets, in EXTRA_OUTPUT, a file provider URI for the same save path.
        assertEquals(CameraActivity.RESULT_FAILED, shadowOf(camera).getResultCode());
        shadowOf(request).receiveResult(cameraIntent, CameraActivity.RESULT_FAILED, null);
        idle();
        Intent system = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, system.getAction());
        Uri output = system.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path = cameraIntent.getStringExtra(CameraActivity.EXTRA_SAVE_PATH);
        assertEquals(FileProvider.getUriForFile(app, AUTHORITY, new File(path)), output);
        // The file already exists before the system camera returns.
        assertTrue(new File(path).exists());
        // An OK result with an empty intent is enough, because the request keeps the path it
        // handed out.
        shadowOf(request).receiveResult(system, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(path, lastPhoto(request));

        Intent pick = chooseSource(request, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        final File picked = new File(app.getFilesDir(), "picked.jpg");
        // A provider registered for the media authority answers each query with one row, which
        // holds the picked file's path.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{picked.getAbsolutePath()});
                return cursor;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
        // The picked content URI is resolved through that provider, and the request keeps the file
        // path rather than the URI.
        shadowOf(request).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        idle();
        assertEquals(picked.getAbsolutePath(), lastPhoto(request));
    }

    @Test
    public void previewTakesTheLargestSizeOfTheLargestPicturesAspect() throws Exception {
        // Picture areas: 4608x2592 is 11,943,936 and 4000x3000 is 12,000,000, so 4000x3000 wins
        // and sets the aspect at 4:3. Of the previews only 800x600 and 1440x1080 are 4:3, and 1440
        // is the wider.
        params.set("picture-size-values", "4608x2592,4000x3000,640x480");
        params.set("preview-size-values", "1920x1080,800x600,1440x1080,1280x720,1600x1000");
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_SAVE_PATH, new File(app.getFilesDir(), "p.jpg").getAbsolutePath()));
        assertEquals(4000, params.getPictureSize().width);
        assertEquals(1440, params.getPreviewSize().width);
        // The back camera with sensor orientation 90 from setUp gets display orientation 90.
        assertEquals(90, shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera")).getDisplayOrientation());

        // A 16:10 picture: 1600x1000 is the only size within 1% of it, larger ones lose.
        params.set("picture-size", "3200x2000");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        Camera device = Camera.open(0);
        // The surface is given the front camera's info directly, without opening the screen. With
        // orientation 270 it expects display orientation 0.
        CameraPreviewSurface surface = new CameraPreviewSurface(app);
        surface.setCamera(device, front, params, 1);
        assertEquals(1600, params.getPreviewSize().width);
        assertEquals(0, surface.getOrientation());
    }

    @Test
    public void flashCyclesTheCamerasModesThatHaveIcons() throws Exception {
        // Five modes, in the camera's own order. Pressing flash gives off, on, torch, then off
        // again, so auto and red-eye never come up.
        params.set("flash-mode-values", "auto,torch,off,red-eye,on");
        CameraActivity camera = openCamera(new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_SAVE_PATH, new File(app.getFilesDir(), "f.jpg").getAbsolutePath()));
        View flash = camera.findViewById(R.id.flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        String[] expected = {"off", "on", "torch", "off"};
        for (String mode : expected) {
            flash.performClick();
            assertEquals(mode, params.getFlashMode());
        }

        // When the camera reports no flash modes, a newly opened camera screen hides the flash
        // button.
        params.remove("flash-mode-values");
        camera = openCamera(new Intent(app, CameraActivity.class)
                .putExtra(CameraActivity.EXTRA_SAVE_PATH, new File(app.getFilesDir(), "f.jpg").getAbsolutePath()));
        assertEquals(View.GONE, camera.findViewById(R.id.flash).getVisibility());
    }

    // ---- helpers ----

    /** Clicks the request's add-photo cell and the chooser's item; gives the intent it starts. */
    private Intent chooseSource(RequestActivity request, int which) {
        RecyclerView list = request.findViewById(R.id.photos_list);
        // The add cell is the last adapter item of the request's photo list.
        RecyclerView.ViewHolder add = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        add.itemView.performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser has two rows: the tests use 0 for the in-app camera and 1 for the gallery
        // pick.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        chooser.getListView().performItemClick(null, which, which);
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the camera screen and waits until its preview runs (the window creates the surface). */
    private CameraActivity openCamera(Intent intent) throws Exception {
        CameraActivity camera = (CameraActivity) StartApp.start(intent);
        // The preview group becomes visible only once the camera is open, which happens after
        // start, so it is polled.
        waitFor(() -> camera.findViewById(R.id.preview_group).getVisibility() == View.VISIBLE);
        CameraPreviewSurface surface = camera.findViewById(R.id.camera_surface);
        SurfaceHolder holder = surface.getHolder();
        // Each callback registered on the fake holder gets surfaceCreated with the view's holder.
        // After that the app's camera must be previewing.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera")).isPreviewing());
        return camera;
    }

    /** Presses the shutter; the camera delivers the JPEG; waits for the review of the saved photo. */
    private void shoot(CameraActivity camera) throws Exception {
        View shutter = camera.findViewById(R.id.capture_button);
        shutter.performClick();
        // The shutter stays disabled from the press until the picture is handled.
        assertFalse(shutter.isEnabled());
        // The test hands the JPEG to the screen's onPictureTaken itself, then waits for the review
        // to show and the shutter to be enabled again.
        camera.onPictureTaken(jpeg, ReflectionHelpers.getField(camera, "mCamera"));
        waitFor(() -> camera.findViewById(R.id.capture_accept).getVisibility() == View.VISIBLE && shutter.isEnabled());
    }

    private String lastPhoto(RequestActivity request) {
        PhotosRequestItemFragment photos = request.findFragment(R.id.request_photo_fragment);
        List<Photo> list = photos.getPhotos();
        // The last photo in the fragment's list is returned; an empty list throws
        // IndexOutOfBoundsException.
        return list.get(list.size() - 1).mUri;
    }

    private void handles(Intent intent) {
        // A resolver entry lets the package manager find a handler for intents that match this
        // one.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.system";
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart, so the view sees a short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work and delivered results settle
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
