/*
 * Opens SongDetailsActivity the way a user does. tap finds the named row in the home screen's
 * shown list, clicks it and starts the intent the click recorded. The tests check the lyrics' bold
 * spans, the translation view, the YouTube and edit menu items, the title after returning from
 * editing, and Up. A song with no translation or link hides both.
 */
package torvivan.yoel.capoeira_tunes.song_details_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.NavUtils;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.add_song_activity.AddSongActivity;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

@RunWith(RobolectricTestRunner.class)
public class SongDetailsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Taps the named song in the home screen's shown list and opens what the tap starts. */
    private static ActivityController<SongDetailsActivity> tap(AllSongsActivity home, String name)
            throws Exception {
        // The row's real view from getView is passed to performItemClick, so click handlers get a
        // real view.
        ListView list = TestSupport.shownTab(home).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(name)) {
                // There is no break, so every row with the name is clicked; the shown names are
                // distinct, so it is one click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // start turns the recorded intent into a controller, so tests can drive the screen's
        // lifecycle.
        return TestSupport.start(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void tappedSongShowsLyricsWithChorusInBoldAndTranslationAndOpensVideoAndEditor()
            throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        ActivityController<SongDetailsActivity> controller = tap(home, "Berimbau Chamou");
        SongDetailsActivity details = controller.get();
        assertEquals("Berimbau Chamou", details.getTitle().toString());

        Spanned lyrics = (Spanned) ((TextView) details.findViewById(R.id.song_lyrics)).getText();
        // Lines are separated by \r\n, and the opening chorus line is sung twice.
        assertTrue(lyrics.toString().startsWith("Berimbau chamou, eu vim\r\nBerimbau chamou, eu vim\r\n"));
        StyleSpan[] bold = lyrics.getSpans(0, lyrics.length(), StyleSpan.class);
        // Three bold spans, each covering exactly the chorus line text.
        assertEquals(3, bold.length);
        for (StyleSpan span : bold) {
            assertEquals(Typeface.BOLD, span.getStyle());
            assertEquals("Berimbau chamou, eu vim", lyrics.subSequence(
                    lyrics.getSpanStart(span), lyrics.getSpanEnd(span)).toString());
        }
        TextView translation = (TextView) details.findViewById(R.id.song_translation);
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertTrue(translation.getText().toString().startsWith("The berimbau called, I came"));

        // RoboMenu gives a menu outside any action bar, so item visibility can be read after
        // onCreateOptionsMenu.
        RoboMenu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_youtube).isVisible());
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_youtube));
        Intent video = shadowOf(details).getNextStartedActivity();
        // The YouTube item sends ACTION_VIEW with the song's link as its data.
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=Xk3vQ9pLm2A", video.getDataString());

        assertTrue(shadowOf(details).clickMenuItem(R.id.action_edit));
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(AddSongActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the song id under ARG_SONG_ID_TO_EDIT; -1 is returned if the
        // extra is missing.
        Song song = LoaderNotifierDataProvider.getInstance().getSong(
                edit.getLongExtra(AddSongActivity.ARG_SONG_ID_TO_EDIT, -1));
        assertEquals("Berimbau Chamou", song.getName());

        // Back from editing shows the edited song
        song.setName("Berimbau Chamou Outra Vez");
        // The name is changed on the song object without saving; pause then resume must still show
        // the new title, so the title is refreshed on resume and not only at create.
        controller.pause().resume();
        assertEquals("Berimbau Chamou Outra Vez", details.getTitle().toString());

        assertTrue(shadowOf(details).clickMenuItem(android.R.id.home));
        // The manifest parent of the details screen is the home screen.
        assertEquals(AllSongsActivity.class.getName(), NavUtils.getParentActivityName(details));
    }

    @Test
    public void songWithoutTranslationOrVideoHidesThem() throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        SongDetailsActivity details = tap(home, "Gunga Tocou").get();
        // With no translation the view is GONE, not just empty.
        assertEquals(View.GONE, details.findViewById(R.id.song_translation).getVisibility());
        RoboMenu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        // The YouTube item is still in the menu but hidden when the song has no link.
        assertFalse(menu.findItem(R.id.action_youtube).isVisible());
    }
}
