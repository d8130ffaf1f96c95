/*
 * Shows a non-cancelable horizontal progress dialog whose mode, indeterminate or 0 to 100, comes
 * from the argument set by newInstance. Callers drive it through the typed getDialog, which
 * returns null until onCreateDialog has run, and poll isCancelled, which turns true once the user
 * presses the cancel button. For a determinate dialog the current progress is saved with the
 * instance state and restored when the dialog is rebuilt.
 */
package cz.com.belrinix.lab.fragment.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;

/**
 * Common progress dialog fragment.
 */
public class ProgressFragment extends BaseDialogFragment
{
  public static final String EXTRA_INDETERMINATE = "indeterminate";

  private ProgressDialog mDialog;
  private boolean mCancelled;

  /**
   * Creates new instance of progress dialog.
   *
   * @param indeterminate passed value to builder
   * @return created fragment instance
   */
  public static ProgressFragment newInstance(boolean indeterminate)
  {
    Bundle args = new Bundle();
    args.putBoolean(EXTRA_INDETERMINATE, indeterminate);
    ProgressFragment fragment = new ProgressFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    checkExtras(EXTRA_INDETERMINATE);

    setCancelable(false);
  }

  @Override
  public ProgressDialog getDialog()
  {
    return mDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (mDialog != null)
    {
      // The value lands in the saved-state bundle, not the arguments, so reusing the key name
      // leaves the mode flag untouched; a dialog at 40 comes back at 40.
      outState.putInt(EXTRA_INDETERMINATE, mDialog.getProgress());
    }
  }

  public boolean isCancelled()
  {
    return mCancelled;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    boolean indeterminate = getArguments().getBoolean(EXTRA_INDETERMINATE);

    mDialog = new ProgressDialog(getActivity());
    mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mDialog.setIndeterminate(indeterminate);
    if (!indeterminate)
    {
      int progress = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_INDETERMINATE) : 0;
      mDialog.setProgress(progress);
      mDialog.setMax(100);
    }
    else
    {
      mDialog.setProgressPercentFormat(null);
    }

    // Null formats hide the numeric "current/max" text, and in indeterminate mode the percentage
    // too, leaving just the bar.
    mDialog.setProgressNumberFormat(null);
    mDialog.setTitle(getString(R.string.request_processing));
    mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.request_dialog_cancel),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            mCancelled = true;
          }
        });

    return mDialog;
  }
}
