/*
 * Shows the app agreement: it reads agreement.html from assets, turns the HTML into styled text
 * and puts it in a text view whose links can be tapped. A missing or unreadable asset is rethrown
 * as a RuntimeException, which stops the screen from opening.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.Utils;

import java.io.IOException;

public class AgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        try {
            Spanned text = readText();
            TextView tv = Utils.findView(this, R.id.text);
            // Without LinkMovementMethod the link spans would still be drawn but would not respond
            // to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(text);
        } catch (IOException ex) {
            throw new RuntimeException("Unable to find app agreement text in assets.");
        }
    }

    private Spanned readText() throws IOException {
        return Html.fromHtml(Utils.readTextFromAssets(this, "agreement.html"));
    }

    /**
     * The screen needs no intent extras, so a context is all a caller has to pass.
     */
    public static void startActivity(Context ctx) {
        Intent i = new Intent(ctx, AgreementActivity.class);
        ctx.startActivity(i);
    }

    @Override
    public String getScreenName() {
        return getString(R.string.agreement_activity);
    }
}
