/*
 * Exercises AddSongActivity in both create and edit mode through Robolectric, checking what
 * reaches LoaderNotifierDataProvider and what the user sees. Each test resets singletons and
 * launches the app with its five seeded songs. It then opens the editor either from the home menu
 * or with an intent carrying ARG_SONG_ID_TO_EDIT. The helper open waits until the categories list
 * has an adapter, because clicking filters or pressing done relies on the categories being loaded.
 * The checks cover validation dialogs, discard and delete confirmations, state kept across a
 * simulated process death, and a save that fails because the song was deleted underneath.
 */
package torvivan.yoel.capoeira_tunes.add_song_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

@RunWith(RobolectricTestRunner.class)
public class AddSongActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Starts the activity through TestSupport and blocks until the expandable categories list has
     * its adapter, so filter clicks made right after the call find their rows.
     */
    private static AddSongActivity open(Intent intent) throws Exception {
        AddSongActivity activity = TestSupport.<AddSongActivity>start(intent).get();
        ExpandableListView filters = (ExpandableListView) activity.findViewById(R.id.expandable_categories_list);
        TestSupport.waitFor(() -> filters.getExpandableListAdapter() != null);
        return activity;
    }

    /**
     * Sets the text of the EditText with the given id directly, without sending key events.
     */
    private static void type(AddSongActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads back the current text of the EditText with the given id.
     */
    private static String text(AddSongActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addedSongShowsInItsFilters() throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_add_song));
        AddSongActivity add = open(shadowOf(home).getNextStartedActivity());
        assertEquals(3, add.getActionBar().getTabCount());
        // The name has spaces at both ends, and the home list later shows it without them, so the
        // name is stored trimmed.
        type(add, R.id.add_song_name, "  Ê Zum Zum Zum ");
        type(add, R.id.add_song_youtube, "https://youtu.be/Ab3dE6gH9jK");
        // The lyrics line starting with "Coro:" is the chorus marker that DataRulesTest checks in
        // getLyricsWithMetadata.
        type(add, R.id.add_song_lyrics, "A sereia cantou\nCoro: Sereia, sereia");
        type(add, R.id.add_song_translation, "The mermaid sang");
        // Check Toque > Benguela
        ExpandableListView filters = (ExpandableListView) add.findViewById(R.id.expandable_categories_list);
        // List group 1 corresponds to getAllCategories().get(2), which is read back below, so the
        // list's groups sit one place after the provider's categories.
        filters.expandGroup(1);
        // The click takes a flat position in the expanded list, so the packed position for group
        // 1, child 1 is converted first.
        filters.performItemClick(null, filters.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        // clickMenuItem returns true when the menu item was found and handled, so a missing done
        // item fails the test here.
        assertTrue(shadowOf(add).clickMenuItem(R.id.action_done));
        assertEquals(add.getString(R.string.create_song_succeeded), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        Filter benguela = LoaderNotifierDataProvider.getInstance().getAllCategories().get(2).getFilters().get(1);
        assertEquals("Benguela", benguela.getName());
        assertTrue(LoaderNotifierDataProvider.getInstance().getSongsByFilter(benguela).toString().contains("Ê Zum Zum Zum"));
        // The default filters of the other categories come checked
        Filter corrido = LoaderNotifierDataProvider.getInstance().getAllCategories().get(1).getDefaultFilter();
        assertTrue(LoaderNotifierDataProvider.getInstance().getSongsByFilter(corrido).toString().contains("Ê Zum Zum Zum"));
        // The home screen's list (All) shows it, by name
        TestSupport.waitFor(() -> TestSupport.shownSongs(home).getCount() == 6);
        // Position 2 follows from the list's sort by name among the six songs.
        assertEquals("Ê Zum Zum Zum", TestSupport.shownSongs(home).getItem(2).toString());
    }

    @Test
    public void doneChecksNameLyricsAndLinkAndBackAsksBeforeDiscarding() throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        AddSongActivity add = open(new Intent(home, AddSongActivity.class));
        // Each expected message pairs with the row of inputs at the same index: a blank name,
        // lyrics made only of whitespace, and a link that is not a YouTube link.
        int[][] cases = {
                {R.string.add_song_error_name_is_empty},
                {R.string.add_song_error_lyrics_are_empty},
                {R.string.add_song_error_illegal_youtube_link},
        };
        String[][] inputs = {{" ", "lyrics", ""}, {"Name", " \n", ""}, {"Name", "lyrics", "http://example.com/x"}};
        // After each rejected save the error dialog is dismissed, and the activity must still be
        // open for the next case.
        for (int i = 0; i < cases.length; i++) {
            type(add, R.id.add_song_name, inputs[i][0]);
            type(add, R.id.add_song_lyrics, inputs[i][1]);
            type(add, R.id.add_song_youtube, inputs[i][2]);
            shadowOf(add).clickMenuItem(R.id.action_done);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(add.getString(cases[i][0]), shadowOf(error).getMessage().toString());
            error.dismiss();
            assertFalse(add.isFinishing());
        }
        // None of the three rejected attempts stored a song.
        assertEquals(5, LoaderNotifierDataProvider.getInstance().getAllSongs().size());

        // Back shows a confirmation, and its negative button keeps the editor open.
        add.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the button click posted before the finish state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
        // The cancel menu item shows the same kind of confirmation; confirming it shows the
        // discarded toast and finishes without storing anything.
        shadowOf(add).clickMenuItem(R.id.action_cancel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(add.getString(R.string.changes_discarded), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals(5, LoaderNotifierDataProvider.getInstance().getAllSongs().size());
    }

    @Test
    public void editingGoesOnAfterAKilledProcessAndAFailedSaveKeepsTheEditorOpen() throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        Song song = LoaderNotifierDataProvider.getInstance().getAllSongs().get(1);
        Intent intent = new Intent(home, AddSongActivity.class)
                .putExtra(AddSongActivity.ARG_SONG_ID_TO_EDIT, song.getId());
        // The controller is kept so that the same activity can be paused, stopped and have its
        // state saved.
        ActivityController<AddSongActivity> controller = TestSupport.start(intent);
        TestSupport.waitFor(() -> ((ExpandableListView) controller.get().findViewById(
                R.id.expandable_categories_list)).getExpandableListAdapter() != null);
        type(controller.get(), R.id.add_song_name, "Berimbau Mudou");
        Bundle state = new Bundle();
        // The saved bundle holds the typed but unsaved name.
        controller.pause().stop().saveInstanceState(state);

        // The bundle is passed through TestSupport.afterProcessDeath and restored into a new
        // activity with the same intent, and the unsaved name must come back.
        AddSongActivity edit = TestSupport.restore(AddSongActivity.class, intent,
                TestSupport.afterProcessDeath(state)).get();
        ExpandableListView filters = (ExpandableListView) edit.findViewById(R.id.expandable_categories_list);
        TestSupport.waitFor(() -> filters.getExpandableListAdapter() != null);
        assertEquals("Berimbau Mudou", text(edit, R.id.add_song_name));
        // Check Toque > Angola
        filters.expandGroup(1);
        filters.performItemClick(null, filters.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // The save stores the restored name and adds the Toque Angola filter, found at index 0 of
        // category 2 in the provider.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        assertEquals(edit.getString(R.string.edit_song_succeeded), ShadowToast.getTextOfLatestToast());
        Song stored = LoaderNotifierDataProvider.getInstance().getSong(song.getId());
        assertEquals("Berimbau Mudou", stored.getName());
        Filter angola = LoaderNotifierDataProvider.getInstance().getAllCategories().get(2).getFilters().get(0);
        assertEquals("Angola", angola.getName());
        assertTrue(stored.getFilters().contains(angola));

        // The song is deleted while it is edited, so saving fails
        AddSongActivity failing = open(intent);
        LoaderNotifierDataProvider.getInstance().delete(Arrays.asList(stored));
        // Saving an edit of a deleted song reports failure in a toast and leaves the editor open,
        // so the changes are not lost.
        assertTrue(shadowOf(failing).clickMenuItem(R.id.action_done));
        assertEquals(failing.getString(R.string.edit_song_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(failing.isFinishing());
    }

    @Test
    public void editingFillsTheFieldsAndStoresTheChangeAndDeleteReturnsHome() throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        Song song = LoaderNotifierDataProvider.getInstance().getAllSongs().get(1);
        // Seeded song 1 is Berimbau Chamou, and the editor must prefill its title and all four
        // fields from it.
        assertEquals("Berimbau Chamou", song.getName());
        AddSongActivity edit = open(new Intent(home, AddSongActivity.class)
                .putExtra(AddSongActivity.ARG_SONG_ID_TO_EDIT, song.getId()));
        assertEquals(edit.getString(R.string.title_activity_edit_song), edit.getTitle().toString());
        assertEquals("Berimbau Chamou", text(edit, R.id.add_song_name));
        assertEquals("https://www.youtube.com/watch?v=Xk3vQ9pLm2A", text(edit, R.id.add_song_youtube));
        assertEquals(song.getRawLyrics(), text(edit, R.id.add_song_lyrics));
        assertEquals(song.getRawTranslation(), text(edit, R.id.add_song_translation));

        // A rejected link leaves the song as it was
        type(edit, R.id.add_song_name, "Berimbau Mudou");
        // A link outside the accepted YouTube forms is rejected in a dialog, and the Song object
        // the test holds keeps its old name, so nothing was written to it.
        type(edit, R.id.add_song_youtube, "www.vimeo.com/123");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        assertEquals(edit.getString(R.string.add_song_error_illegal_youtube_link),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Berimbau Chamou", song.getName());
        // With the name and link set back, the lyrics are the only real change in this save.
        type(edit, R.id.add_song_name, "Berimbau Chamou");
        type(edit, R.id.add_song_youtube, "https://www.youtube.com/watch?v=Xk3vQ9pLm2A");
        type(edit, R.id.add_song_lyrics, "Berimbau chamou de novo\nCoro: Eu vim");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        assertEquals(edit.getString(R.string.edit_song_succeeded), ShadowToast.getTextOfLatestToast());
        // Read back from the database itself
        TestSupport.resetSingletons();
        // The provider is built again after the reset, and the stored lyrics and the number of
        // filters must match what was saved.
        Song stored = AllSongsActivity.getInitializedDataProvider(RuntimeEnvironment.getApplication())
                .getSong(song.getId());
        assertEquals("Berimbau chamou de novo\nCoro: Eu vim", stored.getRawLyrics());
        assertEquals(song.getFilters().size(), stored.getFilters().size());

        AddSongActivity delete = open(new Intent(home, AddSongActivity.class)
                .putExtra(AddSongActivity.ARG_SONG_ID_TO_EDIT, song.getId()));
        // Delete asks for confirmation; confirming it shows a toast and returns home with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue(shadowOf(delete).clickMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(delete.getString(R.string.delete_song_succeeded), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(delete).getNextStartedActivity();
        assertEquals(AllSongsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Four of the five seeded songs remain.
        assertEquals(4, LoaderNotifierDataProvider.getInstance().getAllSongs().size());
    }
}
