/*
 * Reads an optional tile colour and an optional text background from XML attributes. After
 * inflation it tints the image view's GradientDrawable background with that colour and replaces
 * the text view's background. Both steps run only when the colour attribute was given, and the
 * child views come from the layout that TileButton inflates.
 */
package cz.com.belrinix.lab.view.tilebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import cz.com.belrinix.lab.R;

public class ColorTileButton extends TileButton {

    /**
     * Stays null when the color attribute is absent, and onFinishInflate then skips all styling;
     * it is boxed so that absence can be told apart from any real colour.
     */
    private Integer mColor;
    private Drawable mTextBackground;

    public ColorTileButton(final Context context) {
        super(context);
        init(null, 0);
    }

    public ColorTileButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorTileButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Init custom attributes.
     */
    private void init(final AttributeSet attrs, final int defStyle) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.ColorTileButton, defStyle, 0);
        if (typedArray.hasValue(R.styleable.ColorTileButton_color)) {
            mColor = typedArray.getColor(R.styleable.ColorTileButton_color, Color.WHITE);
        }
        if (typedArray.hasValue(R.styleable.ColorTileButton_textBackground)) {
            mTextBackground = typedArray.getDrawable(R.styleable.ColorTileButton_textBackground);
        }
        typedArray.recycle();
    }

    /**
     * Do final stuff.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mColor != null) {
            setViewDrawableBgColor(getImageView(), mColor);
            // A missing textBackground attribute leaves mTextBackground null, so the text view's
            // background is cleared.
            setViewDrawableBgGradient(getTextView(), mTextBackground);
        }
    }

    /**
     * Changes view drawable color.
     */
    private void setViewDrawableBgColor(final View view, final int color) {
        final GradientDrawable shape = (GradientDrawable) view.getBackground();
        if (shape != null) {
            // Drawables loaded from the same resource share state, so mutating first keeps the new
            // colour from spreading to other views that use that background.
            shape.mutate();
            shape.setColor(color);
        }
    }

    /**
     * Changes view drawable gradient.
     */
    private void setViewDrawableBgGradient(final View view, final Drawable gradient) {
        view.setBackground(gradient);
    }

    public int getColor() { return mColor; }

}
