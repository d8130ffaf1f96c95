/*
 * Shows one alarm passed in the start intent: its message, its date and the affected culture, plus
 * the vermin's short and long names, type colour and photo read from the local database for the
 * alarm's vermin and culture ids. onCreate reads the extra, queries a single row, fills the text
 * views, then hands the same cursor to initLongName and initHeader before closing it. Tapping the
 * header opens the vermin details screen. The photo falls back to a per-type placeholder when its
 * asset fails to load. A preparations fragment is filled only when the alarm carries a non-empty
 * preps id string.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.fragment.request.item.PrepsRequestItemFragment;
import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.ViewUtils;
import cz.com.belrinix.lab.view.layout.FLinearLayout;
import cz.com.belrinix.lab.view.typefaced.TypefacedTextView;

public class InfoAlarmDetailActivity extends BaseActivity {
    /**
     * Key under which makeStartIntent stores the Parcelable AlarmVermin that onCreate reads back.
     */
    private static final String EXTRA_ALARM_VERMIN = "extra_alarm_vermin";
    private TypefacedTextView mDateText;
    private TypefacedTextView mVerminShortNameText;
    private TypefacedTextView mDescriptionText;
    private TypefacedTextView mVerminFullNameText;
    private TypefacedTextView mCultureText;
    private ImageView mVerminImage;
    public FLinearLayout mFrameLayout;
    private String mTitle;
    /**
     * Type id from the database row; it sets the title colour and is read again by the
     * image-failure listener in initHeader whenever that listener fires.
     */
    private int mVerminTypeId;
    private int mTypeColor;
    private PrepsRequestItemFragment mPrepsRequestItemFragment;
    private View mLayoutPrepsFragment;
    private AlarmVermin mAlarmVermin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkExtras(EXTRA_ALARM_VERMIN);
        // The alarm is read before any view work, and every later step dereferences it directly,
        // so the extra must be present.
        mAlarmVermin = getIntent().getParcelableExtra(EXTRA_ALARM_VERMIN);

        setContentView(R.layout.activity_info_alarm_detail);

        mDateText = findView(R.id.date_text);
        mVerminShortNameText = findView(R.id.vermin_name_short_text);
        mDescriptionText = findView(R.id.desc_text);
        mCultureText = findView(R.id.text_culture);
        mLayoutPrepsFragment = findView(R.id.layout_preps_fragment);

        int verminId = mAlarmVermin.getVerminId();
        int cultureId = mAlarmVermin.getCultureId();
        // A vermin id of 0 skips all of the filling below, so the views keep whatever the layout
        // inflated them with, including the preps area.
        if ( verminId !=0 ){
            Cursor cursor = BelrinixDatabase.getInstance().getSingleVermin(verminId,cultureId);
            // A vermin and culture pair that the local database lacks leaves the views as for a
            // verminId of 0.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            mVerminTypeId = Utils.getInt(cursor, "vermin_type_id");
            mTypeColor = VerminTypesActivity.verminTypeToColor(mVerminTypeId,this);
            mTitle = Utils.getString(cursor, "name");
            mVerminShortNameText.setTextColor(mTypeColor);

            // Concatenating with an empty string turns a null message or date into the text "null"
            // instead of throwing.
            String desc = ""+mAlarmVermin.getMessage();
            String date = ""+mAlarmVermin.getDate();
            // The culture line is a fixed label followed by the culture name looked up by id in
            // the same database.
            String culture = "Культура ураження: " + BelrinixDatabase.getInstance().getCultureByIdName(cultureId);

            mVerminShortNameText.setText(mTitle);
            mDescriptionText.setText(desc);
            mDateText.setText(date);
            mCultureText.setText(culture);

            // Both calls read the cursor at its current row, so they must stay after moveToFirst.
            // The cursor is closed once they have read it.
            initLongName(cursor);
            initHeader(cursor);
            cursor.close();
            // An empty or null preps id string hides the whole preps area; otherwise the fragment
            // already placed in the layout is looked up, filled with those ids and has its hint
            // hidden.
            if (mPrepsRequestItemFragment == null) {
                String prepsIds = mAlarmVermin.getPrepsids();
                if (prepsIds == null || prepsIds.equals("")) {
                    mLayoutPrepsFragment.setVisibility(View.GONE);
                } else {
                    mPrepsRequestItemFragment = Utils.findFragment(getSupportFragmentManager(), R.id.prep_button_fragment);
                    mPrepsRequestItemFragment.fillWithRequestId(prepsIds);
                    mPrepsRequestItemFragment.setHintVisible(false);

                }
            }


        }
    }
    /**
     * Gives the drawable a border in the type's colour. The width comes from a dimension resource,
     * and the int cast truncates it to whole pixels, so 2.75 px becomes 2.
     */
    public static void setVerminTypeStroke(GradientDrawable bg, int verminType, Context context) {
        bg.setStroke((int) context.getResources().getDimension(R.dimen.vermin_button_stroke_width),
                VerminTypesActivity.verminTypeToColor(verminType, context));
    }
    /**
     * Reads the long name from the cursor's current row, so the cursor must already be positioned
     * on the vermin.
     */
    private void initLongName(Cursor cursor) {
        String longName = Utils.getString(cursor, "long_name");
        mVerminFullNameText = findView(R.id.vermin_name_full_text);
        mVerminFullNameText.setText(longName);
    }
    private void initHeader(Cursor cursor) {

        // The header opens the details screen for the same vermin and culture ids that the alarm
        // carried, not for values taken from the cursor.
        mFrameLayout = findView(R.id.vermin_item_foreground_frame);

        mFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerminDetailsActivity.startActivity(InfoAlarmDetailActivity.this, mAlarmVermin.getVerminId(), mAlarmVermin.getCultureId());
            }
        });

        // The photo column holds an asset name, which Utils.makeAssetImageUri turns into a
        // loadable URI; any load failure goes to the listener below.
        String imageUrl = Utils.getString(cursor, "photo");
        mVerminImage = findView(R.id.vermin_image);
        Glide.with(getApplicationContext()).load(Utils.makeAssetImageUri(imageUrl))
                .centerCrop()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // On failure a placeholder chosen by vermin type is loaded into the same
                        // view.
                        Glide.with(getApplicationContext())
                                .load(ViewUtils.getNoImageResId(mVerminTypeId))
                                .centerCrop()
                                .into(mVerminImage);
                        // Returning true marks the failure as handled, so Glide applies no error
                        // handling of its own to the target while the placeholder load runs.
                        return true;
                    }
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded drawable into the view as
                        // usual.
                        return false;
                    }
                })
                .into(mVerminImage);


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The title is set after creation, using the same string resource as getScreenName.
        setTitle(getString(R.string.warnig_problem_sow));
    }

    @Override
    public String getScreenName() {
        return getString(R.string.warnig_problem_sow);
    }


    public static void startActivity(Context context, AlarmVermin alarmVermin) {
        context.startActivity(makeStartIntent(context, alarmVermin));
    }

    public static Intent makeStartIntent(Context context, AlarmVermin alarmVermin) {
        Intent intent = new Intent(context, InfoAlarmDetailActivity.class);
        intent.putExtra(EXTRA_ALARM_VERMIN, alarmVermin);
        // FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a non-activity context such
        // as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
