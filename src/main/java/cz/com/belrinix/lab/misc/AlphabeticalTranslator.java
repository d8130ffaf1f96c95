/*
 * Maps sorted row indexes back to original cursor positions. buildSortTranslationMap reads each
 * row's name through a NameRetriever and its vermin_type_id column, then sorts the rows by name
 * with a locale collator. getTranslatedPos turns a sorted index into the cursor position to move
 * to. Building leaves the cursor on its last row.
 */
package cz.com.belrinix.lab.misc;

import android.database.Cursor;

import cz.com.belrinix.lab.util.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlphabeticalTranslator {

    private List<RowInfoHolder> mTitles;

    private RowInfoAbcComparator mComparator;

    public AlphabeticalTranslator() {
        mTitles = new ArrayList<>();
        mComparator = new RowInfoAbcComparator();
    }

    public void buildSortTranslationMap(Cursor cursor, NameRetriever nameRetriever) {
        mTitles.clear();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String name = nameRetriever.getName(cursor);
            int verminTypeId = Utils.getInt(cursor, "vermin_type_id");
            mTitles.add(new RowInfoHolder(i, name, verminTypeId));
        }
        // Collections.sort is stable, so names that compare equal keep their cursor order.
        Collections.sort(mTitles, mComparator);
    }

    public int getTranslatedPos(int row) {
        // A row outside 0 to count-1 throws IndexOutOfBoundsException; before the first build,
        // every row is out of range.
        return mTitles.get(row).mOriginalPos;
    }

    private static class RowInfoAbcComparator implements Comparator<RowInfoHolder> {
        private Collator mCollator;
        private final Map<Integer, Integer> mTypesMap;

        public RowInfoAbcComparator() {
            mCollator = Collator.getInstance();
            // PRIMARY strength ignores case and accent differences, so "a" and "Á" compare as
            // equal.
            mCollator.setStrength(Collator.PRIMARY);
            mTypesMap = new HashMap<>();
            mTypesMap.put(2, 1);
            mTypesMap.put(3, 2);
            mTypesMap.put(1, 3);
        }

        private int getTypeOrder(RowInfoHolder row) {
            return mTypesMap.get(row.mVerminTypeId);
        }

        @Override
        public int compare(RowInfoHolder a, RowInfoHolder b) {
            return mCollator.compare(a.mName, b.mName);
        }
    }

    private static class RowInfoHolder {
        int mOriginalPos;
        String mName;
        int mVerminTypeId;

        public RowInfoHolder(int originalPos, String name, int verminTypeId) {
            mOriginalPos = originalPos;
            mName = name;
            mVerminTypeId = verminTypeId;
        }
    }


}
