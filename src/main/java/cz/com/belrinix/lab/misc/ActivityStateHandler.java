/*
 * Defers work until its activity is resumed. post runs a runnable at once unless the activity has
 * saved its instance state since its last resume; in that case the runnable is queued. A lifecycle
 * listener, registered with the application in the constructor, clears the flag and drains the
 * queue on resume. On destroy it unregisters itself and drops the activity reference. The flag and
 * the queue are shared between the listener callbacks and post.
 */
package cz.com.belrinix.lab.misc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityStateHandler {

    private static final String TAG = "ActivityStateHandler";

    private Activity mActivity;
    private boolean mStopped;
    private List<Runnable> mRunnables;

    private Application.ActivityLifecycleCallbacks mActivityListener = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityResumed(Activity activity) {
            if (isThisActivity(activity)) {
                // The flag is cleared before draining, so anything a queued runnable posts runs at
                // once instead of being added to the list while it is being iterated.
                mStopped = false;
                performResume();
            }
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (isThisActivity(activity)) {
                // Only saving state sets the flag, since onActivityStopped is empty, so posts made
                // after onSaveInstanceState wait for the next resume.
                mStopped = true;
            }
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (isThisActivity(activity)) {
                // The activity is still needed here to reach the application, so it is nulled only
                // after unregistering.
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                mActivity = null;
            }
        }

        private boolean isThisActivity(Activity activity) {
            // Identity comparison, so callbacks for other activities are ignored; once mActivity
            // is null after destroy, no activity matches.
            return activity == ActivityStateHandler.this.mActivity;
        }

        //overrides unused
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityStarted(Activity activity) {}
        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivityStopped(Activity activity) {}
    };

    public ActivityStateHandler(Activity activity) {
        mActivity = activity;
        mActivity.getApplication().registerActivityLifecycleCallbacks(mActivityListener);
        mRunnables = new ArrayList<>();
    }

    private void performResume() {
        for (Runnable runnable : mRunnables) {
            runnable.run();
        }
        // Cleared after the loop so each queued runnable runs exactly once, in posting order.
        mRunnables.clear();
    }

    /**
     *  Posting action to execute after {@link Activity#onResume}, if it's not stopped,
     *  executes right away.
     */
    public void post(Runnable runnable) {
        if (!mStopped) {
            runnable.run();
        } else {
            mRunnables.add(runnable);
        }
    }

}
