/*
 * Gson-mapped pairing of vermin data, preparation data and a vermin name, read through getters.
 * Request.getVerminIds joins the vermin values of a list of these, and toString prints all three
 * fields.
 */
package cz.com.belrinix.lab.remote.object;

import com.google.gson.annotations.SerializedName;

public class PrepForVermin {
    @SerializedName("vermin")
    public String mVermins;

    @SerializedName("preps")
    public String mPreps;

    @SerializedName("vermin_name")
    public String mVeminName;

    /**
     * Arguments go in the order vermins, preps, then name.
     */
    public PrepForVermin(String vermins,String preps, String verminName) {
        this.mVermins = vermins;
        this.mPreps = preps;
        this.mVeminName = verminName;
    }

    public String getVermins() {
        return mVermins;
    }

    public String getPreps(){
        return mPreps;
    }

    public String getVerminName(){
        return mVeminName;
    }

    @Override
    public String toString() {
        return "PrepForVermin{" +
                "mVermins='" + mVermins + '\'' +
                ", mPreps='" + mPreps + '\'' +
                ", mVerminName='" + mVeminName + '\'' +
                '}';
    }
}
