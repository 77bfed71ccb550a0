/*
 * Checks, with Robolectric, the two dialogs DialogMessages builds: the yes/no dialog must label
 * its negative button YES and its positive button NO, run the matching callback and close, and the
 * text dialog's OK button must just close it.
 */
package com.galvivia.tdcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogMessagesTest {

    /**
     * The activity is only built, not set up; it serves as the Context the dialogs need.
     */
    final Context context = Robolectric.buildActivity(MainActivity.class).get();
    /**
     * Each callback appends its word here, so the string shows which callbacks ran and in what
     * order.
     */
    final StringBuilder ran = new StringBuilder();

    AlertDialog yesNo() {
        AlertDialog dialog = DialogMessages.createYesNoDialog(context, () -> ran.append("yes"), () -> ran.append("no"),
                "Close the call?", "Table 4");
        dialog.show();
        return dialog;
    }

    @Test
    public void yesRunsCmdYesAndNoRunsCmdNo() {
        AlertDialog dialog = yesNo();
        assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's dismiss is handled on the main looper, so the looper is idled before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yes", ran.toString());
        assertFalse(dialog.isShowing());

        // A new dialog is needed because the first one is closed; "yesno" shows that NO ran its
        // own callback and YES did not run again.
        dialog = yesNo();
        assertEquals("NO", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yesno", ran.toString());
    }

    @Test
    public void okJustCloses() {
        AlertDialog dialog = DialogMessages.createTextDialog(context, "Disconnected", "Status");
        dialog.show();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
