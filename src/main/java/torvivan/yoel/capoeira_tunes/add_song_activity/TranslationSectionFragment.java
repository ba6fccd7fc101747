package torvivan.yoel.capoeira_tunes.add_song_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;

/**
 * Third tab of AddSongActivity. The text is kept in a static field, which the activity reads when
 * Done is pressed.
 */
public class TranslationSectionFragment extends Fragment {

    private static final String ARG_EDITTED_SONG_ID = "editted_song_id";
    /**
     * Static, so it outlives re-creation, like the fields of SongMetadataSectionFragment.
     */
    private static String songTranslation;

    public static TranslationSectionFragment newInstance(Song edittedSong) {
        TranslationSectionFragment f = new TranslationSectionFragment();
        Bundle args = new Bundle();
        // -1 marks create mode, as in AddSongActivity.
        args.putLong(ARG_EDITTED_SONG_ID, (edittedSong == null) ? (-1) : (edittedSong.getId()));
        f.setArguments(args);
        return f;
    }

    public static String getSongTranslation() {
        return songTranslation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_song_translation, container, false);
        final EditText songTranslationText = (EditText) rootView.findViewById(R.id.add_song_translation);
        songTranslationText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {
                songTranslation = songTranslationText.getText().toString();
            }
        });
        // On a fresh start the field is filled from the edited song, or left empty. On re-creation
        // it is refilled from the static field.
        if (savedInstanceState == null) {
            long edittedSongId = getArguments().getLong(ARG_EDITTED_SONG_ID, -1);
            if (edittedSongId != -1) {
                songTranslationText.setText(LoaderNotifierDataProvider.getInstance().getSong(edittedSongId).getRawTranslation());
            } else {
                songTranslationText.setText("");
            }
        } else {
            songTranslationText.setText(getSongTranslation());
        }
        return rootView;
    }
}
