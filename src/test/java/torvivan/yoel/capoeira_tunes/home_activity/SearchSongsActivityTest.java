/*
 * Runs search through the manifest's ACTION_SEARCH routing. results builds a search intent,
 * resolves its target activity with the package manager, starts it, and reads the song names from
 * the list fragment in the content area. When nothing matches, it returns the empty view's text
 * instead, so both outcomes compare as one list. The single test also checks the home screen's
 * search action and Up from the last search screen opened.
 */
package torvivan.yoel.capoeira_tunes.home_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.data.Song;

@RunWith(RobolectricTestRunner.class)
public class SearchSongsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Holds the activity started by the latest results call; the Up check at the end of the test
     * uses it.
     */
    private SearchSongsActivity search;

    private List<String> results(AllSongsActivity home, String query) throws Exception {
        // The search intent goes where the manifest sends ACTION_SEARCH
        Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(home.getPackageName())
                .putExtra(SearchManager.QUERY, query);
        // The component comes from resolving the intent against this package, so the test follows
        // whichever activity the manifest declares for ACTION_SEARCH rather than a class named in
        // code.
        intent.setComponent(home.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        search = TestSupport.<SearchSongsActivity>start(intent).get();
        ListFragment fragment = (ListFragment) search.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Loaded means the adapter is empty or its first item has an id of at least 0.
        TestSupport.waitFor(() -> fragment.getListAdapter().getCount() == 0
                || ((Song) fragment.getListAdapter().getItem(0)).getId() >= 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            names.add(fragment.getListAdapter().getItem(i).toString());
        }
        // An empty result must show a VISIBLE empty view; its text becomes the one returned entry,
        // e.g. the no_search_results string for "zzz".
        if (names.isEmpty()) {
            View empty = fragment.getListView().getEmptyView();
            assertEquals(View.VISIBLE, empty.getVisibility());
            names.add(((TextView) empty).getText().toString());
        }
        return names;
    }

    @Test
    public void searchIgnoresCaseAndAccentsFindsPrefixesInNameLyricsAndTranslationAndGoesUpHome()
            throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        // The home screen's SearchView searches through the activity its manifest entry names
        PopupMenu popup = new PopupMenu(home, home.findViewById(R.id.songs_in_category));
        // The PopupMenu only supplies a Menu for the options to be inflated into.
        assertTrue(home.onCreateOptionsMenu(popup.getMenu()));
        assertTrue(popup.getMenu().findItem(R.id.action_search).getActionView() instanceof SearchView);
        // The home activity's default_searchable meta-data names the search activity relative to
        // the package.
        assertEquals(".home_activity.SearchSongsActivity", home.getPackageManager().getActivityInfo(
                home.getComponentName(), PackageManager.GET_META_DATA).metaData.getString(
                        "android.app.default_searchable"));

        // "AGUA" finding "Água" shows that case and accents are ignored; "atabaq" and "hurries"
        // match through a prefix in the lyrics and a word in the translation, not the name.
        assertEquals(Arrays.asList("Água do Rio Corre"), results(home, "AGUA"));
        assertEquals(Arrays.asList("Maré Cheia na Praia"), results(home, "mare"));
        assertEquals(Arrays.asList("Berimbau Chamou"), results(home, "atabaq"));
        assertEquals(Arrays.asList("Ladainha do Mestre Velho"), results(home, "hurries"));
        assertEquals(Arrays.asList(home.getString(R.string.no_search_results)), results(home, "zzz"));
        // A query with a stray double quote gives the no-results text.
        assertEquals(Arrays.asList(home.getString(R.string.no_search_results)), results(home, "agua \"rio"));

        // Up goes to the parent in the manifest; NavUtils throws without one
        assertTrue(shadowOf(search).clickMenuItem(android.R.id.home));
        assertEquals(AllSongsActivity.class.getName(), NavUtils.getParentActivityName(search));
    }
}
