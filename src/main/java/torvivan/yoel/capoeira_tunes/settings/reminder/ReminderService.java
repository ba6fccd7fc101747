/*
 * Runs when the reminder alarm fires, picks a random song and posts a notification that opens it.
 * pickSong draws from the filters stored by ReminderManager, or from every filter of every
 * category when none are stored. createNotification builds an intent for AllSongsActivity on that
 * song, with its parent stack behind it. No notification is posted when no filter yields a song.
 */
package torvivan.yoel.capoeira_tunes.settings.reminder;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.List;
import java.util.Random;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

public class ReminderService extends IntentService {

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Song song = pickSong();
        if (song != null) {
            createNotification(song);
        }
    }

    private void createNotification(Song song) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.learn_song_reminder_title))
                .setContentText(getResources().getString(R.string.learn_song_reminder_text));
        builder.setAutoCancel(true);

        // The song id travels as the id query parameter of the data URI, alongside the
        // ACTION_OPEN_SONG action.
        Intent intent = new Intent(AllSongsActivity.ACTION_OPEN_SONG,
                Uri.parse("CapoeiraTunes:/songs?id=" + song.getId()), this, AllSongsActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(AllSongsActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification id 0 is reused, so a new reminder replaces one that is still showing.
        notificationManager.notify(0, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private Song pickSong() {
        LoaderNotifierDataProvider dataProvider =
                AllSongsActivity.getInitializedDataProvider(this);
        Set<Filter> filters = ReminderManager.getFiltersToLearn(this);
        // getFiltersToLearn returns a fresh HashSet, so adding to it and removing from it here
        // touches no shared state.
        if (filters.isEmpty()) {
            for (Category c : dataProvider.getAllCategories()) {
                for (Filter f : c.getFilters()) {
                    filters.add(f);
                }
            }
        }

        // A filter with no songs is removed and another is drawn, so the loop makes at most one
        // draw per filter; e.g. with filters A (no songs) and B (5 songs), drawing A removes it
        // and the next draw returns one of B's five songs.
        while (!filters.isEmpty()) {
            Filter chosenFilter = filters.toArray(new Filter[0])[
                    new Random().nextInt(filters.size())];
            List<Song> songs = dataProvider.getSongsByFilter(chosenFilter);
            if (!songs.isEmpty()) {
                return songs.get(
                        new Random().nextInt(songs.size()));
            }
            filters.remove(chosenFilter);
        }

        return null;
    }
}
