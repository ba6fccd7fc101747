/*
 * Screen for creating a song, or for editing one when the intent carries ARG_SONG_ID_TO_EDIT.
 * Three sections (metadata, lyrics, translation) are pager fragments that expose what was entered
 * through static getters. Done reads those values, checks them, writes them into mEdittedSong and
 * adds or updates it through the data provider singleton. Tabs and pages are kept in step in both
 * directions. Delete is offered only when editing, and Back and Cancel both go through a discard
 * confirmation.
 */
package torvivan.yoel.capoeira_tunes.add_song_activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.DialogUtils;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

public class AddSongActivity extends FragmentActivity implements ActionBar.TabListener {

    /**
     * Extra carrying the song id as a long; when it is absent the default -1 selects create mode.
     */
    public static final String ARG_SONG_ID_TO_EDIT = "song_id_to_edit";

    private SongSectionsPagerAdapter mViewAdapter;
    private ViewPager mViewPager;
    /**
     * The song being edited, or null in create mode. In create mode it holds the new song only
     * during Done, and is reset to null if that attempt fails.
     */
    private Song mEdittedSong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the process was killed this screen may be the first to start, so the data
        // provider is set up here too.
        AllSongsActivity.getInitializedDataProvider(getApplicationContext());
        setContentView(R.layout.activity_add_song);
        // -1 is the sentinel for "no song", so an id of -1 always opens the create screen.
        long edittedSongId = getIntent().getLongExtra(ARG_SONG_ID_TO_EDIT, -1);
        if (edittedSongId != -1) {
            mEdittedSong = LoaderNotifierDataProvider.getInstance().getSong(edittedSongId);
            setTitle(getResources().getString(R.string.title_activity_edit_song));
        } else {
            mEdittedSong = null;
            setTitle(getResources().getString(R.string.title_activity_create_song));
        }
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        View homeIcon = findViewById(android.R.id.home);
        ((View) homeIcon.getParent()).setVisibility(View.INVISIBLE);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mViewAdapter = new SongSectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mViewAdapter);
        // A limit equal to the page count keeps all three section fragments alive. Their watchers
        // therefore keep the static values current even for pages that are not on screen.
        mViewPager.setOffscreenPageLimit(mViewAdapter.getCount());
        // Swiping selects the matching tab; onTabSelected does the reverse, so tab index and page
        // position always agree.
        mViewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });
        for (int i = 0; i < mViewAdapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mViewAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.add_song, menu);
        // The delete item is added only in edit mode, so action_delete never runs with a null
        // mEdittedSong.
        if (mEdittedSong != null) {
            menuInflater.inflate(R.menu.delete, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.action_done:
                // Name and lyrics must be non-empty after trimming; each failure shows an error
                // and leaves the screen open.
                String songName = SongMetadataSectionFragment.getSongName().trim();
                if (TextUtils.isEmpty(songName)) {
                    DialogUtils.error(this, R.string.add_song_error_name_is_empty);
                    break;
                }
                String songYoutube = SongMetadataSectionFragment.getSongYoutube().trim();
                String songLyrics = LyricsSectionFragment.getSongLyrics().trim();
                if (TextUtils.isEmpty(songLyrics)) {
                    DialogUtils.error(this, R.string.add_song_error_lyrics_are_empty);
                    break;
                }
                // The translation may be null or empty and is trimmed only when present.
                String songTranslation = TranslationSectionFragment.getSongTranslation();
                if (songTranslation != null) {
                    songTranslation = songTranslation.trim();
                }
                Set<Filter> filters = SongMetadataSectionFragment.getSongFilters();
                // The mode is captured before a new song is created, because after that
                // mEdittedSong is non-null in both modes.
                boolean inEdittingMode = (mEdittedSong != null);
                if (mEdittedSong == null) {
                    mEdittedSong = new Song(null, null, null, null);
                }
                try {
                    // Throws IllegalArgumentException for a link it rejects. It runs before the
                    // other setters, so an edited song keeps its values. In create mode the new
                    // song is dropped, so a retry still counts as create mode, because
                    // inEdittingMode is derived from mEdittedSong.
                    mEdittedSong.setYoutubeLink(songYoutube);
                } catch (IllegalArgumentException e) {
                    DialogUtils.error(this, R.string.add_song_error_illegal_youtube_link);
                    if (!inEdittingMode) {
                        mEdittedSong = null;
                    }
                    break;
                }
                mEdittedSong.setName(songName);
                if (songLyrics != null) {
                    mEdittedSong.setRawLyrics(songLyrics);
                }
                if (songTranslation != null) {
                    mEdittedSong.setRawTranslation(songTranslation);
                }
                mEdittedSong.setFilters(filters);
                // The toast text depends on both mode and outcome: edit or create, succeeded or
                // failed.
                int toastResId;
                try {
                    if (inEdittingMode) {
                        LoaderNotifierDataProvider.getInstance().update(mEdittedSong);
                        toastResId = R.string.edit_song_succeeded;
                    } else {
                        LoaderNotifierDataProvider.getInstance().add(mEdittedSong);
                        toastResId = R.string.create_song_succeeded;
                    }
                } catch (DataProvider.DataIOException e) {
                    toastResId = (inEdittingMode) ? R.string.edit_song_failed : R.string.create_song_failed;
                    // The activity stays open with what was entered, so Done can be tried again,
                    // in create mode with a new song.
                    Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
                    if (!inEdittingMode) {
                        mEdittedSong = null;
                    }
                    break;
                }
                // On success the toast is shown and the activity finishes, going back without the
                // discard dialog.
                Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case R.id.action_cancel:
                // Cancel goes through the same discard confirmation as the Back key.
                onBackPressed();
                break;
            case R.id.action_delete:
                // After confirmation the edited song is deleted as a one-element list. The outcome
                // is toasted whether or not the delete succeeded, and AllSongsActivity is then
                // brought forward.
                DialogUtils.confirm(this, R.string.confirmation_delete_title,
                        R.string.confirmation_delete_song_message, new DialogUtils.OnConfirmedListener() {
                    public void onDecline() {}
                    public void onConfirmed() {
                        int toastResId;
                        try {
                            LoaderNotifierDataProvider.getInstance().delete(Arrays.asList(mEdittedSong));
                            toastResId = R.string.delete_song_succeeded;
                        } catch (DataProvider.DataIOException e) {
                            toastResId = R.string.delete_song_failed;
                        }
                        Toast.makeText(AddSongActivity.this, toastResId, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AddSongActivity.this, AllSongsActivity.class);
                        // Want to have AllSongsActivity instance as the main activity
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                break;
            default:
                // Items not handled here go to the superclass; res stays true for the three
                // handled ones.
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; DialogUtils shows a discard dialog for this
        // activity instead.
        DialogUtils.confirmActivityFinish(this, R.string.confirmation_discard_title,
                R.string.confirmation_discard_message);
    }

    /**
     * Inner class because getItem reads mEdittedSong and getPageTitle uses the activity's
     * getString. The section constants index both pages and tabs, and getItem returns null for any
     * other position.
     */
    public class SongSectionsPagerAdapter extends FragmentPagerAdapter {
        private static final int SECTION_SONG_METADATA = 0;
        private static final int SECTION_SONG_LYRICS = 1;
        private static final int SECTION_SONG_TRANSLATION = 2;
        private static final int NUM_OF_SECTIONS = SECTION_SONG_TRANSLATION + 1;   // SONG_METADATA, LYRICS, TRANSLATION

        public SongSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment res = null;
            switch (position) {
                case SECTION_SONG_METADATA:
                    res = SongMetadataSectionFragment.newInstance(mEdittedSong);
                    break;
                case SECTION_SONG_LYRICS:
                    res = LyricsSectionFragment.newInstance(mEdittedSong);
                    break;
                case SECTION_SONG_TRANSLATION:
                    res = TranslationSectionFragment.newInstance(mEdittedSong);
                    break;
            }
            return res;
        }

        @Override
        public int getCount() {
            return NUM_OF_SECTIONS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are upper-cased using the device's default locale.
            Locale l = Locale.getDefault();
            String s = null;
            switch (position) {
                case SECTION_SONG_METADATA:
                    s = getString(R.string.title_add_song_metadata_section).toUpperCase(l);
                    break;
                case SECTION_SONG_LYRICS:
                    s = getString(R.string.title_add_song_lyrics_section).toUpperCase(l);
                    break;
                case SECTION_SONG_TRANSLATION:
                    s = getString(R.string.title_add_song_translation_section).toUpperCase(l);
                    break;
            }
            return s;
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Selecting a tab moves the pager to the same index.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
}
