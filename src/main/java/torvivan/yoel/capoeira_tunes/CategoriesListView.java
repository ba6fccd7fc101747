package torvivan.yoel.capoeira_tunes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import torvivan.yoel.capoeira_tunes.data.CategoriesLoader;
import torvivan.yoel.capoeira_tunes.data.Category;

/**
 * Self-contained widget for displaying a list of all {@link Category}s in the system
 */
public class CategoriesListView extends ListView implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Category>> {
	public interface OnCategorySelectedListener {
		void onCategorySelected(Category category);
	}
		
	private boolean mIncludeSystemCategories;
	
	private OnCategorySelectedListener mOnCategorySelectedListener;
	
	/**
	 * Activity to be used as a context, and to get the loader manager
	 */
	private FragmentActivity mActivity;
	
	/**
	 * The adapter used to display the categories
	 */
	private ArrayAdapter<Category> mAdapter;
	
	private SingleLoaderManager mSingleLoaderManager;
	
	public CategoriesListView(Context context) {
		super(context);
		init(context);
	}

	public CategoriesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);		
	}

	public CategoriesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * The context must be a FragmentActivity, or the cast throws. It gives both the adapter
	 * context and the loader manager.
	 */
	public void init(Context context) {
		mActivity = (FragmentActivity)context;
		
		mIncludeSystemCategories = true;
		
		mOnCategorySelectedListener = null;
		
		mAdapter = new ArrayAdapter<Category>(mActivity, android.R.layout.simple_list_item_activated_1, new ArrayList<Category>());
		setAdapter(mAdapter);
		setOnItemClickListener(this);
		
		// initLoader reuses any loader already registered under the same id, so this id must not
		// clash with other loaders in the activity. It is destroyed when the view leaves its window.
		mSingleLoaderManager = new SingleLoaderManager(mActivity);
		mSingleLoaderManager.initLoader(null, this);
	}
	
	public void setOnCategorySelectedListener(OnCategorySelectedListener listener) {
		mOnCategorySelectedListener = listener;
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Category category = (Category)getAdapter().getItem(position);
		if (mOnCategorySelectedListener != null) {
			mOnCategorySelectedListener.onCategorySelected(category);
		}
	}

	/**
	 * Set if system categories will be included in the list 
	 * @param includeSystemCategories <code>true</code> if system categories should be included, <code>false</code> otherwise
	 */
	public void setIncludeSystemCategories(boolean includeSystemCategories) {
		// Takes effect only on the next onLoadFinished. Rows already shown are not filtered again.
		mIncludeSystemCategories = includeSystemCategories;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mSingleLoaderManager.destroyLoader();
	}

	@Override
	public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		return new CategoriesLoader(mActivity);
	}

	@Override
	public void onLoadFinished(Loader<List<Category>> loader,
			List<Category> data) {
		
		// The adapter is cleared and refilled on each load, so it holds exactly the latest data
		// minus any excluded system categories.
		mAdapter.clear();
		for(Category category : data) {
			if (!mIncludeSystemCategories && category.isSystemCategory()) {
				continue;
			}
			mAdapter.add(category);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {
		mAdapter.clear();
	}
}
