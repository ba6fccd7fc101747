/*
 * Lists the songs of one filter, or the results of one search term, in a ListView fed by a
 * SongsInFilterLoader. The arguments hold either a filter id or a search term, and
 * getObjectRepresented turns them back into a Filter or a String. That object decides the
 * empty-list text, which context-menu plugins are added and which loader is built. Until the
 * loader delivers, the adapter holds one placeholder "loading" song; onLoadFinished replaces it
 * with the real songs and restores a scroll state kept in a static map shared by all instances.
 * The nested adapter shows each song's name and first chorus line, and can slide rows in from the
 * right.
 */
package torvivan.yoel.capoeira_tunes.home_activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torvivan.yoel.capoeira_tunes.DeletePlugin;
import torvivan.yoel.capoeira_tunes.ListContextMenu;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.SingleLoaderManager;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;
import torvivan.yoel.capoeira_tunes.data.SongsInFilterLoader;
import torvivan.yoel.capoeira_tunes.song_details_activity.SongDetailsActivity;

/**
 * Shows a list view of all of the songs in the filter or of the search results.
 */
public class SongsInFilterFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Song>> {

    private static final String ARG_ANIMATE = "animate";
    /**
     * Argument key for the filter id; its absence (-1) marks search mode.
     */
    private static final String ARG_FILTER_ID = "section_filter_id";
    private static final String ARG_SEARCH_TERM = "search_term";
    private SongsAdapter mAdapter;
    private SingleLoaderManager mSingleLoaderManager;
    /**
     * Static, so saved ListView states outlive any single fragment. Keys are the represented
     * Filter or search String, so lookups depend on their equals and hashCode, and the map is
     * cleared when the shown category changes.
     */
    private static Map<Object, Parcelable> listPosition = new HashMap<>();


    /**
     * Creates an instance of the class.
     * @param filter the filter to display songs of
     * @param animate whether to animate the list items in
     * @return the new fragment
     */
    public static SongsInFilterFragment newInstance(Filter filter, boolean animate) {
        SongsInFilterFragment f = new SongsInFilterFragment();
        Bundle args = new Bundle();
        // No search term is stored here, so getObjectRepresented resolves the filter.
        args.putLong(ARG_FILTER_ID, filter.getId());
        args.putSerializable(ARG_ANIMATE, animate); //keep animation flag across auto saving
        f.setArguments(args);
        return f;
    }

    /**
     * Creates an instance of the class.
     * @param searchTerm the term to search for
     * @param animate whether to animate the list items in
     * @return the new fragment
     */
    public static SongsInFilterFragment newInstance(String searchTerm, boolean animate) {
        SongsInFilterFragment f = new SongsInFilterFragment();
        Bundle args = new Bundle();
        // No filter id is stored here, so the id reads back as -1 and the search term is used.
        args.putSerializable(ARG_SEARCH_TERM, searchTerm);
        args.putSerializable(ARG_ANIMATE, animate); //keep animation flag across auto saving
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View res = inflater.inflate(R.layout.fragment_songs_in_filter, container, false);

        //Show empty view, if there are no items
        ListView songsList = (ListView) res.findViewById(android.R.id.list);
        int emptyTextId = 0;
        Object objRepresented = getObjectRepresented();
        // The empty text depends on whether a filter or a search is shown.
        if (objRepresented instanceof Filter) {
            emptyTextId = R.string.filter_is_empty;
        } else if (objRepresented instanceof String) {
            emptyTextId = R.string.no_search_results;
        }
        TextView emptyView = new TextView(getActivity());
        emptyView.setText(getResources().getString(emptyTextId));
        emptyView.setVisibility(View.GONE);
        // setEmptyView only switches visibility, so the empty TextView must also be added to the
        // layout to appear.
        songsList.setEmptyView(emptyView);
        ((ViewGroup) res).addView(emptyView);

        //Enable selection and filter menu when selected
        songsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        ListContextMenu listContextMenu = new ListContextMenu(songsList);

        listContextMenu.addPlugin(new DeletePlugin() {
            @Override
            protected void delete(List<? extends Object> objects) throws DataProvider.DataIOException {
                // The raw List cast hands the selected items to the data provider's delete
                // unchanged.
                LoaderNotifierDataProvider.getInstance().delete((List) objects);
            }
        });
        listContextMenu.addPlugin(new AddToFilterPlugin(this));
        if (objRepresented instanceof Filter && !((Filter) objRepresented).getCategory().isSystemCategory()) {
            //Add an option to remove selected songs from the current filter, only if it isn't in a system category
            listContextMenu.addPlugin(new RemoveFromFilterPlugin((Filter)objRepresented));
        }
        songsList.setMultiChoiceModeListener(listContextMenu);

        mSingleLoaderManager = new SingleLoaderManager(getActivity());
        // A new loader is set up with each view and destroyed in onDestroyView, keeping the two in
        // step.
        mSingleLoaderManager.initLoader(savedInstanceState, this);

        return res;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The animate flag comes from the arguments, so it survives the fragment being recreated.
        boolean animate = getArguments().getBoolean(ARG_ANIMATE);

        mAdapter = new SongsAdapter(getActivity(), getListView(), animate);
        // Placeholder row shown until onLoadFinished clears the adapter and fills in the loaded
        // songs.
        mAdapter.add(new Song(getResources().getString(R.string.loading_songs), null, null, null));
        setListAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mSingleLoaderManager.saveLoader(outState);

        Object objRepresented = getObjectRepresented();
        // Stores the scroll state under the shown filter or term, so any instance showing the same
        // object can restore it.
        listPosition.put(objRepresented, getListView().onSaveInstanceState());
    }

    private Object getObjectRepresented() {
        long filterId = getArguments().getLong(ARG_FILTER_ID, -1);
        // A filter id of -1 means search mode; with neither argument set, or with a filter deleted
        // since, this returns null.
        try {
            return filterId != -1 ? LoaderNotifierDataProvider.getInstance().getFilter(filterId) : getArguments().getString(ARG_SEARCH_TERM, null);
        } catch (DataProvider.DataIOException e) {
            return null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Song song = (Song) getListAdapter().getItem(position);
        if (song.getId() < 0) { //Temporary "loading songs" item
            return;
        }

        Intent intent = new Intent(getActivity(), SongDetailsActivity.class);
        // Only the song id is passed; the details activity receives just that.
        intent.putExtra(SongDetailsActivity.ARG_SONG_ID, song.getId());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSingleLoaderManager.destroyLoader();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        Object objRepresented = getObjectRepresented();
        // The loader type follows the represented object; with neither a Filter nor a String this
        // returns null.
        return (objRepresented instanceof Filter) ?
                new SongsInFilterLoader(getActivity(), (Filter)objRepresented) :
                objRepresented instanceof String ?
                        new SongsInFilterLoader(getActivity(), (String)objRepresented) : null;
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> listLoader, List<Song> songs) {
        // Clearing first removes the placeholder row as well as any earlier results.
        mAdapter.clear();
        mAdapter.addAll(songs);
        mAdapter.notifyDataSetChanged();

        Object objRepresented = getObjectRepresented();
        // Only the first key is compared, since the map is cleared whenever the category changes.
        // For example, a saved key from category A while a filter of category B is shown clears
        // it; a search key while a filter is shown (null and non-null) clears it; two searches
        // keep it.
        if (listPosition.size() > 0) {
            Category currCategory = null;
            if (objRepresented instanceof Filter) {
                currCategory = ((Filter)objRepresented).getCategory();
            }
            Category prevCategory = null;
            Object key = listPosition.keySet().iterator().next();
            if (key instanceof Filter) {
                prevCategory = ((Filter)key).getCategory();
            }
            if ((prevCategory != null && !prevCategory.equals(currCategory)) ||
                (prevCategory == null && currCategory != null)) {
                //The category has changed - clear positions map
                listPosition.clear();
            }
        }
        // No saved state for this filter or term leaves the list at its default position.
        Parcelable listState = listPosition.get(objRepresented);
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> listLoader) {
        // The reset leaves an empty list with no placeholder.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * ArrayAdapter that shows each song's name and a one-line chorus preview, and while animation
     * is on gives each new row view a slide-in from the screen's right edge.
     */
    private static class SongsAdapter extends ArrayAdapter<Song> {

        /**
         * Display width in pixels, used as the starting X offset of the slide-in.
         */
        private int mScreenWidth;
        private boolean mAnimate;
        private ListView mListView;

        public SongsAdapter(Activity activity, ListView listView, boolean animate) {
            super(activity, android.R.layout.simple_list_item_activated_2, new ArrayList<Song>());
            mAnimate = animate;
            mListView = listView;
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            mScreenWidth = size.x;

            //Don't animate again once the user begins to scroll
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    mAnimate = false;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(android.R.layout.simple_list_item_activated_2, null);
            }
            Song song = getItem(position);
            TextView songNameText = (TextView) convertView.findViewById(android.R.id.text1);
            songNameText.setText(song.getName());
            TextView songChorusText = (TextView) convertView.findViewById(android.R.id.text2);
            songChorusText.setSingleLine();
            songChorusText.setEllipsize(TextUtils.TruncateAt.END);
            List<int[]> chorusIndices = new ArrayList<>();
            // Each entry that is filled into chorusIndices is used as a start and end offset into
            // the returned lyrics.
            String lyrics = song.getLyricsWithMetadata(chorusIndices);
            String chorus;
            if (chorusIndices.isEmpty()) {
                // Without chorus markers the first lyrics line is shown; for example, "Line
                // A\nLine B" gives "Line A".
                chorus = lyrics.split("\n")[0];
            } else {
                int[] firstChorusLineIndices = chorusIndices.get(0);
                chorus = lyrics.substring(firstChorusLineIndices[0],
                        firstChorusLineIndices[1]);
            }
            songChorusText.setText(chorus.trim());

            //Animate in
            final ObjectAnimator anim = (ObjectAnimator) convertView.getTag();
            if (mAnimate && anim == null) {
                convertView.setTranslationX(mScreenWidth);
                ObjectAnimator newAnim = ObjectAnimator.ofFloat(convertView, "TranslationX", mScreenWidth, 0.0f);
                newAnim.setInterpolator(new DecelerateInterpolator());
                newAnim.setDuration(300);
                // Rows are staggered by their place on screen; for example, position 5 with first
                // visible position 2 starts after 3 * 35 = 105 ms. While the list has no children
                // yet, the offset is 0.
                int relativePosition = mListView.getFirstVisiblePosition() <= 0 && mListView.getChildAt(0) == null ? 0 : position - mListView.getFirstVisiblePosition();
                newAnim.setStartDelay(relativePosition * 35);
                newAnim.start();
                convertView.setTag(newAnim);
            } else if (anim != null) {
                //Finish the animation of a reused view
                anim.end();
            }

            return convertView;
        }
    }
}
