/*
 * Once AppCompatEditText's constructor has handled the XML attributes, this edit text passes the
 * same context and attributes to ViewUtils.setViewTypeface; only the two-argument inflater
 * constructor is declared.
 */
package cz.com.belrinix.lab.view.typefaced;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import cz.com.belrinix.lab.view.ViewUtils;

/**
 * Typefaced editText.
 */

public class TypefacedEditText extends AppCompatEditText {

    public TypefacedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.setViewTypeface(this, context, attrs);
    }
}
