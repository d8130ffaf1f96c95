/*
 * Static view helpers. One applies a typeface named by a TypefacedView XML attribute through
 * FontCache, and the other maps a numeric type to a placeholder drawable.
 */
package cz.com.belrinix.lab.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.FontCache;

public class ViewUtils
{
    public static void setViewTypeface(TextView textView, Context context, AttributeSet attributeSet)
    {
        // The layout editor preview runs in edit mode, and the font lookup is skipped there.
        if(textView.isInEditMode()) {
            return;
        }

        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedView);

        String font = array.getString(R.styleable.TypefacedView_typeface);

        // Recycled right after reading, and the font name string stays usable afterwards.
        array.recycle();

        // Without the attribute, the view keeps whatever typeface it already has.
        if(font != null) {
            Typeface typeface = FontCache.get(font, context.getApplicationContext());
            textView.setTypeface(typeface);
        }
    }

    // 1 = weeds, 2 = disease, 3 = vermin; anything else gets the generic placeholder
    public static int getNoImageResId(int type)
    {
        switch (type) {
            case 1:
                return R.drawable.ic_no_image_weeds;

            case 2:
                return R.drawable.ic_no_image_disease;

            case 3:
                return R.drawable.ic_no_image_vermin;

            default:
                return R.drawable.ic_no_image;
        }
    }
}
