/*
 * Shows a contact button for the region named by a request row and opens a contact dialog on tap.
 * fetch reads the obl and district ids, hides the whole layout when no district is set, and
 * otherwise labels the button with the contact name from BelrinixDatabase. The click handler
 * resolves the contact id from the same two ids when the button is tapped.
 */
package cz.com.belrinix.lab.fragment.request.item;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.fragment.dialogs.ContactDialogFragment;
import cz.com.belrinix.lab.util.Utils;

public class ContactItemFragment extends RequestItemFragment
{
    private View mLayout;
    private TextView mContactButton;
    /**
     * Stays 0 until fetch runs.
     */
    private int mOblId;
    /**
     * Stays 0 until fetch runs, so hasInfo is false before then.
     */
    private int mDistrictId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_button, container, false);
        mLayout = Utils.findView(view, R.id.root_view);
        mContactButton = Utils.findView(view, R.id.contact_button);
        Utils.findView(view, R.id.contact_button_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup happens on every tap, so it uses the ids from the latest fetch.
                int contactId = BelrinixDatabase.getInstance().getContactId(mOblId, mDistrictId);
                ContactDialogFragment.newInstance(contactId).show(getFragmentManager(), null);
            }
        });
        return view;
    }

    @Override
    public boolean hasInfo() {
        // Only the district id decides; the obl id is not checked.
        return mDistrictId > 0;
    }

    @Override
    public void fetch(Cursor cursor) {
        super.fetch(cursor);
        mOblId = Utils.getInt(cursor, "obl_id");
        mDistrictId = Utils.getInt(cursor, "district_id");
        boolean hasInfo = hasInfo();
        // Visibility is set only here, so before the first fetch the layout keeps the visibility
        // given in its layout file.
        mLayout.setVisibility(Utils.toVisibility(hasInfo));
        if (hasInfo) {
            String contactName = BelrinixDatabase.getInstance().getContactName(mOblId, mDistrictId);
            mContactButton.setText(contactName);
        }
    }
}
