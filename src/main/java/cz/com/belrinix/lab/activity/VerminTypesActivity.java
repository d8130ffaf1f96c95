/*
 * Shows the vermin types for one culture over a background image, and leads on to the vermin list
 * or to a new request. The caller passes a BackgroundInfo with a drawable and a start rectangle.
 * On first creation the AnimatedImageView is set up with two mask drawables and that background,
 * starts animating once it is ready, and fades the content in when the animation ends. A recreated
 * activity goes straight to the static background with the content visible. Type buttons open
 * VerminListActivity in single-type mode, and the static helpers map type ids 1 to 3 to a color
 * and a name resource.
 */
package cz.com.belrinix.lab.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.view.AnimatedImageView;
import cz.com.belrinix.lab.view.tilebutton.ColorTileButton;

import java.util.HashMap;
import java.util.Map;

public class VerminTypesActivity extends BaseActivity {

    private BackgroundInfo mBackgroundInfo;
    private AnimatedImageView mBackroundView;

    private int mCultureId;

    /**
     * Keys used by verminTypeToColor and verminTypeToName.
     */
    public static final int TYPE_ID_WEEDS = 1;
    public static final int TYPE_ID_DISEASES = 2;
    public static final int TYPE_ID_VERMIN = 3;




    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CULTURE_ID = "extra_id";
    public static final String EXTRA_BG_INFO = "bg_info";

    /**
     * Holds the most recent request created by onProblemRequestClicked.
     */
    private PermissionUtil.PermissionRequestObject mPermissionRequest;

    private static final int REQUEST_PERMISSIONS =21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vermin_types);
        // Title and background info are required, and the culture id must be present as an integer
        // extra.
        checkExtras(EXTRA_TITLE, EXTRA_BG_INFO);
        checkIntegerExtras(EXTRA_CULTURE_ID);

        mCultureId = getIntent().getIntExtra(EXTRA_CULTURE_ID, -1);
        mBackgroundInfo = getIntent().getParcelableExtra(EXTRA_BG_INFO);

        mBackroundView = findView(R.id.vermin_types_bg_image);

        findViewById(R.id.new_request_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProblemRequestClicked(v);
            }
        });

        // savedInstanceState is null only on first creation, so the entry animation plays once and
        // not again after the activity is recreated.
        setupBackground(savedInstanceState == null);
    }

    @Override
    protected void onSetBasicOrientation() {
        // Skips the base orientation setup only on devices running exactly Build.VERSION_CODES.O.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.onSetBasicOrientation();
        }
    }

    @Override
    public String getScreenName() {
        return getString(R.string.vermin_types_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any NullPointerException from stopping the animation is printed and swallowed, so
        // onDestroy always completes.
        try {
            mBackroundView.stopAnimation();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void setupBackground(boolean animate) {
        // The static path shows the background at once with the animation off and the content
        // already visible.
        if (!animate) {
            mBackroundView.setAnimationBackground(mBackgroundInfo.mDrawableId);
            mBackroundView.setAnimationEnabled(false);
            findView(R.id.content).setVisibility(View.VISIBLE);
            return;
        }

        // The ready callback posts startAnimation, so the animation starts on a later pass of the
        // UI thread's message queue rather than inside the callback.
        mBackroundView.setup(R.drawable.ic_belrinix_mask_alpha, R.drawable.ic_belrinix_mask, mBackgroundInfo.mDrawableId, new AnimatedImageView.OnReadyListener() {
            @Override
            public void onViewReady(AnimatedImageView view) {
                mBackroundView.post(new Runnable() {
                    @Override
                    public void run() {
                        mBackroundView.startAnimation();
                    }
                });
            }
        });
        // The caller's rectangle sets where the animation starts.
        mBackroundView.setStartRect(mBackgroundInfo.mRect);
        mBackroundView.setAnimationListener(new AnimatedImageView.AnimationListener() {
            @Override
            public void onAnimationFinished() {
                // The content appears only after the animation ends, and then the animation is
                // switched off.
                fadeIn(findView(R.id.content));
                mBackroundView.setAnimationEnabled(false);
            }

            // Fades from fully transparent to opaque over 500 ms.
            private void fadeIn(View view) {
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                //animate
                view.animate().alpha(1).setDuration(500);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
    }

    public static void startActivity(Activity activity,
                                     String title,
                                     int cultureId,
                                     BackgroundInfo backgroundInfo) {
        Intent i = new Intent(activity, VerminTypesActivity.class);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_CULTURE_ID, cultureId);
        i.putExtra(EXTRA_BG_INFO, backgroundInfo);

        activity.startActivity(i);
        // Turning off the window transition leaves the background animation as the only visible
        // transition.
        activity.overridePendingTransition(0, 0);
    }

    public void onProblemRequestClicked(View view) {

        // Grant states are sampled before the request is made. RequestActivity starts only if all
        // four were already held before this click.
        boolean hasFineLocation = PermissionUtil.with(this).has(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasCamera = PermissionUtil.with(this).has(Manifest.permission.CAMERA);
        boolean hasStorage = PermissionUtil.with(this).has(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPhone = PermissionUtil.with(this).has(Manifest.permission.READ_PHONE_STATE);

        mPermissionRequest = PermissionUtil.with(this).request(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).onAllGranted(new Func() {
            @Override
            protected void call() {
            }
        }).onAnyDenied(new Func() {
            @Override
            protected void call() {
            }
        }).ask(REQUEST_PERMISSIONS);

        if (hasStorage && hasCamera && hasFineLocation && hasPhone) {
            RequestActivity.startActivity(this, mCultureId);
        }

    }

    public void onVerminTypeClicked(View view) {
        ColorTileButton button = (ColorTileButton) view;
        String name = button.getTextView().getText().toString();
        // Passes false for queryAll, so the list requires all its extras; the background drawable
        // id goes in as backgroundId.
        VerminListActivity.startActivity(
                this,
                mBackgroundInfo.mDrawableId,
                mCultureId,
                button.getDatabaseId(),
                name,
                false);
    }

    /**
     * Builds the map on every call. An id outside 1 to 3 makes mapping.get return null, and
     * unboxing it throws NullPointerException.
     */
    public static int verminTypeToColor(int id, Context context) {
        Map<Integer, Integer> mapping = new HashMap<>();
        mapping.put(TYPE_ID_WEEDS, R.color.vermin_type_weeds);
        mapping.put(TYPE_ID_DISEASES, R.color.vermin_type_diseases);
        mapping.put(TYPE_ID_VERMIN, R.color.vermin_type_vermin);


        int color = mapping.get(id);
        return context.getResources().getColor(color);
    }

    /**
     * Uses the same id-to-resource lookup as verminTypeToColor, with the same NullPointerException
     * on an unknown id.
     */
    public static String verminTypeToName(int typeId, Context context) {
        Map<Integer, Integer> mapping = new HashMap<>();
        mapping.put(TYPE_ID_WEEDS, R.string.vermins_type_weeds);
        mapping.put(TYPE_ID_DISEASES, R.string.vermins_type_diseases);
        mapping.put(TYPE_ID_VERMIN, R.string.vermins_type_vermins);

        return context.getString(mapping.get(typeId));
    }

    /**
     * Carries the background drawable and its start rectangle between activities.
     */
    public static class BackgroundInfo implements Parcelable {
        public Rect mRect;
        public int mDrawableId;

        public BackgroundInfo(Rect rect, int id) {
            mRect = rect;
            mDrawableId = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Writes the rectangle first and then the drawable id. The Parcel constructor must
            // read them in the same order.
            parcel.writeParcelable(mRect, 0);
            parcel.writeInt(mDrawableId);
        }

        public static final Creator<BackgroundInfo> CREATOR = new Creator<BackgroundInfo>() {
            @Override
            public BackgroundInfo createFromParcel(Parcel in) {
                return new BackgroundInfo(in);
            }

            @Override
            public BackgroundInfo[] newArray(int size) {
                return new BackgroundInfo[size];
            }
        };

        protected BackgroundInfo(Parcel in) {
            mRect = in.readParcelable(Rect.class.getClassLoader());
            mDrawableId = in.readInt();
        }
    }
}
