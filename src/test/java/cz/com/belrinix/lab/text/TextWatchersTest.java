package cz.com.belrinix.lab.text;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the helpers need none of the app's start
public class TextWatchersTest {

    private static EditText edit(SimpleTextWatcher watcher) {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(watcher);
        return edit;
    }

    @Test
    public void noSpaceWatcherRemovesWhiteSpace() {
        EditText edit = edit(new NoSpaceTextWatcher());
        edit.setText(" mail @ example.com \t");
        assertEquals("mail@example.com", edit.getText().toString());
        edit.getText().insert(4, " ");
        edit.append("  ");
        assertEquals("mail@example.com", edit.getText().toString());
    }

    @Test
    public void firstToUppercaseWatcherRaisesOnlyTheFirstLetter() {
        EditText edit = edit(new FirstToUppercaseTextWatcher());
        edit.setText("jan novak");
        assertEquals("Jan novak", edit.getText().toString());
        edit.getText().replace(0, 1, "p");
        assertEquals("Pan novak", edit.getText().toString());
        edit.setText("");
        assertEquals("", edit.getText().toString());
    }
}
