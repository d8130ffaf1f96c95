/*
 * Stand-in for com.github.kayvannj.permission_utils.PermissionUtil of PermissionUtils (not served
 * by Maven Central): checks runtime permissions and asks for them through
 * ActivityCompat.requestPermissions; the activity hands the answer to
 * PermissionRequestObject.onRequestPermissionsResult, which runs the callbacks.
 */
package com.github.kayvannj.permission_utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static PermissionObject with(Activity activity) {
        return new PermissionObject(activity);
    }

    public static class PermissionObject {
        private final Activity mActivity;

        PermissionObject(Activity activity) {
            mActivity = activity;
        }

        public boolean has(String permission) {
            return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
        }

        public PermissionRequestObject request(String... permissions) {
            return new PermissionRequestObject(mActivity, permissions);
        }
    }

    public static class PermissionRequestObject {
        private final Activity mActivity;
        private final String[] mPermissions;
        private Func mGrantFunc;
        private Func mDenyFunc;
        private Func2 mResultFunc;
        private int mRequestCode;

        PermissionRequestObject(Activity activity, String[] permissions) {
            mActivity = activity;
            mPermissions = permissions;
        }

        public PermissionRequestObject onAllGranted(Func grantFunc) {
            mGrantFunc = grantFunc;
            return this;
        }

        public PermissionRequestObject onAnyDenied(Func denyFunc) {
            mDenyFunc = denyFunc;
            return this;
        }

        public PermissionRequestObject onResult(Func2 resultFunc) {
            mResultFunc = resultFunc;
            return this;
        }

        /**
         * Asks for the permissions not held yet; when all are held, the grant callback runs now.
         */
        public PermissionRequestObject ask(int requestCode) {
            mRequestCode = requestCode;
            List<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (mGrantFunc != null) mGrantFunc.call();
            } else {
                ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[0]), requestCode);
            }
            return this;
        }

        /**
         * Runs the callbacks for the answer to this object's request; other request codes are
         * ignored.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != mRequestCode) return;
            if (mResultFunc != null) mResultFunc.call(requestCode, permissions, grantResults);
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (allGranted) {
                if (mGrantFunc != null) mGrantFunc.call();
            } else {
                if (mDenyFunc != null) mDenyFunc.call();
            }
        }
    }
}
