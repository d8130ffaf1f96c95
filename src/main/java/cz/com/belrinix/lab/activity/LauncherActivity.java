/*
 * Screen with no UI of its own: on creation it passes the incoming intent's "verminId" string
 * extra, which is null when absent, to CulturesActivity and then finishes right away.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends BaseActivity {

    public static final String TAG = "LauncherActivity";


    public static void startActivity(Context context) {
        context.startActivity(makeStartActivityIntent(context));
    }

    public static Intent makeStartActivityIntent(Context context) {
        return new Intent(context, LauncherActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quitSuccessfully();
    }

    private void quitSuccessfully() {
            CulturesActivity.startActivity(this, getIntent().getStringExtra("verminId"));
        finish();
    }

    @Override
    public String getScreenName() {
        return null;
    }

}
