/*
 * Phone answer row: the edit field holds the number reduced to plus signs and digits, with its
 * length capped, while the read-only text shows it with PREFIX and a separate label shows PREFIX
 * alone. getEditValue joins PREFIX back onto the edited text, and the base class's fill stores
 * that under the row's column. setReadonly toggles the phone group and then re-applies the text,
 * so both views match the new mode.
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

public class PhoneRequestItemAnswerView extends RequestItemAnswerView {

    private TextView mPhonePrefixEdit;
    private ViewGroup mPhoneGroup;
    private static final String PREFIX = "";

    public PhoneRequestItemAnswerView(Context context) {
        super(context);
        init(null, 0);
    }

    public PhoneRequestItemAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PhoneRequestItemAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Runs after the base constructor has inflated the layout from getLayoutId, so the phone
     * layout's prefix label, group and edit field can be found here.
     */
    private void init(AttributeSet attrs, int defStyle) {
        mPhonePrefixEdit = Utils.findView(this, R.id.request_edit_prefix);
        mPhonePrefixEdit.setText(PREFIX);
        mPhoneGroup = Utils.findView(this, R.id.request_edit_phone_group);
        EditText phoneEdit = Utils.findView(this, R.id.request_edit);
        // Caps the edit field at 14 characters; setFilters replaces any filters the layout set on
        // it.
        InputFilter[] lengthFilter = {new InputFilter.LengthFilter(11+3)};

        phoneEdit.setFilters(lengthFilter);
    }

    public void setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        // The base constructor calls setReadonly before init has assigned mPhoneGroup, so it is
        // still null on that first call.
        if (mPhoneGroup != null) {
            mPhoneGroup.setVisibility(Utils.toVisibility(!readonly));
        }

        // getItemText reads the edit field, so this rewrites both views from the current input.
        setText(getItemText());
    }

    @Override
    public String getItemText() {
        return getUpToStateNumber(super.getItemText(), false);
    }

    /**
     * Joins every run of plus signs followed by digits and drops everything else; for example "12
     * 34-5" gives "12345" and "a+1b" gives "+1".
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
        if (!TextUtils.isEmpty(text) && !TextUtils.equals(text, "")) {
            text = text.trim();
        }
        // The edit field gets the number without separators, while the read-only text keeps the
        // trimmed text with PREFIX ensured.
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
            result = text.substring(0, text.length());
        }
        return result;
    }

    @Override
    protected String getEditValue() {
        // The base class's fill stores this value, so the column gets PREFIX followed by whatever
        // the edit field holds.
        return PREFIX + mBodyEditView.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_request_item_answer_phone;
    }
}
