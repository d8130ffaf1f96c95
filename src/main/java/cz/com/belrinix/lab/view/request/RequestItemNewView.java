/*
 * A form row that shows an editable value under a floating-label title, binds it to one database
 * column and validates it as the user types. Construction inflates the layout, looks up the edit
 * field and the TextInputLayout, hooks a text watcher, and then applies the XML attributes for
 * read-only mode, title, initial text and column. fetchFrom loads the value from a Cursor and fill
 * writes it back into ContentValues under the same column. An optional ErrorChecker judges the
 * input, and performInputCheck turns its verdict into an error message. Child widget state is kept
 * inside this view's own saved state.
 */
package cz.com.belrinix.lab.view.request;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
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

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.text.SimpleTextWatcher;
import cz.com.belrinix.lab.util.Utils;

public class RequestItemNewView extends FrameLayout {
    // Child views whose hierarchy state is saved and restored together with this view
    private static int[] RESTORATION_IDS =
            { R.id.request_edit, R.id.request_text, R.id.request_title, R.id.request_hint };

    protected boolean mReadonly;

    protected TextInputLayout mTextInputLayout;
    protected EditText mBodyEditView;

    /**
     * Column that fetchFrom reads and fill writes, taken from the column attribute. When it is
     * empty or absent, both methods do nothing.
     */
    private String mColumnName;

    private ErrorChecker mErrorChecker; //Callback to verify input

    private boolean mStyleVerminAnswer;

    private ColorStateList mTintNormal;
    private ColorStateList mTintError;

    public RequestItemNewView(Context context) {
        super(context);
        init(null, 0);
    }

    public RequestItemNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RequestItemNewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflation comes before any lookup so the findView calls can see the children.
        // getLayoutId runs here, during construction, so an override must not depend on a
        // subclass's fields, which are not yet set.
        inflater.inflate(getLayoutId(), this, true);

        mTintNormal = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.request_item_bg_tint_normal));
        mTintError = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.request_item_bg_tint_error));

        mBodyEditView = Utils.findView(this, R.id.request_edit);

        mTextInputLayout = Utils.findView(this, R.id.text_input_layout);

        if (mBodyEditView != null) {
            mBodyEditView.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Re-validates after every edit, but only once a checker is set and reports
                    // itself active, so the error appears and clears while typing.
                    if (mErrorChecker != null && mErrorChecker.isActive())
                    performInputCheck();
                }
            });
        }

        // Load attributes
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.RequestItemAnswerView, defStyle, 0);

        // Read-only is the default when the attribute is missing. These calls come after the
        // lookups because setReadonly, setTitle and setText use the found views.
        setReadonly(typedArray.getBoolean(R.styleable.RequestItemAnswerView_readonly, true));
        setTitle(typedArray.getString(R.styleable.RequestItemAnswerView_itemTitle));
        setText(typedArray.getString(R.styleable.RequestItemAnswerView_itemText));
        mColumnName = typedArray.getString(R.styleable.RequestItemAnswerView_column);

        mStyleVerminAnswer = typedArray.getBoolean(R.styleable.RequestItemAnswerView_styleVerminAnswer, false);
        if (mStyleVerminAnswer) {
            Typeface.createFromAsset(context.getAssets(), "fonts/manrope_regular.ttf");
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

        // Each listed child present in the layout writes its state into this view's own array,
        // keyed by the child's id. Rows that reuse the same child ids therefore keep separate
        // states under their own parent ids.
        for (int id : RESTORATION_IDS) {
            View child = Utils.findView(this, id);
            if (child != null) child.saveHierarchyState(ourState.childrenStates);
        }

        return ourState;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);

        // Reads the state stored under this view's id; a view without an id, or one whose entry is
        // missing, has none, and its children keep what the container gave them.
        SavedState ss = (SavedState)container.get(getId());

        // Runs after the default pass has restored the children from the shared container, so the
        // states kept in this view's own entry take precedence.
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
     * Requires a checker set through setErrorChecker, because it is dereferenced without a check.
     * A pass clears the message and turns the error area off. A failure sets the localized
     * message, which TextInputLayout enables by itself.
     */
    public boolean performInputCheck() {
        boolean isOK = mErrorChecker.verifyInput(this);
        if (isOK) {
            mTextInputLayout.setError(null);
            mTextInputLayout.setErrorEnabled(false);
        } else {
            mTextInputLayout.setError(getContext().getString(R.string.request_incorrect_field));
        }
        return isOK;
    }

    public void setErrorChecker(ErrorChecker checker) {
        mErrorChecker = checker;
    }

    /**
     * The flag is stored even when the layout has no edit field. The edit field's visibility
     * follows the opposite of the flag.
     */
    public void setReadonly(boolean enable) {
        mReadonly = enable;

        if (mBodyEditView != null) mBodyEditView.setVisibility(Utils.toVisibility(!enable));

    }

    public void setText(String text) {
        // Trims only non-empty text, so null and empty values pass through unchanged. For example,
        // "  12 kg " becomes "12 kg".
        if (!TextUtils.isEmpty(text)) text = text.trim();

        if (mBodyEditView != null) mBodyEditView.setText(text);
    }

    public void setTitle(String title) {
        // The title becomes the TextInputLayout's floating hint rather than a separate label.
        mTextInputLayout.setHint(title);
    }

    public void fetchFrom(Cursor cursor) {
        if (!TextUtils.isEmpty(mColumnName)) {
            setText(Utils.getString(cursor, mColumnName));
        }
    }

    /**
     * Writes the raw edit text, untrimmed. Text set through setText comes back trimmed, but the
     * user's own edits do not: column note with text " a " puts note=" a ".
     */
    public void fill(ContentValues cv) {
        if (!TextUtils.isEmpty(mColumnName) && mBodyEditView != null)
            cv.put(mColumnName, getEditValue());
    }

    public EditText getBodyEditView() {
        return mBodyEditView;
    }

    /**
     * Any non-empty text counts, whitespace included, so a single space gives true.
     */
    public boolean hasInfo() {
        return mBodyEditView.getText().toString().length() > 0;
    }

    public String getItemText() {
        return mBodyEditView.getText().toString();
    }

    protected int getLayoutId() {
        return R.layout.view_request_new_item;
    }

    /**
     * verifyInput returns true when the row's input is acceptable. isActive gates only the live
     * check in the watcher, not direct calls to performInputCheck.
     */
    public interface ErrorChecker {
        boolean verifyInput(RequestItemNewView item);
        boolean isActive(); // Check needs to know if using it at all
    }

    /**
     * The parcel holds the superclass state followed by the children's sparse array. The reading
     * constructor must follow the same order.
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
