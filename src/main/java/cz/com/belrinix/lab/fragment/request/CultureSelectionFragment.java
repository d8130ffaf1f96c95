/*
 * Shows a spinner of nine crop cultures behind a blank header row and translates the chosen row to
 * a culture id and back. Helper maps positions 1 to 9 to integer resources, whose values are the
 * ids used by fetch, setSelectedCultureId, getSelectedCultureId and hasInfo. Every member except
 * the constructor relies on the spinner assigned in onCreateView, so that method must run first.
 */
package cz.com.belrinix.lab.fragment.request;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.fragment.request.item.RequestItemFragment;
import cz.com.belrinix.lab.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class CultureSelectionFragment extends RequestItemFragment
{
    private Spinner mSpinner;
    /**
     * Slot 0 is the empty header, and slots 1 to 9 follow the key order of Helper's map, so the
     * selected position can be used directly as a key.
     */
    private String[] mCultures;


    public CultureSelectionFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_culture_req_item, container, false);
        mSpinner = Utils.findView(view, R.id.culture_spinner);
        // The empty first entry reserves position 0 for the state where nothing is chosen.
        mCultures = new String[] {"",
                getString(R.string.culture_wheat),
                getString(R.string.culture_barley),
                getString(R.string.culture_rapes),
                getString(R.string.culture_corn),
                getString(R.string.culture_sugar_beet),
                getString(R.string.culture_potatoes),
                getString(R.string.culture_sunflower),
                getString(R.string.culture_poppy),
                getString(R.string.culture_legumes)};
        Adapter<String> adapter = new Adapter<>(getActivity(), R.layout.list_item_culture, mCultures);
        mSpinner.setAdapter(adapter);
        // Copies the inherited read-only flag onto the spinner just created; setReadonly keeps it
        // in step afterwards.
        mSpinner.setEnabled(!mReadonly);
        return view;
    }

    @Override
    public boolean hasInfo() {
        // A blank selection gives -1, so it reports no info.
        return getSelectedCultureId() > 0;
    }

    @Override
    public void setReadonly(boolean readonly) {
        // Relies on mSpinner, so this is valid only once onCreateView has run.
        super.setReadonly(readonly);
        mSpinner.setEnabled(!readonly);
    }

    public void setSelectedCultureId(int cultureId) {
        // Throws IllegalArgumentException when no culture resource resolves to cultureId.
        mSpinner.setSelection(Helper.getIndex(cultureId, getActivity()));
    }

    public int getSelectedCultureId() {
        int position = mSpinner.getSelectedItemPosition();
        // Ten items give positions 0 to 9, so past the check the key is always present. Position
        // 5, for instance, reads culture_id_sugar_beet and returns its integer value.
        return position <= 0 ? -1 : Helper.getCultureId(position, getBasicActivity());
    }

    public String getSelectedCultureName() {
        // Gives the empty string while the header row is selected.
        return mCultures[mSpinner.getSelectedItemPosition()];
    }

    @Override
    public void fetch(Cursor cursor) {
        int cultureId = Utils.getInt(cursor, "cultures_id");
        // An id that matches no culture resource makes this throw rather than select the blank
        // row.
        mSpinner.setSelection(Helper.getIndex(cultureId, getActivity()));
    }

    private static class Helper {
        /**
         * Maps spinner position to resource id. Each culture id is read from resources at lookup
         * time, not kept here.
         */
        private static Map<Integer, Integer> mCulturesMap;

        static {
            mCulturesMap = new HashMap<>();
            mCulturesMap.put(1, R.integer.culture_id_wheat);
            mCulturesMap.put(2, R.integer.culture_id_barley);
            mCulturesMap.put(3, R.integer.culture_id_rapes);
            mCulturesMap.put(4, R.integer.culture_id_corn);
            mCulturesMap.put(5, R.integer.culture_id_sugar_beet);
            mCulturesMap.put(6, R.integer.culture_id_potatoes);
            mCulturesMap.put(7, R.integer.culture_id_sunflower);
            mCulturesMap.put(8, R.integer.culture_id_poppy);
            mCulturesMap.put(9, R.integer.culture_id_legumes);
        }

        public static int getCultureId(int index, Context context) {
            return getCulture(context, mCulturesMap.get(index));
        }

        public static int getIndex(int id, Context context) {
            // Resolves entries one by one until a value equals id, up to nine resource reads per
            // call.
            for (Map.Entry<Integer, Integer> entry : mCulturesMap.entrySet())
                if (getCulture(context, entry.getValue()) == id)
                    return entry.getKey();
            throw new IllegalArgumentException("No such culture ID: " + id);
        }

        private static int getCulture(Context c, int id) {
            return c.getResources().getInteger(id);
        }
    }

    /**
     * Paints row 0 as a header and disables it in the dropdown.
     */
    private static class Adapter<T> extends ArrayAdapter<T> {
        public Adapter(@NonNull Context context, int resource, @NonNull T[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            Context context = view.getContext();
            // Rows are recycled, so non-header rows are reset to transparent to drop a leftover
            // header colour.
            int color = position == 0 ? ContextCompat.getColor(context, R.color.culture_header) : Color.TRANSPARENT;
            view.setBackgroundColor(color);
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only row 0 is disabled, so it cannot be picked from the list, but it is still the
            // spinner's starting selection.
            return position != 0;
        }
    }
}
