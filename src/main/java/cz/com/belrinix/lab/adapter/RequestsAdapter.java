/*
 * Lists request rows from a cursor in a RecyclerView. Each row shows a date in dd.MM.yyyy form, a
 * status line with a coloured indicator, and a photo loaded by Glide from a file path. Binding and
 * getItemId both move the one shared cursor to the row they read, so each read has to follow a
 * move to the right position. updateCursor closes the old cursor before swapping in the new one
 * and refreshing. Taps report the view and position to an optional listener.
 */
package cz.com.belrinix.lab.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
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
import cz.com.belrinix.lab.database.RequestsUtils;
import cz.com.belrinix.lab.remote.RequestStatus;
import cz.com.belrinix.lab.util.Utils;

import java.io.File;

public class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.ViewHolder> {
    private Context mContext;
    private Cursor mCursor;
    private OnRequestItemClickedListener mListener;

    public RequestsAdapter(Cursor cursor, Context context) {
        mCursor = cursor;
        mContext = context;
    }

    public void updateCursor(Cursor cursor) {
        // Because the old cursor is closed here, a cursor obtained earlier from getCursor must not
        // be used after a swap.
        Utils.closeCursor(mCursor);
        mCursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public interface OnRequestItemClickedListener {
        void onItemClicked(View v, int position);
    }

    public void setListener(OnRequestItemClickedListener listener) {
        mListener = listener;
    }

    @Override
    public long getItemId(int position) {
        mCursor.moveToPosition(position);
        return Utils.getInt(mCursor, "id");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_requests, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        mCursor.moveToPosition(position);

        String date = RequestsUtils.getDateTime(mCursor, "dd.MM.yyyy");
        String imageUri = Utils.getString(mCursor, "photo");
        int statusId = Utils.getInt(mCursor, "status");

        // The integer status column is mapped to a RequestStatus, which supplies both the
        // indicator colour and the title text.
        RequestStatus status = RequestStatus.valueOf(statusId);
        setStatus(status, holder);
        holder.mDateTextView.setText(mContext.getString(R.string.prefix_date, date));
        // The photo column is read as a local file path. On failure ic_no_image is shown
        // centre-cropped, and returning true marks the failure as handled.
        Glide.with(mContext)
                .load(new File(imageUri))
                .listener(new RequestListener<File, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Glide.with(mContext)
                                .load(R.drawable.ic_no_image)
                                .centerCrop()
                                .into(holder.mImageView);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .centerCrop()
                .into(holder.mImageView);
    }

    private void setStatus(RequestStatus status, ViewHolder holder) {
        int boldColor = mContext.getResources().getColor(R.color.important_text);
        // The ARGB colour is written as hex, and its first two characters, the alpha byte, are
        // dropped to get an HTML #RRGGBB value. For example, 0xFF336699 gives "ff336699" and then
        // "#336699".
        String argbHex = Integer.toHexString(boldColor);
        String boldColorHex = "#" + argbHex.substring(2, argbHex.length());

        int color = status.getColor(mContext);
        holder.mStatusIndicatorView.setBackgroundColor(color);
        String statusText = status.getTitle(mContext);
        // Only the localized status label and its colon go inside the font tag, so the status
        // title that follows keeps the default text colour. Html.fromHtml then turns the markup
        // into styled text.
        String statusHtml = String.format("<font color=\"" + boldColorHex + "\">%s:</font> %s",
                mContext.getString(R.string.status), statusText);
        holder.mStatusView.setText(Html.fromHtml(statusHtml));
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mImageView;
        private TextView mDateTextView;
        private TextView mStatusView;
        private View mStatusIndicatorView;

        public ViewHolder(View view) {
            super(view);
            mImageView = Utils.findView(view, R.id.request_list_item_image);
            mDateTextView = Utils.findView(view, R.id.request_list_item_date);
            mStatusView = Utils.findView(view, R.id.request_list_item_status);
            mStatusIndicatorView = Utils.findView(view, R.id.request_status_indicator);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The listener receives the tapped row view together with its current adapter
                // position.
                mListener.onItemClicked(v, getAdapterPosition());
            }
        }
    }
}
