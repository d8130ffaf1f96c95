/*
 * Shows each row of a photo cursor as an image in a RecyclerView. Glide loads the image from the
 * row's photo asset URI, fitted to the RecyclerView's height. The RecyclerView captured in
 * onAttachedToRecyclerView is where binding reads that height, so binding relies on the adapter
 * having been attached first. A failed load shows the generic no-image drawable with the same
 * sizing. A tap reports the item's position to an optional listener.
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
import cz.com.belrinix.lab.util.Utils;

public class PhotoViewerAdapter extends RecyclerView.Adapter<PhotoViewerAdapter.ViewHolder> {
    private Cursor mCursor;
    private Context mContext;
    private OnPhotoClickedListener mListener;
    /**
     * Set when the adapter is attached to a RecyclerView; read on every bind for the target
     * height.
     */
    private RecyclerView mRecyclerView;

    public interface OnPhotoClickedListener {
        void onPhotoClicked(int position);
    }

    public PhotoViewerAdapter(Cursor cursor, Context context) {
        mCursor = cursor;
        mContext = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public PhotoViewerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.list_item_photo_viewer, parent, false);
        return new ViewHolder(v);
    }

    public void setItemClickListener(OnPhotoClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The request's width is left at Target.SIZE_ORIGINAL and its height is set to the
        // RecyclerView's current height. fitCenter then scales the image to fit within those
        // bounds.
        Glide.with(mContext)
                .load(getImageAssetUri(position))
                .override(Target.SIZE_ORIGINAL, mRecyclerView.getHeight())
                .fitCenter()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // On failure, ic_no_image is loaded with the same override and fitCenter
                        // into the same view. Returning true marks the failure as handled, so
                        // Glide does not apply its own error handling.
                        Glide.with(mContext)
                                .load(R.drawable.ic_no_image)
                                .override(Target.SIZE_ORIGINAL, mRecyclerView.getHeight())
                                .fitCenter()
                                .into(holder.mImageView);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(holder.mImageView);
    }

    /**
     * Moves the shared cursor to the given row and builds the asset URI from its photo column. The
     * method is public, so callers outside the adapter also reposition the cursor when they use
     * it.
     */
    public String getImageAssetUri(int position) {
        mCursor.moveToPosition(position);
        String photo = Utils.getString(mCursor, "photo");
        return Utils.makeAssetImageUri(photo);
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView mImageView;

        public ViewHolder(View view) {
            super(view);
            mImageView = Utils.findView(view, R.id.compare_image_item);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getAdapterPosition gives the item's position in the adapter's data at the moment
                // of the tap.
                mListener.onPhotoClicked(getAdapterPosition());
            }
        }
    }
}
