/*
 * Shows the support layout with an Up button that returns to the parent activity; every other menu
 * item goes to the default handling.
 */
package torvivan.yoel.capoeira_tunes.settings.support;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import torvivan.yoel.capoeira_tunes.R;

/**
 * Shows the app's support text.
 */
public class SupportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        // The theme must provide an action bar, since getActionBar() is used without a null check.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity, Settings, in the same task.
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
