package cz.com.belrinix.lab.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored push token and whether the server has it.
 */
public class SharedPrefUtils {

    private static final String PREFS_NAME = "belrinix_push";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_PUSH_TOKEN_SENT = "push_token_sent";

    private final SharedPreferences mPrefs;

    public SharedPrefUtils(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void savePushToken(String token) {
        mPrefs.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    /**
     * @return the saved token, or null before one is saved
     */
    public String getPushToken() {
        return mPrefs.getString(KEY_PUSH_TOKEN, null);
    }

    public boolean isPushTokenSent() {
        return mPrefs.getBoolean(KEY_PUSH_TOKEN_SENT, false);
    }

    public void setPushTokenIsSent(boolean sent) {
        mPrefs.edit().putBoolean(KEY_PUSH_TOKEN_SENT, sent).apply();
    }
}
