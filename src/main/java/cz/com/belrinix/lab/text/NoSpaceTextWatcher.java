package cz.com.belrinix.lab.text;

import android.text.Editable;

/**
 * Removes white space as it is typed. Its own removals leave no white space, so the nested call
 * they cause changes nothing.
 */
public class NoSpaceTextWatcher extends SimpleTextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
        int i = 0;
        while (i < s.length()) {
            if (Character.isWhitespace(s.charAt(i))) {
                s.delete(i, i + 1);
            } else {
                i++;
            }
        }
    }
}
