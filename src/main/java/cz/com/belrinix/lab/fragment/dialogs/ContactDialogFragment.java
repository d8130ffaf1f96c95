/*
 * Shows one contact from the local database as a dialog titled with the name, with the position as
 * its message when present, and buttons to dial the phone or write an email. onCreateDialog reads
 * the contact row by the id passed to newInstance, keeps phone and email in fields for the button
 * handlers, and closes the cursor before returning.
 */
package cz.com.belrinix.lab.fragment.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;
import cz.com.belrinix.lab.util.Utils;

public class ContactDialogFragment extends BaseDialogFragment
{
	private static final String KEY_CONTACT_ID = "contactId";

	private int mContactId;
	private String mPhone;
	private String mEmail;

	public ContactDialogFragment()
	{
	}

	public static ContactDialogFragment newInstance(int contactId)
	{
		Bundle args = new Bundle();
		args.putInt(KEY_CONTACT_ID, contactId);
		ContactDialogFragment fragment = new ContactDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mContactId = getArguments().getInt(KEY_CONTACT_ID);
		Cursor contact = BelrinixDatabase.getInstance().getContact(mContactId);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);

		// The finally block closes the cursor even when reading a column throws, so a bad row does
		// not leave it open.
		try
		{
			// Only the first row of the result is used.
			contact.moveToFirst();
			String nameFam = Utils.getString(contact, "name_fam");
			String position = Utils.getString(contact, "position");
			mPhone = Utils.getString(contact, "telefon");
			mEmail = Utils.getString(contact, "email");

			builder.setTitle(nameFam);
			// An empty or null position leaves the dialog without a message, showing just the
			// title and the two buttons.
			if (!TextUtils.isEmpty(position))
			{
				builder.setMessage(position);
			}

			builder.setPositiveButton(getString(R.string.make_a_call), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					makeCall(mPhone);
				}
			});

			builder.setNegativeButton(getString(R.string.send_mail), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sendMail(mEmail);
				}
			});
		}
		finally
		{
			Utils.closeCursor(contact);
		}

		return builder.create();
	}

	private void makeCall(String phone)
	{
		String uri = "tel:" + phone.trim();

		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user; trimming drops surrounding spaces, so " 603 111 " becomes "tel:603 111".
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));

		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			tellNoAppAvailable();
		}
	}

	private void sendMail(String email)
	{
		try
		{
			Utils.composeEmail(getActivity(), new String[] {email}, null);
		}
		catch (ActivityNotFoundException e)
		{
			tellNoAppAvailable();
		}
	}

	private void tellNoAppAvailable()
	{
		Toast.makeText(getActivity(), R.string.app_not_found, Toast.LENGTH_LONG).show();
	}
}
