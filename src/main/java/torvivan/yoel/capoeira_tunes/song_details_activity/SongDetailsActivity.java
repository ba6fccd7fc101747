/*
 * onCreate looks up the song once, by the id extra, in the shared provider, and onResume redraws
 * the title, lyrics and translation from it each time. The song's getters return text and also
 * fill a list of chorus ranges, which markChorus turns into bold spans. The options menu is
 * rebuilt after each redraw. The YouTube action opens the app or a browser, and the edit action
 * hands the song's id to AddSongActivity.
 */
package torvivan.yoel.capoeira_tunes.song_details_activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.add_song_activity.AddSongActivity;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;

/**
 * Shows the song whose id comes in the "song_id" extra: its name as the title, then its lyrics and
 * translation with the chorus lines in bold.
 */
public class SongDetailsActivity extends FragmentActivity {

    /**
     * If the extra is missing, -1 is passed to the provider unchanged.
     */
    public static final String ARG_SONG_ID = "song_id";

    private Song mSong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mSong = LoaderNotifierDataProvider.getInstance().getSong(
                getIntent().getLongExtra(ARG_SONG_ID, -1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on every resume, since AddSongActivity edits this same song object.
        setTitle(mSong.getName());
        // The getter is given this empty list, and the pairs it holds afterwards are start and end
        // offsets into the string it returned.
        List<int[]> chorusIndices = new ArrayList<>();
        ((TextView) findViewById(R.id.song_lyrics)).setText(
                markChorus(mSong.getLyricsWithMetadata(chorusIndices), chorusIndices));
        TextView translationView = (TextView) findViewById(R.id.song_translation);
        // A translation made only of whitespace counts as empty, for example "  \n" trims to "",
        // and the view is hidden.
        if (TextUtils.isEmpty(mSong.getRawTranslation().trim())) {
            translationView.setVisibility(View.GONE);
        } else {
            // A fresh list is needed because the lyrics ranges point into the lyrics text, not the
            // translation.
            chorusIndices = new ArrayList<>();
            translationView.setText(
                    markChorus(mSong.getTranslationWithMetadata(chorusIndices), chorusIndices));
            // Visibility is set back explicitly because an earlier resume may have hidden the
            // view, and an edit may since have added a translation.
            translationView.setVisibility(View.VISIBLE);
        }
        // The menu is rebuilt so the YouTube item follows a link that may have changed during an
        // edit.
        invalidateOptionsMenu();
    }

    private static Spannable markChorus(String text, List<int[]> chorusIndices) {
        Spannable res = new SpannableString(text);
        for (int[] chorus : chorusIndices) {
            // A pair {0, 12} bolds characters 0 to 11. EXCLUSIVE_EXCLUSIVE keeps text inserted at
            // either edge from taking the bold style.
            res.setSpan(new StyleSpan(Typeface.BOLD), chorus[0], chorus[1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.song_details, menu);
        // The item is hidden when the link has no video id.
        menu.findItem(R.id.action_youtube).setVisible(mSong.getYoutubeLink().getId() != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_youtube:
                String videoId = mSong.getYoutubeLink().getId();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                // Without the YouTube app the browser shows the video.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + videoId));
                }
                startActivity(intent);
                break;
            case R.id.action_edit:
                Intent editIntent = new Intent(this, AddSongActivity.class);
                editIntent.putExtra(AddSongActivity.ARG_SONG_ID_TO_EDIT, mSong.getId());
                startActivity(editIntent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
