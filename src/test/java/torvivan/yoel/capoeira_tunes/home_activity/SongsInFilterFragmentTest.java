/*
 * Tests the contextual action mode on the home screen's song list. select checks rows on the shown
 * tab's ListView, as a long press would, and then takes the mode from ListContextMenu's actionMode
 * field. The tests run menu items by id and check the toast, the shown list and the provider's
 * data. Filters are reached by provider index; category 2, filter 0 is Angola, as the tests
 * assert. Each test starts from a fresh launch with the five initial songs.
 */
package torvivan.yoel.capoeira_tunes.home_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torvivan.yoel.capoeira_tunes.ListContextMenu;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;

/** Acting on songs selected by a long press in a song list (contextual action mode). */
@RunWith(RobolectricTestRunner.class)
public class SongsInFilterFragmentTest {

    /**
     * Launched again before each test after resetSingletons, so no deletion or filter change
     * carries over between tests.
     */
    private AllSongsActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        home = TestSupport.launchApp();
    }

    /** Selects the rows as a long press does, then picks the action's menu item. */
    private ActionMode select(int... positions) throws Exception {
        // The rows are checked directly in place of long presses; the action mode comes from the
        // static field afterwards, not from the list.
        ListView list = TestSupport.shownTab(home).getListView();
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        return (ActionMode) TestSupport.get(ListContextMenu.class, "actionMode");
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // The adapter is fetched on each pass, so calls made inside waitFor see the list after it
        // reloads.
        for (int i = 0; i < TestSupport.shownSongs(home).getCount(); i++) {
            names.add(TestSupport.shownSongs(home).getItem(i).toString());
        }
        return names;
    }

    /**
     * Category index first, then filter index within that category, both in the provider's order.
     */
    private Filter filter(int category, int filter) {
        return LoaderNotifierDataProvider.getInstance().getAllCategories().get(category).getFilters().get(filter);
    }

    @Test
    public void deletesSelectedSongs() throws Exception {
        ActionMode mode = select(0, 2);
        // The title is the number of checked rows followed by the selected string: two rows, 0 and
        // 2, give "2 ".
        assertEquals("2 " + home.getString(R.string.selected), mode.getTitle().toString());
        // "All" is a system category: its songs can't be removed from it
        assertNull(mode.getMenu().findItem(R.id.action_remove_from_filter));
        // In the sorted "All" list rows 0 and 2 are Água do Rio Corre and Gunga Tocou, so deleting
        // them leaves the three names below, on screen and in the provider.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_delete, 0));
        assertEquals(home.getString(R.string.delete_plugin_success_plural), ShadowToast.getTextOfLatestToast());
        // The shown list reloads after the deletion, so the check waits for three rows.
        TestSupport.waitFor(() -> shown().size() == 3);
        assertEquals(Arrays.asList("Berimbau Chamou", "Ladainha do Mestre Velho", "Maré Cheia na Praia"), shown());
        assertEquals(3, LoaderNotifierDataProvider.getInstance().getAllSongs().size());
    }

    @Test
    public void addsSelectedSongsToChosenFilters() throws Exception {
        // Row 2 of "All" is Gunga Tocou, which the last assertion expects to find in Angola.
        ActionMode mode = select(2);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_add_to_category, 0));
        // Running the main looper lets the chooser dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ExpandableListView filters = (ExpandableListView) shadowOf(dialog).getView();
        // The dialog's list fills in later, so clicks wait for its adapter.
        TestSupport.waitFor(() -> filters.getExpandableListAdapter() != null);
        // Group 1, child 0 is Angola, which the provider lists as category 2, filter 0, so the
        // dialog's groups are one index behind the provider's categories.
        filters.expandGroup(1);
        // The click needs a flat position, which depends on which groups are expanded, so it is
        // derived from the packed child position.
        filters.performItemClick(null, filters.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.add_to_filter_plugin_success), ShadowToast.getTextOfLatestToast());

        Filter angola = filter(2, 0);
        assertEquals("Angola", angola.getName());
        // Gunga Tocou joins the two songs Angola already holds.
        assertEquals("[Água do Rio Corre, Gunga Tocou, Ladainha do Mestre Velho]",
                LoaderNotifierDataProvider.getInstance().getSongsByFilter(angola).toString());
    }

    @Test
    public void removesSelectedSongFromTheShownFilter() throws Exception {
        // Choosing navigation item 2 switches the pager to that category; the wait requires three
        // pages and Angola's two songs on screen before acting.
        home.getActionBar().setSelectedNavigationItem(2);
        TestSupport.waitFor(() -> ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount() == 3
                && TestSupport.shownSongs(home) != null && shown().equals(
                        Arrays.asList("Água do Rio Corre", "Ladainha do Mestre Velho")));
        // Row 1 of the Angola tab is Ladainha do Mestre Velho.
        ActionMode mode = select(1);
        assertEquals("1 " + home.getString(R.string.selected), mode.getTitle().toString());
        // Outside the system category the remove action exists, unlike the "All" case in
        // deletesSelectedSongs.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_remove_from_filter, 0));
        assertEquals(home.getString(R.string.remove_from_filter_plugin_success), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> shown().size() == 1);
        assertEquals(Arrays.asList("Água do Rio Corre"), shown());
        // Removing Ladainha do Mestre Velho leaves only Água do Rio Corre in the Angola filter.
        assertEquals("[Água do Rio Corre]", LoaderNotifierDataProvider.getInstance().getSongsByFilter(filter(2, 0)).toString());
    }
}
