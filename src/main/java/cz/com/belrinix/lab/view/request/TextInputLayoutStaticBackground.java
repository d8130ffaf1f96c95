/*
 * Both overridden hooks read the edit text background's current colour filter, let the Material
 * layout run its own update, and then put that filter back. Any tint the layout applied in between
 * is overwritten.
 */
package cz.com.belrinix.lab.view.request;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;

/**
 * TextInputLayout that keeps the edit text background's colour filter unchanged
 * when the error or the drawable state changes.
 */
public class TextInputLayoutStaticBackground extends TextInputLayout {

    public TextInputLayoutStaticBackground(Context context) {
        super(context);
    }

    public TextInputLayoutStaticBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputLayoutStaticBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        // The filter is captured before the superclass call, because that call may replace it.
        ColorFilter editTextCurrentColorFilter = getBackgroundDefaultColorFilter();
        super.setError(error);
        updateBackgroundColorFilter(editTextCurrentColorFilter);
    }

    @Override
    protected void drawableStateChanged() {
        // The null checks also cover calls that arrive before an edit text has been attached.
        ColorFilter editTextCurrentColorFilter = getBackgroundDefaultColorFilter();
        super.drawableStateChanged();
        updateBackgroundColorFilter(editTextCurrentColorFilter);
    }

    /**
     * Does nothing when no edit text or background exists. A null filter clears any filter the
     * superclass set.
     */
    private void updateBackgroundColorFilter(ColorFilter editTextCurrentColorFilter) {
        if (getEditText() != null && getEditText().getBackground() != null) {
            getEditText().getBackground().setColorFilter(editTextCurrentColorFilter);
        }
    }

    @Nullable
    private ColorFilter getBackgroundDefaultColorFilter() {
        return getEditText() != null && getEditText().getBackground() != null ? DrawableCompat.getColorFilter(getEditText().getBackground()) : null;
    }

}
