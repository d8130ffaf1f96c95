/*
 * Offers two ways to learn about a product: opening it in a separate, older app identified by
 * OLD_APP_PACKAGE_NAME, or opening its web page. newInstance packs the product id, URL and name
 * into the arguments; the dialog lists the two rows through a private adapter and, on a tap,
 * either launches the older app with the product id, sends the user to that app's store page when
 * it is absent, or opens the URL in a browser. The static helpers let other screens start the
 * older app as well.
 */
package cz.com.belrinix.lab.fragment.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.BaseActivity;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;
import cz.com.belrinix.lab.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PrepInfoDialog extends BaseDialogFragment
{
	public static final String EXTRA_PREP_URL = "prepUrl";
	public static final String EXTRA_PREP_NAME = "prepName";
	public static final String EXTRA_PREP_ZZR_ID = "prep_zzr_id";

	public static final String OLD_APP_PACKAGE_NAME = "cz.com.belrinix";

	private String mProductName;

	/**
	 * Row positions that must match the order of the strings in Adapter.makeEntries, since both
	 * the click handler and the adapter switch on them.
	 */
	public static final int ITEM_LINK_APP = 0;
	public static final int ITEM_LINK_WEB = 1;

	public PrepInfoDialog()
	{
	}

	public static PrepInfoDialog newInstance(int zzrId, String url, String productName)
	{
		Bundle args = new Bundle();
		args.putInt(EXTRA_PREP_ZZR_ID, zzrId);
		args.putString(EXTRA_PREP_URL, url);
		args.putString(EXTRA_PREP_NAME, productName);
		PrepInfoDialog fragment = new PrepInfoDialog();
		fragment.setArguments(args);
		return fragment;
	}

	public static boolean isOldBelrinixInstalled(Context context)
	{
		return Utils.isPackageInstalled(OLD_APP_PACKAGE_NAME, context);
	}

	/**
	 * Launches a fixed splash activity of the older app by explicit component, with the product id
	 * as the "product_id" extra. Returns true once the intent is started and false when no such
	 * activity exists, showing a toast only if showErrorIfNotInstalled is set.
	 */
	public static boolean startOldBelrinix(int selectedId, String productName, BaseActivity activity, boolean showErrorIfNotInstalled)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setComponent(new ComponentName(OLD_APP_PACKAGE_NAME, "cz.com.belrinix.activity.SplashActivity"));
		intent.putExtra("product_id", selectedId);

		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			if (showErrorIfNotInstalled)
			{
				Toast.makeText(activity, R.string.belrinix_not_found, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		return true;
	}

	private void startUrl(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try
		{
			// A URL that no installed app can handle ends in the toast below instead of an
			// uncaught exception.
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(getActivity(), R.string.browser_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mProductName = getArguments().getString(EXTRA_PREP_NAME);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
				.setAdapter(new Adapter(getActivity()), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case ITEM_LINK_APP:
							{
								// The package check comes first so a missing app leads to its
								// store page rather than only an error toast; the true flag still
								// covers an installed package whose splash activity can't be
								// started.
								if (isOldBelrinixInstalled(getActivity()))
								{
									startOldBelrinix(getArguments().getInt(EXTRA_PREP_ZZR_ID), mProductName, getBasicActivity(), true);
								}
								else
								{
									Utils.openAppInPlayMarket(OLD_APP_PACKAGE_NAME, getActivity());
								}

								break;
							}

							case ITEM_LINK_WEB:
							{
								// This row only receives taps when the URL is non-empty, because
								// Adapter.isEnabled disables it otherwise.
								startUrl(getArguments().getString(EXTRA_PREP_URL));

								break;
							}
						}
					}
				})
				.setNegativeButton(R.string.prep_dest_dialog_cancel, null)
				.setTitle(getString(R.string.prep_dialog_title))
				.create();
	}

	private class Adapter extends BaseAdapter
	{
		private Context mContext;
		private final List<String> mItems;

		public Adapter(Context context)
		{
			mContext = context;
			mItems = makeEntries(context);
		}

		private List<String> makeEntries(Context context)
		{
			int[] items = new int[] {R.string.prep_dialog_to_app, R.string.prep_dialog_to_site};
			List<String> entries = new ArrayList<>();
			for (int item : items)
			{
				entries.add(context.getString(item));
			}

			return entries;
		}

		@Override
		public boolean isEnabled(int position)
		{
			switch (position)
			{
				case ITEM_LINK_WEB:
					// The web row opens the URL, so it is enabled only when one is present.
					return !TextUtils.isEmpty(getArguments().getString(EXTRA_PREP_URL));
			}

			return true;
		}

		@Override
		public int getCount()
		{
			return mItems.size();
		}

		@Override
		public String getItem(int position)
		{
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			@SuppressLint("ViewHolder") View item = LayoutInflater.from(mContext).inflate(R.layout.list_item_dest_dialog, parent, false);
			TextView text = Utils.findView(item, R.id.dest_text);

			// Only the app row keeps its icon; every other row hides it with GONE so the text
			// takes that space.
			if (position != ITEM_LINK_APP)
			{
				ImageView icon = Utils.findView(item, R.id.dest_icon);
				icon.setVisibility(View.GONE);
			}

			text.setText(getItem(position));
			return item;
		}
	}
}
