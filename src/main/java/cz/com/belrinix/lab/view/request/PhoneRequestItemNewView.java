/*
 * Phone input row for a new request whose edit field is reshaped on every change into a fixed
 * mask: "+420", a dash, then three groups of three digits joined by dashes, sixteen characters in
 * all. The watcher inserts the fixed characters at their positions, deletes any non-digit that
 * lands where a digit belongs, and trims overflow. Each change it makes to the Editable re-enters
 * the watcher, until a pass leaves the text unchanged. setText loads the edit field with
 * separators removed, and getEditValue returns PREFIX followed by the edit text.
 */
package cz.com.belrinix.lab.view.request;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneRequestItemNewView extends RequestItemNewView {

    private ViewGroup mPhoneGroup;
    private static final String PREFIX = "";

    public PhoneRequestItemNewView(Context context) {
        super(context);
        init(null, 0);
    }

    public PhoneRequestItemNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PhoneRequestItemNewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mPhoneGroup = Utils.findView(this, R.id.request_edit_phone_group);
        final EditText phoneEdit = Utils.findView(this, R.id.request_edit);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            // Length of a complete masked number such as "+420-123-456-789".
            public static final int MAX_LENGTH = 16;
            private static final String MASK = "+420";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text shorter than four characters is replaced by MASK, so deleting into the
                // mask restores it.
                if(s.toString().length() < 4) {
                    phoneEdit.setText(MASK);
                }
                // A longer text that does not start with MASK has its first three characters
                // replaced by MASK; for example "1234" becomes "+4204".
                if(!s.toString().startsWith(MASK) && s.toString().length() >= 4) {
                    s.replace(0, 3, MASK);
                }
                // Each call below changes s only when the text already reaches that position.
                // Example: "+420-123" plus a typed "4" is "+420-1234", and the dash check at index
                // 8 turns it into "+420-123-4".
                insertTo(s, 0, "+");
                insertTo(s, 1, "4");
                insertTo(s, 2, "2");
                insertTo(s, 3, "0");
                insertTo(s, 4, "-");
                // Positions 5-7, 9-11 and 13-15 must hold digits; letters or stray dashes there
                // are removed.
                deleteToDigit(s, 5);
                deleteToDigit(s, 6);
                deleteToDigit(s, 7);
                insertTo(s, 8, "-");
                deleteToDigit(s, 9);
                deleteToDigit(s, 10);
                deleteToDigit(s, 11);
                insertTo(s, 12, "-");
                deleteToDigit(s, 13);
                deleteToDigit(s, 14);
                deleteToDigit(s, 15);
                // Runs once, for index 16, the first position after a full number.
                for(int i= 16;i<17;i++) deleteToDigit(s, i);
                // Trims one trailing character at a time; each delete re-triggers the watcher,
                // which repeats until the length is at most MAX_LENGTH.
                if(s.toString().length() > MAX_LENGTH) {
                    s.delete(s.toString().length() - 1, s.toString().length());
                }
            }
            // Inserts rather than replaces, so a wrong character at pos is pushed one place right,
            // where the following deleteToDigit call removes it if it is not a digit; "+420X"
            // becomes "+420-X" and then "+420-".
            public void insertTo(Editable s, int pos, String txt) {
                if (s.toString().length() > pos) {
                    if (!s.toString().substring(pos, pos+1).equals(txt)) {
                        s.insert(pos, txt);
                    }
                }
            }
            // Deletes the character at index until a digit sits there or the text ends at index; a
            // digit already in place stops it at once.
            public void deleteToDigit(Editable s, int index) {
                Pattern digitPattern = Pattern.compile("[\\d]");
                int pos = index;
                while (s.toString().length() > pos) {
                    boolean isDigit = digitPattern.matcher(s.toString().substring(pos, pos+1)).matches();
                    if (!isDigit) {
                        s.delete(pos, pos+1);
                    } else {
                        break;
                    }
                }
            }
        });
    }

    public void setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        // mPhoneGroup is assigned only in init, after the superclass constructor; the check covers
        // any call made before that.
        if (mPhoneGroup != null) {
            mPhoneGroup.setVisibility(Utils.toVisibility(!readonly));
        }

        // Re-applies getItemText's value through setText, which strips the separators before the
        // watcher reformats it.
        setText(getItemText());
    }

    @Override
    public String getItemText() {
        return getUpToStateNumber(super.getItemText(), false);
    }

    /**
     * Keeps runs of plus signs followed by digits; "+420-123" gives "+420123".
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
        // Only the edit field is set; the watcher then reshapes it, so "+420123" comes back as
        // "+420-123".
        mBodyEditView.setText(unformat(ensurePrefixRemoved(text)));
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
        // The returned value includes the mask's dashes, since the edit field holds the masked
        // text.
        return PREFIX + mBodyEditView.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_request_item_new_phone;
    }
}
