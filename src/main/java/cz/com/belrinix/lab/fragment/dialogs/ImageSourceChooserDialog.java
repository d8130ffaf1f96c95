/*
 * Offers a two-item list, camera or gallery, and reports the tap to a listener as a PhotoSource.
 * The listener is resolved on attach by Utils.obtainListener from the target fragment and the host
 * activity; ImageSourceHandlerFragment sets itself as the target before showing this dialog, so
 * the choice reaches that fragment.
 */
package cz.com.belrinix.lab.fragment.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;
import cz.com.belrinix.lab.util.Utils;

/**
 * Simple dialog which allows to choose whether to take photo by camera or to pick it from gallery.
 */
public class ImageSourceChooserDialog extends BaseDialogFragment
{
  private OnPhotoSourceSelectedListener mListener;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    mListener = (OnPhotoSourceSelectedListener) Utils.obtainListener(getTargetFragment(), getActivity());
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final CharSequence[] choices = new CharSequence[]{getString(R.string.photo_source_camera), getString(R.string.photo_source_gallery)};

    return new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
        .setTitle(R.string.photos_source_title)
        .setItems(choices, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            // Index 0 is the camera entry in choices; any other index, here only 1, maps to
            // GALLERY, so reordering choices means changing this test too.
            mListener.onPhotoSourceSelected(which == 0 ? PhotoSource.CAMERA : PhotoSource.GALLERY);
          }
        })
        .create();
  }

  public interface OnPhotoSourceSelectedListener
  {
    void onPhotoSourceSelected(PhotoSource source);
  }

  /**
   * Represents a source where photo should be picked from.
   */
  public enum PhotoSource
  {
    CAMERA, GALLERY
  }
}
