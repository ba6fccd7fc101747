package torvivan.yoel.capoeira_tunes.home_activity;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

public class SearchSongsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		// Only ACTION_SEARCH intents get results. Any other intent shows an empty screen with an
		// up button.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String searchTerm = intent.getStringExtra(SearchManager.QUERY);
			actionBar.setTitle("Results for \"" + searchTerm + "\"");
			// On recreation the fragment manager restores the existing results fragment. Adding
			// another would stack a duplicate.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, SongsInFilterFragment.newInstance(searchTerm, true)).commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to allow
			// users to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
