/*
 * Fills a vertical group of preparation rows, one inflated list_item_prep view per cursor row,
 * under a title and a hint. fetch sizes the group to the cursor's row count. For each row it then
 * sets the name, dose, group colour and rating through setButtonText and records the row's idZZR
 * and link in mButtonIds at the same index. Tapping a row looks up that identifier and either
 * starts the older Belrinix app or shows PrepInfoDialog. The showDoze attribute read at inflation
 * decides whether dose and rating are read and shown.
 */
package cz.com.belrinix.lab.fragment.request.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.fragment.dialogs.PrepInfoDialog;
import cz.com.belrinix.lab.util.Utils;

import io.techery.properratingbar.ProperRatingBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepsRequestItemFragment extends RequestItemFragment {

    /**
     * Row count set by setButtonsCount; setButtonText uses it to tell which row is the last.
     */
    private int mButtonsCount;
    private TextView mTitleTextView, mHintView;
    private ViewGroup mButtonsGroup;

    private boolean mShowDoze;

    /**
     * Kept parallel to the children of mButtonsGroup: entry i identifies the preparation shown by
     * button i.
     */
    private List<PrepIdentifier> mButtonIds = new ArrayList<>();
    /**
     * Maps a group id to the colour resource used for the row's title and logo; several ids share
     * one colour.
     */
    private Map<Integer, Integer> mGroupColorsMap = new HashMap<>();
    {
        mGroupColorsMap.put(69 ,R.color.prep_group_herb);
        mGroupColorsMap.put(70 ,R.color.prep_group_fung);
        mGroupColorsMap.put(71 ,R.color.prep_group_insect);
        mGroupColorsMap.put(72 ,R.color.prep_group_protr);
        mGroupColorsMap.put(74 ,R.color.prep_group_protr);
        mGroupColorsMap.put(75 ,R.color.prep_group_protr);
        mGroupColorsMap.put(76 ,R.color.prep_group_protr);
    }

    /**
     * Turns the mapped resource into a colour int through the fragment's context, so the fragment
     * must be attached.
     */
    private int getGroupColor(int groupId){
        return ContextCompat.getColor(getContext(), mGroupColorsMap.get(groupId));
    }

    public void setButtonText(final String prepName, String doze, int groupId, final int buttonIndex, int rating) {
        ViewGroup button = getButton(buttonIndex);
        // The listener reads mButtonIds when the row is tapped rather than when it is set, so it
        // sees the identifier fetch adds right after this call.
        Utils.findView(button, R.id.prep_clickable_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrepIdentifier id = mButtonIds.get(buttonIndex);
                startBelrinixApp(id, prepName);
            }
        });
        ProperRatingBar properRatingBar = Utils.findView(button,R.id.rating);
        // Ratings 0 and 4 hide the stars, and only 4 shows default_rating: rating 2 shows two
        // stars and hides default_rating, while rating 0 hides both.
        if (rating == 0 || rating == 4){
            Utils.findView(button, R.id.rating_container).setVisibility(View.GONE);
        }else {
            Utils.findView(button, R.id.rating_container).setVisibility(View.VISIBLE);
            properRatingBar.setRating(rating);
        }

        if (rating != 4){
            Utils.findView(button, R.id.default_rating).setVisibility(View.GONE);
        }else {
            Utils.findView(button, R.id.default_rating).setVisibility(View.VISIBLE);
        }

        // Only the last row shows the bottom divider; with three rows, only index 2 does.
        boolean isLastItem = ( buttonIndex == mButtonsCount - 1);
        Utils.findView(button, R.id.prep_item_divider_bottom).setVisibility(Utils.toVisibility(isLastItem));

        TextView title = Utils.findView(button, R.id.prep_button_text_id);
        title.setText(prepName);

        // Group id 0, which addButton passes, keeps the layout's default colours.
        if (groupId > 0){
            int color = getGroupColor(groupId);

            ImageView prepLogo = Utils.findView(button, R.id.prep_button_logo);

            title.setTextColor(color);
            prepLogo.setColorFilter(color);
        }

        Utils.findView(button, R.id.prep_button_doze_group).setVisibility(Utils.toVisibility(mShowDoze));
        if (mShowDoze) {
            // Wraps each run of digits in bold tags before Html.fromHtml, so "2-3 l" becomes
            // "<b>2</b>-<b>3</b> l"; fetch reads doze only when mShowDoze is true, which keeps the
            // two in step.
            doze = doze.replaceAll("([\\d]+)", "<b>$1</b>");
            TextView prepDozeIdTextView = Utils.findView(button, TextView.class, R.id.prep_button_doze_id);
            prepDozeIdTextView.setText(Html.fromHtml(getString(R.string.prep_doze_prefix, doze)));
        }
    }

    private void startBelrinixApp(PrepIdentifier id, String prepName) {
        // When the older app is installed, the dialog appears only if starting that app fails;
        // otherwise the dialog is the only path.
        if (PrepInfoDialog.isOldBelrinixInstalled(getActivity())) {
            if (!PrepInfoDialog.startOldBelrinix(id.mZzrId, prepName, getBasicActivity(), false)) {
                PrepInfoDialog.newInstance(id.mZzrId, id.mLink, prepName).show(getFragmentManager(), null);
            }
        } else {
            PrepInfoDialog.newInstance(id.mZzrId, id.mLink, prepName).show(getFragmentManager(), null);
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PrepItemFragment);
        // Defaults to true, so dose and rating are shown unless the layout sets showDoze to false.
        mShowDoze = typedArray.getBoolean(R.styleable.PrepItemFragment_showDoze, true);
        typedArray.recycle();
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_prep_button, container, false);

            mTitleTextView = Utils.findView(view, R.id.request_title);
            // The title stays hidden until addButton adds the first row.
            mTitleTextView.setVisibility(View.GONE);

            mButtonsGroup = Utils.findView(view, R.id.prep_buttons_group);
            mHintView = Utils.findView(view, R.id.request_hint);

            return view;
    }

    public void setHintVisible(boolean visible) {
        mHintView.setVisibility(Utils.toVisibility(visible));
    }

    public void addButton(String text) {
        mTitleTextView.setVisibility(View.VISIBLE);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.list_item_prep, mButtonsGroup, false);
        mButtonsGroup.addView(root);
        // The new row is the last child, so its index is childCount - 1; the empty dose, group 0
        // and rating 0 leave it with plain colours and no stars.
        setButtonText(text, "", 0, mButtonsGroup.getChildCount() - 1, 0);
    }

    private void setButtonsCount(int buttonsCount) {
        mButtonsCount = buttonsCount;
        // Removes extra rows from the end and appends blank ones until exactly buttonsCount
        // remain; mButtonsCount is set first, so the last-row check in setButtonText already uses
        // the new count.
        while (mButtonsGroup.getChildCount() > buttonsCount) {
            mButtonsGroup.removeViewAt(mButtonsGroup.getChildCount() - 1);
        }
        while (mButtonsGroup.getChildCount() < buttonsCount) {
            addButton("");
        }
    }

    public ViewGroup getButton(int idx) {
        return (ViewGroup) mButtonsGroup.getChildAt(idx);
    }

    @Override
    public void fetch(Cursor request) {
        // Rows are created before the cursor loop, so getButton(i) exists for every i, and the
        // identifiers are cleared and rebuilt in row order.
        setButtonsCount(request.getCount());
        request.moveToFirst();

        mButtonIds.clear();

        for (int i = 0; i < request.getCount(); i++) {
            String doze = null;
            int rating = 0;
            if (mShowDoze) {
                doze = Utils.getString(request, "doze");
                rating = Utils.getInt(request, "preps_rating");
            }

            int groupId = Utils.getInt(request, "groupid");

            setButtonText(Utils.getString(request, "prepname"), doze, groupId, i, rating);
            mButtonIds.add(new PrepIdentifier(request));
            request.moveToNext();
        }

        // The hint is shown only when at least one preparation was loaded.
        mHintView.setVisibility(Utils.toVisibility(request.getCount() != 0));
    }

    public void fillWithVerminId(int verminId, int prepFromVcr) {
        Cursor preps = BelrinixDatabase.getInstance().getPreps(verminId,prepFromVcr,  mShowDoze);
        try {
            // fetch reads every row before returning, and the cursor is closed in finally right
            // after.
            fetch(preps);
        } finally {
            Utils.closeCursor(preps);
        }
    }

    public void fillWithRequestId(String requestId) {
        Cursor preps;
        // Chooses between the full preparation query and the names-only query according to
        // mShowDoze.
        if (mShowDoze) {
            preps = BelrinixDatabase.getInstance().getPreps(requestId);
        } else {
            preps = BelrinixDatabase.getInstance().getPrepNames(requestId);
        }

        try {
            fetch(preps);
        } finally {
            Utils.closeCursor(preps);
        }
    }

    @Override
    public boolean hasInfo() {
        // Always reports content, whatever number of rows was loaded.
        return true;
    }

    private static class PrepIdentifier {
        public int mZzrId;
        public String mLink;

        /**
         * Reads the row the cursor is on now, so fetch builds it before calling moveToNext.
         */
        public PrepIdentifier(Cursor cursor) {
            mZzrId = Utils.getInt(cursor, "idZZR");
            mLink = Utils.getString(cursor, "link");
        }
    }

}
