/*
 * Supplies the name for the cursor's current row, which AlphabeticalTranslator uses as its sort
 * key.
 */
package cz.com.belrinix.lab.misc;

import android.database.Cursor;

public interface NameRetriever {
    String getName(Cursor cursor);
}
