/*
 * Hosts the screen for creating a new request or editing a stored one, then sending it to the
 * remote service and mirroring the result in the local requests database. onCreate collects the
 * field views and fragments, fills them from the intent extras, from remembered user data or from
 * the stored row, and picks a field layout by request status. The Send button checks the fields,
 * the connection and the phone-state permission, then builds a Request and hands it to Remote with
 * an add or update listener. Those listeners drive the shared progress dialog, write the server's
 * reply to the database on a background callback and show a success dialog at the end.
 */
package cz.com.belrinix.lab.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;
import cz.com.belrinix.lab.fragment.dialogs.AgreementDialog;
import cz.com.belrinix.lab.fragment.dialogs.ProgressFragment;
import cz.com.belrinix.lab.fragment.request.CultureSelectionAnswerFragment;
import cz.com.belrinix.lab.fragment.request.CultureSelectionFragment;
import cz.com.belrinix.lab.fragment.request.item.MapRequestItemFragment;
import cz.com.belrinix.lab.fragment.request.item.PhotosRequestItemFragment;
import cz.com.belrinix.lab.fragment.request.item.RequestItemFragment;
import cz.com.belrinix.lab.misc.ActivityStateHandler;
import cz.com.belrinix.lab.remote.OnResultListener;
import cz.com.belrinix.lab.remote.Remote;
import cz.com.belrinix.lab.remote.RequestStatus;
import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.remote.object.Request;
import cz.com.belrinix.lab.text.FirstToUppercaseTextWatcher;
import cz.com.belrinix.lab.text.NoSpaceTextWatcher;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.request.RequestItemNewView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends BaseActivity {

    public static final String EXTRA_CULTURE_ID = "extra_id";
    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String TAG = "RequestActivity";

    /**
     * Sentinel meaning no culture was preselected, so the user must choose one in the culture
     * selection fragment.
     */
    public static final int NO_CULTURE_ID = -1;
    /**
     * Request status 'verified' substate (when 'Send' button is activated at least once = this
     * flag is true)
     */
    public static final String STATE_VERIFIED = "verified";
    /**
     * Minimum field 'Name' count
     */
    public static final int NAME_FIELD_MIN_LENGTH = 3;
    /**
     * Photo limit while creating or in the NEW state; the feedback states allow twice this many,
     * counting photos already sent.
     */
    public static final int ONE_SHOT_COUNT = 3;
    /**
     * Processing dialog fragment tag
     */
    public static final String PROCESSING_DIALOG_TAG = "ProcessingDialog";

    @Override
    public String getScreenName() {
        return getString(R.string.request_activity);
    }

    /**
     * Final confirmation after a successful send. It cannot be cancelled, so its single button,
     * which finishes the activity, is the only way to dismiss it.
     */
    public static class SuccessDialog extends BaseDialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                            .setTitle(R.string.request_processing_title_success)
                            .setMessage(R.string.request_processing_done)
                            .setPositiveButton(R.string.request_processing_button_done,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().finish();
                                        }
                                    });
            return builder.create();
        }
    }

    /**
     * Shown by verifyConnection when no network is available; the positive button opens the system
     * settings screen and Cancel only dismisses.
     */
    public static class SettingsDialog extends BaseDialogFragment {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                            .setTitle(R.string.request_no_connection_title)
                            .setMessage(R.string.request_no_connection_msg)
                            .setPositiveButton(R.string.request_button_setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                                        }
                                    }).setNegativeButton(R.string.request_button_cancel, null);
            return builder.create();
        }
    }

    /**
     * Shared callbacks for add and update uploads. From construction until onFinish the Send
     * button stays disabled, so a second upload cannot start, and Glide is held at low memory use
     * to leave room for the upload.
     */
    private class RequestResultListener extends OnResultListener<JSONObject> {

        /**
         * Last per-file percentage written to the dialog; starting at -1 makes sure the first
         * progress callback always updates it.
         */
        private int mCurrentPercents = -1;

        public RequestResultListener(Context context) {
            super(context);

            mSendButton.setEnabled(false);
            Glide.get(RequestActivity.this).setMemoryCategory(MemoryCategory.LOW);
        }

        @Override
        public void onException(Exception ex) {
            super.onException(ex);
            if (AppConfig.DEBUG) {
                Log.e(TAG, "" + ex.getMessage());
            }
            String prefix = getString(R.string.request_send_failed);
            // An out-of-memory failure wrapped by Remote adds an explanatory text to the failure
            // prefix; the raw exception message is only appended in debug builds.
            if (ex instanceof Remote.OutOfMemoryWrapperException) {
                prefix += getString(R.string.request_oom_description);
            }

            Toast.makeText(RequestActivity.this,
                           prefix + " " + (AppConfig.DEBUG ? ex.getMessage() : ""),
                           Toast.LENGTH_LONG)
                    .show();
            mProcessingDialog.dismissAllowingStateLoss();
        }

        @Override
        public void onResult(JSONObject json) {
            super.onResult(json);
            if (AppConfig.DEBUG) {
                Log.d(TAG, json.toString());
                Toast.makeText(RequestActivity.this, "Got back:" + json, Toast.LENGTH_LONG).show();
            }
            // Remembers the entered name so a later request can start prefilled through
            // fillWithKnownData.
            RequestsDatabase.getInstance().setKnownUserData(mNameItem.getItemText());
            mProcessingDialog.dismissAllowingStateLoss();
            // The success dialog is posted through the state handler instead of being shown
            // directly from the callback.
            mStateHandler.post(new Runnable() {
                @Override
                public void run() {
                    new SuccessDialog().show(getSupportFragmentManager(), null);
                }
            });
        }

        /**
         * Turns per-file progress into overall percent. Each file gets an equal slice of 100; for
         * example, with 3 files the slice is 33, so 50 of 100 bytes of the second file (index 1)
         * gives 16 and a total of 33 + 16 = 49.
         */
        @Override
        public boolean onProgress(int progress, int max, Object result) {
            super.onProgress(progress, max, result);

            Remote.UploadInfo uploadInfo = (Remote.UploadInfo) result;
            int fileSliceRatio = (int) (100.0f / uploadInfo.mTotalFilesCount);
            int currentPercents = (int) ((progress / (float) max) * fileSliceRatio);
            int totalPercents = fileSliceRatio * uploadInfo.mCurrentFileNumber + currentPercents;

            ProgressDialog dialog = mProcessingDialog.getDialog();
            // The dialog is only touched when the in-file percentage changes, which keeps frequent
            // byte-level callbacks cheap.
            if (currentPercents != mCurrentPercents) {
                mCurrentPercents = currentPercents;
                if (dialog != null) {
                    dialog.setProgress(totalPercents);

                    // A per-file value of 100 can only occur when the slice is 100, i.e. a single
                    // file fully uploaded; the bar then turns indeterminate while the server
                    // answers.
                    if (mCurrentPercents == 100) {
                        dialog.setIndeterminate(true);
                        dialog.setProgressPercentFormat(null);
                    }
                }
            }

            // The return value tells the caller whether the processing dialog is still present and
            // not cancelled by the user.
            return mProcessingDialog != null && !mProcessingDialog.isCancelled();
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            if (mProcessingDialog != null) {
                mProcessingDialog.dismissAllowingStateLoss();
            }
        }

        /**
         * Runs for success, failure and cancellation alike, so it restores what the constructor
         * changed.
         */
        @Override
        public void onFinish(JSONObject json, Exception exception) {
            super.onFinish(json, exception);
            mSendButton.setEnabled(true);
            Glide.get(RequestActivity.this).setMemoryCategory(MemoryCategory.NORMAL);
        }
    }

    /**
     * Listener for a new request; after the server accepts it, the request and its photos are
     * stored locally with the server's ids.
     */
    private class RequestAddListener extends RequestResultListener {

        private long mAddedId;

        public RequestAddListener(Context context) {
            super(context);
        }

        @Override
        public void onResultBackground(JSONObject json) throws Exception {
            super.onResultBackground(json);
            // The reply must hold "orderId"; "addedpicts" gives one server id per photo, in upload
            // order.
            mAddedId = addToLocalDatabase(json.getInt("orderId"), getIds(json, "addedpicts"));
            RequestsUtils.sendRequestsChanged(RequestActivity.this);
            mRequestPerformed = true;
        }

        @Override
        public void onResult(JSONObject json) {
            super.onResult(json);
            if (AppConfig.DEBUG) {
                Toast.makeText(RequestActivity.this, "Added: " + mAddedId, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Listener for an edited request; it applies the visible fields, location, server status and
     * photo changes to the existing local row.
     */
    private class RequestUpdateListener extends RequestResultListener {

        public RequestUpdateListener(Context context) {
            super(context);
        }

        @Override
        public void onResultBackground(JSONObject json) throws Exception {
            super.onResultBackground(json);

            ContentValues values = makeContentValues();
            mMapFragment.fill(values);
            // The server status is only stored when the reply includes it, otherwise the row keeps
            // its status.
            if (json.has("status")) {
                values.put("status", json.getInt("status"));
            }

            List<Integer> ids = getIds(json, "addedpicts");
            List<Photo> addedPhotos = getAddedPhotos();
            // Ids are paired with added photos by position, so the reply must list at least as
            // many ids as photos were added, in the same order as getAddedPhotos returns them.
            int index = 0;
            for (Photo photo : addedPhotos) {
                photo.mId = ids.get(index);
                index++;
            }

            RequestsDatabase.getInstance()
                    .updateRequest(values, addedPhotos, getRemovedPhotos(), mRequestId);
            RequestsUtils.sendRequestsChanged(RequestActivity.this);
            mRequestPerformed = true;
        }
    }

    /**
     * Shared field validation; errors only become active once mVerified is set by the first Send
     * tap, so fields are not marked wrong while the user is still filling them in.
     */
    private class RequestErrorChecker implements RequestItemNewView.ErrorChecker {

        @Override
        public boolean isActive() {
            return mVerified;
        }

        @Override
        public boolean verifyInput(RequestItemNewView itemView) {
            return itemView.hasInfo();
        }
    }

    /**
     * Local database id of the request being edited; only set when mEditing is true.
     */
    private int mRequestId;
    private boolean mEditing;
    private ActivityStateHandler mStateHandler;
    /**
     * True after the first Send tap; saved in the instance state so error markers survive
     * recreation.
     */
    private boolean mVerified;
    private RequestItemNewView mNameItem;
    private RequestItemNewView mMailItem;
    private RequestItemNewView mPhoneItem;
    private RequestItemNewView mCommentItem;
    private Button mSendButton;
    /**
     * Visible direct children of the items container that are item views, gathered in layout order
     * by collectItemViews.
     */
    private List<RequestItemNewView> mRequestItemNewViews;
    private MapRequestItemFragment mMapFragment;
    private PhotosRequestItemFragment mPhotosFragment;
    private CultureSelectionFragment mCulturesFragment;
    private CultureSelectionAnswerFragment mCulturesFragmentAnswer;
    private RequestStatus mRequestStatus;
    private ProgressFragment mProcessingDialog;
    /**
     * Map, photos and both culture fragments, in that order, so they can all fetch from the same
     * cursor.
     */
    private List<RequestItemFragment> mFragments;
    /**
     * Set on the background thread once the local database has been written for a successful add
     * or update.
     */
    private boolean mRequestPerformed;
    private int mCultureId = NO_CULTURE_ID;
    private static final int REQUEST_PHONE_STATE = 23;
    private PermissionUtil.PermissionRequestObject mPhoneStatePermissionRequest;

    /**
     * Reads an int array from the reply; a missing key yields an empty list rather than an error.
     */
    private static List<Integer> getIds(JSONObject json, String key) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        if (json.has(key)) {
            JSONArray jsonArray = json.getJSONArray(key);
            for (int index = 0; index < jsonArray.length(); index++) {
                ids.add(jsonArray.getInt(index));
            }
        }
        return ids;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A request id extra switches to editing; the culture id extra is only read for a new
        // request, so while editing mCultureId stays NO_CULTURE_ID.
        mEditing = getIntent().hasExtra(EXTRA_REQUEST_ID);
        if (mEditing) {
            checkIntegerExtras(EXTRA_REQUEST_ID);
            mRequestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, -1);
        } else {
            mCultureId = getIntent().getIntExtra(EXTRA_CULTURE_ID, NO_CULTURE_ID);
        }

        setContentView(R.layout.activity_request);

        mStateHandler = new ActivityStateHandler(this);
        // Picks up a processing dialog kept by the fragment manager across recreation, so later
        // callbacks still reach it.
        mProcessingDialog =
                Utils.findFragment(getSupportFragmentManager(), PROCESSING_DIALOG_TAG);

        // Must run before setErrorCheckers and setLineLimits, which work on the collected list.
        collectItemViews();

        mNameItem = findView(R.id.field_name);
        mMailItem = findView(R.id.field_email);
        mPhoneItem = findView(R.id.field_phone);
        mCommentItem = findView(R.id.field_comment);
        mSendButton = findView(R.id.send_request_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSendRequestClicked(view);
            }
        });

        mMailItem.getBodyEditView().addTextChangedListener(new NoSpaceTextWatcher());
        mNameItem.getBodyEditView().addTextChangedListener(new FirstToUppercaseTextWatcher());

        setErrorCheckers();
        setLineLimits();

        // Remembered user data is only loaded on a fresh start, so restored text after recreation
        // is not overwritten.
        if (savedInstanceState == null) {
            fillWithKnownData();
        }

        RequestItemNewView phoneItem = findView(RequestItemNewView.class, R.id.field_phone);
        phoneItem.getBodyEditView().setRawInputType(InputType.TYPE_CLASS_PHONE);

        mMapFragment = findFragment(R.id.request_map_fragment);
        mPhotosFragment = findFragment(R.id.request_photo_fragment);
        mCulturesFragment = findFragment(R.id.request_culture_fragment);
        mCulturesFragmentAnswer = findFragment(R.id.request_culture_fragment_answer);
        mFragments = Arrays.asList(mMapFragment, mPhotosFragment, mCulturesFragment,
                mCulturesFragmentAnswer);

        Button sendButton = findView(Button.class, R.id.send_request_button);
        sendButton.setText(mEditing ? R.string.request_save_edited : R.string.request_send);

        String outsidePhotoUri = getIntent().getStringExtra(EXTRA_PHOTO);
        // An incoming photo is only added on a fresh start; after recreation the photos fragment
        // already holds it.
        if (outsidePhotoUri != null && savedInstanceState == null) {
            mPhotosFragment.addPhoto(outsidePhotoUri);
        }

        RequestStatus savedState = null;
        // When editing, the selection fragment is swapped for the answer fragment and every field
        // and fragment fills itself from the stored row, whose status decides the layout below.
        if (mEditing) {
            mCulturesFragment.getView().setVisibility(View.GONE);
            mCulturesFragmentAnswer.getView().setVisibility(View.VISIBLE);
            Cursor cursor = RequestsDatabase.getInstance().getRequest(mRequestId);
            try {
                cursor.moveToFirst();
                for (RequestItemNewView itemView : mRequestItemNewViews) {
                    itemView.fetchFrom(cursor);
                }
                savedState = RequestStatus.valueOf(Utils.getInt(cursor, "status"));

                for (RequestItemFragment fragment : mFragments) {
                    fragment.fetch(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            mCulturesFragment.getView().setVisibility(View.VISIBLE);
            mCulturesFragmentAnswer.getView().setVisibility(View.GONE);
        }
        // A preselected culture hides both culture fragments; the choice is fixed and still set on
        // both so their state stays consistent.
        if (mCultureId != NO_CULTURE_ID) {
            mCulturesFragment.setSelectedCultureId(mCultureId);
            mCulturesFragment.getView().setVisibility(View.GONE);
            mCulturesFragmentAnswer.setSelectedCultureId(mCultureId);
            mCulturesFragmentAnswer.getView().setVisibility(View.GONE);
        }
        // Runs after the fragments are filled because the feedback layout counts the photos
        // already loaded. A null status means creating.
        setStatus(savedState);

        mVerified =
                savedInstanceState != null && savedInstanceState.getBoolean(STATE_VERIFIED, false);

        // The agreement dialog is shown only on a fresh start and only until accepted.
        if (!Utils.isAgreementAccepted(this) && savedInstanceState == null) {
            new AgreementDialog().show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Prefills name, e-mail and phone from the data remembered by an earlier successful send;
     * nothing happens when none is stored.
     */
    private void fillWithKnownData() {
        RequestsDatabase.UserData knownUserData = RequestsDatabase.getInstance().getKnownUserData();
        if (knownUserData != null)
            Log.v("knownUserData", "" + knownUserData.getPhone());
        if (knownUserData == null) {
            return;
        }

        mNameItem.setText(knownUserData.getName());
        mMailItem.setText(knownUserData.getMail());
        mPhoneItem.setText(knownUserData.getPhone());
    }

    /**
     * Description and comment take multi-line text, unlike the other fields.
     */
    private void setLineLimits() {
        final int[] ids = {
                R.id.field_description, R.id.field_comment
        };
        for (int id : ids) {
            RequestItemNewView itemView = findView(RequestItemNewView.class, id);
            itemView.getBodyEditView().setSingleLine(false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mEditing) {
            setTitle(R.string.request_title_editing);
        }
    }

    /**
     * Only item views visible at this point take part in validation, filling and status switching;
     * hidden ones are skipped for the life of the activity.
     */
    private void collectItemViews() {
        mRequestItemNewViews = new ArrayList<RequestItemNewView>();
        ViewGroup itemsViewGroup = findView(R.id.request_items_container);
        for (int i = 0; i < itemsViewGroup.getChildCount(); i++) {
            View possibleItemView = itemsViewGroup.getChildAt(i);
            if (possibleItemView instanceof RequestItemNewView) {
                if (possibleItemView.getVisibility() == View.VISIBLE) {
                    mRequestItemNewViews.add((RequestItemNewView) possibleItemView);
                }
            }
        }
    }

    private void setAllItemsVisibility(int visibility) {
        for (RequestItemNewView item : mRequestItemNewViews) {
            item.setVisibility(visibility);
        }
    }

    /**
     * Layout for a request not yet sent: all fields visible and editable except the comment, which
     * only matters in the feedback states.
     */
    private void setStatusCreating() {
        mPhotosFragment.setReadonly(false);
        mPhotosFragment.setPhotosLimit(ONE_SHOT_COUNT);
        mPhotosFragment.setReadonlyPhotosCount(0);
        setAllItemsVisibility(View.VISIBLE);
        mCommentItem.setVisibility(View.GONE);
        mMapFragment.setReadonly(false);
    }

    /**
     * Same limits as creating, but field visibility is left as the layout set it.
     */
    private void setStatusNew() {
        mPhotosFragment.setReadonly(false);
        mPhotosFragment.setPhotosLimit(ONE_SHOT_COUNT);
        mPhotosFragment.setReadonlyPhotosCount(0);
        mCommentItem.setVisibility(View.GONE);
        mMapFragment.setReadonly(false);
    }

    /**
     * In the feedback states the photos already sent become read-only and up to ONE_SHOT_COUNT * 2
     * photos are allowed in total; only the read-only description and an editable comment stay
     * visible.
     */
    private void setStatusNeedFeedback() {
        mPhotosFragment.setReadonly(false);
        mPhotosFragment.setReadonlyPhotosCount(mPhotosFragment.getPhotos().size());
        mPhotosFragment.setPhotosLimit(ONE_SHOT_COUNT * 2);
        setAllItemsVisibility(View.GONE);
        mCommentItem.setVisibility(View.VISIBLE);
        mCommentItem.setReadonly(false);
        RequestItemNewView descriptionItem = findView(R.id.field_description);
        descriptionItem.setVisibility(View.VISIBLE);
        descriptionItem.setReadonly(true);
        mMapFragment.setReadonly(false);
    }

    /**
     * Every field is made editable first so a previous mode's read-only flags do not carry over;
     * statuses other than NEW, UPDATED and NEED_FEEDBACK keep only that reset.
     */
    private void setStatus(RequestStatus status) {
        for (RequestItemNewView item : mRequestItemNewViews) {
            item.setReadonly(false);
        }
        mRequestStatus = status;
        if (status == null) {
            setStatusCreating();
            return;
        }
        switch (status) {
            case NEW:
                setStatusNew();
                break;
            case UPDATED:
            case NEED_FEEDBACK:
                setStatusNeedFeedback();
                break;
        }
    }

    /**
     * Starts a new request with no preselected culture, so the user picks it on screen.
     */
    public static void startActivity(Context context) {
        startActivity(context, NO_CULTURE_ID);
    }

    public static void startActivity(Context context, int cultureId) {
        Intent intent = new Intent(context, RequestActivity.class);
        intent.putExtra(RequestActivity.EXTRA_CULTURE_ID, cultureId);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, int cultureId, String photoUri) {
        Intent intent = new Intent(context, RequestActivity.class);
        intent.putExtra(RequestActivity.EXTRA_CULTURE_ID, cultureId);
        intent.putExtra(RequestActivity.EXTRA_PHOTO, photoUri);
        context.startActivity(intent);
    }

    /**
     * No culture extra is added, so the culture stays as stored with the request being edited.
     */
    public static void startActivityForEditing(Context context, int requestId) {
        Intent intent = new Intent(context, RequestActivity.class);
        intent.putExtra(RequestActivity.EXTRA_REQUEST_ID, requestId);
        context.startActivity(intent);
    }

    /**
     * The shared checker only requires some input; phone, name and e-mail get their own checkers
     * afterwards.
     */
    private void setErrorCheckers() {
        RequestErrorChecker errorChecker = new RequestErrorChecker();
        for (RequestItemNewView item : mRequestItemNewViews) {
            item.setErrorChecker(errorChecker);
        }
        mPhoneItem.setErrorChecker(new RequestErrorChecker() {
            @Override
            public boolean verifyInput(RequestItemNewView itemView) {
                // The phone field counts as valid only with at least 16 characters of text.
                return itemView.getBodyEditView().getText().length() >= 16;
            }
        });
        mNameItem.setErrorChecker(new RequestErrorChecker() {
            @Override
            public boolean verifyInput(RequestItemNewView itemView) {
                return itemView.getBodyEditView().getText().length() >= NAME_FIELD_MIN_LENGTH;
            }
        });
        mMailItem.setErrorChecker(new RequestErrorChecker() {
            @Override
            public boolean verifyInput(RequestItemNewView itemView) {
                // matches requires the whole text to fit the platform e-mail pattern, not just a
                // part of it.
                return itemView.getBodyEditView().getText().toString().matches(Patterns.EMAIL_ADDRESS.toString());
            }
        });
    }

    /**
     * Sets mVerified first so the field checkers report errors from now on, including on this run.
     */
    private boolean verifyInput() {
        mVerified = true;
        boolean result = true;
        for (RequestItemNewView item : mRequestItemNewViews) {
            if (item.getVisibility() == View.VISIBLE) {
                // The check runs before the && so every visible field is checked and marks its own
                // error even after an earlier one has failed.
                result = item.performInputCheck() && result;
            }
        }
        if (!result) {
            Toast.makeText(this, R.string.request_incorrect_field, Toast.LENGTH_LONG).show();
        }
        // Each later check only runs and shows its hint when all earlier ones passed, so at most
        // one hint appears per tap.
        if (!mPhotosFragment.hasInfo() && result) {
            Toast.makeText(this, R.string.request_photos_error_hint, Toast.LENGTH_LONG).show();
            result = false;
        }
        if (!mCulturesFragment.hasInfo() && result) {
            Toast.makeText(this, R.string.request_culture_error_hint, Toast.LENGTH_LONG).show();
            result = false;
        }
        if (!mMapFragment.hasInfo() && result) {
            Toast.makeText(this, R.string.request_maps_error_hint, Toast.LENGTH_LONG).show();
            result = false;
        }
        // A newly added photo whose file no longer exists fails the whole check, whatever the
        // other results were.
        List<Photo> addedPhotos = getAddedPhotos();
        for (Photo photo : addedPhotos) {
            File file = new File(photo.mUri);
            if (!file.exists()) {
                Toast.makeText(this, R.string.request_incorrect_photos, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return result;
    }

    private RequestItemNewView getItemView(@IdRes int viewId) {
        return findView(viewId);
    }

    /**
     * Original photos are matched by id against the current list; those whose id is gone count as
     * removed.
     */
    private List<Photo> getRemovedPhotos() {
        List<Photo> removed = new ArrayList<>();
        for (Photo photo : mPhotosFragment.getOriginalPhotos()) {
            if (!mPhotosFragment.hasPhoto(mPhotosFragment.getPhotos(), photo.mId)) {
                removed.add(photo);
            }
        }
        return removed;
    }

    /**
     * Current photos are matched by URI against the originals; any without a match count as added.
     */
    private List<Photo> getAddedPhotos() {
        List<Photo> added = new ArrayList<>();
        for (Photo photo : mPhotosFragment.getPhotos()) {
            if (!mPhotosFragment.hasPhoto(mPhotosFragment.getOriginalPhotos(), photo.mUri)) {
                added.add(photo);
            }
        }
        return added;
    }

    private void hideKeyboard() {
        View currentFocus = this.getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Shows the settings dialog when offline and reports whether sending can go on.
     */
    private boolean verifyConnection() {
        boolean networkAvailable = Utils.isNetworkAvailable(this);
        if (!networkAvailable) {
            new SettingsDialog().show(getSupportFragmentManager(), null);
        }
        return networkAvailable;
    }

    /**
     * Validates, builds and starts the upload. The permission state is read before asking for it,
     * so a tap made without the permission only triggers the request and sends nothing; a later
     * tap after granting goes through.
     */
    public void onSendRequestClicked(View view) {
        //Perform runtime request for permission
        boolean hasPermission = PermissionUtil.with(this).has(android.Manifest.permission.READ_PHONE_STATE);
        mPhoneStatePermissionRequest = PermissionUtil.with(this)
                .request(android.Manifest.permission.READ_PHONE_STATE)
                .onAllGranted(new Func() {
                    @Override
                    protected void call() {
                    }
                })
                .onAnyDenied(new Func() {
                    @Override
                    protected void call() {
                    }
                })
                .ask(REQUEST_PHONE_STATE);
        // Short-circuit order: the connection is only checked, and its dialog only shown, when the
        // input is valid.
        if (verifyInput() && verifyConnection() && hasPermission) {
            hideKeyboard();
            Request request = new Request(this);

            // Added photos go out as numbered parts "photo1", "photo2" and so on; removed photos
            // are sent only as their ids.
            int index = 1;
            for (String uri : Photo.toPaths(getAddedPhotos())) {
                request.getPhotos().put("photo" + index, new File(uri));
                index++;
            }

            request.mRemovedPhotosIds.clear();
            request.mRemovedPhotosIds.addAll(Photo.toIds(getRemovedPhotos()));

            request.putParameter("username", getItemText(R.id.field_name));
            request.putParameter("email", getItemText(R.id.field_email));
            request.putParameter("phone", getItemText(R.id.field_phone));
            request.putParameter("descriptions", getItemText(R.id.field_description));
            // The comment is only sent in the feedback states, the only ones where its field is
            // visible.
            if (mRequestStatus != null) {
                if (mRequestStatus == RequestStatus.NEED_FEEDBACK ||
                        mRequestStatus == RequestStatus.UPDATED) {
                    request.putParameter("comments", getItemText(R.id.field_comment));
                }
            }
            request.putParameter("latitude", String.valueOf(mMapFragment.getLocation().latitude));
            request.putParameter("longitude", String.valueOf(mMapFragment.getLocation().longitude));
            // A culture passed in from outside is sent as it is; otherwise each tap sends the
            // current selection.
            int cultureId = mCultureId;
            if (cultureId == NO_CULTURE_ID)
                cultureId = mCulturesFragment.getSelectedCultureId();
            request.putParameter("culturesId", cultureId);

            // Shown under a tag so onCreate can find it again after recreation and the listeners
            // keep updating it.
            mProcessingDialog = ProgressFragment.newInstance(false);
            mProcessingDialog.show(getSupportFragmentManager(), PROCESSING_DIALOG_TAG);

            // Updates go to the server id of the stored row, looked up from the local id.
            if (!mEditing) {
                Remote.getInstance().addRequest(request, new RequestAddListener(this));
            } else {
                Remote.getInstance()
                        .updateRequest(request,
                                RequestsDatabase.getInstance().getRemoteIdByLocalId(mRequestId),
                                new RequestUpdateListener(this));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_VERIFIED, mVerified);
    }

    /**
     * Reads a field's text by view id, whether or not that field is visible.
     */
    private String getItemText(@IdRes int viewId) {
        return getItemView(viewId).getItemText();
    }

    /**
     * Only visible fields write their values, so in the feedback states just the comment and
     * description are written.
     */
    private ContentValues makeContentValues() {
        ContentValues values = new ContentValues();
        for (RequestItemNewView item : mRequestItemNewViews) {
            if (item.getVisibility() == View.VISIBLE) {
                item.fill(values);
            }
        }
        return values;
    }

    /**
     * Stores a new request as NEW with the server id and the selected culture. Each current photo
     * is paired by position with an id from the reply, so the id list must be at least as long as
     * the photo list.
     */
    private long addToLocalDatabase(int remoteId, List<Integer> ids) throws IOException {
        ContentValues values = makeContentValues();

        values.put("status", RequestStatus.NEW.position());
        values.put("remote_id", remoteId);
        values.put("cultures_id", mCulturesFragment.getSelectedCultureId());
        mMapFragment.fill(values);

        RequestsDatabase dbInstance = RequestsDatabase.getInstance();
        long addedId = dbInstance.addRequest(values);
        int photoIndex = 0;
        for (Photo photo : mPhotosFragment.getPhotos()) {
            dbInstance.addPhoto(photo.mUri, ids.get(photoIndex), (int) addedId);
            photoIndex++;
        }
        return remoteId;
    }
}
