/*
 * Plain holder for a vermin id, its preparation ids string and its name. fromCursor fills it from
 * a database row through the Utils column readers.
 */
package cz.com.belrinix.lab.remote.object;

import android.database.Cursor;

import cz.com.belrinix.lab.util.Utils;

public class SolutionVermin {
    private int vermin_id;
    private String prepIds;
    private String verminName;

    public SolutionVermin() {
    }

    public int getVermin_id() {
        return vermin_id;
    }

    public void setVermin_id(int vermin_id) {
        this.vermin_id = vermin_id;
    }

    public String getPrepIds() {
        return prepIds;
    }

    public void setPrepIds(String prepIds) {
        this.prepIds = prepIds;
    }

    public String getVerminName() {
        return verminName;
    }

    public void setVerminName(String verminName) {
        this.verminName = verminName;
    }

    /**
     * Reads only the cursor's current row, so the caller must move the cursor first; each value is
     * looked up by column name rather than by index.
     */
    public static SolutionVermin fromCursor(Cursor cursor){
        SolutionVermin solutionVermin=new SolutionVermin();
        solutionVermin.setVermin_id(Utils.getInt(cursor,"vermin_id"));
        solutionVermin.setPrepIds(Utils.getString(cursor,"prep_ids"));
        solutionVermin.setVerminName(Utils.getString(cursor,"vermin_name"));
        return solutionVermin;
    }
}
