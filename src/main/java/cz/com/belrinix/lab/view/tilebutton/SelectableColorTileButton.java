/*
 * Adds a selected state to a colour tile. setButtonSelected redraws the image view's
 * GradientDrawable background with either a coloured or a transparent stroke and either a white or
 * a grey fill, and it switches the text colour. The flag is kept in mSelected and saved in a
 * Bundle next to the parent's own saved state, so a restore reapplies the look. Selecting or
 * deselecting overwrites the fill colour that ColorTileButton applied on inflation.
 */
package cz.com.belrinix.lab.view.tilebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;

public class SelectableColorTileButton extends ColorTileButton {

    private static final String KEY_SUPER_STATE = "superState";
    private static final String KEY_SELECTED = "selected";

    private int mStrokeColor;
    private int mSelectedTextColor;
    private boolean mSelected;

    public SelectableColorTileButton(Context context) {
        super(context);
        init(null, 0);
    }

    public SelectableColorTileButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SelectableColorTileButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Init custom attributes.
     */
    private void init(AttributeSet attrs, int defStyle) {
                final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.SelectableColorTileButton, defStyle, 0);
        // getColor() already returns the tile colour here because ColorTileButton's constructor,
        // and so its init, ran before this one. The stroke colour and the selected text colour
        // both default to it.
        mStrokeColor = typedArray.getColor(R.styleable.SelectableColorTileButton_strokeColor, getColor());
        mSelectedTextColor = typedArray.getColor(
                 R.styleable.SelectableColorTileButton_textColorSelected, getColor());
        typedArray.recycle();
    }
    public void setButtonSelected(boolean selected) {
        mSelected = selected;
        ImageView icon = Utils.findView(this, R.id.button_image);
                // Mutated so that stroke and fill changes stay on this tile and do not reach other
                // views sharing the drawable's state.
                GradientDrawable shape = (GradientDrawable) icon.getBackground();
        shape.mutate();
        // The dimension is in pixels, and the int cast drops the fraction, so 2.75px gives a 2px
        // stroke.
        float borderWidth = getContext().getResources()
                .getDimension(R.dimen.vermin_filter_stroke_width_sectable_color_title_button);
        if (selected) {

            icon.setSelected(true);
            shape.setStroke((int) borderWidth, mStrokeColor);
            shape.mutate();
            shape.setColor(Color.parseColor("#ffffff"));
        } else {
            icon.setSelected(false);
            // A transparent stroke hides the border while keeping its width.
            shape.setStroke((int) borderWidth, Color.TRANSPARENT);
            shape.mutate();
            shape.setColor(Color.parseColor("#d8d8d8"));
        }

        TextView text = Utils.findView(this, TextView.class, R.id.button_text);
        // Unselected text uses the shared vermin_filter_text colour resource rather than a
        // per-button attribute.
        text.setTextColor(selected ?  mSelectedTextColor :
                ContextCompat.getColor(getContext(), R.color.vermin_filter_text));

    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SELECTED, mSelected);
        bundle.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Selection is reapplied before the wrapped parent state is handed on, so TileButton
            // receives its own SavedState rather than the Bundle.
            setButtonSelected(bundle.getBoolean(KEY_SELECTED));
            super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_STATE));
        } else {
            // Any state that is not a Bundle is passed through unchanged to the parent.
            super.onRestoreInstanceState(state);
        }
    }
}
