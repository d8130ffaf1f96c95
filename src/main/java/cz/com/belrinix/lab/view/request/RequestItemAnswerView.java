/*
 * Answer row that inflates the layout from getLayoutId, finds its title, body, edit and divider
 * children, and then applies the styleable attributes for read-only mode, title, text, database
 * column and an alternate title style. fetchFrom loads the column from a Cursor through setText,
 * which also hides the row when the value is empty; fill writes getEditValue back under the same
 * column. An ErrorChecker, once set and active, re-validates on each edit and tints the edit
 * field. The state of the listed children is saved into this view's own SavedState and put back
 * after the default restore pass.
 */
package cz.com.belrinix.lab.view.request;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.text.SimpleTextWatcher;
import cz.com.belrinix.lab.util.Utils;

/**
 * Labelled answer row showing either a read-only TextView or an EditText, bound to one database
 * column named by the "column" attribute.
 */
public class RequestItemAnswerView extends FrameLayout {

    /**
     * verifyInput decides whether the row's input is valid; isActive gates the check that runs on
     * each text change.
     */
    public interface ErrorChecker {
        boolean verifyInput(RequestItemAnswerView item);
        boolean isActive();
    }

    /**
     * Null when the attribute is absent; fetchFrom and fill then do nothing.
     */
    private String mColumnName;

    protected boolean mReadonly;

    protected TextView mTitleTextView;
    protected TextView mBodyTextView;
    protected EditText mBodyEditView;
    protected View mDivider;

    private boolean mStyleVerminAnswer;

    private ErrorChecker mErrorChecker;
    private ColorStateList mTintNormal;
    private ColorStateList mTintError;

    /**
     * Children whose hierarchy state is bundled into SavedState; ids missing from a layout are
     * skipped.
     */
    private static int[] RESTORATION_IDS = {
            R.id.request_edit,
            R.id.request_text,
            R.id.request_title,
            R.id.request_hint,
    };

    public RequestItemAnswerView(Context context) {
        super(context);
        init(null, 0);
    }

    public RequestItemAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RequestItemAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Must come first: every lookup below and in subclass init depends on the inflated
        // children, and getLayoutId is overridden per subclass.
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);

        mTintNormal = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.request_item_bg_tint_normal));
        mTintError = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.request_item_bg_tint_error));

        mTitleTextView = Utils.findView(this, R.id.request_title);
        mBodyTextView = Utils.findView(this, R.id.request_text);
        mBodyEditView = Utils.findView(this, R.id.request_edit);
        mDivider = Utils.findView(this, R.id.divider);

        // A layout may lack the edit field, so every use of mBodyEditView here is guarded except
        // in getEditValue, hasInfo, getItemText and performInputCheck.
        if (mBodyEditView != null) {
            mBodyEditView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Nothing is checked or tinted until a checker is set and reports itself
                    // active.
                    if (mErrorChecker != null && mErrorChecker.isActive()) {
                        performInputCheck();
                    }
                }
            });
        }

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RequestItemAnswerView, defStyle, 0);

        // Read-only defaults to true. Subclass overrides of setReadonly and setText run here,
        // before any subclass constructor body has run.
        setReadonly(typedArray.getBoolean(R.styleable.RequestItemAnswerView_readonly, true));
        setTitle(typedArray.getString(R.styleable.RequestItemAnswerView_itemTitle));
        // A missing itemText attribute passes null, which hides the row until text is set.
        setText(typedArray.getString(R.styleable.RequestItemAnswerView_itemText));
        mColumnName = typedArray.getString(R.styleable.RequestItemAnswerView_column);
        mStyleVerminAnswer = typedArray.getBoolean(R.styleable.RequestItemAnswerView_styleVerminAnswer, false);

        if (mStyleVerminAnswer) {
            Typeface typeFaceRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/manrope_regular.ttf");
            mTitleTextView.setTextColor(Color.parseColor("#4f9a5a"));
            mTitleTextView.setTypeface(typeFaceRegular);
            mTitleTextView.setBackgroundResource(0);
            mDivider.setVisibility(VISIBLE);
        }

        typedArray.getResourceId(R.styleable.RequestItemAnswerView_itemTitle, 0);

        // Recycled only after every attribute has been read.
        typedArray.recycle();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on onSaveInstanceState having produced this state; children are restored
        // in dispatchRestoreInstanceState, not here.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Each found child writes its state into childrenStates, keyed by that child's own id.
        for (int id : RESTORATION_IDS) {
            View v = Utils.findView(this, id);
            if (v != null) {
                v.saveHierarchyState(ss.childrenStates);
            }
        }
        return ss;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // The default pass runs first, so the bundled child state applied below overrides what the
        // shared container gave.
        super.dispatchRestoreInstanceState(container);
        // Reads the SavedState that onSaveInstanceState stored under this view's id; a view without
        // an id has none, and its children keep what the container gave them.
        SavedState ss = (SavedState)container.get(getId());
        for (int id : RESTORATION_IDS) {
            View v = Utils.findView(this, id);
            if (v != null && ss != null) {
                v.restoreHierarchyState(ss.childrenStates);
            }
        }
    }

    protected String getEditValue() {
        return mBodyEditView.getText().toString();
    }

    /**
     * Carries the children's state as a SparseArray alongside the superclass state through a
     * Parcel.
     */
    private static class SavedState extends BaseSavedState {
        SparseArray childrenStates = new SparseArray();

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The class loader is passed on to read the Parcelable values inside the sparse array.
         */
        public SavedState(Parcel in, ClassLoader classLoader) {
            super(in);
            childrenStates = in.readSparseArray(classLoader);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(childrenStates);
        }

        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
                return new SavedState(parcel, classLoader);
            }

            @Override
            public SavedState createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    @Override
    public String toString() {
        // Gives the column name and whether the row is visible, for example "Item: null, visible:
        // false" for a hidden row with no column.
        return String.format("Item: %s, visible: %s", mColumnName, getVisibility()==VISIBLE);
    }

    /**
     * Requires a checker to be set. Tints the edit field with the normal or error colour from the
     * result and returns that result.
     */
    public boolean performInputCheck() {
        boolean verification = mErrorChecker.verifyInput(this);
        ViewCompat.setBackgroundTintList(mBodyEditView, verification ? mTintNormal : mTintError);
        return verification;
    }

    public void setErrorChecker(ErrorChecker errorChecker) {
        mErrorChecker = errorChecker;
    }

    /**
     * Exactly one of the text view and the edit field is visible; the flag itself is only stored.
     */
    public void setReadonly(boolean readonly) {
        mReadonly = readonly;
        mBodyTextView.setVisibility(Utils.toVisibility(readonly));
        if (mBodyEditView != null) {
            mBodyEditView.setVisibility(Utils.toVisibility(!readonly));
        }
    }

    public void setText(String value) {
        // Visibility is decided before trimming, so a whitespace-only value such as "  " keeps the
        // row visible while both views show an empty string.
        if (value != null && !value.isEmpty()) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
        }
        if (mBodyEditView != null) {
            mBodyEditView.setText(value);
        }
        mBodyTextView.setText(value);
    }

    public void setTitle(String value) {
        mTitleTextView.setText(value);
    }

    public void fetchFrom(Cursor cursor) {
        // The row stays unchanged when no column is named; otherwise setText also hides it when
        // the value is empty.
        if (!TextUtils.isEmpty(mColumnName)) {
            setText(Utils.getString(cursor, mColumnName));
        }
    }

    public void fill(ContentValues values) {
        // Writes whenever the edit field exists, in read-only mode as well, using getEditValue so
        // subclasses can add a prefix.
        if (!TextUtils.isEmpty(mColumnName) && mBodyEditView != null) {
            values.put(mColumnName, getEditValue());
        }
    }

    public EditText getBodyEditView() {
        return mBodyEditView;
    }

    public TextView getBodyTextView() {
        return mBodyTextView;
    }

    /**
     * Counts any character, whitespace included; requires the edit field.
     */
    public boolean hasInfo() {
        return mBodyEditView.getText().toString().length() > 0;
    }

    /**
     * Returns the raw edit text; phone subclasses wrap this to ensure their prefix.
     */
    public String getItemText() {
        return mBodyEditView.getText().toString();
    }

    protected int getLayoutId() {
        return R.layout.view_request_answer_item;
    }
}
