package cz.com.belrinix.lab.text;

import android.text.Editable;

/**
 * Upper-cases the first letter of the text. The nested call caused by its own change finds the
 * letter upper-cased already and changes nothing.
 */
public class FirstToUppercaseTextWatcher extends SimpleTextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            char first = s.charAt(0);
            char upper = Character.toUpperCase(first);
            if (upper != first) {
                s.replace(0, 1, String.valueOf(upper));
            }
        }
    }
}
