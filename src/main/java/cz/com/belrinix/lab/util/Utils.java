package cz.com.belrinix.lab.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import cz.com.belrinix.lab.activity.VerminDetailsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens, adapters and databases.
 */
public class Utils {

    private static final String PREFS_NAME = "belrinix_prefs";
    private static final String PREF_AGREEMENT_ACCEPTED = "agreement_accepted";

    /**
     * Catalogue photos live in the app's assets under this folder. Both Glide 3 (AssetUriParser)
     * and SubsamplingScaleImageView read "file:///android_asset/..." from the assets.
     */
    private static final String ASSET_PHOTOS_URI = "file:///android_asset/photos/";

    /** The server sends dates as "yyyy-MM-dd HH:mm:ss"; only the leading date part is read. */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DISPLAY_DATE_FORMAT = "dd.MM.yyyy";

    /**
     * A pest link in catalogue text: {@code [vermin id=12]Name[/vermin]}. The tag is replaced by
     * Name, which opens the details of pest 12.
     */
    private static final Pattern VERMIN_TAG = Pattern.compile("\\[vermin id=(\\d+)\\](.*?)\\[/vermin\\]",
            Pattern.DOTALL);

    /**
     * @return the view with the id, or null when the activity has none
     */
    public static <T extends View> T findView(Activity activity, @IdRes int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * The class argument only fixes the return type at the call site; it is not checked.
     */
    public static <T extends View> T findView(Activity activity, Class<T> viewClass, @IdRes int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * @return the view with the id, or null when the view holds none
     */
    public static <T extends View> T findView(View view, @IdRes int id) {
        return (T) view.findViewById(id);
    }

    /**
     * The class argument only fixes the return type at the call site; it is not checked.
     */
    public static <T extends View> T findView(View view, Class<T> viewClass, @IdRes int id) {
        return (T) view.findViewById(id);
    }

    public static <T extends Fragment> T findFragment(FragmentManager fm, int id) {
        return (T) fm.findFragmentById(id);
    }

    public static <T extends Fragment> T findFragment(FragmentManager fm, String tag) {
        return (T) fm.findFragmentByTag(tag);
    }

    public static <T extends android.app.Fragment> T findFragment(android.app.FragmentManager fm, int id) {
        return (T) fm.findFragmentById(id);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * @return the column text, or null for SQL NULL
     */
    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * @throws IllegalArgumentException when one of the keys is missing
     */
    public static void checkExtras(Intent intent, String... keys) {
        checkExtras(intent.getExtras(), keys);
    }

    /**
     * @throws IllegalArgumentException when the bundle is null or one of the keys is missing
     */
    public static void checkExtras(Bundle extras, String... keys) {
        for (String key : keys) {
            if (extras == null || !extras.containsKey(key)) {
                throw new IllegalArgumentException("Missing extra: " + key);
            }
        }
    }

    /**
     * @throws IllegalArgumentException when one of the keys is missing or holds no integer
     */
    public static void checkIntegerExtras(Intent intent, String... keys) {
        Bundle extras = intent.getExtras();
        checkExtras(extras, keys);
        for (String key : keys) {
            if (!(extras.get(key) instanceof Integer)) {
                throw new IllegalArgumentException("Extra is not an integer: " + key);
            }
        }
    }

    public static int toVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * @param name file name of a catalogue photo in assets/photos/
     * @return a URI that Glide and SubsamplingScaleImageView load from the assets
     */
    public static String makeAssetImageUri(String name) {
        return ASSET_PHOTOS_URI + name;
    }

    /**
     * @return the whole UTF-8 text of the asset file
     */
    public static String readTextFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read asset " + fileName, e);
        }
    }

    public static LatLng makeLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return true once the user has accepted the agreement
     */
    public static boolean isAgreementAccepted(Context context) {
        return getPrefs(context).getBoolean(PREF_AGREEMENT_ACCEPTED, false);
    }

    public static void setAgreementAccepted(Context context, boolean accepted) {
        getPrefs(context).edit().putBoolean(PREF_AGREEMENT_ACCEPTED, accepted).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app's page in the Play Store app, or in the browser when the store is missing.
     */
    public static void openAppInPlayMarket(String packageName, Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * @throws ActivityNotFoundException when no mail app is installed
     */
    public static void composeEmail(Activity activity, String[] to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        activity.startActivity(intent);
    }

    public static String concatenate(List<Integer> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    /**
     * @param serverDate server date text, "yyyy-MM-dd" optionally followed by the time
     * @return the date as "dd.MM.yyyy", null for null, the text unchanged when it is no date
     */
    public static String getDate(String serverDate) {
        if (serverDate == null) {
            return null;
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(in.parse(serverDate));
        } catch (ParseException e) {
            return serverDate;
        }
    }

    /**
     * Turns each pest tag {@code [vermin id=12]Name[/vermin]} of the text into the link Name,
     * which opens VerminDetailsActivity for pest 12 and the given culture.
     */
    public static SpannableStringBuilder getSpannableByVerminTag(String text, final Context context,
                                                                 final int cultureId) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = VERMIN_TAG.matcher(text);
        int last = 0;
        while (matcher.find()) {
            builder.append(text, last, matcher.start());
            final int verminId = Integer.parseInt(matcher.group(1));
            int start = builder.length();
            builder.append(matcher.group(2));
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    VerminDetailsActivity.startActivity(context, verminId, cultureId);
                }
            }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = matcher.end();
        }
        builder.append(text, last, text.length());
        return builder;
    }

    /**
     * @return the target fragment when there is one, else the activity
     */
    public static Object obtainListener(Fragment target, Activity activity) {
        return target != null ? target : activity;
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Switches immersive full screen (no status and navigation bars) on and off.
     */
    public static void toggleHideyBar(Window window) {
        View decorView = window.getDecorView();
        int options = decorView.getSystemUiVisibility();
        options ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        options ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        options ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(options);
    }
}
