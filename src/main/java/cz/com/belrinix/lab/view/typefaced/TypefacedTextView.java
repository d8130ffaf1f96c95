/*
 * Once AppCompatTextView's constructor has handled the XML attributes, this text view passes the
 * same context and attributes to ViewUtils.setViewTypeface; only the two-argument inflater
 * constructor is declared.
 */
package cz.com.belrinix.lab.view.typefaced;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cz.com.belrinix.lab.view.ViewUtils;

/**
 * Typefaced textView.
 */

public class TypefacedTextView extends AppCompatTextView {

    public TypefacedTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.setViewTypeface(this, context, attrs);
    }
}
