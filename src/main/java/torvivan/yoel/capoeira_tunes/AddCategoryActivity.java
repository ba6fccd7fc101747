package torvivan.yoel.capoeira_tunes;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

/**
 * {@link Activity} used for creating (or editting) a category
 */
public class AddCategoryActivity extends Activity {
	/**
	 * Intent extra with the id of the category to edit. When it is absent or -1 the activity
	 * creates a new category.
	 */
	public static final String ARG_CATEGORY_TO_EDIT_ID = "category_to_edit_id";

	/**
	 * Inner class for handling a {@link Filter} as made up of GUI widgets
	 */
	private class GuiFilter {
		private static final int IS_DEFAULT_COLOR = android.R.color.holo_blue_light;
		private static final int IS_NOT_DEFAULT_COLOR = android.R.color.darker_gray;
		
		private String mFilterName;
		private boolean mIsDefault;
		
		private RelativeLayout mFilterFrame;
		private TextView mNameTextView;
		private TextView mIsDefaultButton;
		
		private long mFilterId;
	
		/**
		 * Binds one filter row to the given frame. A null filter gives an empty row with id -1,
		 * which marks a filter not stored yet.
		 */
		public GuiFilter(RelativeLayout filterFrame, Filter filter) {
			mFilterFrame = filterFrame;
			mNameTextView = (TextView) filterFrame.findViewById(R.id.add_category_filter_name);
			mIsDefaultButton = (Button) filterFrame.findViewById(R.id.add_category_filter_is_default);
			
			mFilterId = (filter == null ? -1 : filter.getId());
			setName(filter == null ? "" : filter.getName());
			// The row counts as default only if its filter equals its category's current default
			// filter.
			setIsDefault(filter == null ? false : filter.equals(filter.getCategory().getDefaultFilter()));
			
			mIsDefaultButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setIsDefault(!getIsDefault());
				}
			});
		}
	
		public long getId() {
			return mFilterId;
		}
		
		public String getName() {
			return mFilterName;
		}
		
		public void setName(String name) {
			mFilterName = name.trim();
			mNameTextView.setText(mFilterName);
		}

		/**
		 * Setting a row as default first clears every row in mGuiFilters, this one included. The
		 * clearing calls pass false, so they don't loop again. During construction this row is not
		 * yet in mGuiFilters.
		 */
		private void setIsDefault(boolean isDefault) {
			if(isDefault) {
				// Only one filter can be the default
				for(GuiFilter filter : mGuiFilters) {
					filter.setIsDefault(false);
				}
			}
			mIsDefault = isDefault;
			int color = (isDefault ? IS_DEFAULT_COLOR : IS_NOT_DEFAULT_COLOR);
			mIsDefaultButton.setTextColor(mFilterFrame.getResources().getColor(color));
		}
		
		public boolean getIsDefault() {
			return mIsDefault;
		}
		
		/**
		 * The frame is hidden, not removed, so container children stay aligned with mGuiFilters.
		 * The empty name is what drops this filter when saving. A hidden row marked default is
		 * ignored too.
		 */
		public void delete() {
			setName("");
			mFilterFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * The created/edited {@link Category}
	 */
	private Category mEdittedCategory;

	/**
	 * The list of controls for the {@link Filter}s of the created/edited
	 * category
	 */
	private List<GuiFilter> mGuiFilters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the process was killed this screen may be the first to start, so the data
		// provider is set up here too.
		AllSongsActivity.getInitializedDataProvider(getApplicationContext());
		setContentView(R.layout.activity_add_category);

		// Hide the home icon and rely on the actual cancel button
		getActionBar().setDisplayHomeAsUpEnabled(false);
		View homeIcon = findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.INVISIBLE);

		// Handle the "Add filter" button
		Button addFilterBtn = (Button) findViewById(R.id.add_category_add_filter);
		addFilterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFilterEdit(null);
			}
		});

		mGuiFilters = new ArrayList<GuiFilter>();
		
		// -1 means no category id was passed, which puts the activity in creation mode.
		long categoryToEditId = getIntent().getLongExtra(
				ARG_CATEGORY_TO_EDIT_ID, -1);
		if (categoryToEditId != -1) {
			// Editting mode

			// Get the category instance (don't use a copy)
			mEdittedCategory = LoaderNotifierDataProvider.getInstance()
					.getCategory(categoryToEditId);
			setTitle(getResources().getString(
					R.string.title_activity_edit_category));

			// Set the widgets accordingly
			initWidgetsByEdittedCategory();
		} else {
			// Creation mode
			mEdittedCategory = null;
			setTitle(getResources().getString(
					R.string.title_activity_create_category));
		}
	}

	/**
	 * Add a filter edit
	 * 
	 * @param filter
	 *            the {@link Filter} to edit, or <code>null</code> for a new one
	 */
	private void addFilterEdit(Filter filter) {
		final LinearLayout container = (LinearLayout) findViewById(R.id.add_category_filters_container);
		getLayoutInflater().inflate(R.layout.add_category_filter_template,
				container, true);

		// Set up the new widget
		final RelativeLayout filterFrame = (RelativeLayout) container
				.getChildAt(mGuiFilters.size());
		final GuiFilter guiFilter = new GuiFilter(filterFrame, filter);
		mGuiFilters.add(guiFilter);

		// Edit button
		ImageButton editFilterBtn = (ImageButton) filterFrame
				.findViewById(R.id.add_category_filter_edit);
		editFilterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.promptForText(
						AddCategoryActivity.this,
						getResources().getString(
								R.string.prompt_add_category_filter_name),
						guiFilter.getName(), new DialogUtils.OnTextEnteredListener() {
							@Override
							public void onTextEntered(String userInput) {
								guiFilter.setName(userInput);
							}
						});
			}
		});

		// Delete button
		ImageButton deleteFilterBtn = (ImageButton) filterFrame
				.findViewById(R.id.add_category_filter_delete);
		deleteFilterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guiFilter.delete();
			}
		});
		
		// If the user cancels this prompt, the name stays empty and the row is skipped on save.
		if (filter == null) {
			// For new filters, immediately activate the edit mode
			editFilterBtn.callOnClick();
		}
	}

	/**
	 * Initialize the widgets for edit-mode in accordance with the specified
	 * {@link Category} 
	 */
	private void initWidgetsByEdittedCategory() {
		EditText nameEdit = (EditText) findViewById(R.id.add_category_name);
		nameEdit.setText(mEdittedCategory.getName());
		List<Filter> filters = mEdittedCategory.getFilters();
		for (int i = 0; i < filters.size(); i++) {
			addFilterEdit(filters.get(i));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_category, menu);
		
		// The delete action exists only while editing, since mEdittedCategory is null in creation
		// mode.
		if (mEdittedCategory != null) {
			// Add the delete button for editting
			getMenuInflater().inflate(R.menu.delete, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_cancel:
			// Cancel goes through the same discard confirmation as the back key.
			onBackPressed();
			return true;
		case R.id.action_done:
			// Show an error if no name was specified, or no filters
			EditText nameEdit = (EditText) findViewById(R.id.add_category_name);
			// The name is trimmed, so a name of only spaces is rejected as empty.
			String name = nameEdit.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				DialogUtils.error(this,
						R.string.add_category_error_name_is_empty);
				return true;
			}

			List<Filter> filters = new ArrayList<Filter>();
			Filter defaultFilter = null;
			Filter filter;
			for (int i = 0; i < this.mGuiFilters.size(); i++) {
				GuiFilter guiFilter = this.mGuiFilters.get(i);
				// Rows with an empty name are skipped. That covers deleted rows and new rows that
				// were never named.
				if (!TextUtils.isEmpty(guiFilter.getName())) {
					long filterId = guiFilter.getId();
					if (filterId != -1) {
						// Existing filter

						// Get the filter instance (don't use a copy)
						filter = LoaderNotifierDataProvider.getInstance()
								.getFilter(filterId);
					} else {
						// New filter
						filter = new Filter(null);
					}

					// Update the details from the widgets
					filter.setName(guiFilter.getName());
					filters.add(filter);
					
					// At most one row is default, so defaultFilter is that row's filter, or null
					// if none is marked.
					if (guiFilter.getIsDefault()) {
						defaultFilter = filter;
					}
				}
			}

			if (filters.isEmpty()) {
				DialogUtils.error(this,
						R.string.add_category_error_filters_are_empty);
				return true;
			}

			final boolean inEdittingMode = (mEdittedCategory != null);
			if (!inEdittingMode) {
				// Create new category
				mEdittedCategory = new Category(null);
			}

			mEdittedCategory.setName(name);
			// The filter list is rebuilt from scratch, so filters removed in the GUI drop out of
			// the category.
			mEdittedCategory.clearFilters();
			for (Filter cur : filters) {
				mEdittedCategory.addFilter(cur);
			}

			// Set the default filter
			mEdittedCategory.setDefaultFilter(defaultFilter);
			
			// Save the category
			if (inEdittingMode) {
				// With no default filter, the category is saved right away with false. Otherwise
				// the user chooses whether update gets true or false.
				if (mEdittedCategory.getDefaultFilter() == null) {
					int toastResId = R.string.edit_category_failed;
					// The toast starts as the failure text and changes only if update returns
					// without a DataIOException. The activity finishes either way.
					try {
						LoaderNotifierDataProvider.getInstance().update(
								mEdittedCategory, false);
						toastResId = R.string.edit_category_succeeded;
					} catch (DataProvider.DataIOException e) {
						// Keep the default message
					}
					Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					DialogUtils.confirm(this,
							R.string.add_category_confirm_default_title,
							R.string.add_category_confirm_default_msg,
							new DialogUtils.OnConfirmedListener() {
								@Override
								public void onConfirmed() {
									// Update while enforcing the default filter
									doUpdate(true);
								}

								@Override
								public void onDecline() {
									// Update without enforcing the default filter
									doUpdate(false);
								}

								private void doUpdate(boolean enforceDefaultFilter) {
									int toastResId = R.string.edit_category_failed;
									try {
										LoaderNotifierDataProvider
												.getInstance().update(
														mEdittedCategory,
														enforceDefaultFilter);
										toastResId = R.string.edit_category_succeeded;
									} catch (DataProvider.DataIOException e) {
										// Keep default message
									}
									Toast.makeText(
											AddCategoryActivity.this,
											toastResId, Toast.LENGTH_SHORT)
											.show();
									finish();
								}
							});
				}
			} else {
				// Same pattern as editing: failure text unless add completes, then finish.
				int toastResId = R.string.create_category_failed;
				try {
					LoaderNotifierDataProvider.getInstance().add(
							mEdittedCategory);
					toastResId = R.string.create_category_succeeded;
				} catch (DataProvider.DataIOException e) {
					// Keep the default message
				}
				Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
				finish();
			}

			return true;
		case R.id.action_delete:
			DialogUtils.confirm(this, R.string.confirmation_delete_title,
					R.string.confirmation_delete_category_message,
					new DialogUtils.OnConfirmedListener() {
						@Override
						public void onConfirmed() {
							// Delete the category
							int toastResId = R.string.delete_category_failed;
							try {
								LoaderNotifierDataProvider.getInstance().delete(
										mEdittedCategory);
								toastResId = R.string.delete_category_succeeded;
							} catch (DataProvider.DataIOException e) {
								// Keep default message
							}
							Toast.makeText(AddCategoryActivity.this, toastResId,
									Toast.LENGTH_SHORT).show();
							finish();
						}
						
						@Override
						public void onDecline() {
							// Do nothing
						}
					});
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Ask the user to confirm discarding
		DialogUtils.confirmActivityFinish(this, R.string.confirmation_discard_title, R.string.confirmation_discard_message);
	}
}
