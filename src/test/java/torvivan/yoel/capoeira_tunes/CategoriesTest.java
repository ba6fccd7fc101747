/*
 * Robolectric tests of the category screens, run on the sample data that a first launch leaves in
 * the provider. One test lists and deletes categories from the manage screen, one creates a
 * category and hits its validation errors, and one edits, renames and deletes a category. The
 * helpers click dialog buttons and idle the main looper, find categories by name in the provider,
 * press a filter row's buttons, fill the name prompt, and read the latest error dialog. waitFor
 * covers work that finishes on other threads.
 */
package torvivan.yoel.capoeira_tunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;
import torvivan.yoel.capoeira_tunes.home_activity.RemoveFromFilterPlugin;

/** Managing categories, and adding or editing one. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Kept open across each test so the assertions can check that the home screen follows changes
     * made on other screens.
     */
    private AllSongsActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        home = TestSupport.launchApp();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the listener posted to the main looper before the test goes on to
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(List<Filter> filters) {
        List<String> names = new ArrayList<>();
        for (Filter filter : filters) {
            names.add(filter.getName());
        }
        return names;
    }

    private static Category category(String name) {
        for (Category category : LoaderNotifierDataProvider.getInstance().getAllCategories()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        // Returning null lets the tests assert that a category is gone after a delete.
        return null;
    }

    /** Presses a filter row's button: 0 default, 1 edit, 2 delete. */
    private static void pressRow(AddCategoryActivity activity, int row, int button) {
        // Rows are counted as child views of the container, and a deleted row stays there hidden,
        // so row indices do not shift after a delete.
        View frame = ((LinearLayout) activity.findViewById(R.id.add_category_filters_container)).getChildAt(row);
        frame.findViewById(new int[] {R.id.add_category_filter_is_default, R.id.add_category_filter_edit,
                R.id.add_category_filter_delete}[button]).performClick();
    }

    /** Answers the filter-name prompt that the add and edit buttons open. */
    private static void answerPrompt(String name) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(name);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    private static String errorShown() {
        // Returns the message of the latest dialog after dismissing that dialog.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        error.dismiss();
        return shadowOf(error).getMessage().toString();
    }

    @Test
    public void manageCategoriesListsUserCategoriesOpensThemAndDeletesSelected() throws Exception {
        // Showing "Toque" first lets the test check later that deleting it moves the home screen
        // to another category.
        home.getActionBar().setSelectedNavigationItem(2);
        TestSupport.waitFor(() -> TestSupport.shownSongs(home) != null && TestSupport.shownSongs(home).getCount() == 2);
        // Index 3 is the manage entry. Selecting it starts ManageCategoriesActivity instead of
        // showing songs.
        home.getActionBar().setSelectedNavigationItem(3);
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ManageCategoriesActivity.class.getName(), intent.getComponent().getClassName());
        ManageCategoriesActivity manage = TestSupport.<ManageCategoriesActivity>start(intent).get();
        ListView list = (ListView) manage.findViewById(R.id.categories_list);
        // The manage list holds only the user categories, not "All" or the manage entry.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Song type", "Toque"),
                Arrays.asList(list.getAdapter().getItem(0).toString(), list.getAdapter().getItem(1).toString()));

        // Position 1 is "Toque", so the edit intent must carry that category's id.
        list.performItemClick(null, 1, 1);
        Intent edit = shadowOf(manage).getNextStartedActivity();
        assertEquals(AddCategoryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(category("Toque").getId(), edit.getLongExtra(AddCategoryActivity.ARG_CATEGORY_TO_EDIT_ID, -1));
        assertTrue(shadowOf(manage).clickMenuItem(R.id.action_add_category));
        // Adding passes no id, which puts AddCategoryActivity into create mode.
        assertFalse(shadowOf(manage).getNextStartedActivity().hasExtra(AddCategoryActivity.ARG_CATEGORY_TO_EDIT_ID));

        // Deleting the category that the home screen shows
        list.setItemChecked(1, true);
        // Checking a row starts an action mode, which is read by reflection from a static field of
        // ListContextMenu.
        ActionMode mode = (ActionMode) TestSupport.get(ListContextMenu.class, "actionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_delete, 0));
        assertEquals(manage.getString(R.string.delete_plugin_success), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Song type", list.getAdapter().getItem(0).toString());
        assertNull(category("Toque"));
        // The home screen goes on with the first category
        TestSupport.waitFor(() -> TestSupport.shownSongs(home) != null && TestSupport.shownSongs(home).getCount() == 5);
        // "Toque" has gone from the action-bar list, and the manage entry now follows "Song type".
        assertEquals(Arrays.asList("All", "Song type", home.getString(R.string.manage_categories)), TestSupport.shownCategories(home));
    }

    @Test
    public void newCategoryNeedsANameAndFiltersThenIsStoredWithItsDefault() throws Exception {
        AddCategoryActivity add = TestSupport.<AddCategoryActivity>start(new Intent(home, AddCategoryActivity.class)).get();
        // Done with an empty name shows an error dialog instead of finishing.
        assertTrue(shadowOf(add).clickMenuItem(R.id.action_done));
        assertEquals(add.getString(R.string.add_category_error_name_is_empty), errorShown());

        ((EditText) add.findViewById(R.id.add_category_name)).setText(" Level ");
        add.findViewById(R.id.add_category_add_filter).performClick();
        // A new row prompts for its name at once; a row left unnamed is not saved
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The only row was left unnamed, so no filter counts and the filters error appears.
        assertTrue(shadowOf(add).clickMenuItem(R.id.action_done));
        assertEquals(add.getString(R.string.add_category_error_filters_are_empty), errorShown());

        add.findViewById(R.id.add_category_add_filter).performClick();
        answerPrompt("Beginner");
        add.findViewById(R.id.add_category_add_filter).performClick();
        answerPrompt("Advanced");
        // Row 0 is the cancelled, unnamed row, so row 1 is "Beginner", and this press makes it the
        // default.
        pressRow(add, 1, 0);
        assertTrue(shadowOf(add).clickMenuItem(R.id.action_done));
        assertEquals(add.getString(R.string.create_category_succeeded), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        // The name was typed as " Level ", and the lookup by "Level" finding it shows the name was
        // trimmed.
        Category level = category("Level");
        assertEquals(Arrays.asList("Beginner", "Advanced"), names(level.getFilters()));
        assertEquals("Beginner", level.getDefaultFilter().getName());
        // Every song gets the new category's default filter, and the home list shows the category
        assertEquals(5, LoaderNotifierDataProvider.getInstance().getSongsByFilter(level.getDefaultFilter()).size());
        // shownCategories declares a checked exception, which a BooleanSupplier cannot throw, so
        // it is wrapped.
        TestSupport.waitFor(() -> {
            try {
                return TestSupport.shownCategories(home).contains("Level");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void editingRenamesAndDeletesFiltersAsksAboutTheDefaultAndDeleteAsksFirst() throws Exception {
        Category toque = category("Toque");
        AddCategoryActivity edit = TestSupport.<AddCategoryActivity>start(new Intent(home, AddCategoryActivity.class)
                .putExtra(AddCategoryActivity.ARG_CATEGORY_TO_EDIT_ID, toque.getId())).get();
        assertEquals("Toque", ((EditText) edit.findViewById(R.id.add_category_name)).getText().toString());
        LinearLayout rows = (LinearLayout) edit.findViewById(R.id.add_category_filters_container);
        // Toque's three filters in the sample data are Angola, Benguela and São Bento Grande, one
        // row each.
        assertEquals(3, rows.getChildCount());
        assertEquals("Benguela", ((TextView) rows.getChildAt(1).findViewById(R.id.add_category_filter_name)).getText());

        // Renames row 1, "Benguela", to "Iúna".
        pressRow(edit, 1, 1);
        answerPrompt("Iúna");
        // Deleting row 2, "São Bento Grande", only hides the row until Done saves.
        pressRow(edit, 2, 2);
        assertEquals(View.GONE, rows.getChildAt(2).getVisibility());
        // Row 0, "Angola", becomes the default filter.
        pressRow(edit, 0, 0);
        ((EditText) edit.findViewById(R.id.add_category_name)).setText("Atabaque");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        // With a default filter, songs without a filter of this category may get it
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(edit.getString(R.string.edit_category_succeeded), ShadowToast.getTextOfLatestToast());
        // The renamed category takes its place by name
        assertEquals("[All, Atabaque, Song type]", LoaderNotifierDataProvider.getInstance().getAllCategories().toString());

        // After saving, the deleted filter is gone and the renamed one keeps its place.
        assertEquals(Arrays.asList("Angola", "Iúna"), names(toque.getFilters()));
        assertEquals("Angola", toque.getDefaultFilter().getName());
        // Berimbau Chamou and Gunga Tocou had only the deleted filter of this category
        assertEquals("[Água do Rio Corre, Berimbau Chamou, Gunga Tocou, Ladainha do Mestre Velho]",
                LoaderNotifierDataProvider.getInstance().getSongsByFilter(toque.getDefaultFilter()).toString());
        // Removing a song from the renamed filter
        Filter iuna = toque.getFilters().get(1);
        // onActionItemClicked returns the string resource of its result message, which here is the
        // success message.
        assertEquals(R.string.remove_from_filter_plugin_success, new RemoveFromFilterPlugin(iuna).onActionItemClicked(
                R.id.action_remove_from_filter, new ArrayList<>(LoaderNotifierDataProvider.getInstance().getSongsByFilter(iuna))));
        assertTrue(LoaderNotifierDataProvider.getInstance().getSongsByFilter(iuna).isEmpty());

        AddCategoryActivity delete = TestSupport.<AddCategoryActivity>start(new Intent(home, AddCategoryActivity.class)
                .putExtra(AddCategoryActivity.ARG_CATEGORY_TO_EDIT_ID, toque.getId())).get();
        // Leaving the edit screen asks first, and the negative answer keeps the screen open.
        delete.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(delete.isFinishing());
        // The delete action also asks for confirmation before it deletes.
        assertTrue(shadowOf(delete).clickMenuItem(R.id.action_delete));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(delete.getString(R.string.delete_category_succeeded), ShadowToast.getTextOfLatestToast());
        // The category is gone under its new name.
        assertNull(category("Atabaque"));
    }
}
