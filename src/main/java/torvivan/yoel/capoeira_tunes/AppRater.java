/*
 * Each call to appLaunched adds one to a launch count kept in the default shared preferences and
 * commits it. Once the count reaches the threshold, the call shows a three-button rate dialog.
 * Rate now opens the store page and sets a stop flag, and Never sets the same flag, after which
 * calls return before counting. Later sets the count back to zero.
 */
package torvivan.yoel.capoeira_tunes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Counts the app's launches in the default shared preferences and, once enough have passed, asks
 * the user to rate the app.
 */
public class AppRater {
    private static final String KEY_LAUNCH_COUNT = "app_rater_launch_count";
    private static final String KEY_DONT_ASK_AGAIN = "app_rater_dont_ask_again";
    /**
     * With nothing stored, the fifth call makes the count 5, which is not below 5, so it shows the
     * dialog. Each call after that (count 6, 7 and so on) shows it again until Rate now or Never
     * is pressed.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void appLaunched(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Once the flag is set, the method returns before incrementing, so the stored count stops
        // changing.
        if (preferences.getBoolean(KEY_DONT_ASK_AGAIN, false)) {
            return;
        }

        int launchCount = preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        // The new count is committed before the dialog is built, so a dialog closed without an
        // answer still leaves the count at or past the threshold.
        preferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount).commit();
        if (launchCount < LAUNCHES_UNTIL_PROMPT) {
            return;
        }

        new AlertDialog.Builder(context)
        .setTitle(R.string.rate_title)
        .setMessage(R.string.rate_message)
        .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                preferences.edit().putBoolean(KEY_DONT_ASK_AGAIN, true).commit();
            }
        })
        .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Counting starts again, so the user is asked after as many launches once more.
                preferences.edit().putInt(KEY_LAUNCH_COUNT, 0).commit();
            }
        })
        .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean(KEY_DONT_ASK_AGAIN, true).commit();
            }
        })
        .show();
    }
}
