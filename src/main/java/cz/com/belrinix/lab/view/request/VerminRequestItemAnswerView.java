/*
 * An answer row for a vermin entry that adds a name label and a clickable body area to the
 * inherited answer row, and uses its own layout. fetchVermin fills the name and description from
 * the first Cursor row, or falls back to a given name. The text view, not the edit field, is the
 * value source, and the row stays read-only.
 */
package cz.com.belrinix.lab.view.request;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;

public class VerminRequestItemAnswerView extends RequestItemAnswerView {

    private TextView mVerminNameTextView;

    public VerminRequestItemAnswerView(Context context) {
        super(context);
        init(null, 0);
    }

    public VerminRequestItemAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public VerminRequestItemAnswerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Runs after the superclass constructor. If the layout has no vermin_name view, this
        // leaves null and setVerminName then fails.
        mVerminNameTextView = Utils.findView(this, R.id.vermin_name);
    }

    public void setVerminName(String verminName) {
        mVerminNameTextView.setText(verminName);
    }

    public TextView getVerminNameTextView() {
        return mVerminNameTextView;
    }

    public void setOnBodyClickListener(OnClickListener listener) {
        // The layout must contain body_group, or this call fails.
        final View bodyGroup = Utils.findView(this, R.id.body_group);
        bodyGroup.setOnClickListener(listener);
    }

    public void fetchVermin(Cursor cursor, String defVerminName) {
        // Reads the first row's name into the label and its long_name into the body text. An empty
        // cursor shows only the default name and leaves the body text unchanged; for example, zero
        // rows with default "X" shows "X".
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            final String verminCode = Utils.getString(cursor, "name");
            final String verminDesc = Utils.getString(cursor, "long_name");
            setVerminName(verminCode);
            setText(verminDesc);
        } else {
            setVerminName(defVerminName);
        }
    }

    @Override
    public boolean hasInfo() {
        // Counts any non-empty body text, whitespace included.
        return getItemText().length() > 0;
    }

    @Override
    public String getItemText() {
        // Reads the body text view rather than the edit field, because this row's value comes from
        // the cursor.
        return mBodyTextView.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_request_item_vermin;
    }

    @Override
    public void setReadonly(boolean enable) {
        // Ignores the argument, so the row can never become editable.
        super.setReadonly(true);
    }



}
