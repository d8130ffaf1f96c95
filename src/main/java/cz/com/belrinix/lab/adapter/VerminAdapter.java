package cz.com.belrinix.lab.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.VerminTypesActivity;
import cz.com.belrinix.lab.misc.AlphabeticalTranslator;
import cz.com.belrinix.lab.misc.NameRetriever;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.ViewUtils;
import cz.com.belrinix.lab.view.layout.FLinearLayout;

/**
 * Lists vermin rows from a cursor in the order given by the alphabetical translator, so every
 * access to the cursor must go through the translated position instead of the raw adapter
 * position.
 */
public class VerminAdapter extends RecyclerView.Adapter<VerminAdapter.ViewHolder> implements NameRetriever
{

    // Cursor
    private Cursor mCursor;
    private int mLayoutRes;
    /**
     * Column indexes are read once in the constructor, so every cursor later given to changeCursor
     * must have the same "name" and "photo" columns at the same indexes.
     */
    private final int mNameIndex;
    private final int mPhotoIndex;
    private OnItemClickListener mListener;

    // Alphabetical translator
    private final AlphabeticalTranslator mTranslator = new AlphabeticalTranslator();

    /***
     * Interface for item click event
     */
    public interface OnItemClickListener
    {
        /***
         * Call on item click
         *
         * @param view     Clicked view
         * @param position Item position
         */
        void onItemClicked(View view, int position);
    }

    /***
     * Change frame color (stroke) according to vermin type
     *
     * @param drawable     Drawable to change
     * @param verminTypeId Vermin type ID
     * @param context      Context
     */
    public static void setVerminTypeStroke(GradientDrawable drawable, int verminTypeId, Context context)
    {
        // The stroke width comes from a dimension resource and is cast to whole pixels; the color
        // depends only on the vermin type ID.
        drawable.setStroke((int) context.getResources().getDimension(R.dimen.vermin_button_stroke_width),
                VerminTypesActivity.verminTypeToColor(verminTypeId, context));
    }

    /***
     * Constructor
     *
     * @param cursor    Data cursor
     * @param layoutRes Item layout res
     */
    public VerminAdapter(Cursor cursor, int layoutRes)
    {
        mCursor = cursor;
        mLayoutRes = layoutRes;
        // Get column index
        mNameIndex = mCursor.getColumnIndex("name");
        // getColumnIndex returns -1 for a missing column, and reading at -1 later fails.
        mPhotoIndex = mCursor.getColumnIndex("photo");
        // Build sort translator
        mTranslator.buildSortTranslationMap(mCursor, this);
    }

    /***
     * Get data cursor
     *
     * @return Data cursor
     */
    public Cursor getCursor()
    {
        return mCursor;
    }

    /***
     * Set OnItemClick listener
     *
     * @param listener Listener to set
     */
    public void setItemClickListener(OnItemClickListener listener)
    {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // Inflate layout
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(mLayoutRes, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * Returns the trimmed name at the sorted position and leaves the shared cursor moved there.
     */
    public String getItemText(int position)
    {
        // Move cursor
        moveToPositionTranslated(position);
        // Get vermin name
        return getName(mCursor);
    }

    @Override
    public String getName(Cursor cursor)
    {
        // Throws if the name column holds null, because trim is called on the result.
        return cursor.getString(mNameIndex).trim();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position)
    {
        // Move cursor
        moveToPositionTranslated(position);
        // Get name
        String name = getName(mCursor);
        // Get photo
        String photo = mCursor.getString(mPhotoIndex);

        // Set button text
        viewHolder.mText.setText(name);
        // Set picture
        final Context context = viewHolder.mImage.getContext();

        // The type ID is read right after the cursor move, and it is made final so the failure
        // listener can pick the type's placeholder.
        String imageUri = Utils.makeAssetImageUri(photo);
        final int typeId = Utils.getInt(mCursor, "vermin_type_id");

        // onException returning true stops Glide's own error handling, so the placeholder load it
        // starts is the only error image; onResourceReady returning false lets Glide set the image
        // as usual.
        Glide.with(context)
                .load(imageUri)
                .listener(new RequestListener<String, GlideDrawable>()
                {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                    {
                        // In case asset is missing, show default no image placeholder
                        Glide.with(context)
                                .load(ViewUtils.getNoImageResId(typeId))
                                .centerCrop()
                                .into(viewHolder.mImage);
                        // Not to override
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        // Not to override
                        return false;
                    }
                })
                // Centred cropped
                .centerCrop()
                .into(viewHolder.mImage);
        // Change stroke color
        setVerminTypeStroke((GradientDrawable) viewHolder.mFrameLayout.getForeground(), typeId, context);
    }

    @Override
    public int getItemCount()
    {
        // The count is not translated, so the translator must map every position from 0 to
        // getCount() - 1.
        return mCursor.getCount();
    }

    /***
     * Change cursor
     *
     * @param newCursor Cursor to set
     */
    public void changeCursor(Cursor newCursor)
    {
        // Close prev cursor
        Utils.closeCursor(mCursor);
        // Set cursor
        mCursor = newCursor;
        // Build sort translator
        mTranslator.buildSortTranslationMap(mCursor, this);
        // The translator is rebuilt before the notify, so rebinding never uses the sort order of
        // the old cursor; the previous cursor is already closed at this point.
        notifyDataSetChanged();
    }

    /**
     * The ID is the row's "id" column, found through the translated position, so it follows the
     * item and not its place in the list.
     */
    @Override
    public long getItemId(int position)
    {
        // Move cursor
        moveToPositionTranslated(position);
        // Get vermin ID from table row
        return Utils.getInt(mCursor, "id");
    }

    /***
     * Move cursor to selected x position with translation
     *
     * @param position Position to move
     * @return Translated position
     */
    private int moveToPositionTranslated(int position)
    {
        // Get the real position of adapter array
        int translatedPos = mTranslator.getTranslatedPos(position);
        // Move cursor to translated position
        mCursor.moveToPosition(translatedPos);
        // Return new position
        return translatedPos;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        // ViewHolder members
        public TextView mText;
        public ImageView mImage;
        public FLinearLayout mFrameLayout;

        public ViewHolder(View itemView)
        {
            super(itemView);
            mText = Utils.findView(itemView, R.id.button_text);
            mImage = Utils.findView(itemView, R.id.button_image);
            mFrameLayout = Utils.findView(itemView, R.id.vermin_item_foreground_frame);

            // Set on click listener
            itemView.setOnClickListener(this);
        }

        /**
         * getAdapterPosition can be NO_POSITION while a layout change is pending, and listeners
         * get that value unchanged.
         */
        @Override
        public void onClick(View v)
        {
            // Call on click listener if set
            if (mListener != null)
                mListener.onItemClicked(v, getAdapterPosition());
        }
    }
}
