/*
 * A form row that shows a title and either a read-only text or an edit field for the same value,
 * bound to one database column. Construction inflates the layout and looks up the title, text,
 * edit field and divider. It then hooks a validating text watcher and applies the XML attributes
 * for read-only mode, title, initial text, column and an alternate styling. setText keeps the text
 * view and the edit view in step, while fetchFrom and fill move the value between a Cursor and
 * ContentValues. Validation switches the edit field's background tint between a normal and an
 * error colour, and child widget state is kept inside this view's own saved state.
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

public class RequestItemView extends FrameLayout {
    // Child views whose hierarchy state is saved and restored together with this view
    private static int[] RESTORATION_IDS =
            { R.id.request_edit, R.id.request_text, R.id.request_title, R.id.request_hint };
    /**
     * Found by id after inflation. setTitle, setReadonly, setText and the alternate styling use
     * the title, text and divider views without null checks.
     */
    protected TextView mTitleTextView;
    protected TextView mBodyTextView;
    protected EditText mBodyEditView;
    protected View mDivider;

    protected boolean mReadonly;

    private String mColumnName;

    private ErrorChecker mErrorChecker; //Callback to verify input

    private boolean mStyleVerminAnswer;

    /**
     * Background tints for the edit field, loaded once in init and swapped by performInputCheck.
     */
    private ColorStateList mTintNormal;
    private ColorStateList mTintError;

    public RequestItemView(Context context) {
        super(context);
        init(null, 0);
    }

    public RequestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RequestItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflation precedes the lookups. getLayoutId runs during construction, so an override
        // must not rely on a subclass's fields.
        inflater.inflate(getLayoutId(), this, true);

        mTintNormal = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.request_item_bg_tint_normal));
        mTintError = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.request_item_bg_tint_error));

        mTitleTextView = Utils.findView(this, R.id.request_title);
        mBodyTextView = Utils.findView(this, R.id.request_text);
        mBodyEditView = Utils.findView(this, R.id.request_edit);
        mDivider = Utils.findView(this, R.id.divider);

        if (mBodyEditView != null) {
            mBodyEditView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Re-validates after each edit, only when a checker is set and active.
                    if (mErrorChecker != null && mErrorChecker.isActive())
                    performInputCheck();
                }
            });
        }

        // Load attributes
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.RequestItemAnswerView, defStyle, 0);

        // Read-only defaults to true. These setters need the views found above.
        setReadonly(typedArray.getBoolean(R.styleable.RequestItemAnswerView_readonly, true));
        setTitle(typedArray.getString(R.styleable.RequestItemAnswerView_itemTitle));
        setText(typedArray.getString(R.styleable.RequestItemAnswerView_itemText));
        mColumnName = typedArray.getString(R.styleable.RequestItemAnswerView_column);

        mStyleVerminAnswer = typedArray.getBoolean(R.styleable.RequestItemAnswerView_styleVerminAnswer, false);
        // The alternate style gives the title a bundled font and a fixed colour, removes its
        // background and shows the divider. The layout must therefore contain both views whenever
        // the attribute is set.
        if (mStyleVerminAnswer) {
            Typeface typeFaceRegular = Typeface.createFromAsset(context.getAssets(), "fonts/manrope_regular.ttf");
            mTitleTextView.setTextColor(Color.parseColor("#4f9a5a"));
            mTitleTextView.setTypeface(typeFaceRegular);
            mTitleTextView.setBackgroundResource(0);
            mDivider.setVisibility(VISIBLE);
        }

        typedArray.getResourceId(R.styleable.RequestItemAnswerView_itemTitle, 0);

        // TypedArray instances are pooled, so it must be recycled and not used afterwards.
        typedArray.recycle();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ourState = new SavedState(superState);

        // Each listed child that is present saves into this view's own array, keyed by the child's
        // id. Rows sharing child ids stay apart under their parents' ids.
        for (int id : RESTORATION_IDS) {
            View child = Utils.findView(this, id);
            if (child != null) child.saveHierarchyState(ourState.childrenStates);
        }

        return ourState;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);

        // Reads the state stored under this view's id; a view without an id has none, and its
        // children keep what the container gave them.
        SavedState ss = (SavedState)container.get(getId());

        // Runs after the default pass, so the states held in this view's entry override what the
        // children received from the shared container.
        for (int id : RESTORATION_IDS) {
            View child = Utils.findView(this, id);
            if (child != null && ss != null) child.restoreHierarchyState(ss.childrenStates);
        }
    }

    protected String getEditValue() {
        return mBodyEditView.getText().toString();
    }

    @Override
    public String toString() {
        return String.format("Item: %s, visible: %s", mColumnName, getVisibility() == View.VISIBLE);
    }

    /**
     * Requires a checker set through setErrorChecker. The verdict only swaps the edit field's
     * background tint and shows no message. ViewCompat applies the tint across platform versions.
     */
    public boolean performInputCheck() {
        boolean isOK = mErrorChecker.verifyInput(this);
        if (isOK) {
            ViewCompat.setBackgroundTintList(mBodyEditView, mTintNormal);
        } else {
            ViewCompat.setBackgroundTintList(mBodyEditView, mTintError);
        }
        return isOK;
    }

    public void setErrorChecker(ErrorChecker checker) {
        mErrorChecker = checker;
    }

    /**
     * The text view's visibility follows the flag and the edit field's follows its opposite, so
     * the two swap whenever the flag changes.
     */
    public void setReadonly(boolean enable) {
        mReadonly = enable;

        mBodyTextView.setVisibility(Utils.toVisibility(enable));

        if (mBodyEditView != null) mBodyEditView.setVisibility(Utils.toVisibility(!enable));

    }

    public void setText(String text) {
        // Both views get the same trimmed text, so switching modes later shows the same value.
        // Null and empty values pass through untrimmed; for example, " 5 " becomes "5".
        if (!TextUtils.isEmpty(text)) text = text.trim();

        if (mBodyEditView != null) mBodyEditView.setText(text);

        mBodyTextView.setText(text);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    public void fetchFrom(Cursor cursor) {
        if (!TextUtils.isEmpty(mColumnName)) {
            setText(Utils.getString(cursor, mColumnName));
        }
    }

    /**
     * Writes the raw edit text, untrimmed, and skips the write when there is no column or no edit
     * field.
     */
    public void fill(ContentValues cv) {
        if (!TextUtils.isEmpty(mColumnName) && mBodyEditView != null)
            cv.put(mColumnName, getEditValue());
    }

    public EditText getBodyEditView() {
        return mBodyEditView;
    }

    public TextView getBodyTextView() {
        return mBodyTextView;
    }

    /**
     * Reads the edit field even in read-only mode. Whitespace counts as information.
     */
    public boolean hasInfo() {
        return mBodyEditView.getText().toString().length() > 0;
    }

    public String getItemText() {
        return mBodyEditView.getText().toString();
    }

    protected int getLayoutId() {
        return R.layout.view_request_item;
    }

    /**
     * isActive gates only the watcher's live check; verifyInput returns true for acceptable input.
     */
    public interface ErrorChecker {
        boolean verifyInput(RequestItemView item);
        boolean isActive(); // Check needs to know if using it at all
    }

    /**
     * The parcel holds the superclass state followed by the child array, and reading follows the
     * same order.
     */
    private static class SavedState extends BaseSavedState {
        SparseArray childrenStates = new SparseArray();

        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            childrenStates = source.readSparseArray(loader);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSparseArray(childrenStates);
        }
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
