/*
 * Once AppCompatButton's constructor has handled the XML attributes, this button passes the same
 * context and attributes to ViewUtils.setViewTypeface; only the two-argument inflater constructor
 * is declared.
 */
package cz.com.belrinix.lab.view.typefaced;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import cz.com.belrinix.lab.view.ViewUtils;

/**
 * Typefaced button.
 */

public class TypefacedButton extends AppCompatButton {

    public TypefacedButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.setViewTypeface(this, context, attrs);
    }
}
