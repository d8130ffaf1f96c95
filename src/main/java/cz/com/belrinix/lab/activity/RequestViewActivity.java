/*
 * Shows one locally stored request, chosen by the int extra, and adapts its layout to the
 * request's status. onCreate collects the answer views from two layout groups, looks up the
 * fragments, marks the request as read and registers a receiver, so that each resume and each
 * requests-changed broadcast re-runs updateUi. updateUi reads the request row, pushes it into
 * every collected answer view and into the map, photo, culture and contact fragments. Then
 * setStatus resets to a read-only baseline and re-shows the sections for the current status; the
 * resolved status also loads up to three solution vermin from the database. Cancelling asks the
 * remote service first, then deletes the local row and closes the screen.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.fragment.dialogs.ProgressFragment;
import cz.com.belrinix.lab.fragment.request.CultureSelectionAnswerFragment;
import cz.com.belrinix.lab.fragment.request.item.ContactItemFragment;
import cz.com.belrinix.lab.fragment.request.item.MapRequestItemAnswerFragment;
import cz.com.belrinix.lab.fragment.request.item.PhotosRequestItemAnswerFragment;
import cz.com.belrinix.lab.fragment.request.item.PrepsRequestItemFragment;
import cz.com.belrinix.lab.receiver.LocalBroadcastReceiver;
import cz.com.belrinix.lab.remote.OnResultListener;
import cz.com.belrinix.lab.remote.Remote;
import cz.com.belrinix.lab.remote.RequestStatus;
import cz.com.belrinix.lab.remote.object.SolutionVermin;
import cz.com.belrinix.lab.service.UpdateService;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.request.RequestItemAnswerView;
import cz.com.belrinix.lab.view.request.VerminRequestItemAnswerView;
import cz.com.belrinix.lab.view.typefaced.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

public class RequestViewActivity extends BaseActivity {

    /**
     * Key of the local request id; onCreate reads it with a default of -1.
     */
    public static final String EXTRA_REQUEST_ID = "request_id";

    /**
     * Holds the answer items; hidden for NEW and made visible by the other status branches.
     */
    private ViewGroup mAnswerGroup;

    /**
     * Filled once in prepareItemList and walked by fetchItems, setStatus and
     * setAllItemsVisibility.
     */
    private List<RequestItemAnswerView> mRequestItemAnswerViews;
    private MapRequestItemAnswerFragment mMapFragment;
    private PhotosRequestItemAnswerFragment mPhotosFragment;
    private PrepsRequestItemFragment mPrepFragment;
    /**
     * The second and third prep fragments show preparations for the second and third solution
     * vermin; setStatus hides them unless a resolved request has that many entries.
     */
    private PrepsRequestItemFragment mPrepFragmentSecond;
    private PrepsRequestItemFragment mPrepFragmentThird;
    private CultureSelectionAnswerFragment mCultureFragment;
    private int mRequestId;
    private ContactItemFragment mContactFragment;

    /**
     * Only direct children are checked, so an answer view nested inside another layout is not
     * collected.
     */
    private static void addChildren(ViewGroup view, List<RequestItemAnswerView> list) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof RequestItemAnswerView)
                list.add((RequestItemAnswerView) child);
        }
    }

    public static void startActivity(Context context, int requestId) {
        context.startActivity(makeStartActivityIntent(context, requestId));
    }

    public static Intent makeStartActivityIntent(Context context, int requestId) {
        Intent intent = new Intent(context, RequestViewActivity.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkExtras(EXTRA_REQUEST_ID);
        setContentView(R.layout.activity_request_view);
        mRequestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, -1);
        // Must follow setContentView, because it looks up views in the inflated layout.
        prepareItemList();
        mMapFragment = findFragment(R.id.request_map_fragment);
        mPhotosFragment = findFragment(R.id.request_photo_fragment);
        mPrepFragment = findFragment(R.id.request_prep_fragment);
        mPrepFragmentSecond = findFragment(R.id.request_prep_fragment_second);
        mPrepFragmentThird = findFragment(R.id.request_prep_fragment_third);
        mCultureFragment = findFragment(R.id.request_culture_fragment);
        mContactFragment = findFragment(R.id.request_contact_fragment);

        // The flag is read first, so the write only happens for a request that is still unread.
        if (!RequestsDatabase.getInstance().getRequestsReadStatus(mRequestId))
            RequestsDatabase.getInstance().updateRequestReadStatusToRead(mRequestId);
        // Paired with unregister in onDestroy.
        mUpdateReceiver.register(this);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.request_view_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume so changes stored while another screen was in front are shown.
        updateUi();
    }

    private LocalBroadcastReceiver mUpdateReceiver = new LocalBroadcastReceiver
            (UpdateService.ACTION_REQUESTS_CHANGED) {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUi();
        }
    };

    private void fetchItems(Cursor cursor) {
        for (RequestItemAnswerView v : mRequestItemAnswerViews)
            v.fetchFrom(cursor);
    }

    /**
     * Any exception while filling is logged and swallowed, and the cursor is closed in finally
     * either way. setStatus runs last because it reads item texts, such as the comment and
     * feedback comment, that fetchItems has just filled.
     */
    private void updateUi() {
        Cursor cursor = RequestsDatabase.getInstance().getRequest(mRequestId);
        try {
            cursor.moveToFirst();
            setStatusLabels(cursor);
            fetchItems(cursor);
            mMapFragment.fetch(cursor);
            mPhotosFragment.fetch(cursor);

            mCultureFragment.fetch(cursor);
            mContactFragment.fetch(cursor);
            setStatus(Utils.getInt(cursor, "status"), cursor);
        } catch (Exception e) {
            Log.e("Handled", e.getMessage());
        } finally {
            Utils.closeCursor(cursor);
        }
    }

    /**
     * Items of the edit group come first in the list, followed by those of the answer group.
     */
    private void prepareItemList() {
        ViewGroup fieldGroup = findView(R.id.request_items);
        ViewGroup editGroup = fieldGroup.findViewById(R.id.request_new);
        mAnswerGroup = findView(R.id.request_answer_group);
        mRequestItemAnswerViews = new ArrayList<>();
        addChildren(editGroup, mRequestItemAnswerViews);
        addChildren(mAnswerGroup, mRequestItemAnswerViews);
    }

    /**
     * The title shows the remote id, not the local one; the status text and the background colour
     * both come from the same RequestStatus.
     */
    private void setStatusLabels(Cursor cursor) {
        setTitle(getString(R.string.prefix_request, String.valueOf
                (Utils.getInt(cursor, "remote_id"))));
        String dateText = RequestsUtils.getDateTime(cursor, "dd.MM.yyyy HH:mm");
        Utils.findView(this, TextView.class, R.id.request_date).setText(dateText);
        RequestStatus status = RequestStatus.valueOf(Utils.getInt(cursor, "status"));
        String statusText = getString(R.string.prefix_status, status.getTitle(getApplicationContext()));
        Utils.findView(this, TextView.class, R.id.request_status).setText(statusText);
        Utils.findView(this, R.id.request_status_group).setBackgroundColor(status.getColor(this));
    }

    /**
     * Baseline first: every item read-only, all three prep fragments hidden, culture read-only. A
     * status not handled by the switch keeps only this baseline.
     */
    private void setStatus(int intStatus, Cursor cursor) {
        for (RequestItemAnswerView item : mRequestItemAnswerViews)
            item.setReadonly(true);

        mPrepFragment.getView().setVisibility(View.GONE);
        mPrepFragmentSecond.getView().setVisibility(View.GONE);
        mPrepFragmentThird.getView().setVisibility(View.GONE);
        mCultureFragment.setReadonly(true);

        RequestStatus status = RequestStatus.valueOf(intStatus);
        switch (status) {
            case NEW:
                setStatusNew();
                break;
            case IN_PROGRESS:
                setStatusInProgress();
                break;
            case UPDATED:
            case NEED_FEEDBACK:
                setStatusNeedFeedback();
                break;
            case RESOLVED:
                setStatusResolved(cursor);
                break;

        }

        // Decided after the branch and overrides it: IN_PROGRESS shows the comment, but an empty
        // text hides it here; NEW hides it, but a non-empty text shows it again.
        RequestItemAnswerView commentItem = getItem(R.id.field_comment);
        commentItem.setVisibility(Utils.toVisibility(!commentItem.getItemText().isEmpty()));
        Button editButton = findView(R.id.request_edit_button);
        Button cancelButton = findView(R.id.request_cancel_button);
        // Edit is shown for every status except IN_PROGRESS and RESOLVED; cancel only for NEW and
        // IN_PROGRESS, plus RESOLVED when AppConfig.DEBUG is set.
        editButton.setVisibility(Utils.toVisibility(status != RequestStatus.IN_PROGRESS && status != RequestStatus.RESOLVED));
        cancelButton.setVisibility(Utils.toVisibility(status == RequestStatus.NEW || status == RequestStatus.IN_PROGRESS));
        if (AppConfig.DEBUG && status == RequestStatus.RESOLVED)
            cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps map and photos read-only, hides the answer group and comment, and shows the name,
     * email and phone fields.
     */
    private void setStatusNew() {
        mPhotosFragment.setReadonly(true);
        mMapFragment.setReadonly(true);
        mAnswerGroup.setVisibility(View.GONE);
        getItem(R.id.field_comment).setVisibility(View.GONE);
        getItem(R.id.field_name).setVisibility(View.VISIBLE);
        getItem(R.id.field_email).setVisibility(View.VISIBLE);
        getItem(R.id.field_phone).setVisibility(View.VISIBLE);
    }

    /**
     * Hides every collected item, then re-shows only the recommendation, description and comment,
     * plus the feedback comment when it has text.
     */
    private void setStatusInProgress() {
        mPhotosFragment.setReadonly(true);
        setAllItemsVisibility(View.GONE);
        // The recommendation sits in the answer group, which NEW hides when the screen refreshes.
        mAnswerGroup.setVisibility(View.VISIBLE);
        getItem(R.id.answer_field_recommendation).setVisibility(View.VISIBLE);
        // A null or empty feedback text hides the field; any other text shows it.
        if (getItem(R.id.answer_field_feedback_comment).getItemText() == null ||
                getItem(R.id.answer_field_feedback_comment).getItemText().isEmpty())
            getItem(R.id.answer_field_feedback_comment).setVisibility(View.GONE);
        else
            getItem(R.id.answer_field_feedback_comment).setVisibility(View.VISIBLE);
        getItem(R.id.field_description).setVisibility(View.VISIBLE);
        getItem(R.id.field_comment).setVisibility(View.VISIBLE);
        mMapFragment.setReadonly(true);
    }

    /**
     * Same as in progress but with the feedback comment always shown, even when empty.
     */
    private void setStatusNeedFeedback() {
        setStatusInProgress();
        mAnswerGroup.setVisibility(View.VISIBLE);
        getItem(R.id.answer_field_feedback_comment).setVisibility(View.VISIBLE);
    }

    /**
     * Builds on the in-progress layout, then shows the culture and contact fragments and fills the
     * vermin section.
     */
    private void setStatusResolved(Cursor cursor) {
        setStatusInProgress();
        mCultureFragment.getView().setVisibility(View.VISIBLE);
        View view = mContactFragment.getView();
        // Only the contact fragment's view is null-checked here.
        if(view!=null)
            view.setVisibility(View.VISIBLE);
        VerminRequestItemAnswerView firstVermin = (VerminRequestItemAnswerView) getItem(R.id.answer_field_vermin);
        firstVermin.setVisibility(View.VISIBLE);
        VerminRequestItemAnswerView secondVermin = (VerminRequestItemAnswerView) getItem(R.id.answer_field_vermin_second);
        VerminRequestItemAnswerView thirdVermin = (VerminRequestItemAnswerView) getItem(R.id.answer_field_vermin_third);
        getItem(R.id.answer_field_recommendation).setVisibility(View.VISIBLE);

        // Passed on to the vermin detail screen when a listed vermin is tapped.
        int cultureId = Utils.getInt(cursor, "cultures_id");
        List<SolutionVermin> solutionVermins = RequestsDatabase.getInstance().getSolutionVermins(mRequestId);

        // Only indexes 0 to 2 have a view; entries beyond the third are skipped by the branches.
        // With two entries, the first two vermin views and prep fragments are filled and the third
        // prep fragment stays hidden from the setStatus baseline.
        if (solutionVermins.size() != 0) {

            for (int i = 0; i < solutionVermins.size(); i++) {
                // The first vermin view was already made visible above, so only the second and
                // third are shown here.
                if (i == 0) {
                    setVermin(cursor, firstVermin, cultureId, solutionVermins, i);
                    mPrepFragment.fillWithRequestId(solutionVermins.get(i).getPrepIds());
                    mPrepFragment.getView().setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    secondVermin.setVisibility(View.VISIBLE);
                    setVermin(cursor, secondVermin, cultureId, solutionVermins, i);
                    mPrepFragmentSecond.fillWithRequestId(solutionVermins.get(i).getPrepIds());
                    mPrepFragmentSecond.getView().setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    thirdVermin.setVisibility(View.VISIBLE);
                    setVermin(cursor, thirdVermin, cultureId, solutionVermins, i);
                    mPrepFragmentThird.fillWithRequestId(solutionVermins.get(i).getPrepIds());
                    mPrepFragmentThird.getView().setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Without solution rows, the first view shows the free-text vermin_comments with its
            // name line hidden, and the other two views are hidden.
            firstVermin.getVerminNameTextView().setVisibility(View.GONE);
            secondVermin.setVisibility(View.GONE);
            thirdVermin.setVisibility(View.GONE);

            String vermin = Utils.getString(cursor, "vermin_comments");
            firstVermin.setText(vermin);
        }
        mContactFragment.fetch(cursor);
    }

    /**
     * Three cases. Id 0 shows only the free-text comment. An id found in the local database is
     * filled from it, and a null not_in_list value adds the background, white text and a click to
     * the detail screen. An id not found shows the comment with no background.
     */
    private void setVermin(final Cursor cursor, VerminRequestItemAnswerView verminView, final int
            cultureId, List<SolutionVermin> solutionVermins, int i) {
        final int verminId = solutionVermins.get(i).getVermin_id();
        if (verminId != 0) {
            verminView.getVerminNameTextView().setVisibility(View.VISIBLE);
            // The database lookup takes the id as a string.
            Cursor verminCursor = BelrinixDatabase.getInstance().getVerminShortInfo(verminId + "");
            try {
                if (verminCursor.getCount() > 0) {
                    verminView.fetchVermin(verminCursor, solutionVermins.get(i).getVerminName());
                    // A non-null not_in_list leaves the body without background and without a
                    // click listener.
                    if (!verminCursor.isNull(verminCursor.getColumnIndex("not_in_list"))) {
                        verminView.findViewById(R.id.body_group).setBackgroundResource(0);
                    } else {
                        verminView.findViewById(R.id.body_group).setBackgroundResource(R.drawable.vermin_backbround);
                        TypefacedTextView nameText = verminView.findViewById(R.id.vermin_name);
                        TypefacedTextView requestText = verminView.findViewById(R.id.request_text);
                        nameText.setTextColor(ContextCompat.getColor(this, R.color.md_white_1000));
                        requestText.setTextColor(ContextCompat.getColor(this, R.color.md_white_1000));
                        // verminId and cultureId are final so the listener can capture them.
                        verminView.setOnBodyClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                VerminDetailsActivity.startActivity(RequestViewActivity.this, verminId, cultureId);
                            }
                        });
                    }
                } else {
                    // vermin not in db
                    verminView.fetchVermin(verminCursor, solutionVermins.get(i).getVerminName());
                    String vermin = Utils.getString(cursor, "vermin_comments");
                    verminView.setText(vermin);
                    verminView.findViewById(R.id.body_group).setBackgroundResource(0);
                }
            } finally {
               // Closed in finally, so the short-info cursor is released even if filling the view
               // throws.
               Utils.closeCursor(verminCursor);
            }
        } else {
            String vermin = Utils.getString(cursor, "vermin_comments");
            verminView.setText(vermin);
        }
    }

    private RequestItemAnswerView getItem(@IdRes int id) {
        return findView(id);
    }

    /**
     * Affects only the collected items, not the fragments or the answer group itself.
     */
    private void setAllItemsVisibility(int visibility) {
        for (RequestItemAnswerView view : mRequestItemAnswerViews)
            view.setVisibility(visibility);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate.
        mUpdateReceiver.unregister(this);
    }

    public void onEditRequestClicked(View view) {
        RequestActivity.startActivityForEditing(this, mRequestId);
    }

    /**
     * The server is addressed by the remote id looked up from the local id. A progress dialog
     * stays up until onFinish, which receives both the response and the error and dismisses it;
     * dismissAllowingStateLoss avoids a failure when the activity state has already been saved.
     */
    public void onCancelRequestClicked(View view) {
        int remoteId = RequestsDatabase.getInstance().getRemoteIdByLocalId(mRequestId);
        final ProgressFragment fragment = ProgressFragment.newInstance(true);
        fragment.show(getSupportFragmentManager(), null);

        Remote.getInstance().cancelRequest(remoteId, new OnResultListener<Void>(this) {
            @Override
            public void onResultBackground(Void response) throws Exception {
                super.onResultBackground(response);
                // The local row is deleted in the background callback, before onResult closes the
                // screen.
                RequestsDatabase.getInstance().removeRequest(mRequestId);
            }

            @Override
            public void onResult(Void response) {
                super.onResult(response);
                finish();
            }

            @Override
            public void onFinish(Void response, Exception error) {
                super.onFinish(response, error);
                fragment.dismissAllowingStateLoss();
            }
        });
    }
}
