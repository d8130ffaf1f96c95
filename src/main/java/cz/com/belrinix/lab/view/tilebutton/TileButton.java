/*
 * Builds a compound tile view. init inflates the layout named by the layoutRes attribute into this
 * FrameLayout and reads the image, text, text size, selection colour and a database id from XML.
 * onFinishInflate then pushes those values into the child views it finds by id. The database id is
 * the only field carried across state saves, through the SavedState parcel. Subclasses rely on
 * this order, since they look up the same button_image and button_text children after
 * super.onFinishInflate.
 */
package cz.com.belrinix.lab.view.tilebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.drawable.DrawableUtils;
import cz.com.belrinix.lab.util.Utils;

public class TileButton extends FrameLayout {

    private Drawable mDrawable;
    private String mText;
    private int mDatabaseId;
    private float mTextSize;

    private Integer mSelectionColor;
    private FrameLayout mSelectionFrame;

    public TileButton(final Context context) {
        super(context);
        init(null, 0);
    }

    public TileButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TileButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Init custom attributes.
     */
    private void init(final AttributeSet attrs, final int defStyle) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.TileButton, defStyle, 0);

        //Attribute layout inflate
        final int layoutRes = typedArray.getResourceId(R.styleable.TileButton_layoutRes, -1);
        // getResourceId returns the -1 default when layoutRes is absent, and inflation is then
        // skipped. Passing attachToRoot as true makes the inflated views children of this tile.
        if (layoutRes >= 0) {
            LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
        }

        // The value -1 marks a tile built without a databaseId attribute.
        mDatabaseId = typedArray.getInt(R.styleable.TileButton_databaseId, -1);
        mDrawable = typedArray.getDrawable(R.styleable.TileButton_image);
        mText = typedArray.getString(R.styleable.TileButton_text);
        // getColor returns a non-null Integer after boxing, so the null check in onFinishInflate
        // always passes.
        mSelectionColor = typedArray.getColor(R.styleable.TileButton_selectionColor, Color.WHITE);

        // The default is 14dp in pixels, so the division below gives 14.
        mTextSize = typedArray.getDimension(R.styleable.TileButton_textSize, 14 * getResources().getDisplayMetrics().density);
        // Converts pixels back to dp because TextView.setTextSize(float) takes scaled pixels. For
        // example, a textSize of 16dp on a density-2 screen reads as 32px and becomes 16.
        mTextSize = mTextSize / getResources().getDisplayMetrics().density;

        typedArray.recycle();
    }

    /**
     * Do final stuff.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getImageView().setImageDrawable(mDrawable);

        getTextView().setText(mText);
        getTextView().setTextSize(mTextSize);

        mSelectionFrame = Utils.findView(this, R.id.selection_frame);
        // selection_frame is optional in the inflated layout; without it no foreground is set.
        if (mSelectionFrame != null && mSelectionColor != null) {
            DrawableUtils.setMaskedForeground(mSelectionFrame, mSelectionFrame, mSelectionColor);
        }
    }

    /**
     * Returns TextView.
     */
    public TextView getTextView() {
        // Looked up on every call rather than cached, so it returns whichever child currently has
        // the button_text id.
        return Utils.findView(this, R.id.button_text);
    }
    /**
     * Returns Image.
     */
    public ImageView getImageView() {
        return Utils.findView(this, R.id.button_image);
    }

    public int getDatabaseId() { return mDatabaseId; }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, this);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the SavedState built by onSaveInstanceState; SelectableColorTileButton
        // unwraps its Bundle before calling here.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mDatabaseId = savedState.mDatabaseId;
    }

    public static class SavedState extends View.BaseSavedState {
        public int mDatabaseId;

        public SavedState(Parcelable superState, TileButton view) {
            super(superState);
            mDatabaseId = view.mDatabaseId;
        }

        private SavedState(Parcel in) {
            super(in);
            mDatabaseId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The id is written after the parent's data, and the Parcel constructor must read it
            // back in that same order.
            super.writeToParcel(out, flags);
            out.writeInt(mDatabaseId);
        }

        /**
         * Parcelable unmarshalling finds this static CREATOR field to rebuild SavedState from a
         * parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
