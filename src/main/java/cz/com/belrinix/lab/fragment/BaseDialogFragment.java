package cz.com.belrinix.lab.fragment;

import androidx.fragment.app.DialogFragment;

import cz.com.belrinix.lab.activity.BaseActivity;
import cz.com.belrinix.lab.util.Utils;

/**
 * DialogFragment implementation with some common util functions.
 */
public class BaseDialogFragment extends DialogFragment
{
  /**
   * The cast throws ClassCastException if the host activity is not a BaseActivity, and the result
   * is null while the fragment is detached.
   */
  public BaseActivity getBasicActivity()
  {
    return (BaseActivity) getActivity();
  }

  /**
   * Validates required extras.
   *
   * @param extras required extras
   */
  public void checkExtras(String... extras)
  {
    Utils.checkExtras(getArguments(), extras);
  }
}
