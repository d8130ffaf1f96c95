package cz.com.belrinix.lab.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.CameraActivity;
import cz.com.belrinix.lab.fragment.dialogs.ImageSourceChooserDialog;
import cz.com.belrinix.lab.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * This fragment encapsulates work with camera/gallery. Use one of your activities to hold instance of this fragment.
 * You can recreate it via fragment manager after screen orientation change.
 * <p/>
 * Call {@link #showChooserDialog(File)} if you want to allow user to choose whether to take photo by camera or to
 * pick it from gallery or {@link #showCamera(File)} to go directly to camera without dialog.
 */
public class ImageSourceHandlerFragment extends BaseFragment implements ImageSourceChooserDialog.OnPhotoSourceSelectedListener
{
  public final static String EXTRA_FILE = "file";
  private final static int ACTIVITY_CAMERA = 2;
  private final static int ACTIVITY_GALLERY = 3;

  private final static int ACTIVITY_CAMERA_BUILD_IN = 1;

  /**
   * Restored in onCreate after recreation so camera results still know the target file.
   */
  private File mFileToSave;
  private OnPhotoReceivedListener mListener;

  /**
   * Creates dialog which allows user to choose whether to take photo by camera or to pick it from gallery.
   *
   * @param fileToSave file where image will be saved
   * @see ImageSourceChooserDialog
   */
  public void showChooserDialog(File fileToSave)
  {
    // The field is assigned before the null check, so a null argument still clears any earlier
    // file.
    mFileToSave = fileToSave;
    if (mFileToSave == null)
    {
      throw new IllegalArgumentException("File to save cannot be null.");
    }

    ImageSourceChooserDialog dialog = new ImageSourceChooserDialog();
    // The target fragment is how the dialog finds this fragment as its listener; -1 is only a
    // placeholder request code.
    dialog.setTargetFragment(this, -1);
    dialog.show(getFragmentManager(), null);
  }

  /**
   * Go directly to camera.
   *
   * @param fileToSave file where image will be saved
   */
  public void showCamera(File fileToSave)
  {
    mFileToSave = fileToSave;
    if (mFileToSave == null)
    {
      throw new IllegalArgumentException("File to save cannot be null.");
    }

    onPhotoSourceSelected(ImageSourceChooserDialog.PhotoSource.CAMERA);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Only a non-null file is saved; onCreate leaves the field null when the key is absent.
    if (mFileToSave != null)
    {
      outState.putString(EXTRA_FILE, mFileToSave.getAbsolutePath());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null && savedInstanceState.getString(EXTRA_FILE) != null)
    {
      mFileToSave = new File(savedInstanceState.getString(EXTRA_FILE));
    }
  }

  @Override
  public void onPhotoSourceSelected(ImageSourceChooserDialog.PhotoSource source)
  {
    // A camera choice from the dialog always tries the built-in camera first; the system camera is
    // used only as a fallback.
    dispatchSource(source, true);
  }

  private void dispatchSource(ImageSourceChooserDialog.PhotoSource source, boolean buildInCamera)
  {
    try
    {
      switch (source)
      {
        case CAMERA:
          if (buildInCamera)
          {
            dispatchTakePictureIntentBuildIn();
          }
          else
          {
            dispatchTakePictureIntent();
          }
          break;
        case GALLERY:
          dispatchGalleryIntent();
          break;
      }
    } catch (IOException e)
    {
      Toast.makeText(getActivity(), R.string.error_temp_file, Toast.LENGTH_SHORT).show();
      if (AppConfig.DEBUG)
      {
        e.printStackTrace();
      }
    }
  }

  public void dispatchGalleryIntent()
  {
    Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK);
    choosePhotoIntent.setType("image/*");
    if (canHandle(choosePhotoIntent))
    {
      startActivityForResult(choosePhotoIntent, ACTIVITY_GALLERY);
    }
    else
    {
      Toast.makeText(getActivity(), R.string.error_launch, Toast.LENGTH_SHORT).show();
    }
  }

  private boolean canHandle(Intent intent)
  {
    // When no app resolves the intent, the callers show a toast instead of letting
    // startActivityForResult throw.
    return intent.resolveActivity(getActivity().getPackageManager()) != null;
  }

  public void dispatchTakePictureIntent() throws IOException
  {
    final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (canHandle(takePictureIntent))
    {
      // The parent folder and an empty file are created first, so the camera app has a target to
      // write into.
      if (!mFileToSave.getParentFile().exists())
      {
        mFileToSave.getParentFile().mkdirs();
      }
      if (!mFileToSave.exists())
      {
        mFileToSave.createNewFile();
      }

      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "cz.com.belrinix.lab.fileprovider", mFileToSave));
      startActivityForResult(takePictureIntent, ACTIVITY_CAMERA);
    }
    else
    {
      Toast.makeText(getActivity(), R.string.error_launch, Toast.LENGTH_SHORT).show();
    }
  }

  public void dispatchTakePictureIntentBuildIn() throws IOException
  {
    CameraActivity.startActivity(this, mFileToSave.getAbsolutePath(), ACTIVITY_CAMERA_BUILD_IN);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // The listener is the target fragment if one is set, otherwise the activity as resolved by
    // Utils.obtainListener.
    mListener = (OnPhotoReceivedListener) Utils.obtainListener(getTargetFragment(), getActivity());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      default:
        return;

      // From the built-in camera, RESULT_FAILED means failure; any other code falls through to the
      // system camera branch.
      case ACTIVITY_CAMERA_BUILD_IN:
        // Built-in camera failed, fall back to the system camera
        if (resultCode == CameraActivity.RESULT_FAILED)
        {
          Toast.makeText(getContext(), R.string.camera_failed_fallback, Toast.LENGTH_SHORT).show();
          dispatchSource(ImageSourceChooserDialog.PhotoSource.CAMERA, false);

          return;
        }
        // Intentionally no break;

      case ACTIVITY_CAMERA:
        if (resultCode == Activity.RESULT_OK)
        {
          // On success, the path reported is always mFileToSave, never anything from the result
          // intent.
          mListener.onPhotoReceived(mFileToSave.getAbsolutePath(), ImageSourceChooserDialog.PhotoSource.CAMERA);
        }
        return;

      case ACTIVITY_GALLERY:
        if (resultCode == Activity.RESULT_OK)
        {
          Uri uri = data.getData();
          String[] projection = {MediaStore.Images.Media.DATA};

          // The file path comes from the DATA column; if the cursor is null or empty, no callback
          // is made.
          Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
          if (cursor != null && cursor.getCount() > 0)
          {
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(projection[0]));
            cursor.close();

            mListener.onPhotoReceived(path, ImageSourceChooserDialog.PhotoSource.GALLERY);
          }
          else
          {
            Utils.closeCursor(cursor);
          }
        }
        return;
    }
  }

  /**
   * Creates/recreates fragment instance after orientation change. Use this and {@link #showChooserDialog(File)} to take photo.
   * Make sure you handle it in {@link OnPhotoReceivedListener#onPhotoReceived(String, ImageSourceChooserDialog.PhotoSource)}.
   *
   * @param fm     fragment manager
   * @param target target fragment
   * @return instance of fragment to handle photo taking
   */
  public static ImageSourceHandlerFragment commit(FragmentManager fm, Fragment target)
  {
    // The fixed tag "PhotoSourceHandler" allows only one handler per FragmentManager; an existing
    // one is returned unchanged, and the new target is ignored.
    ImageSourceHandlerFragment handler = Utils.findFragment(fm, "PhotoSourceHandler");
    if (handler != null)
    {
      return handler;
    }

    handler = new ImageSourceHandlerFragment();
    if (target != null)
    {
      handler.setTargetFragment(target, -1);

    }
    fm.beginTransaction().add(handler, "PhotoSourceHandler").commit();

    return handler;
  }

  /**
   * Interface that can be used by fragments or activities which will manage fragment instance.
   */
  public interface OnPhotoReceivedListener
  {
    /**
     * Called when photo is either taken by camera or picked from gallery.
     *
     * @param photoFilePath not null if {@link #ACTIVITY_GALLERY} supplied. Camera photo should be saved into file specified in request call
     * @param source        selected source
     */
    void onPhotoReceived(String photoFilePath, ImageSourceChooserDialog.PhotoSource source);
  }
}
