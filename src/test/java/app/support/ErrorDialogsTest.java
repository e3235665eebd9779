/*
 * Checks the message ErrorDialogs shows for each failure code, and the info dialog's title,
 * message and OK button. Each dialog is requested from a worker thread and the main looper is then
 * run, just as MainActivity's update thread calls it.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogsTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** Shows the dialog from a background thread, as the update does, and returns it. */
  private AlertDialog show(Runnable call) throws InterruptedException {
    Thread thread = new Thread(call);
    thread.start();
    thread.join();
    // The worker is joined first, then the main looper is idled, so any main-thread work the call
    // left behind runs before the latest dialog is read.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  @Test
  public void eachReasonShowsItsMessage() throws InterruptedException {
    // -5 through -15 are Downloader's status codes in order; -25 is none of them and gets the
    // general message.
    int[] reasons = {-5, -8, -10, -13, -14, -15, -25};
    String[] messages = {"A network error stopped the download.", "The server answered with an error.",
        "The server took too long to answer.", "A downloaded file is damaged.", "The server refused the sign-in.",
        "The server's host was not found.", "The update failed."};
    for (int i = 0; i < reasons.length; i++) {
      int reason = reasons[i];
      AlertDialog dialog = show(() -> ErrorDialogs.showErrorDialog(activity, 0, reason, null));
      assertEquals(messages[i], shadowOf(dialog).getMessage().toString());
    }
  }

  @Test
  public void infoDialogHasTitleMessageAndOkButton() throws InterruptedException {
    AlertDialog dialog = show(() -> ErrorDialogs.showInfoDialog(activity, 0, null));
    assertEquals("The update is complete.", shadowOf(dialog).getMessage().toString());
    assertEquals("Update", shadowOf(dialog).getTitle().toString());
    assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Clicking OK dismisses the dialog once the looper has run.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(false, dialog.isShowing());
  }
}
