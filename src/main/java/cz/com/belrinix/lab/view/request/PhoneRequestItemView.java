/*
 * Phone row that shows PREFIX in its own label and keeps the local part of the number in the edit
 * field, capped at ten characters, while the read-only text shows the whole number with PREFIX.
 * setText splits an incoming number: "+38 123" puts "123" in the edit field and "+38 123" in the
 * text view, and getEditValue rejoins them as "+38 123". setReadonly toggles the phone group and
 * re-applies the text.
 */
package cz.com.belrinix.lab.view.request;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneRequestItemView extends RequestItemView {

    private TextView mPhonePrefixEdit;
    private ViewGroup mPhoneGroup;
    /**
     * Four characters long; the substring(4) in ensurePrefixRemoved depends on that length.
     */
    private static final String PREFIX = "+38 ";

    public PhoneRequestItemView(Context context) {
        super(context);
        init(null, 0);
    }

    public PhoneRequestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PhoneRequestItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mPhonePrefixEdit = Utils.findView(this, R.id.request_edit_prefix);
        mPhonePrefixEdit.setText(PREFIX);
        mPhoneGroup = Utils.findView(this, R.id.request_edit_phone_group);
        EditText phoneEdit = Utils.findView(this, R.id.request_edit);
        // The edit field holds at most ten characters, not counting PREFIX.
        InputFilter[] lengthFilter = {new InputFilter.LengthFilter(10)};

        phoneEdit.setFilters(lengthFilter);
    }

    public void setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        // mPhoneGroup is assigned only in init, after the superclass constructor; the check covers
        // any call made before that.
        if (mPhoneGroup != null) {
            mPhoneGroup.setVisibility(Utils.toVisibility(!readonly));
        }

        // Rebuilds both views from getItemText, so the text view and edit field agree in the new
        // mode.
        setText(getItemText());
    }

    @Override
    public String getItemText() {
        return getUpToStateNumber(super.getItemText(), false);
    }

    /**
     * Keeps runs of plus signs followed by digits; "12 34-5" gives "12345".
     */
    private String unformat(String text) {
        String result  = "";
        Matcher matcher = Pattern.compile("\\+*\\d*").matcher(text);
        while(matcher.find()) {
            result += matcher.group();
        }
        return result;
    }

    @Override
    public void setText(String text) {
        // A missing attribute or a NULL column gives null, which is taken as empty text.
        if (text == null) text = "";
        // A text equal to PREFIX is left untrimmed: trimming "+38 " to "+38" would fail the
        // startsWith check, and ensurePrefixAdded would then show "+38 +38".
        if (!TextUtils.isEmpty(text) && !TextUtils.equals(text, PREFIX)) {
            text = text.trim();
        }
        mBodyEditView.setText(unformat(ensurePrefixRemoved(text)));
        mBodyTextView.setText(ensurePrefixAdded(text));
    }

    @NonNull
    private String getUpToStateNumber(final String text, boolean extractPrefix) {
        return extractPrefix ? ensurePrefixRemoved(text) : ensurePrefixAdded(text);
    }

    private String ensurePrefixAdded(final String text) {
        String result = text;
        if (!text.startsWith(PREFIX)) {
            result = PREFIX + text;
        }
        return result;
    }

    private String ensurePrefixRemoved(final String text) {
        String result = text;
        if (text.startsWith(PREFIX)) {
            // Drops exactly the four PREFIX characters: "+38 123" becomes "123".
            result = text.substring(4, text.length());
        }
        return result;
    }

    @Override
    protected String getEditValue() {
        // PREFIX is added in every case, so an edit value of "123" yields "+38 123".
        return PREFIX + mBodyEditView.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_request_item_phone;
    }
}
