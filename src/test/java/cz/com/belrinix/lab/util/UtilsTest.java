package cz.com.belrinix.lab.util;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the helpers need none of the app's start
public class UtilsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void checkExtrasThrowsOnlyForMissingKeys() {
        Intent intent = new Intent().putExtra("a", 1).putExtra("b", "text");
        Utils.checkExtras(intent, "a", "b");
        Utils.checkIntegerExtras(intent, "a");
        assertThrows(() -> Utils.checkExtras(intent, "a", "c"));
        assertThrows(() -> Utils.checkExtras((Bundle) null, "a"));
        assertThrows(() -> Utils.checkIntegerExtras(intent, "c"));
        assertThrows(() -> Utils.checkIntegerExtras(new Intent(), "a"));
    }

    private static void assertThrows(Runnable check) {
        try {
            check.run();
            fail("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void agreementFlagIsStored() {
        assertFalse(Utils.isAgreementAccepted(mApp));
        Utils.setAgreementAccepted(mApp, true);
        assertTrue(Utils.isAgreementAccepted(mApp));
        Utils.setAgreementAccepted(mApp, false);
        assertFalse(Utils.isAgreementAccepted(mApp));
    }

    @Test
    public void verminTagBecomesLinkToDetails() {
        SpannableStringBuilder text = Utils.getSpannableByVerminTag(
                "See [vermin id=12]Aphid[/vermin] and [vermin id=3]Mite[/vermin].", mApp, 5);
        assertEquals("See Aphid and Mite.", text.toString());
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        assertEquals("Aphid", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        spans[0].onClick(new TextView(mApp));
        Intent started = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals("cz.com.belrinix.lab.activity.VerminDetailsActivity", started.getComponent().getClassName());
        assertEquals(12, started.getIntExtra("vermin_id", -1));
        assertEquals(5, started.getIntExtra("culture_id", -1));

        SpannableStringBuilder plain = Utils.getSpannableByVerminTag("No pests", mApp, 5);
        assertEquals("No pests", plain.toString());
        assertEquals(0, plain.getSpans(0, plain.length(), ClickableSpan.class).length);
    }

    @Test
    public void serverDateIsShownAsDayMonthYear() {
        assertEquals("03.05.2017", Utils.getDate("2017-05-03 10:20:30"));
        assertNull(Utils.getDate(null));
    }
}
