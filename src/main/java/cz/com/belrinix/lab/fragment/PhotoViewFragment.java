/*
 * Shows one photo in a zoomable SubsamplingScaleImageView with a caption beneath it. newInstance
 * stores the image URI and the text in the arguments, onCreate copies them into fields, and
 * onCreateView binds them to the inflated views, so the fragment must be built through newInstance
 * or getArguments returns null.
 */
package cz.com.belrinix.lab.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.view.typefaced.TypefacedTextView;

public class PhotoViewFragment extends Fragment
{
  public static final String EXTRA_PHOTO_VIEW_URL = "photo_view_url";
  public static final String EXTRA_PHOTO_DESC_TEXT = "photo_view_desc_text";

  private SubsamplingScaleImageView mBigImage;
  private TypefacedTextView mDescription;

  private String mPhotoUri;
  private String mDescText;

  /**
   * The empty public constructor lets the framework recreate the fragment; the data travels only
   * through the arguments bundle.
   */
  public PhotoViewFragment() { }

  public static PhotoViewFragment newInstance(String imgUri, String descText)
  {
    PhotoViewFragment fragment = new PhotoViewFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_PHOTO_VIEW_URL, imgUri);
    args.putString(EXTRA_PHOTO_DESC_TEXT, descText);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Read once here rather than in onCreateView, so a recreated view reuses the same values.
    mPhotoUri = getArguments().getString(EXTRA_PHOTO_VIEW_URL);
    mDescText = getArguments().getString(EXTRA_PHOTO_DESC_TEXT);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_photo_view, container, false);

    mBigImage = (SubsamplingScaleImageView) view.findViewById(R.id.photo_compare_image);
    mBigImage.setImage(ImageSource.uri(mPhotoUri));

    mDescription = (TypefacedTextView) view.findViewById(R.id.photo_compare_description);
    mDescription.setText(mDescText);

    return view;
  }
}
