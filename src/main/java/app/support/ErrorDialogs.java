/*
 * Shows a non-cancelable alert on the activity's UI thread with a single OK button that calls the
 * given listener. showErrorDialog maps a numeric reason to one of the StringResIds messages.
 * showInfoDialog always shows the infoMessage string. Both may be called from any thread, because
 * the dialog is posted with runOnUiThread.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class ErrorDialogs {
	public static void showErrorDialog(final Activity activity, final int icon, int reason,
			final DialogInterface.OnClickListener listener) {
		// This is the default message for any reason not matched below, such as 0 or -1.
		String message = activity.getString(StringResIds.errorGeneric);
		// Each code picks one StringResIds field. For example, -13 loads errorChecksum.
		if (reason == -5) {
			message = activity.getString(StringResIds.errorNetwork);
		} else if (reason == -8) {
			message = activity.getString(StringResIds.errorServer);
		} else if (reason == -10) {
			message = activity.getString(StringResIds.errorTimeout);
		} else if (reason == -13) {
			message = activity.getString(StringResIds.errorChecksum);
		} else if (reason == -14) {
			message = activity.getString(StringResIds.errorAuth);
		} else if (reason == -15) {
			message = activity.getString(StringResIds.errorHost);
		}
		final String errMsg = message;
		// The message is resolved on the caller's thread. Only building and showing the dialog run
		// on the UI thread.
		activity.runOnUiThread(() -> ErrorDialogs.showAlert(activity, icon, errMsg, listener));
	}

	public static void showInfoDialog(final Activity activity, final int icon, final DialogInterface.OnClickListener listener) {
		final String errMsg = activity.getString(StringResIds.infoMessage);
		activity.runOnUiThread(() -> ErrorDialogs.showAlertDialog(activity, icon, errMsg, listener));
	}

	private static void showAlert(final Activity context, final int icon, final String errMsg, final DialogInterface.OnClickListener listener) {
		// With setCancelable(false), Back and outside taps do not dismiss the dialog, so the OK
		// button is the only way out.
		AlertDialog.Builder adb = new AlertDialog.Builder(context).setCancelable(false)
				.setTitle(context.getString(StringResIds.dialogTitle)).setIcon(icon).setMessage(errMsg)
				.setPositiveButton(context.getString(StringResIds.buttonOk), listener);
		adb.create().show();
	}

	/**
	 * Builds the same dialog as showAlert.
	 */
	private static void showAlertDialog(final Activity context, final int icon, final String errMsg, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context).setCancelable(false)
				.setTitle(context.getString(StringResIds.dialogTitle)).setIcon(icon).setMessage(errMsg)
				.setPositiveButton(context.getString(StringResIds.buttonOk), listener);
		adb.create().show();
	}

}
