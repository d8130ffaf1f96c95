/*
 * Turns a list of alarm messages into a sectioned recycler list, with a subheader placed wherever
 * two neighbouring messages have different culture IDs. Each row shows the message text and date.
 * When the message names a vermin, the row also reads that vermin's name, photo and type from the
 * database, colours itself by type and loads the photo, or a placeholder for the type if the photo
 * fails. Each subheader shows the culture name of the item that follows it. Sections only form
 * from runs of equal culture IDs, so the list must already be ordered by culture for each culture
 * to get a single header.
 */
package cz.com.belrinix.lab.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.joooonho.SelectableRoundedImageView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.InfoAlarmDetailActivity;
import cz.com.belrinix.lab.activity.VerminTypesActivity;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.misc.SectionedRecyclerViewAdapter;
import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.RoundedCornersTransformation;
import cz.com.belrinix.lab.view.ViewUtils;
import cz.com.belrinix.lab.view.typefaced.TypefacedTextView;

import java.util.List;

public class VerminSectionAdapter extends SectionedRecyclerViewAdapter<VerminSectionAdapter.SubheaderViewHolder,
        VerminSectionAdapter.ItemViewHolder>
{
    /**
     * The caller's list is stored by reference, and every position passed to the bind and
     * placement methods indexes it directly, with subheaders left out of the count.
     */
    private List<AlarmVermin> mAlarmVermins;
    private Context mContext;


    public VerminSectionAdapter(List<AlarmVermin> items, Context context)
    {
        mAlarmVermins = items;
        mContext = context;
    }

    /**
     * The base adapter calls this for each pair of neighbouring items to decide whether a
     * subheader goes between them.
     */
    @Override
    public boolean onPlaceSubheaderBetweenItems(int itemPosition)
    {

        AlarmVermin item1 = mAlarmVermins.get(itemPosition);
        // Reads the next item, so itemPosition must be below size minus one. For cultures [5, 5,
        // 7], only position 1 returns true, which puts one header between the second and third
        // items.
        AlarmVermin item2 = mAlarmVermins.get(itemPosition + 1);
        return item1.getCultureId() != item2.getCultureId();


    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_alarm_massage, parent,
                false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public SubheaderViewHolder onCreateSubheaderViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vermin_header, parent,
                false);
        return new SubheaderViewHolder(itemView);
    }

    /**
     * Everything that depends on the vermin is reset first and then set again only when a vermin
     * row is found, so a recycled holder never keeps another message's colours or image.
     */
    @Override
    public void onBindItemViewHolder(ItemViewHolder holder, int position)
    {
        // Get item
        final AlarmVermin message = mAlarmVermins.get(position);
        // These defaults stay in place when the message has no vermin ID or the query returns no
        // row: an empty name, an empty photo path, type 0 and colour 0.
        String verminName = "", verminImage = "";
        int verminType = 0;
        int typeColor = 0;
        // Show push ID
        Log.v("push_id", "" + message.getPushLogId());
        // Set description
        holder.mDescMessage.setText(message.getMessage());
        // Set date
        holder.mDate.setText(mAlarmVermins.get(position).getDate());
        // Clear what a recycled holder still shows of another message's vermin
        holder.mVerminName.setText("");
        holder.mStatusIndicatorView.setBackgroundColor(Color.TRANSPARENT);
        holder.mArrowRightImage.clearColorFilter();
        // Cancels any image request still pending on this view, so a slow load started for an
        // earlier item cannot land here later.
        Glide.clear(holder.mVerminImage);
        // Check for vermin
        if (message.getVerminId() != 0)
        {
            // Get database instance
            BelrinixDatabase instance = BelrinixDatabase.getInstance();
            // Get single vermin
            Cursor cursor = instance.getSingleVermin(message.getVerminId(), message.getCultureId());
            // The finally block closes the cursor even if reading a column throws.
            try
            {
                // Check for data
                if (cursor.getCount() > 0)
                {
                    // Get first position
                    cursor.moveToFirst();
                    // Get data
                    verminImage = Utils.getString(cursor, "photo");
                    verminName = Utils.getString(cursor, "name");
                    verminType = Utils.getInt(cursor, "vermin_type_id");
                    // Get color for type
                    typeColor = VerminTypesActivity.verminTypeToColor(verminType, mContext);
                    // Set background color
                    holder.mStatusIndicatorView.setBackgroundColor(typeColor);
                    // Set arrow color
                    holder.mArrowRightImage.setColorFilter(typeColor);
                }
            } finally
            {
                // Close cursor
                Utils.closeCursor(cursor);
            }
            // Set vermin name
            holder.mVerminName.setText(verminName);
            // A colour of 0 means no vermin row was read, so the name keeps its current text
            // colour.
            if (typeColor != 0)
            {
                // Set text color
                holder.mVerminName.setTextColor(typeColor);
            }
            // Set vermin image
            final int finalVerminType = verminType;

            // The photo is decoded as a bitmap, centre-cropped and then given rounded corners. The
            // fallback uses the same transform, so both images look alike.
            Glide.with(mContext)
                    .load(Utils.makeAssetImageUri(verminImage))
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>()
                    {
                        // The asset could not be loaded, so a start a second request for the
                        // placeholder that matches the type. When no row was found, type 0 is
                        // used.
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean
                                isFirstResource)
                        {
                            Glide.with(mContext)
                                    .load(ViewUtils.getNoImageResId(finalVerminType))
                                    .asBitmap()
                                    .transform(new CenterCrop(mContext), new RoundedCornersTransformation(mContext, 20,
                                            20))
                                    .into(holder.mVerminImage);
                            // Returning true tells Glide the failure was handled, so it does not
                            // apply its own error handling to the target.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean
                                isFromMemoryCache, boolean isFirstResource)
                        {
                            // Returning false lets Glide put the loaded bitmap into the view as
                            // usual.
                            return false;
                        }
                    })
                    .transform(new CenterCrop(mContext), new RoundedCornersTransformation(mContext, 20, 20))
                    .into(holder.mVerminImage);
        }
        // Open the intent on click
        holder.mRequestItemView.setOnClickListener(new View.OnClickListener()
        {
            // The message was captured as a final local, so each row opens the details of its own
            // message even after the holder is rebound.
            @Override
            public void onClick(View v)
            {
                // Start information details activity
                InfoAlarmDetailActivity.startActivity(mContext, message);
            }
        });
    }

    /**
     * nextItemPosition is the first item of the section below this header. A culture ID of 0 skips
     * the database lookup and leaves the title as it is.
     */
    @Override
    public void onBindSubheaderViewHolder(SubheaderViewHolder holder, int nextItemPosition)
    {

        // Get culture ID of the section's first item
        int cultureId = mAlarmVermins.get(nextItemPosition).getCultureId();
        // Check for culture ID
        if (cultureId != 0)
        {
            // Get database instance for queries
            BelrinixDatabase instance = BelrinixDatabase.getInstance();
            // Get culture name
            String cultureName = instance.getCultureByIdName(cultureId);
            // Set culture name
            holder.mVerminTitle.setText("" + cultureName);
        }

    }

    /**
     * Counts only the messages. The base adapter adds the subheader rows itself.
     */
    @Override
    public int getItemSize()
    {
        return mAlarmVermins.size();
    }

    /**
     * Holds the single title view of a section header, looked up once when the header is inflated.
     */
    public static class SubheaderViewHolder extends RecyclerView.ViewHolder
    {

        // Header name
        private TypefacedTextView mVerminTitle;

        public SubheaderViewHolder(View view)
        {
            super(view);
            // Get views
            mVerminTitle = Utils.findView(view, R.id.vermin_title);
        }
    }

    /**
     * Caches the row's views so that binding does no view lookups. The status indicator and the
     * arrow take the vermin type colour, and the whole item group receives the click listener.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder
    {
        // View holder members
        private TypefacedTextView mDate, mVerminName, mDescMessage;
        private SelectableRoundedImageView mVerminImage;
        private View mRequestItemView, mStatusIndicatorView;
        private ImageView mArrowRightImage;

        // Init views
        public ItemViewHolder(View itemView)
        {
            super(itemView);
            // Get views
            mDate = Utils.findView(itemView, R.id.date_text);
            mVerminName = Utils.findView(itemView, R.id.vermin_name_text);
            mDescMessage = Utils.findView(itemView, R.id.desc_text);
            mVerminImage = Utils.findView(itemView, R.id.vermin_image);
            mArrowRightImage = Utils.findView(itemView, R.id.arrow_right_image);
            mStatusIndicatorView = Utils.findView(itemView, R.id.request_status_indicator);
            mRequestItemView = Utils.findView(itemView, R.id.request_item_group);
        }
    }
}
