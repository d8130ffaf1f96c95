package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.com.belrinix.lab.R;

/**
 * Home screen: one tile per culture. LauncherActivity hands on the optional "verminId" extra of a
 * push that names a pest.
 */
public class CulturesActivity extends BaseActivity {

    public static final String EXTRA_VERMIN_ID = "verminId";

    public static void startActivity(Context context, String verminId) {
        Intent intent = new Intent(context, CulturesActivity.class);
        intent.putExtra(EXTRA_VERMIN_ID, verminId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cultures);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setHomeAsUpEnabled(false);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.cultures_activity);
    }
}
