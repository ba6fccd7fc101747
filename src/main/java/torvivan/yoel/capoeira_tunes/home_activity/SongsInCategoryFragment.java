/*
 * Shows one category's filters as pager tabs, each tab being a SongsInFilterFragment created by
 * the nested adapter. Only the category id travels in the fragment arguments, and onCreateView
 * turns it back into a Category. A CategoriesLoader then delivers the category list to
 * onLoadFinished, which rebuilds the adapter, opens the last watched filter's tab and records each
 * later tab change through WatchedFilter. The loader is handled through SingleLoaderManager, which
 * receives the saved state on creation, saves it with the fragment and is destroyed in onDestroy.
 */
package torvivan.yoel.capoeira_tunes.home_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import torvivan.yoel.capoeira_tunes.ListContextMenu;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.SingleLoaderManager;
import torvivan.yoel.capoeira_tunes.WatchedFilter;
import torvivan.yoel.capoeira_tunes.data.CategoriesLoader;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;

/**
 * Fragment with tabs of filters, each showing the appropriate songs in the filter.
 */
public class SongsInCategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Category>> {

    /**
     * Argument key for the category id; a missing id reads back as -1.
     */
    private static final String ARG_CATEGORY_ID = "category_id";
    private ViewPager mViewPager;
    private Category mCategory;

    private SingleLoaderManager mSingleLoaderManager;

    /**
     * Creates an instance of SongsInCategoryFragment.
     * @param category the category which will display its filters
     * @return the new fragment
     */
    public static SongsInCategoryFragment newInstance(Category category) {
        SongsInCategoryFragment f = new SongsInCategoryFragment();
        Bundle args = new Bundle();
        // Only the id is stored, so the Category is looked up again from the data provider each
        // time the view is created.
        args.putLong(ARG_CATEGORY_ID, category.getId());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_songs_in_category, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        try {
            // With no id argument mCategory stays null, and onLoadFinished then falls back to the
            // first category.
            long categoryId = getArguments().getLong(ARG_CATEGORY_ID, -1);
            if (categoryId != -1) {
                mCategory = LoaderNotifierDataProvider.getInstance().getCategory(categoryId);
            }
        } catch (DataProvider.DataIOException e) {
            //I/O error - show the first category
            mCategory = null;
            // On an I/O error the pager is built at once from all categories; because mCategory is
            // null, onLoadFinished picks the first one, and the null loader argument is never read
            // there.
            onLoadFinished(null, LoaderNotifierDataProvider.getInstance().getAllCategories());
        }

        mSingleLoaderManager = new SingleLoaderManager(getActivity());
        // mCategory is resolved before the loader starts, so onLoadFinished can check it against
        // the loaded list.
        mSingleLoaderManager.initLoader(savedInstanceState, this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSingleLoaderManager.destroyLoader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the loader state so that initLoader gets it back when the fragment is recreated.
        mSingleLoaderManager.saveLoader(outState);
    }

    @Override
    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
        return new CategoriesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Category>> loader, List<Category> categories) {

        // indexOf relies on Category.equals; a null mCategory, or one no longer in the list, gives
        // -1 and triggers the fallback.
        if (categories.indexOf(mCategory) == -1) {
            //Current category isn't in the loaded categories - make the first one current
            mCategory = LoaderNotifierDataProvider.getInstance().getAllCategories().get(0);
        }

        // The filter last viewed in this category chooses the starting tab and is the page the
        // adapter animates in.
        Filter filter = WatchedFilter.getLastWatchedFilter(getActivity(), mCategory);
        final FilteredSongsPagerAdapter filteredSongsPagerAdapter = new FilteredSongsPagerAdapter(getChildFragmentManager(), mCategory, filter);
        mViewPager.setAdapter(filteredSongsPagerAdapter);
        //Keep all tabs loaded in the pager
        mViewPager.setOffscreenPageLimit(mCategory.getFilters().size());

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                WatchedFilter.setLastWatchedFilter(getActivity(), filteredSongsPagerAdapter.getFilter(position));
                ListContextMenu.close();
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        };
        // The listener is set before setCurrentItem so that jumping to a later tab is recorded
        // through it.
        mViewPager.setOnPageChangeListener(listener);
        int filterPosition = filteredSongsPagerAdapter.getPageIndex(filter);
        mViewPager.setCurrentItem(filterPosition);
        // On a new adapter the pager is already at item 0, so setCurrentItem(0) does not report a
        // page selection; the listener is called by hand so the filter is still saved and the
        // context menu closed.
        if (filterPosition == 0) {
            listener.onPageSelected(filterPosition);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Category>> listLoader) {}

    /**
     * Pager adapter with one SongsInFilterFragment page per filter of a category, where only the
     * first creation of one chosen page is animated.
     */
    public static class FilteredSongsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page index whose fragment is created with animation; set to -1 once used, so later
         * recreations of that page are not animated.
         */
        private int mPageIndexToAnimate;
        private List<Filter> mFilters;

        public FilteredSongsPagerAdapter(FragmentManager fm, Category category, Filter filterToAnimate) {
            super(fm);
            // A copy of the category's filter list, so the page count and order stay fixed for
            // this adapter.
            mFilters = new ArrayList<>(category.getFilters());
            mPageIndexToAnimate = getPageIndex(filterToAnimate);
        }

        public Filter getFilter(int pagePosition) {
            return mFilters.get(pagePosition);
        }

        public int getPageIndex(Filter filter) {
            // Returns -1 when the filter is not among the pages, null included.
            return mFilters.indexOf(filter);
        }

        @Override
        public Fragment getItem(int position) {
            // For example, if the index is 2, the first getItem(2) returns an animating fragment
            // and resets the index, so a later getItem(2) does not animate.
            boolean animate = (mPageIndexToAnimate == position);
            if (animate) {
                mPageIndexToAnimate = -1;
            }
            return SongsInFilterFragment.newInstance(getFilter(position), animate);
        }

        @Override
        public int getItemPosition(Object object) {
            //Always recreate pages when the data set changes
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mFilters.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFilters.get(position).getName();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            //Remove the fragment itself, not only detach it
            Fragment fragment = (Fragment) object;
            // The page's own fragment manager is used for a separate transaction that removes the
            // fragment after the superclass has detached it.
            FragmentTransaction tr = fragment.getFragmentManager().beginTransaction();
            tr.remove(fragment);
            tr.commit();
        }
    }
}
