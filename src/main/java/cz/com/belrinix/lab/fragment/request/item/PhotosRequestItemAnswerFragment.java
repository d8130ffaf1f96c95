/*
 * Shows the photos attached to a request item in a horizontal list and, unless the item is
 * read-only, lets the user add or delete them. onCreateView builds the PhotosAdapter, either from
 * photos saved in the instance state or empty, and it must run before any method that uses
 * mAdapter. fetch then loads the stored photos for the request's id from RequestsDatabase and
 * keeps a copy of them as the original set. New pictures arrive through onPhotoReceived from the
 * ImageSourceHandlerFragment. Deletions go through DeleteConfirmationDialog, which reaches back
 * into this fragment's adapter once the user confirms.
 */
package cz.com.belrinix.lab.fragment.request.item;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.SinglePhotoActivity;
import cz.com.belrinix.lab.adapter.PhotosAdapter;
import cz.com.belrinix.lab.database.RequestsDatabase;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.fragment.BaseDialogFragment;
import cz.com.belrinix.lab.fragment.ImageSourceHandlerFragment;
import cz.com.belrinix.lab.fragment.dialogs.ImageSourceChooserDialog;
import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosRequestItemAnswerFragment extends RequestItemFragment implements ImageSourceHandlerFragment.OnPhotoReceivedListener {

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's photos and onCreateView
     * reads them back.
     */
    private static final String KEY_PHOTOS = "photos";

    private PhotosAdapter mAdapter;
    private int mRequestId;
    private final int REQUEST_CODE_ALL = 15;
    /**
     * Photos as loaded by fetch; it starts as an empty list, so getOriginalPhotos does not return
     * null before a fetch.
     */
    private List<Photo> mOriginalPhotos = new ArrayList<>();

    private ImageSourceHandlerFragment mSourceHandlerFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photos_req_answer_item, container, false);
        RecyclerView list = Utils.findView(view, R.id.photos_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // A restored photo list takes priority, so photos added or removed before a configuration
        // change are kept; otherwise the adapter starts empty with a null cursor and fetch fills
        // it later.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PHOTOS)) {
            mAdapter = new PhotosAdapter(savedInstanceState.getParcelableArrayList(KEY_PHOTOS), getContext());
        } else {
            mAdapter = new PhotosAdapter((Cursor) null, getContext());
        }
        // This reflects mReadonly at view creation; later setReadonly calls update the adapter
        // directly.
        boolean showAddingControls = !mReadonly;

        // Registers this fragment as the listener that receives picked or captured photos through
        // onPhotoReceived.
        mSourceHandlerFragment = ImageSourceHandlerFragment.commit(getFragmentManager(), this);
        mAdapter.setActionsListener(new PhotosAdapter.PhotoActionsListener() /*each row has onImageClicked, onDeleteClicked and onAddClicked callbacks*/ {
            @Override
            public void onAddClicked() {
                // Each add generates a new JPEG file in the public photos directory, and the
                // chooser gets it as the destination.
                File photoFile = RequestsUtils.generateJpegFileName(RequestsUtils.getPublicPhotosDir());
                mSourceHandlerFragment.showChooserDialog(photoFile);
            }

            @Override
            public void onDeleteClicked(int position) {
                // The clicked position goes into the dialog's arguments and this fragment becomes
                // its target, so the confirm button can find the photo to remove.
                DeleteConfirmationDialog confirmDialog = DeleteConfirmationDialog.newInstance(position);
                confirmDialog.setTargetFragment(PhotosRequestItemAnswerFragment.this, Activity.RESULT_OK);
                confirmDialog.show(getFragmentManager(), null);
            }

            @Override
            public void onImageClicked(String uri) {
                SinglePhotoActivity.startActivity(getActivity(), uri);
            }
        });
        list.setAdapter(mAdapter);
        mAdapter.setEditable(showAddingControls);

        return view;
    }

    /**
     * Linear scan for a photo with the given id that stops at the first match; an empty list
     * returns false.
     */
    public boolean hasPhoto(List<Photo> photos, int photoId) {
        boolean hasPhoto = false;
        int i = 0;
        while (i < photos.size() && !hasPhoto) {
            if (photos.get(i).mId == photoId) {
                hasPhoto = true;
            } else {
                hasPhoto = false;
            }
            i++;
        }
        return hasPhoto;
    }

    /**
     * Same scan as the id overload, but it compares URIs with equals.
     */
    public boolean hasPhoto(List<Photo> photos, String photoUri) {
        boolean hasPhoto = false;
        int i = 0;
        while (i < photos.size() && !hasPhoto) {
            if (photos.get(i).mUri.equals(photoUri)) {
                hasPhoto = true;
            } else {
                hasPhoto = false;
            }
            i++;
        }
        return hasPhoto;
    }

    public void setReadonlyPhotosCount(int readonlyPhotosCount) {
        mAdapter.setReadonlyPhotosCount(readonlyPhotosCount);
    }

    public int getReadonlyPhotosCount() {
        return mAdapter.getReadonlyPhotosCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State can be saved before onCreateView has created the adapter, so nothing is stored
        // then; the list is copied into an ArrayList because putParcelableArrayList takes that
        // type.
        if (mAdapter != null) {
            outState.putParcelableArrayList(KEY_PHOTOS, new ArrayList<>(mAdapter.getPhotos()));
        }
    }

    public static class DeleteConfirmationDialog extends BaseDialogFragment {

        public static final String EXTRA_PHOTO_INDEX = "photo_index";

        public static DeleteConfirmationDialog newInstance(int photoIndex) {
            DeleteConfirmationDialog dialog = new DeleteConfirmationDialog();
            Bundle args = new Bundle();
            args.putInt(EXTRA_PHOTO_INDEX, photoIndex);
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                    .setTitle(R.string.del_confirmation_title)
                    .setMessage(R.string.del_confirmation_msg)
                    .setPositiveButton(R.string.del_confirmation_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The target set in onDeleteClicked is cast back to this class to
                            // reach its adapter; the index is the adapter position at the moment
                            // delete was tapped.
                            PhotosRequestItemAnswerFragment targetFragment = (PhotosRequestItemAnswerFragment) getTargetFragment();
                            int photoIndex = getArguments().getInt(EXTRA_PHOTO_INDEX);
                            targetFragment.mAdapter.removePhoto(photoIndex);
                        }
                    })
                    .setNegativeButton(R.string.del_confirmation_no, null)
                    .create();
        }
    }

    public void setPhotosLimit(int photosLimit) {
        mAdapter.setPhotosLimit(photosLimit);
    }

    @Override
    public void setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        // Keeps the adapter's editable flag the inverse of read-only; it needs the adapter, so it
        // is valid only after onCreateView.
        mAdapter.setEditable(!readonly);
    }

    @Override
    public void fetch(Cursor request) {
        mRequestId = Utils.getInt(request, "id");

        Cursor photos = null;
        try {
            photos = RequestsDatabase.getInstance().getPhotos(mRequestId);
            mAdapter.fetchPhotos(photos);
            // This copy is taken right after loading, so later adds and removals in the adapter
            // leave it unchanged.
            mOriginalPhotos = new ArrayList<>(mAdapter.getPhotos());
        } finally {
            // Closed in finally, so the photo cursor is released even if loading throws.
            Utils.closeCursor(photos);
        }
    }

    public List<Photo> getOriginalPhotos() {
        return mOriginalPhotos;
    }

    @Override
    public void onPhotoReceived(String photoUri, ImageSourceChooserDialog.PhotoSource source) {
        // The new file is passed to RequestsUtils.scanMediaFiles before it joins the list.
        RequestsUtils.scanMediaFiles(getActivity(), photoUri);
        addPhoto(photoUri);
    }

    public void addPhoto(String photoUri) {
        mAdapter.addPhoto(photoUri);
    }

    public List<Photo> getPhotos() {
        return mAdapter.getPhotos();
    }

    @Override
    public boolean hasInfo() {
        // The item counts as filled once the adapter holds at least one photo, whether loaded,
        // restored or newly added.
        return getPhotos().size() > 0;
    }
}
