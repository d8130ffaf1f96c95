package cz.com.belrinix.lab.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.activity.VerminTypesActivity;
import cz.com.belrinix.lab.database.BelrinixDatabase;
import cz.com.belrinix.lab.fragment.request.item.PrepsRequestItemFragment;
import cz.com.belrinix.lab.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one expandable group per non-empty detail column of a single vermin row, plus a footer
 * group with no children that holds the new request button.
 */
public class VerminDetailsAdapter extends AbstractExpandableItemAdapter<VerminDetailsAdapter.ExpandableViewHolder,
        VerminDetailsAdapter.ExpandableViewHolder>
{
    public static final int TYPE_SIMPLE = 0;
    public static final int TYPE_PREP = 1;


    public static final int TYPE_GROUP_SIMPLE = 10;
    public static final int TYPE_GROUP_FOOTER = 11;

    /**
     * This key's spelling differs from "protect_description", which the weed and vermin mappings
     * use; both keys are checked when choosing the child type.
     */
    public static final String KEY_PROTECT_DESCRIPTION = "protect_describtion";
    public static final String KEY_ALTER_DESC = "alter_desc";


    // Data cursor
    private final Cursor mCursor;
    // Data mapping
    private List<Map.Entry<String, Integer>> mEntries;
    // Request fragment
    private PrepsRequestItemFragment mPrepsRequestItemFragment;


    // Vermin, culture IDs
    private int mVerminId, mCultureId;
    // Vermin type
    private final int mVerminType;
    // Inflater
    private final LayoutInflater mInflater;
    // Context
    private final Context mContext;
    // Color according to vermin type
    private final int mTypeColor;
    // Fragment manager
    private final FragmentManager mFragmentManager;

    private final View.OnClickListener mNewRequestListener;

    /***
     * Constructor
     *
     * @param cursor          Data cursor
     * @param verminId        Vermin ID
     * @param cultureId       Culture ID
     * @param context         Context
     * @param fragmentManager Fragment manager
     * @param listener        Click listener of the new request button
     */
    public VerminDetailsAdapter(Cursor cursor, int verminId, int cultureId, Context context, FragmentManager
            fragmentManager, View.OnClickListener listener)
    {
        mNewRequestListener = listener;
        mVerminId = verminId;
        mCultureId = cultureId;
        mContext = context;
        // Get cursor
        mCursor = cursor;
        // Stable IDs depend on getGroupId and getChildId giving different values; with child IDs
        // at groupPosition + 100 they collide only once there are 100 or more groups.
        setHasStableIds(true);
        // Get fragment manager
        mFragmentManager = fragmentManager;
        // Create inflater
        mInflater = LayoutInflater.from(mContext);
        // Get vermin type
        final int verminType = Utils.getInt(mCursor, "vermin_type_id");
        mVerminType = verminType;
        // Get color
        mTypeColor = VerminTypesActivity.verminTypeToColor(verminType, mContext);
        // Get item structure
        Map<String, Integer> mapping = getMapping(verminType);
        // Remove empty columns
        removeEmptyColumns(mapping);
        // Build mapping entries
        mEntries = new ArrayList<>(mapping.entrySet());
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
     * Remove columns of empty text
     *
     * @param mapping Data mapping to filter
     */
    private void removeEmptyColumns(Map<String, Integer> mapping)
    {
        // Get iterator
        Iterator<String> iterator = mapping.keySet().iterator();
        // Find elements to remove according to value
        while (iterator.hasNext())
        {
            // Get key
            String key = iterator.next();
            // Get value to check
            if (key.equals("preps"))
                continue;
            // Reads the columns of the cursor's current row; the constructor also reads the vermin
            // type at that position before calling this.
            String value = Utils.getString(mCursor, key);
            // Check if value exist
            if (TextUtils.isEmpty(value) || value.trim().isEmpty())
                // Remove
                iterator.remove();
        }

    }

    /***
     * Build data mapping according to vermin type
     *
     * @param verminType Vermin type
     * @return Data mapping
     */
    private Map<String, Integer> getMapping(int verminType)
    {
        Map<String, Integer> mapping = new LinkedHashMap<>();
        // Type 1 is weeds, 2 is diseases and 3 is vermin; any other type gives an empty mapping,
        // and the list then shows only the footer.
        switch (verminType)
        {
            case 1:
                // Weeds
                mapping.put("classification", R.string.weed_classification);
                mapping.put("importance", R.string.weed_importance);
                mapping.put("protect_description", R.string.weed_protect_description);
                mapping.put("description", R.string.weed_description);
                mapping.put("reproduction", R.string.weed_reproduction);
                mapping.put("regulation", R.string.weed_regulation);
                mapping.put("preps", R.string.weed_preps);
                break;
            case 3:
                // Vermin
                mapping.put("classification", R.string.vermin_classification);
                mapping.put("host_plant", R.string.vermin_host_plant);
                mapping.put("description", R.string.vermin_description);
                mapping.put("importance_harmfulness", R.string.vermin_importance_harmfulness);
                mapping.put("protect_description", R.string.vermin_protect_description);
                break;
            case 2:
                // Diseases
                mapping.put("symptoms", R.string.diseases_symptoms);
                mapping.put("conditions", R.string.diseases_conditions);
                mapping.put("infection_source", R.string.diseases_infection_sources);
                mapping.put("eco_value", R.string.diseases_eco_value);
                mapping.put(KEY_PROTECT_DESCRIPTION, R.string.diseases_protect_describtion);
                mapping.put("alternative_active_substance",
                        R.string.diseases_alternative_active_substance);
                mapping.put("comment", R.string.diseases_comment);
                break;
            default:
                break;
        }
        return mapping;
    }

    @Override
    public int getGroupCount()
    {
        // In items + footer
        return mEntries.size() + 1;
    }

    /***
     * Check if position belongs to footer
     *
     * @param groupPosition Position to check
     * @return True if position is footer
     */
    private boolean isFooter(int groupPosition)
    {
        // Must be checked before indexing mEntries, because the footer position equals
        // mEntries.size().
        return groupPosition == getGroupCount() - 1;
    }

    @Override
    public int getChildCount(int groupPosition)
    {
        // Footer with no children
        if (isFooter(groupPosition))
            return 0;
        // Has children
        return 1;
    }

    @Override
    public int getGroupItemViewType(int groupPosition)
    {
        if (isFooter(groupPosition))
            return TYPE_GROUP_FOOTER;
        return TYPE_GROUP_SIMPLE;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition)
    {
        // Get key from entries
        String key = mEntries.get(groupPosition).getKey();
        // Protection descriptions and preps use the prep child type; the one products fragment
        // goes to a weed's own preps group, so a weed's protection text is a simple child
        if (KEY_PROTECT_DESCRIPTION.equals(key) || "preps".equals(key) || "protect_description"
                .equals(key) && mVerminType != 1)
            return TYPE_PREP;
        // Simple child type
        return TYPE_SIMPLE;
    }

    @Override
    public ExpandableViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        if (viewType == TYPE_GROUP_SIMPLE)
            // Inflate group
            view = mInflater.inflate(R.layout.list_item_vermin_details_group, parent, false);
        else
        {
            // Inflate footer
            view = mInflater.inflate(R.layout.view_vermin_details_footer, parent, false);
            // Init new request button
            initNewRequestButton(view);
        }
        return new ExpandableViewHolder(view);
    }

    /***
     * Set click listener of the new request button
     *
     * @param view View to set
     */
    private void initNewRequestButton(View view)
    {
        Button button = Utils.findView(view, R.id.requests_new);
        button.setOnClickListener(mNewRequestListener);
    }

    @Override
    public ExpandableViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate child
        View view = mInflater.inflate(viewType == TYPE_SIMPLE ? R.layout.list_item_vermin_details_child :
                R.layout.fragment_prep_req_item, parent, false);
        return new ExpandableViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(ExpandableViewHolder holder, int groupPosition, int viewType)
    {
        if (viewType == TYPE_GROUP_SIMPLE)
        {
            // Get key value
            int key = mEntries.get(groupPosition).getValue();
            // Set text according to type
            holder.mTextView.setText(mContext.getString(key));
            // Set color
            holder.mTextView.setTextColor(mTypeColor);
            // Set image according to state
            holder.mImageView.setColorFilter(mTypeColor);
            if ((holder.getExpandStateFlags() & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) > 0)
                // Content expanded
                holder.mImageView.setImageResource(R.drawable.ic_arrow_up);
            else
                // Content collapsed
                holder.mImageView.setImageResource(R.drawable.ic_arrow_down);
        }
    }

    @Override
    public void onBindChildViewHolder(ExpandableViewHolder holder, int groupPosition, int childPosition, int viewType)
    {
        // Check if preps request is initialized
        if (viewType == TYPE_PREP && mPrepsRequestItemFragment == null)
        {
            // Get fragment
            mPrepsRequestItemFragment = Utils.findFragment(mFragmentManager, R.id.prep_button_fragment);
            // Set vermin and culture IDs to fragment
            mPrepsRequestItemFragment.fillWithVerminId(mVerminId, mCultureId);
            // No hint
            mPrepsRequestItemFragment.setHintVisible(false);
        }
        // Get child text
        String text = "";
        if (!mEntries.get(groupPosition).getKey().equals("preps"))
        {
            text = getChildText(groupPosition);
        } else
        {
            // The view is set to GONE for "preps" but never made visible again in this method, so
            // a recycled holder could keep it hidden.
            holder.mTextView.setVisibility(View.GONE);
        }
        // Build spannable
        SpannableStringBuilder spannable = Utils.getSpannableByVerminTag(text, mContext, mCultureId);
        // Set spannable text
        holder.mTextView.setText(spannable, TextView.BufferType.SPANNABLE);
        // Set movement method
        holder.mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(ExpandableViewHolder holder, int groupPosition, int x, int
            y, boolean expand)
    {
        // Is footer - return false, else return true
        return !isFooter(groupPosition);
    }


    /**
     * Walks the preps cursor looking for a non-empty "prepname"; it is always closed, and any
     * exception is logged and gives false.
     */
    private boolean isPrepNameExists()
    {
        // Get preps cursor
        Cursor cursor = BelrinixDatabase.getInstance().getPreps(mVerminId, mCultureId, false);
        // Reset position
        try
        {
            cursor.moveToFirst();
            // Get iteration count
            int count = cursor.getCount();
            // Iterate through cursor
            for (int i = 0; i < count; i++)
            {
                // Get string from cursor
                String prepName = Utils.getString(cursor, "prepname");
                // Not empty
                if (!TextUtils.isEmpty(prepName))
                    return true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            cursor.close();
        }
        return false;
    }

    /***
     * Get the child text of a group
     *
     * @param groupPosition - group position
     * @return - child text
     */
    public String getChildText(int groupPosition)
    {

        // The adapter cursor holds a single row; it is reset to that row because other code may
        // have moved it.
        mCursor.moveToFirst();
        // Get child from cursor
        String result = Utils.getString(mCursor, mEntries.get(groupPosition).getKey());
        // Check for content
        if (!TextUtils.isEmpty(result))
        {
            // Trim the result
            result = result.trim();
            // Capitalize the first letter
            if (result.length() > 1)
                result = result.substring(0, 1).toUpperCase() + result.substring(1);
        }
        return result;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return groupPosition + 100;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }


    public static class ExpandableViewHolder extends AbstractExpandableItemViewHolder
    {
        // View holder members
        public TextView mTextView;
        public ImageView mImageView;

        public ExpandableViewHolder(View itemView)
        {
            super(itemView);
            // Get views
            mTextView = Utils.findView(itemView, android.R.id.text1);
            mImageView = Utils.findView(itemView, R.id.expanded_indicator);
        }
    }

}
