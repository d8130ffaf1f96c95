/*
 * Holds a photo list for a RecyclerView. The list is filled from a cursor's photo and remote_id
 * columns or taken from a given list, and photos the user adds get id -1. While the adapter is
 * editable and below its photo limit, it shows one extra add tile at the end. update() recomputes
 * that flag and refreshes the list after each change to the photos, the limit or the editable
 * state. Taps, add-tile taps and long-press deletes go to an optional listener, and removing a
 * photo also deletes its file when RequestsUtils counts it as private.
 */
package cz.com.belrinix.lab.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.ViewHolder> {
    private Context mContext;
    private PhotoActionsListener mActionsListener;
    private List<Photo> mPhotos = new ArrayList<>();
    private boolean mEditable;
    private boolean mCanAddPhotos;
    /**
     * A limit of 0 means no limit.
     */
    private int mPhotosLimit;
    /**
     * The first this many positions cannot be deleted by long press. 0 means no position is
     * read-only.
     */
    private int mReadonlyPhotosCount = 0;

    public interface PhotoActionsListener {
        void onDeleteClicked(int position);
        void onImageClicked(String photoPath);
        void onAddClicked();
    }

    private PhotosAdapter(Context context) {
        mContext = context;
    }

    public PhotosAdapter(Cursor cursor, Context context) {
        this(context);
        fetchPhotos(cursor);
    }

    /**
     * The given list becomes the backing list directly. update() is not called here, so no add
     * tile appears until setEditable or setPhotosLimit runs.
     */
    public PhotosAdapter(ArrayList<Photo> photos, Context context) {
        this(context);
        mPhotos = photos;
    }

    public void setPhotosLimit(int photosLimit) {
        mPhotosLimit = photosLimit;
        update();
    }

    private void update() {
        int count = getPhotos().size();
        // Adding stops once the count reaches a non-zero limit; otherwise it follows mEditable.
        // For example, limit 3 with 3 photos gives no add tile, while limit 0 with 10 editable
        // photos keeps it.
        if (count >= mPhotosLimit && mPhotosLimit != 0)
            mCanAddPhotos = false;
        else
            mCanAddPhotos = mEditable;
        notifyDataSetChanged();
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
        update();
    }

    public void fetchPhotos(Cursor cursor) {
        // A null cursor leaves the current photos untouched and skips the refresh.
        if (cursor == null)
            return;
        // Existing entries are cleared before reading from the first row, so repeated calls
        // replace the list rather than append to it.
        mPhotos.clear();
        if (cursor.moveToFirst()) {
            do {
                String photo = Utils.getString(cursor, "photo");
                int photoId = Utils.getInt(cursor, "remote_id");
                mPhotos.add(new Photo(photo, photoId));
            } while (cursor.moveToNext());
        }
        update();
    }

    public List<Photo> getPhotos() {
        return mPhotos;
    }

    public void addPhoto(String imagePath) {
        mPhotos.add(new Photo(imagePath, -1));
        update();
    }

    public void setReadonlyPhotosCount(int count) {
        // No refresh is made, because the read-only count only affects long-press handling.
        mReadonlyPhotosCount = count;
    }

    private boolean isReadonly(int position) {
        // For example, a count of 2 makes positions 0 and 1 read-only.
        return mReadonlyPhotosCount != 0 && position < mReadonlyPhotosCount;
    }

    public void setActionsListener(PhotoActionsListener listener) {
        mActionsListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.list_item_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The last position is the add tile only while adding is allowed; otherwise it is an
        // ordinary photo.
        if (isLast(position) && mCanAddPhotos) {
            // A photo load still pending on a recycled holder would replace the add icon.
            Glide.clear(holder.mImage);
            holder.mImage.setImageResource(R.drawable.add_photo);
        } else {
            String photoUri = mPhotos.get(position).mUri;
            // Photos are loaded as files from their stored path. On failure ic_no_image is shown
            // centre-cropped, and returning true marks the failure as handled.
            Glide.with(mContext)
                    .load(new File(photoUri))
                    .centerCrop()
                    .listener(new RequestListener<File, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Glide.with(mContext)
                                    .load(R.drawable.ic_no_image)
                                    .centerCrop()
                                    .into(holder.mImage);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.mImage);
        }
    }

    private boolean isLast(int position) {
        // This compares against getItemCount, which already counts the add tile. With 3 photos and
        // adding allowed, position 3 is the last one.
        return position == getItemCount() - 1;
    }

    /**
     * The file is deleted only when RequestsUtils.isPrivate says so, but the list entry is removed
     * either way. update() can bring the add tile back once the count drops below the limit.
     */
    public void removePhoto(int index) {
        String path = getPhotos().get(index).mUri;
        File f = new File(path);
        if (RequestsUtils.isPrivate(f)) {
            f.delete();
        }
        getPhotos().remove(index);
        update();
    }

    @Override
    public int getItemCount() {
        return mPhotos.size() + (mCanAddPhotos ? 1 : 0);
    }

    public int getReadonlyPhotosCount() {
        return mReadonlyPhotosCount;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final ImageView mImage;

        public ViewHolder(View view) {
            super(view);
            mImage = Utils.findView(view, R.id.image_item);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The add tile is checked first, so its position, which has no entry in mPhotos, is
            // never used to index the list.
            if (isLast(getAdapterPosition()) && mCanAddPhotos && mActionsListener != null) {
                mActionsListener.onAddClicked();
            } else if (mActionsListener != null) {
                String path = getPhotos().get(getAdapterPosition()).mUri;
                mActionsListener.onImageClicked(path);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();

            boolean hasListener = mActionsListener != null;
            boolean isLast = isLast(position) && mCanAddPhotos;
            // A long press deletes only when the adapter is editable, the item is a photo rather
            // than the add tile, a listener is set and the position is past the read-only prefix.
            // Returning true consumes the press.
            boolean deletable = mEditable && !isLast && hasListener && !isReadonly(position);
            if (deletable) {
                mActionsListener.onDeleteClicked(position);
                return true;
            }
            return false;
        }
    }
}
