/*
 * Drives the flash toggle button. setCamera reads the camera's supported flash modes and keeps
 * only on, off and torch, in the camera's own order. If any remain, it shows the button with the
 * first one's icon; otherwise it hides the button. switchMode needs a prior setCamera that left a
 * non-empty list. It steps to the next mode, updates the icon, then writes the mode to the camera.
 */
package cz.com.belrinix.lab.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.CrashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlashHelper {

    private ImageView mFlashButton;
    private List<String> mSupportedFlashModes = null;
    private Camera mCamera;
    private String mCurrentMode;
    private Context mContext;

    public FlashHelper(ImageView flashButton, Context context) {
        mFlashButton = flashButton;
        mContext = context;
    }

    public void setCamera(Camera camera, Camera.Parameters parameters) {
        mCamera = camera;
        setupFlash(parameters);
    }

    public void switchMode() {
        // For example, with [off, on, torch] and the current mode torch, (2 + 1) % 3 = 0 gives
        // off. An index of -1 would restart at 0.
        int index = mSupportedFlashModes.indexOf(mCurrentMode);
        mCurrentMode = mSupportedFlashModes.get((index + 1) % mSupportedFlashModes.size());
        // The icon changes even if setting the parameter below fails; the toast reports that
        // failure.
        setFlashDrawable(mCurrentMode);
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mCurrentMode);
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            CrashUtils.logCameraException(e);
            Toast.makeText(mContext, R.string.camera_flash_switch_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void setFlashDrawable(String flashMode) {
        final int iconResource;
        switch (flashMode) {
            // The icons do not match the mode names: on shows the auto icon and torch shows the on
            // icon.
            case Camera.Parameters.FLASH_MODE_ON:
                iconResource = R.drawable.ic_flash_auto;
                break;
            case Camera.Parameters.FLASH_MODE_OFF:
                iconResource = R.drawable.ic_flash_off;
                break;
            case Camera.Parameters.FLASH_MODE_TORCH:
                iconResource = R.drawable.ic_flash_on;
                break;
            default:
                // Modes kept by setupFlash are limited to the three cases above.
                throw new IllegalArgumentException("Not supported: " + flashMode);
        }
        mFlashButton.setImageResource(iconResource);
    }
    
    private void setupFlash(Camera.Parameters params) {
        List<String> supportedTargets = Arrays.asList(Camera.Parameters.FLASH_MODE_ON,
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);

        // Make this button interactive
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null) {
            hideFlashControls();
            return;
        }

        // The camera's list is copied before retainAll trims it, and the copy keeps the camera's
        // order.
        mSupportedFlashModes = new ArrayList<>(modes);
        mSupportedFlashModes.retainAll(supportedTargets);

        // For example, a camera reporting only auto and red-eye ends up with an empty list.
        if (mSupportedFlashModes.size() == 0) {
            hideFlashControls();
            return;
        }

        // Flash is possible at this point
        mFlashButton.setVisibility(View.VISIBLE);
        mCurrentMode = mSupportedFlashModes.get(0);
        setFlashDrawable(mCurrentMode);
    }
    private void hideFlashControls() {
        hideFlashControls(View.GONE);
    }

    /**
     * The no-argument form passes GONE, so the hidden button takes no layout space.
     */
    private void hideFlashControls(int visibility) {
        mFlashButton.setVisibility(visibility);
    }
}
