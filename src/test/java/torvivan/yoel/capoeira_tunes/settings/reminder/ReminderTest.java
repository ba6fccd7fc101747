/*
 * Covers the learning reminder from settings to notification. SetReminderActivity edits whether
 * the reminder is on, its basis and the chosen filters, and writes them through ReminderManager
 * when the screen is torn down. Those settings drive a repeating alarm aimed at ReminderService,
 * whose notification opens AllSongsActivity with a song id; that activity then starts
 * SongDetailsActivity. Alarms and notifications are read through Robolectric shadows, and filters
 * are reached by provider index.
 */
package torvivan.yoel.capoeira_tunes.settings.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.ExpandableCategoriesListView;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.DbDataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;
import torvivan.yoel.capoeira_tunes.song_details_activity.SongDetailsActivity;

/** Setting the learning reminder, its alarm, and the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private AllSongsActivity home;
    /**
     * Shadow of the app's AlarmManager, used to read and clear scheduled alarms.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        home = TestSupport.launchApp();
        alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Category 2, filter 0; tapping group 1, child 0 in the screen's list selects this same
     * filter, so the list's groups sit one index behind the provider's categories.
     */
    private Filter angola() {
        return LoaderNotifierDataProvider.getInstance().getAllCategories().get(2).getFilters().get(0);
    }

    @Test
    public void leavingTheScreenStoresTheSettingsAndSetsTheRepeatingNoonAlarmAgainOnAnyBroadcast()
            throws Exception {
        // setup takes the activity through create, start and resume.
        ActivityController<SetReminderActivity> controller =
                Robolectric.buildActivity(SetReminderActivity.class).setup();
        SetReminderActivity activity = controller.get();
        ExpandableListView filters = (ExpandableListView) activity.findViewById(R.id.categories_list);
        // The filter list loads later, so nothing is tapped before its adapter exists.
        TestSupport.waitFor(() -> filters.getExpandableListAdapter() != null);
        Switch reminderSwitch = (Switch) activity.findViewById(R.id.set_reminder_switch);
        // The reminder starts off, and the filter list is disabled until the switch is on.
        assertFalse(reminderSwitch.isChecked());
        assertFalse(filters.isEnabled());

        reminderSwitch.setChecked(true);
        assertTrue(filters.isEnabled());
        ((Spinner) activity.findViewById(R.id.set_reminder_basis)).setSelection(1);
        filters.expandGroup(1);
        filters.performItemClick(null, filters.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // Settings are written when the screen goes away, so the toast and stored values are
        // checked only after destroy.
        controller.pause().stop().destroy();

        assertEquals(activity.getString(R.string.reminder_is_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(ReminderManager.getReminderEnabled(home));
        assertEquals(ReminderManager.REPETITION_INTERVAL_WEEKLY, ReminderManager.getRepetitionInterval(home));
        assertEquals(1, ReminderManager.getFiltersToLearn(home).size());
        assertTrue(ReminderManager.getFiltersToLearn(home).contains(angola()));

        // RTC fires on wall-clock time without waking the device.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(ReminderManager.REPETITION_INTERVAL_WEEKLY, alarm.getIntervalMs());
        // The trigger lands at 12:00 and strictly after now, so once noon has passed, the alarm
        // goes to a later day.
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(12, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(ReminderService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Any broadcast to the receiver, such as boot, sets the alarm again
        home.getSystemService(AlarmManager.class).cancel(alarm.operation);
        // Cancelling first proves that the next alarm comes from the broadcast.
        assertNull(alarms.getNextScheduledAlarm());
        // setPackage limits delivery to this app's receivers.
        home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(home.getPackageName()));
        // The main looper has to run before the receiver handles the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReminderManager.REPETITION_INTERVAL_WEEKLY, alarms.getNextScheduledAlarm().getIntervalMs());

        // Turning the reminder off through ReminderManager cancels the alarm with no screen
        // involved.
        ReminderManager.setReminderEnabled(home, false);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theFilterListKeepsItsChecksThroughRotationAndAKilledProcessAndItsPlaceOnATap()
            throws Exception {
        // Angola is stored as chosen before any screen exists; the reset then drops the loaded
        // data, so the screen starts with nothing loaded.
        ReminderManager.setFiltersToLearn(home, new HashSet<>(Collections.singleton(angola())));
        TestSupport.resetSingletons();
        // Holding dbLock keeps loading from finishing, so the screen is rotated and destroyed
        // before its list has loaded; the stored Angola choice must survive rather than be
        // replaced by an empty set.
        synchronized (DbDataProvider.dbLock) {
            // While the database is busy the list has not loaded: rotating, then leaving
            ActivityController<SetReminderActivity> early =
                    Robolectric.buildActivity(SetReminderActivity.class).setup();
            early.recreate();
            early.pause().stop().destroy();
        }
        assertTrue(ReminderManager.getFiltersToLearn(home).contains(angola()));

        ActivityController<SetReminderActivity> controller =
                Robolectric.buildActivity(SetReminderActivity.class).setup();
        ExpandableCategoriesListView filters =
                (ExpandableCategoriesListView) controller.get().findViewById(R.id.categories_list);
        TestSupport.waitFor(() -> filters.getExpandableListAdapter() != null);
        ((Switch) controller.get().findViewById(R.id.set_reminder_switch)).setChecked(true);
        // Expanding both groups and scrolling to flat position 1 puts the tap on a list that has
        // been scrolled.
        filters.expandGroup(0);
        filters.expandGroup(1);
        filters.setSelectionFromTop(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Checking Benguela leaves the list where it was
        filters.performItemClick(null, filters.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The checked tap must not scroll the list back to the top.
        assertEquals(1, filters.getFirstVisiblePosition());
        // Angola from the stored settings plus Benguela gives two.
        assertEquals(2, filters.getCheckedFilters().size());

        // A rotation replaces the list's loader instead of adding one
        Field loadersField = LoaderNotifierDataProvider.class.getDeclaredField("mCategoriesLoaders");
        loadersField.setAccessible(true);
        Set<?> loaders = (Set<?>) loadersField.get(LoaderNotifierDataProvider.getInstance());
        int loaderCount = loaders.size();
        controller.recreate();
        // An equal count means the loader of the destroyed instance was replaced rather than kept
        // next to the new one.
        assertEquals(loaderCount, loaders.size());

        // The process is killed in the background; the screen comes back, its list still loading
        Bundle state = new Bundle();
        // Two restores follow: the first is saved again while dbLock holds loading back, so its
        // state comes from a list that never loaded, and the second must still carry both checks.
        controller.pause().stop().saveInstanceState(state);
        state = TestSupport.afterProcessDeath(state);
        synchronized (DbDataProvider.dbLock) {
            controller = TestSupport.restore(SetReminderActivity.class, null, state);
            state = new Bundle();
            controller.pause().stop().saveInstanceState(state);
        }
        state = TestSupport.afterProcessDeath(state);
        controller = TestSupport.restore(SetReminderActivity.class, null, state);
        ExpandableCategoriesListView restored =
                (ExpandableCategoriesListView) controller.get().findViewById(R.id.categories_list);
        TestSupport.waitFor(() -> restored.getExpandableListAdapter() != null);
        controller.pause().stop().destroy();
        // Both Angola and Benguela survive the restores and the write made at destroy.
        assertEquals(2, ReminderManager.getFiltersToLearn(home).size());
        assertTrue(ReminderManager.getFiltersToLearn(home).contains(angola()));
    }

    @Test
    public void notificationSuggestsASongOfTheChosenFiltersAndOpensItsDetails() throws Exception {
        // Two filters are chosen: Angola and filter 2 of category 1.
        HashSet<Filter> chosen = new HashSet<>();
        chosen.add(angola());
        Category songType = LoaderNotifierDataProvider.getInstance().getAllCategories().get(1);
        chosen.add(songType.getFilters().get(2));
        ReminderManager.setFiltersToLearn(home, chosen);
        // Angola's songs are captured before the deletion so the suggestion can be checked against
        // them.
        List<Song> angolaSongs = LoaderNotifierDataProvider.getInstance().getSongsByFilter(angola());
        // A chosen filter deleted later is simply gone
        LoaderNotifierDataProvider.getInstance().delete(songType);
        assertEquals(1, ReminderManager.getFiltersToLearn(home).size());

        // handleIntent runs the service's work on the test thread, so the notification exists when
        // the next line runs.
        Robolectric.buildIntentService(ReminderService.class, new Intent(home, ReminderService.class))
                .create().handleIntent();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(home.getString(R.string.learn_song_reminder_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AllSongsActivity.ACTION_OPEN_SONG, open.getAction());
        assertEquals(AllSongsActivity.class.getName(), open.getComponent().getClassName());
        // The song id travels as the "id" query parameter of the intent data; it must be one of
        // Angola's songs, since the other chosen filter no longer exists.
        long songId = Long.parseLong(open.getData().getQueryParameter("id"));
        assertTrue(angolaSongs.contains(LoaderNotifierDataProvider.getInstance().getSong(songId)));

        // Tapping it opens the home screen, which opens the song and clears the notification
        AllSongsActivity opened = Robolectric.buildActivity(AllSongsActivity.class, open).setup().get();
        // The home screen starts SongDetailsActivity itself, so that is the next started activity.
        Intent details = shadowOf(opened).getNextStartedActivity();
        assertEquals(SongDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(songId, details.getLongExtra("song_id", -1));
        // Every notification is gone once the song is opened.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void withNoFiltersChosenAnySongMayBeSuggested() throws Exception {
        // No filters were stored after the fresh launch, so any song in the provider counts as a
        // valid suggestion.
        Robolectric.buildIntentService(ReminderService.class, new Intent(home, ReminderService.class))
                .create().handleIntent();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The suggestion is read from the first posted notification.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        long songId = Long.parseLong(open.getData().getQueryParameter("id"));
        assertTrue(LoaderNotifierDataProvider.getInstance().getAllSongs().contains(
                LoaderNotifierDataProvider.getInstance().getSong(songId)));
    }
}
