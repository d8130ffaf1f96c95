/*
 * Tints the shown image with a color state list read from the tintList XML attribute. The tint is
 * applied once the constructor has loaded the source drawable and again after each
 * setImageResource call, by wrapping the drawable. drawableStateChanged invalidates the drawable
 * so that a state-dependent tint redraws when the view's state changes.
 */
package cz.com.belrinix.lab.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.com.belrinix.lab.R;

public class TintableImageView
    extends AppCompatImageView
{
    /**
     * Null when the attribute is absent, and setTintList with null then removes any tint.
     */
    private ColorStateList mTintStateList;

    public TintableImageView(Context context)
    {
        this(context, null);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView);

        mTintStateList = typedArray.getColorStateList(R.styleable.TintableImageView_tintList);

        // The superclass constructor has already loaded android:src, so this tints that drawable.
        applyTintStateList();

        typedArray.recycle();
    }

    @Override
    public void setImageResource(@DrawableRes int resId)
    {
        super.setImageResource(resId);

        applyTintStateList();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        Drawable drawable = getDrawable();

        if(drawable != null) {
            drawable.invalidateSelf();
        }
    }

    private void applyTintStateList()
    {
        Drawable drawable = getDrawable();

        if(drawable == null) {
            return;
        }

        // Mutating first keeps the tint from spreading to other drawables that share the same
        // resource's constant state.
        drawable.mutate();
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, mTintStateList);
        setImageDrawable(wrappedDrawable);
    }
}
