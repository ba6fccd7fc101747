/*
 * Lists the categories without system ones. Tapping a category opens AddCategoryActivity with that
 * category's id so it can be edited. A long press starts multi-select action mode, whose delete
 * action removes each selected category through the shared data provider. The action bar's up
 * button navigates to the parent, and the add menu item opens AddCategoryActivity with no id.
 */
package torvivan.yoel.capoeira_tunes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.List;

import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;

public class ManageCategoriesActivity extends FragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_categories);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        CategoriesListView categoriesListView = (CategoriesListView) findViewById(R.id.categories_list);
        categoriesListView.setIncludeSystemCategories(false);
        categoriesListView.setOnCategorySelectedListener(new CategoriesListView.OnCategorySelectedListener() {
            
            @Override
            public void onCategorySelected(Category category) {
                Intent intent = new Intent(ManageCategoriesActivity.this, AddCategoryActivity.class);
                intent.putExtra(AddCategoryActivity.ARG_CATEGORY_TO_EDIT_ID, category.getId());
                startActivity(intent);
            }
        });
        
        // In modal multiple choice, a long press starts the action mode driven by the
        // ListContextMenu set below.
        categoriesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        ListContextMenu listContextMenu = new ListContextMenu(categoriesListView);
        listContextMenu.addPlugin(new DeletePlugin() {
            
            @Override
            protected void delete(List<? extends Object> objects) throws DataProvider.DataIOException {
                for (Object obj : objects) {
                    // Each selected item is cast to Category. A DataIOException leaves the loop at
                    // the failing category, and deletions already made are kept.
                    LoaderNotifierDataProvider.getInstance().delete((Category) obj);
                }
            }
            
        });
        categoriesListView.setMultiChoiceModeListener(listContextMenu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manage_categories, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            break;
        case R.id.action_add_category:
            Intent intent = new Intent(this, AddCategoryActivity.class);
            startActivity(intent);
            break;
        default:
            // Items not handled here go to the superclass, whose result is returned.
            handled = super.onOptionsItemSelected(item);
            break;
        }
        
        return handled;
    }
}
