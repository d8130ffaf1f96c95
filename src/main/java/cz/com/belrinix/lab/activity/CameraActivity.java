/*
 * Takes photos with the first back-facing camera through the legacy android.hardware.Camera API,
 * either into a file path given by the caller (plain mode, returned as the result) or into
 * generated files collected in a list that opens the gallery screen (advanced mode). The camera is
 * opened off the main thread by CameraOpenTask and configured in initCamera; onPause releases it
 * and onResume opens it again unless an open is already running, as tracked by mInitiating. A
 * capture flows from onTakePicture through takePicture to onPictureTaken, then to a background
 * write in saveFile, and ends with the shutter animation and a review of the still image with
 * accept and deny buttons. setImagePreviewVisible switches the screen between that review and the
 * live camera controls, and the photo list and pending file survive recreation through the saved
 * instance state.
 */
package cz.com.belrinix.lab.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.camera.AutoFocusHelper;
import cz.com.belrinix.lab.camera.FlashHelper;
import cz.com.belrinix.lab.camera.ShutterAnimator;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.fragment.BaseFragment;
import cz.com.belrinix.lab.misc.SimpleOnSeekBarChangeListener;
import cz.com.belrinix.lab.util.CrashUtils;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.CameraPreviewSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends BaseActivity implements Camera.PictureCallback, Camera.ShutterCallback {
    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Key for the target path, used both in the starting intent and in the result intent that
     * acceptImage returns in plain mode.
     */
    public static final String EXTRA_SAVE_PATH = "savePath";
    private static final String EXTRA_ADVANCED = "advanced";
    private static final String EXTRA_PHOTOS = "photos";
    private static final String EXTRA_LAST_FILE = "last_file";

    /**
     * Result code set by onInitFailed when the camera cannot be opened or configured, kept apart
     * from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_FAILED = RESULT_FIRST_USER;

    private CameraPreviewSurface mPreviewSurface;
    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;
    private ShutterAnimator mShutterAnimator;
    private AutoFocusHelper mAutoFocusHelper;
    private FlashHelper mFlashHelper;

    private String mSavePath;

    private View mCaptureButton;
    private View mCaptureAcceptButton;
    private View mCaptureDenyButton;
    private ViewGroup mZoomGroup;
    private SeekBar mZoomSeekbar;
    private View mPreviewView;
    private View mSplashView;
    private ImageView mPreviewImageView;

    /**
     * True from the start of an open task until initCamera finishes, or until a camera that
     * arrives after onPause is released. onResume checks it so a second open task is not started
     * while one is still running.
     */
    private boolean mInitiating;

    /**
     * Absolute paths of accepted photos; it only grows in advanced mode, is kept in the saved
     * state and is handed whole to the gallery.
     */
    private ArrayList<String> mPhotos;
    /**
     * File written for the latest capture while it waits for accept or deny, or null when nothing
     * is pending; it is restored in onCreate so onPostCreate can show the review again.
     */
    private File mLastSavedFile;
    private View mGalleryButton;

    /**
     * Progress is used directly as the camera zoom index, which works because setupZoom sets the
     * bar's maximum to getMaxZoom; any failure is logged and shown, and the camera keeps its
     * previous zoom.
     */
    private SeekBar.OnSeekBarChangeListener mZoomChangeListener = new SimpleOnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.isZoomSupported()) {
                    parameters.setZoom(progress);
                    mCamera.setParameters(parameters);
                }
            } catch (Exception e) {
                CrashUtils.logCameraException(e);
                Toast.makeText(CameraActivity.this, R.string.camera_zoom_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public String getScreenName() {
        return getString(R.string.camera_activity);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            saveFile(data, new OnPhotoSavedListener() {
                @Override
                public void onPhotoSaved() {
                    mShutterAnimator.startShutterAnimation();
                    Glide.with(CameraActivity.this)
                            .load(data)
                            .into(mPreviewImageView);
                    setImagePreviewVisible(true);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.camera_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onShutter() {

    }

    /**
     * Shows either the review state (still image with accept and deny) or the live state (zoom and
     * capture); each view gets the opposite visibility of the other group.
     */
    private void setImagePreviewVisible(boolean visible) {
        int imageViewVisibility = Utils.toVisibility(visible);
        int cameraViewVisibility = Utils.toVisibility(!visible);

        mCaptureDenyButton.setVisibility(imageViewVisibility);
        mCaptureAcceptButton.setVisibility(imageViewVisibility);
        mPreviewImageView.setVisibility(imageViewVisibility);

        mZoomGroup.setVisibility(cameraViewVisibility);
        mCaptureButton.setVisibility(cameraViewVisibility);

        // The gallery button appears only in the live state and only once a photo has been
        // accepted; in plain mode mPhotos stays empty, so it stays hidden.
        mGalleryButton.setVisibility(Utils.toVisibility(!visible && hasPhotos()));

        // The camera stops its preview after takePicture, so going back to live mode clears the
        // still image and starts the preview again.
        if (!visible) {
            mPreviewImageView.setImageResource(0);
            try {
                if (mCamera != null) {
                    mCamera.startPreview();
                }
            } catch (Exception e) {
                // A preview that cannot be restarted ends the screen through onPreviewFailed.
                onPreviewFailed(e);
            }
        }
    }

    private void onPreviewFailed(Exception e) {
        CrashUtils.logCameraException(e);
        Toast.makeText(this, R.string.camera_start_preview_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    private boolean hasPhotos() {
        return mPhotos.size() != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only plain mode checks for the save path extra; advanced mode names its files itself
        // through getOutputFile.
        if (!isAdvanced()) {
            checkExtras(EXTRA_SAVE_PATH);
        }

        setContentView(R.layout.activity_camera);

        mPhotos = savedInstanceState == null
                ? new ArrayList<>()
                : savedInstanceState.getStringArrayList(EXTRA_PHOTOS);
        // A capture that was still waiting for review is restored so the user can still accept or
        // deny it after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_LAST_FILE)) {
            mLastSavedFile = new File(savedInstanceState.getString(EXTRA_LAST_FILE));
        }

        // Null in advanced mode, since startActivityAdvanced does not put this extra.
        mSavePath = getIntent().getStringExtra(EXTRA_SAVE_PATH);

        mZoomGroup = findView(R.id.zoom_group);
        mSplashView = findView(R.id.splash);
        mPreviewImageView = findView(R.id.preview_image_view);
        mCaptureAcceptButton = findView(R.id.capture_accept);
        mCaptureDenyButton = findView(R.id.capture_deny);
        mCaptureDenyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denyImage();
            }
        });
        mCaptureAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptImage();
            }
        });
        mCaptureButton = findView(R.id.capture_button);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePicture();
            }
        });
        mZoomSeekbar = findView(R.id.zoom_seekbar);
        mZoomSeekbar.setOnSeekBarChangeListener(mZoomChangeListener);
        mGalleryButton = findView(R.id.camera_photos_button);
        if (isAdvanced()) {
            mGalleryButton.setVisibility(Utils.toVisibility(hasPhotos()));
            mGalleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGallery();
                }
            });
        }

        // When the shutter animation ends, capture is enabled again and the live preview is
        // restarted through the surface, only while a camera is held.
        mShutterAnimator = new ShutterAnimator(findView(R.id.shutter_overlay)) {
            @Override
            public void onShutterAnimationFinished() {
                mCaptureButton.setEnabled(true);

                try {
                    if (mCamera != null) {
                        mPreviewSurface.startPreview();
                    }
                } catch (Exception e) {
                    onPreviewFailed(e);
                }
            }
        };
        mPreviewSurface = findView(R.id.camera_surface);

        findView(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPreviewView = findView(R.id.preview_group);
        View focusView = findView(R.id.focus);
        // The helpers get their views now and their camera later, through setCamera in initCamera.
        mAutoFocusHelper = new AutoFocusHelper(mPreviewView, focusView, mPreviewSurface);

        ImageView flashImageView = findView(R.id.flash);
        mFlashHelper = new FlashHelper(flashImageView, this);
        flashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFlashHelper.switchMode();
            }
        });

        // Starting the open here sets mInitiating, so the onResume that follows does not start a
        // second open task.
        initCameraAsync();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        boolean hasImage = mLastSavedFile != null;
        if (hasImage) {
            Glide.with(this)
                    .load(mLastSavedFile)
                    .into(mPreviewImageView);
        }
        setImagePreviewVisible(hasImage);
    }

    /**
     * Advanced mode records the path, has it scanned into the media store, returns to live mode
     * and opens the gallery with every accepted photo. Plain mode only reports the caller's path,
     * because saveFile has already written the picture there.
     */
    private void acceptImage() {
        if (isAdvanced()) {
            mPhotos.add(mLastSavedFile.getAbsolutePath());
            RequestsUtils.scanMediaFiles(this, mLastSavedFile.getAbsolutePath());
            clearLastImage();
            setImagePreviewVisible(false);
            startGallery();
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_SAVE_PATH, mSavePath);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * The screen returns to live mode at once, while the file is deleted off the main thread;
     * mLastSavedFile is cleared only after the deletion, back on the main thread.
     */
    private void denyImage() {
        setImagePreviewVisible(false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mLastSavedFile.delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                clearLastImage();
            }
        }.execute();
    }

    private void clearLastImage() {
        mLastSavedFile = null;
    }

    private void startGallery() {
        CameraGalleryActivity.startActivity(this, mPhotos);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArrayList(EXTRA_PHOTOS, mPhotos);
        if (mLastSavedFile != null) {
            outState.putString(EXTRA_LAST_FILE, mLastSavedFile.getAbsolutePath());
        }
    }

    /**
     * Shows the splash until initCamera fades it out; mInitiating stays true until initCamera
     * finishes or the task releases a camera that arrived too late.
     */
    private void initCameraAsync() {
        mInitiating = true;
        mSplashView.setVisibility(View.VISIBLE);
        new CameraOpenTask().execute();
    }

    /**
     * Plain mode for an activity: the result carries the path under EXTRA_SAVE_PATH, or
     * RESULT_FAILED when the camera cannot be used.
     */
    public static void startActivity(BaseActivity activity, String savePath, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_SAVE_PATH, savePath);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivity(BaseFragment fragment, String savePath, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), CameraActivity.class);
        intent.putExtra(EXTRA_SAVE_PATH, savePath);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Advanced mode is started without a request for a result, and no save path is given.
     */
    public static void startActivityAdvanced(BaseActivity activity) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(EXTRA_ADVANCED, true);
        activity.startActivity(intent);
    }

    @Override
    protected void onSetBasicOrientation() {
    }

    /**
     * The camera is released on every pause, and the field is set to null so onResume opens it
     * again; the surface's preview is turned off before the release.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (mCamera != null) {
                mPreviewSurface.setPreviewActive(false);
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            CrashUtils.logCameraException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null camera with mInitiating false means the camera was released in onPause, or a
        // late-arriving camera was dropped by the task, so a new open is started.
        if (mCamera == null && !mInitiating) {
            initCameraAsync();
        }
    }

    private boolean isAdvanced() {
        return getIntent().getBooleanExtra(EXTRA_ADVANCED, false);
    }

    /**
     * Moves the bar by 5 steps and caps it at 100; the bar itself also limits the value to its
     * maximum zoom. For example, progress 20 becomes 25, and the change listener then applies zoom
     * index 25.
     */
    public void zoomIncreaseClicked(View view) {
        mZoomSeekbar.setProgress(Math.min(100, mZoomSeekbar.getProgress() + 5));
    }

    public void zoomDecreaseClicked(View view) {
        mZoomSeekbar.setProgress(Math.max(0, mZoomSeekbar.getProgress() - 5));
    }

    /**
     * Returns the index of the first back-facing camera, or -1 when there is none; a failure to
     * open is caught in the open task and ends in onInitFailed.
     */
    private static int getBackCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Writes the JPEG bytes to disk in the background and stores the written file in
     * mLastSavedFile on the main thread. If no file can be written, the listener does not run: the
     * failure is shown and the live camera comes back.
     */
    private void saveFile(final byte[] bytes, final OnPhotoSavedListener listener) throws IOException {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                File pictureFile = getOutputFile();
                if (pictureFile == null) {
                    Log.d(TAG, "Error creating media file, check storage permissions.");
                    return null;
                }

                FileOutputStream fos = null;
                try {
                    // Creates the parent folders first, because the stream cannot create a file
                    // inside a missing folder.
                    if (!pictureFile.getParentFile().exists()) {
                        pictureFile.getParentFile().mkdirs();
                    }
                    if (!pictureFile.exists()) {
                        pictureFile.createNewFile();
                    }
                    fos = new FileOutputStream(pictureFile);
                    fos.write(bytes);
                } catch (IOException e) {
                    // An I/O failure is reported like a missing output file, in onPostExecute.
                    return null;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return pictureFile;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);

                // Set even when the write failed, so a failed save leaves no pending file behind.
                mLastSavedFile = file;

                if (file == null) {
                    Toast.makeText(CameraActivity.this, R.string.camera_save_failed, Toast.LENGTH_SHORT).show();
                    // The shutter animation will not run after a failure, so the capture button is
                    // enabled again here.
                    mCaptureButton.setEnabled(true);
                    setImagePreviewVisible(false);
                } else if (listener != null) {
                    listener.onPhotoSaved();
                }
            }
        }.execute();
    }

    /**
     * Advanced mode gets a new JPEG name in the public photos folder each time; plain mode reuses
     * the caller's path, whose old content the output stream overwrites.
     */
    private File getOutputFile() {
        return isAdvanced() ? RequestsUtils.generateJpegFileName(getPhotosDir()) : new File(mSavePath);
    }

    private File getPhotosDir() {
        return RequestsUtils.getPublicPhotosDir();
    }

    /**
     * The button is disabled so a second capture cannot start while one is in progress; it is
     * enabled again when the shutter animation ends, when the save fails, or when takePicture
     * throws.
     */
    private void onTakePicture() {
        mCaptureButton.setEnabled(false);

        try {
            mCamera.takePicture(this, null, null, this);
        } catch (Exception e) {
            CrashUtils.logCameraException(e);
            Toast.makeText(this, R.string.camera_take_picture_failed, Toast.LENGTH_SHORT).show();
            mCaptureButton.setEnabled(true);
        }
    }

    /**
     * The bar's maximum equals the maximum zoom index, so progress maps one to one onto zoom
     * steps; without zoom support the bar is hidden.
     */
    private void setupZoom(Camera.Parameters parameters) {
        boolean hasZoom = parameters.isZoomSupported();
        mZoomSeekbar.setVisibility(hasZoom ? View.VISIBLE : View.GONE);
        if (hasZoom) {
            mZoomSeekbar.setMax(parameters.getMaxZoom());
        }
    }

    /**
     * Any failure to obtain or set up the camera closes the screen with RESULT_FAILED.
     */
    private void onInitFailed() {
        Toast.makeText(this, R.string.camera_obtain_failed, Toast.LENGTH_SHORT).show();
        setResult(RESULT_FAILED);
        finish();
    }

    /**
     * Runs on the main thread with the camera the open task obtained. It chooses continuous
     * picture focus, the largest picture size and the last preview fps range, lets the helpers and
     * the surface work with the same Parameters object, and then applies it once.
     */
    private void initCamera(Camera camera,
                            Camera.CameraInfo cameraInfo,
                            Camera.Parameters parameters) {
        mCamera = camera;
        mCameraInfo = cameraInfo;

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        Camera.Size biggestPictureSize = getMaxSize(parameters.getSupportedPictureSizes());
        parameters.setPictureSize(biggestPictureSize.width, biggestPictureSize.height);
        List<int[]> supportedFps = parameters.getSupportedPreviewFpsRange();
        // The platform sorts this list from low to high, first by maximum fps, so the last entry
        // has the highest frame rate.
        int[] maxFps = supportedFps.get(supportedFps.size() - 1);
        parameters.setPreviewFpsRange(maxFps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], maxFps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        parameters.setRecordingHint(false);

        mAutoFocusHelper.setCamera(mCamera, parameters);
        mFlashHelper.setCamera(mCamera, parameters);
        setupZoom(parameters);
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        mPreviewSurface.setCamera(mCamera, mCameraInfo, parameters, displayRotation);

        // A single setParameters call applies everything set above, together with anything the
        // helpers or the surface changed on the same object.
        mCamera.setParameters(parameters);

        // The listener removes itself when the fade ends, because a view's animator keeps its
        // listener for later animations.
        mSplashView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mSplashView.animate().setListener(null);
                mSplashView.setVisibility(View.GONE);
            }
        });
        mPreviewView.setVisibility(View.VISIBLE);
        mPreviewSurface.postStartPreview();

        mInitiating = false;
    }

    /**
     * Picks the size with the largest area, where a tie keeps the earlier size; for example,
     * 4000x3000 (12,000,000) beats 4608x2592 (11,943,936). The list must not be empty.
     */
    private Camera.Size getMaxSize(List<Camera.Size> sizes) {
        Camera.Size max = sizes.get(0);

        for (Camera.Size size : sizes) {
            if (size.width * size.height > max.height * max.width) {
                max = size;
            }
        }

        return max;
    }

    /**
     * Opens the camera off the main thread. The Camera and its info are kept in the task's own
     * fields until onPostExecute hands them to initCamera on the main thread; a camera that arrives
     * after onPause is released there, and onResume opens it again. Any failure while opening makes
     * the task return null, which leads to onInitFailed.
     */
    private class CameraOpenTask extends AsyncTask<Void, Void, Camera.Parameters> {
        /**
         * These fields hide the activity's fields of the same names; the activity's camera is set
         * only when initCamera runs, so onPause cannot release a camera that is still in this
         * task.
         */
        private Camera mCamera;
        private Camera.CameraInfo mCameraInfo;

        @Override
        protected Camera.Parameters doInBackground(Void... params) {
            try {
                int cameraId = getBackCameraId();
                mCamera = Camera.open(cameraId);

                mCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, mCameraInfo);

                return mCamera.getParameters();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Camera.Parameters cameraParameters) {
            super.onPostExecute(cameraParameters);

            try {
                // If the activity is no longer resumed, the fresh camera is released and the flag
                // is cleared, so the next onResume opens it again.
                if (cameraParameters != null && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mCamera.release();
                    mInitiating = false;
                } else if (cameraParameters != null) {
                    initCamera(mCamera, mCameraInfo, cameraParameters);
                } else {
                    onInitFailed();
                }
            } catch (Exception e) {
                CrashUtils.logCameraException(e);
                onInitFailed();
            }
        }
    }

    /**
     * Called on the main thread only after the picture file was written.
     */
    private interface OnPhotoSavedListener {
        void onPhotoSaved();
    }
}
