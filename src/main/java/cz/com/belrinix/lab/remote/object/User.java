/*
 * Gson-mapped user profile with server id, name, email and phone, carried inside UserAccount.
 */
package cz.com.belrinix.lab.remote.object;

import com.google.gson.annotations.SerializedName;

/**
 * Data of user
 */
public class User {
    @SerializedName("id")
    public int mId;

    @SerializedName("username")
    public String mName;

    @SerializedName("email")
    public String mEmail;

    @SerializedName("phone")
    public String mPhone;
}
