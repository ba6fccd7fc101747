/*
 * First section of the add/edit screen: song name, YouTube link and a checkable list of category
 * filters. What the user enters lives in static fields, kept current by text watchers and the
 * list's check listener, and AddSongActivity reads them through the static getters when Done is
 * pressed. newInstance passes only the song's id (-1 for none), and the fragment reloads the song
 * from the data provider singleton. Because the fields are static, all instances share one set of
 * values, and those values outlive the activity.
 */
package torvivan.yoel.capoeira_tunes.add_song_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.ExpandableCategoriesListView;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;

public class SongMetadataSectionFragment extends Fragment {

    private static final String ARG_EDITTED_SONG_ID = "editted_song_id";
    /**
     * These hold the latest input and are read by AddSongActivity; songFilters is also the object
     * the list's check listener changes.
     */
    private static String songName;
    private static String songYoutube;
    private static Set<Filter> songFilters;

    public static SongMetadataSectionFragment newInstance(Song edittedSong) {
        SongMetadataSectionFragment f = new SongMetadataSectionFragment();
        Bundle args = new Bundle();
        // Uses the same -1 sentinel as AddSongActivity.ARG_SONG_ID_TO_EDIT.
        args.putLong(ARG_EDITTED_SONG_ID, (edittedSong == null) ? (-1) : (edittedSong.getId()));
        f.setArguments(args);
        return f;
    }

    public static String getSongName() {
        return songName;
    }

    public static Set<Filter> getSongFilters() {
        return songFilters;
    }

    public static String getSongYoutube() {
        return songYoutube;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_song_metadata, container, false);
        ExpandableCategoriesListView categoriesListView =
                (ExpandableCategoriesListView) rootView.findViewById(R.id.expandable_categories_list);
        categoriesListView.addHeaderView(
                inflater.inflate(R.layout.fragment_add_song_metadata_header, null));
        final EditText songNameText = (EditText) rootView.findViewById(R.id.add_song_name);
        songNameText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // TextView.setText also fires this watcher, so the setText calls below refresh
            // songName too, stored already trimmed.
            public void afterTextChanged(Editable s) {
                songName = songNameText.getText().toString().trim();
            }
        });
        final EditText songYoutubeText = (EditText) rootView.findViewById(R.id.add_song_youtube);
        songYoutubeText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
                songYoutube = songYoutubeText.getText().toString().trim();
            }
        });
        // On a fresh start the filters are rebuilt, either from the edited song or from each
        // category's default filter; categories without a default add nothing. On re-creation the
        // text is refilled from the static fields and songFilters is kept as it is. After the
        // process was killed the static fields are empty, so the fields are filled as on a fresh
        // start, and the text fields then get back their saved text.
        if (savedInstanceState == null || songFilters == null) {
            songFilters = new HashSet<Filter>();
            long edittedSongId = getArguments().getLong(ARG_EDITTED_SONG_ID, -1);
            if (edittedSongId != -1) {
                Song edittedSong = LoaderNotifierDataProvider.getInstance().getSong(edittedSongId);
                songNameText.setText(edittedSong.getName());
                songYoutubeText.setText(edittedSong.getYoutubeLink().getLink());
                // The filters are copied into the new set, so checking and unchecking change this
                // set and not the collection returned by getFilters().
                songFilters.addAll(edittedSong.getFilters());
            } else {
                songNameText.setText("");
                songYoutubeText.setText("");
                // In create mode, each category that has a default filter starts with it checked.
                for (Category category : LoaderNotifierDataProvider.getInstance().getAllCategories()) {
                    Filter defaultFilter = category.getDefaultFilter();
                    if (defaultFilter != null) {
                        songFilters.add(defaultFilter);
                    }
                }
            }
        } else {
            songNameText.setText(getSongName());
            songYoutubeText.setText(getSongYoutube());
        }
        // The list's check state starts from songFilters and is mirrored back into it on every
        // toggle. Because it is a HashSet, adding a filter already present or removing an absent
        // one has no effect.
        categoriesListView.setCheckedFilters(songFilters);
        categoriesListView.setOnCheckedChangeListener(new ExpandableCategoriesListView.OnCheckedChangeListener() {
            public void onCheckedChanged(Filter f, boolean isChecked) {
                if (isChecked) {
                    songFilters.add(f);
                } else {
                    songFilters.remove(f);
                }
            }
        });
        return rootView;
    }
}
