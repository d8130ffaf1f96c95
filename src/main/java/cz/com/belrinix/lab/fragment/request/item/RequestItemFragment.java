/*
 * Base class for the fragments of a request item's form; it holds the read-only flag and the
 * answer styling they share. Layout attributes read at inflation set the read-only state, a
 * background resource and whether the vermin-answer style applies. onViewCreated then finds the
 * title and divider in the subclass layout and applies that style when asked. Subclasses override
 * fetch or fill to load data and must implement hasInfo.
 */
package cz.com.belrinix.lab.fragment.request.item;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.fragment.BaseFragment;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.typefaced.TypefacedTextView;

public abstract class RequestItemFragment extends BaseFragment {

    protected boolean mReadonly;
    private int mBgResId;
    /**
     * Looked up by id in onViewCreated from the layout the subclass inflated.
     */
    private TypefacedTextView mRequestTitle;
    private boolean mStyleVerminAnswer;
    private View mDivider;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemFragment);

        // Without the readonly attribute, items are read-only.
        mReadonly = typedArray.getBoolean(R.styleable.ItemFragment_readonly, true);
        mBgResId = typedArray.getResourceId(R.styleable.ItemFragment_styleVerminBackground, 0);
        mStyleVerminAnswer = typedArray.getBoolean(R.styleable.ItemFragment_styleVerminAnswer, false);
        typedArray.recycle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRequestTitle = Utils.findView(view, R.id.request_title);

        mDivider = Utils.findView(view, R.id.divider);


        if(mStyleVerminAnswer) {
            setAnswerVerminStyle(mRequestTitle);
        }
    }


    /**
     * Uses mDivider, so it works only after onViewCreated has looked it up; the font is loaded
     * from assets on each call.
     */
    public void setAnswerVerminStyle(TypefacedTextView requestTitle) {
        Typeface t = Typeface.createFromAsset(getContext().getAssets(), "fonts/manrope_regular.ttf");
        requestTitle.setTextColor(Color.parseColor("#4f9a5a"));
        requestTitle.setTypeface(t);               // to non-bold
        // Resource id 0 removes any background the title had.
        requestTitle.setBackgroundResource(0);


        mDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Only stores the flag; subclasses with edit controls override this to update their views as
     * well.
     */
    public void setReadonly(boolean readonly) {
        mReadonly = readonly;
    }

    public boolean isReadonly() {
        return mReadonly;
    }

    /**
     * Both loading hooks are empty by default, so a subclass overrides only the one it uses.
     */
    public void fill(ContentValues request) {

    }

    public void fetch(Cursor request) {

    }

    public abstract boolean hasInfo();



}
