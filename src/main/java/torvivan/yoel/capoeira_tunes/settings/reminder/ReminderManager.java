/*
 * Stores the learning reminder's settings (enabled flag, repetition interval and filter ids) in
 * the default shared preferences, and keeps a repeating alarm for ReminderService in line with
 * them. Each setter commits its value, calls BackupAgent.backup and then updateReminder.
 * updateReminder reads the enabled flag and interval back from preferences and either cancels the
 * alarm or reschedules it. Broadcasts received by this class also call updateReminder, which
 * re-arms the alarm from the stored values. Getters fall back to defaults: disabled, daily, and an
 * empty filter set.
 */
package torvivan.yoel.capoeira_tunes.settings.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.data.BackupAgent;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

public class ReminderManager extends BroadcastReceiver {

    private static final String KEY_REMINDER_ENABLED = "KEY_REMINDER_ENABLED";
    private static final String KEY_REPETITION_INTERVAL = "KEY_REPETITION_INTERVAL";
    private static final String KEY_FILTER_IDS_TO_LEARN = "KEY_FILTER_IDS_TO_LEARN";

    /**
     * Intervals are in milliseconds, as passed to setRepeating; monthly is a fixed 30 days, not a
     * calendar month.
     */
    public static final long REPETITION_INTERVAL_DAILY = AlarmManager.INTERVAL_DAY;
    public static final long REPETITION_INTERVAL_WEEKLY = AlarmManager.INTERVAL_DAY * 7;
    public static final long REPETITION_INTERVAL_MONTHLY = AlarmManager.INTERVAL_DAY * 30;

    @Override
    public void onReceive(Context context, Intent intent) {
        updateReminder(context);
    }

    private static void updateReminder(Context context) {
        // Built with the same request code and intent on every call, so cancel and setRepeating
        // here act on the one alarm made by earlier calls; setRepeating replaces any alarm already
        // set for this PendingIntent.
        PendingIntent pIntent = PendingIntent.getService(context, 0,
                new Intent(context, ReminderService.class), 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (!getReminderEnabled(context)) {
            am.cancel(pIntent);
        }
        else {
            Calendar cal = Calendar.getInstance();
            // The first trigger is the next noon: at 14:30 it moves to tomorrow at 12:00:00, and
            // at 09:15 it stays today at 12:00:00; any time from 12:00 on counts as past noon.
            if (cal.get(Calendar.HOUR_OF_DAY) >= 12) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            // RTC does not wake the device, so a reminder that falls due while the device sleeps
            // is delivered when it next wakes.
            am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
                    getRepetitionInterval(context), pIntent);
        }
    }

    public static void setFiltersToLearn(Context context, Set<Filter> filters) {
        String filterIdsStr = "";
        // Joins the ids with commas and drops the trailing one, e.g. filters with ids 3 and 7 give
        // "3,7" in set iteration order; an empty set stores "", which getFiltersToLearn reads as
        // no selection.
        if (!filters.isEmpty()) {
            for (Filter f : filters) {
                filterIdsStr = filterIdsStr + f.getId() + ",";
            }

            filterIdsStr = filterIdsStr.substring(0, filterIdsStr.length() - 1);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_FILTER_IDS_TO_LEARN, filterIdsStr);
        // commit writes synchronously, so the backup and updateReminder calls after it see the new
        // value.
        editor.commit();

        BackupAgent.backup(context);
        updateReminder(context);
    }

    public static Set<Filter> getFiltersToLearn(Context context) {
        String filterIdsStr = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(KEY_FILTER_IDS_TO_LEARN, "");
        LoaderNotifierDataProvider dataProvider =
                AllSongsActivity.getInitializedDataProvider(context);
        Set<Filter> filters = new HashSet<Filter>();
        // "" means nothing is selected and yields an empty set. Every stored id is looked up again
        // through the data provider, and an id whose filter was deleted since is skipped.
        if (!filterIdsStr.equals("")) {
            for (String fIdStr : filterIdsStr.split(",")) {
                try {
                    filters.add(dataProvider.getFilter(Long.parseLong(fIdStr)));
                } catch (DataProvider.DataIOException e) {
                    // The filter is gone
                }
            }
        }

        return filters;
    }

    public static void setRepetitionInterval(Context context, long repetitionInterval) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_REPETITION_INTERVAL, repetitionInterval);
        editor.commit();

        BackupAgent.backup(context);
        updateReminder(context);
    }

    public static long getRepetitionInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_REPETITION_INTERVAL, REPETITION_INTERVAL_DAILY);
    }

    public static void setReminderEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_REMINDER_ENABLED, enabled);
        editor.commit();

        BackupAgent.backup(context);
        updateReminder(context);
    }

    public static boolean getReminderEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REMINDER_ENABLED, false);
    }
}
