/*
 * Shows a list with two entries, reminder settings and support, and opens the matching screen when
 * one is tapped. onCreate builds the list from two string resources, and onListItemClick compares
 * the tapped text against those same resources, so the labels shown and the labels tested come
 * from one place. The action bar's home button navigates up to the parent activity within the same
 * task.
 */
package torvivan.yoel.capoeira_tunes.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.settings.reminder.SetReminderActivity;
import torvivan.yoel.capoeira_tunes.settings.support.SupportActivity;

public class SettingsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow; taps on it arrive in onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Resources resources = getResources();
        setListAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, new String[] {
                        resources.getString(R.string.settings_set_reminder),
                        resources.getString(R.string.settings_support)
                }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Items are matched by their displayed text rather than by position, so reordering the
        // array in onCreate does not change which screen each entry opens; text matching neither
        // label starts nothing.
        String option = (String)getListView().getItemAtPosition(position);
        Resources resources = getResources();
        if (option.equals(resources.getString(R.string.settings_set_reminder))) {
            startActivity(new Intent(this, SetReminderActivity.class));
        }
        else if (option.equals(resources.getString(R.string.settings_support))) {
            startActivity(new Intent(this, SupportActivity.class));
        }
    }
}
