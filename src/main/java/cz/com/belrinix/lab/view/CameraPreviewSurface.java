package cz.com.belrinix.lab.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cz.com.belrinix.lab.util.CrashUtils;

import java.io.IOException;
import java.util.List;

/**
 * SurfaceView showing the preview of an android.hardware.Camera, kept at the preview's aspect
 * ratio.
 */
public class CameraPreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mOrientation;
    private boolean mSurfaceCreated;
    private boolean mStartPending;
    private boolean mPreviewActive;

    public CameraPreviewSurface(Context context) {
        this(context, null);
    }

    public CameraPreviewSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreviewSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    /**
     * Picks the largest preview size of the picture's aspect ratio and sets it on the parameters,
     * which the caller applies; turns the preview to the display.
     *
     * @param displayRotation Surface.ROTATION_* of the display
     */
    public void setCamera(Camera camera, Camera.CameraInfo cameraInfo, Camera.Parameters parameters,
                          int displayRotation) {
        mCamera = camera;
        int degrees = displayRotation * 90;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            mOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(mOrientation);

        Camera.Size picture = parameters.getPictureSize();
        mPreviewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(),
                (float) picture.width / picture.height);
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        requestLayout();
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, float aspect) {
        Camera.Size best = sizes.get(0);
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - aspect);
            // Sizes within 1% of the aspect count as equal; then the larger wins.
            if (diff < bestDiff - 0.01f
                    || (diff <= bestDiff + 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = Math.min(diff, bestDiff);
            }
        }
        return best;
    }

    /**
     * @return degrees the preview is turned clockwise to show upright
     */
    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Starts the preview now if the surface exists, else as soon as it is created.
     */
    public void postStartPreview() {
        if (mSurfaceCreated) {
            startPreviewLogged();
        } else {
            mStartPending = true;
        }
    }

    public void startPreview() throws IOException {
        mCamera.setPreviewDisplay(getHolder());
        mCamera.startPreview();
        mPreviewActive = true;
    }

    public void setPreviewActive(boolean active) throws IOException {
        if (active) {
            startPreview();
            return;
        }
        mStartPending = false;
        if (mPreviewActive) {
            mCamera.stopPreview();
            mPreviewActive = false;
        }
    }

    private void startPreviewLogged() {
        mStartPending = false;
        try {
            startPreview();
        } catch (Exception e) {
            CrashUtils.logCameraException(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mPreviewSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Sizes are in sensor terms; turned by 90 or 270 degrees, width and height swap.
        boolean turned = mOrientation % 180 != 0;
        float aspect = turned ? (float) mPreviewSize.height / mPreviewSize.width
                : (float) mPreviewSize.width / mPreviewSize.height;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || width / aspect <= height) {
            height = Math.round(width / aspect);
        } else {
            width = Math.round(height * aspect);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mStartPending && mCamera != null) {
            startPreviewLogged();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
    }
}
