/*
 * Shows alarm messages in a RecyclerView. Each row has the message text and date and, when the
 * message names a vermin, that vermin's name, type colour and photo, looked up in the local
 * database. Binding queries the database once per row and closes the cursor before starting an
 * asynchronous Glide image load. A failed load swaps in a placeholder chosen by vermin type.
 * Tapping a row opens the vermin details screen with that message's vermin and culture ids.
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
import cz.com.belrinix.lab.activity.VerminDetailsActivity;
import cz.com.belrinix.lab.activity.VerminTypesActivity;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.util.Utils;
import cz.com.belrinix.lab.view.RoundedCornersTransformation;
import cz.com.belrinix.lab.view.ViewUtils;
import cz.com.belrinix.lab.view.typefaced.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

public class InfoAlarmAdapter extends RecyclerView.Adapter<InfoAlarmAdapter.ViewHolder> {

    private List<AlarmVermin> mNotifMessages;
    private Context mContext;

    /**
     * A null list is replaced by an empty one, so getItemCount and binding never index null.
     * Stable ids are turned on, and getItemId returns the position itself as the id.
     */
    public InfoAlarmAdapter(Context context, List<AlarmVermin> messages) {
        mNotifMessages = messages;
        mContext = context;
        if (mNotifMessages == null)
            mNotifMessages = new ArrayList<>();
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_alarm_massage, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AlarmVermin vermin = mNotifMessages.get(position);
        String photo = "";
        Log.v("push_id", vermin.getPushLogId()+"");
        holder.mDescMessage.setText(vermin.getMessage());
        holder.mDate.setText(mNotifMessages.get(position).getDate());
        final int verminTypeId;
        // What a recycled holder still shows of another message's vermin is cleared first.
        holder.mVerminName.setText("");
        holder.mStatusIndicatorView.setBackgroundColor(Color.TRANSPARENT);
        holder.mArrowRightImage.clearColorFilter();
        Glide.clear(holder.mVerminImage);
        // A vermin id of 0 means the message has no vermin, so name, colour and image stay empty.
        if (vermin.getVerminId() != 0) {
            // The lookup is keyed by both vermin id and culture id. The finally block closes the
            // cursor even if reading a column throws.
            Cursor cursor = BelrinixDatabase.getInstance().getSingleVermin(vermin.getVerminId(), vermin.getCultureId());
            String name = "";
            int color = 0;
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    photo = Utils.getString(cursor, "photo");
                    name = Utils.getString(cursor, "name");
                    // verminTypeId is final because the image listener below reads it. That is why
                    // both branches must assign it.
                    verminTypeId = Utils.getInt(cursor, "vermin_type_id");
                    color = VerminTypesActivity.verminTypeToColor(verminTypeId, mContext);
                    holder.mStatusIndicatorView.setBackgroundColor(color);
                    holder.mArrowRightImage.setColorFilter(color);
                } else {
                    // With no matching row the type id is 0, the name stays empty, the colour
                    // stays 0 and the photo stays the empty string.
                    verminTypeId = 0;
                }
            } finally {
                Utils.closeCursor(cursor);
            }
            holder.mVerminName.setText(name);
            // Only a looked-up colour other than 0 recolours the name text.
            if (color != 0)
                holder.mVerminName.setTextColor(color);

            // The photo is centre-cropped first and then given to RoundedCornersTransformation
            // with the values 20 and 20. The corners are therefore rounded on the already cropped
            // bitmap.
            String photoUri = Utils.makeAssetImageUri(photo);
            Glide.with(mContext)
                    .load(photoUri)
                    .asBitmap()
                    .transform(new CenterCrop(mContext), new RoundedCornersTransformation(mContext, 20, 20))
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model,
                                                   Target<Bitmap> target, boolean isFirstResource) {
                            // On failure, the placeholder for this vermin's type id is loaded with
                            // the same two transforms into the same view. Returning true tells
                            // Glide the failure is already handled.
                            Glide.with(mContext)
                                    .load(ViewUtils.getNoImageResId(verminTypeId))
                                    .asBitmap()
                                    .transform(new CenterCrop(mContext), new RoundedCornersTransformation(mContext, 20, 20))
                                    .into(holder.mVerminImage);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model,
                                                       Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide put the bitmap into the view as usual.
                            return false;
                        }
                    })
                    .into(holder.mVerminImage);
        }
    }

    @Override
    public int getItemCount() {
        return mNotifMessages.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * An inner (non-static) class, so the click handler can reach the adapter's context and
     * message list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mStatusIndicatorView;
        private TypefacedTextView mDate;
        private TypefacedTextView mVerminName;
        private SelectableRoundedImageView mVerminImage;
        private ImageView mArrowRightImage;
        private TypefacedTextView mDescMessage;

        public ViewHolder(View view) {
            super(view);
            mDate = Utils.findView(view, R.id.date_text);
            mVerminName = Utils.findView(view, R.id.vermin_name_text);
            mDescMessage = Utils.findView(view, R.id.desc_text);
            mVerminImage = Utils.findView(view, R.id.vermin_image);
            mArrowRightImage = Utils.findView(view, R.id.arrow_right_image);
            mStatusIndicatorView = Utils.findView(view, R.id.request_status_indicator);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition picks the message at the tapped row's current place in the layout.
            // Both its vermin id and culture id are passed to the details screen.
            VerminDetailsActivity.startActivity(mContext, mNotifMessages.get(getLayoutPosition()).getVerminId(), mNotifMessages.get(getLayoutPosition()).getCultureId());
        }
    }
}
