/*
 * Shows the non-system categories as expandable groups, with their filters as checkable children,
 * and loads the categories through a loader started when the view is constructed. Check state is a
 * Boolean matrix indexed [group][child] and held by the adapter. Clicking a child flips its cell,
 * redraws the list and reports the filter and its new state to the listener. The adapter exists
 * only after the load finishes, so setChecked and setCheckedFilters park their argument in a
 * pending field until onLoadFinished applies it. Saved state carries only the matrix, and the
 * loader is destroyed when the view is detached.
 */
package torvivan.yoel.capoeira_tunes;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.data.CategoriesLoader;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.Filter;

/**
 * List view that displays categories and their content in an expandable list view.
 */
public class ExpandableCategoriesListView extends ExpandableListView implements
                LoaderManager.LoaderCallbacks<List<Category>> {
    
    /**
     * Parcelable state that carries the check matrix across recreation; it has one row per
     * category, and rows can differ in length.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        
        Boolean[][] mChecked;
        
        SavedState(Parcelable superState, Boolean[][] checked) {
            super(superState);
            mChecked = checked;
        }
        
        /**
         * Reads in the same order writeToParcel writes: the superclass state first, then the
         * matrix.
         */
        private SavedState(Parcel in) {
            super(in);
            // readArray gives plain Object arrays, so each row is copied into a Boolean array.
            Object[] rows = in.readArray(Boolean[].class.getClassLoader());
            mChecked = new Boolean[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                mChecked[i] = Arrays.copyOf((Object[]) rows[i], ((Object[]) rows[i]).length, Boolean[].class);
            }
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // writeArray stores each row as a nested array, which the reading constructor turns
            // back into Boolean rows.
            out.writeArray(mChecked);
        }
        
        public Boolean[][] getChecked() {
            return mChecked;
        }
    }
    
    /**
     * Adapter built from maps: each group and child map keeps its display name under NAME and its
     * domain object under OBJECT. The layouts bind the name, and getChildFilter reads the object
     * back.
     */
    private static class CategoriesAdapter extends SimpleExpandableListAdapter {
        static final String NAME = "NAME";
        
        static final String OBJECT = "OBJECT";
        
        /**
         * Builds the groups in list order, so group i is category i and child j of group i is that
         * category's j-th filter, which is the indexing the check matrix uses. Example: categories
         * with 3 and 0 filters give child lists of sizes 3 and 0.
         */
        public static CategoriesAdapter newInstance(Context context, List<Category> categories) {
            List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
            List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
            
            for (Category c : categories) {
                Map<String, Object> curGroupMap = new HashMap<String, Object>();
                groupData.add(curGroupMap);
                curGroupMap.put(NAME, c.getName());
                curGroupMap.put(OBJECT, c);
                
                List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
                childData.add(children);
                for (Filter f : c.getFilters()) {
                    Map<String, Object> curChildMap = new HashMap<String, Object>();
                    children.add(curChildMap);
                    curChildMap.put(NAME, f.getName());
                    curChildMap.put(OBJECT, f);
                }
            }
            
            // Groups use the platform one-line layout; children use a layout whose R.id.text view
            // is cast to CheckedTextView in getChildView.
            return new CategoriesAdapter(context, groupData,
                    android.R.layout.simple_expandable_list_item_1, new String[] { NAME },
                    new int[] { android.R.id.text1 }, childData,
                    R.layout.expandable_categories_list_filters, new String[] { NAME },
                    new int[] { R.id.text });
        }
        
        Boolean[][] mChecked;
        
        public CategoriesAdapter(Context context,
                List<Map<String, Object>> groupData,
                int groupLayout, String[] groupFrom, int[] groupTo,
                List<List<Map<String, Object>>> childData, int childLayout, String[] childFrom,
                int[] childTo) {
            super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
                    childFrom,
                    childTo);
            
            // Every cell starts false, and each row is sized to its group's child count, so the
            // matrix shape matches the data.
            mChecked = new Boolean[childData.size()][];
            for (int i = 0; i < childData.size(); i++) {
                mChecked[i] = new Boolean[childData.get(i).size()];
                for (int j = 0; j < childData.get(i).size(); j++)
                    mChecked[i][j] = false;
            }
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            
            // A recycled view may still show an old check mark, so the mark is set from the matrix
            // on every bind.
            View res = super.getChildView(groupPosition, childPosition, isLastChild, convertView,
                    parent);
            ((CheckedTextView) res.findViewById(R.id.text)).setChecked(mChecked[groupPosition][childPosition]);
            return res;
        }
        
        public void onChildClick(int groupPosition, int childPosition) {
            // notifyDataSetChanged rebinds the visible children, so the toggled mark appears at
            // once.
            mChecked[groupPosition][childPosition] = !mChecked[groupPosition][childPosition];
            notifyDataSetChanged();
        }
        
        public Boolean[][] getChecked() {
            return mChecked;
        }
        
        /**
         * The matrix is used as given, and getChildView indexes it directly, so it needs one row
         * per group and one cell per child. Invalidating makes the list rebuild its views.
         */
        public void setChecked(Boolean[][] checked) {
            if (checked == null) {
                throw new IllegalArgumentException("checked must be not null");
            }
            
            mChecked = checked;
            notifyDataSetInvalidated();
        }
        
        /**
         * getChild returns a child map built in newInstance, which is a HashMap, hence the cast.
         */
        @SuppressWarnings("unchecked")
        public Filter getChildFilter(int groupPosition, int childPosition) {
            return (Filter) ((HashMap<String, Object>) getChild(groupPosition, childPosition)).get(
                    OBJECT);
        }
    }
    
    /**
     * Called when a filter is checked or unchecked.
     */
    public static interface OnCheckedChangeListener {
        void onCheckedChanged(Filter f, boolean checked);
    }
    
    private FragmentActivity mActivity;
    /**
     * Pending values kept only while no adapter exists; onLoadFinished applies one of them and
     * clears both.
     */
    private Boolean[][] mChecked = null;
    private Set<Filter> mCheckedFilters = null;
    private OnCheckedChangeListener mListener = null;
    private SingleLoaderManager mSingleLoaderManager;
    
    public ExpandableCategoriesListView(Context context) {
        super(context);
        init(context);
    }
    
    public ExpandableCategoriesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public ExpandableCategoriesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * The context is cast to FragmentActivity, so the view needs such an activity as its context.
     * The loader is started with no saved bundle, so each instance draws a fresh id.
     */
    public void init(Context context) {
        mActivity = (FragmentActivity) context;
        
        // Each view instance asks for a new loader id, so several of these views in one activity
        // do not share a loader. It is destroyed when the view leaves its window.
        mSingleLoaderManager = new SingleLoaderManager(mActivity);
        mSingleLoaderManager.initLoader(null, this);
        
        // The listener gets the cell value read after the toggle, that is, the new state.
        // Returning true marks the click as handled.
        setOnChildClickListener(new OnChildClickListener() {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition,
                    long id) {
                
                CategoriesAdapter adapter = (CategoriesAdapter) getExpandableListAdapter();
                adapter.onChildClick(groupPosition, childPosition);
                
                if (mListener != null) {
                    mListener.onCheckedChanged(adapter.getChildFilter(groupPosition, childPosition),
                            adapter.getChecked()[groupPosition][childPosition]);
                }
                
                return true;
            }
        });
        
        // Rows take focus instead of their inner views.
        setItemsCanFocus(false);
        setChoiceMode(CHOICE_MODE_MULTIPLE);
        
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }
    
    @Override
    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
        return new CategoriesLoader(mActivity);
    }
    
    @Override
    public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
        // System categories are dropped, and the order of the rest becomes the group order that
        // any pending matrix refers to.
        List<Category> categories = new ArrayList<Category>();
        for (Category c : data) {
            if (!c.isSystemCategory()) {
                categories.add(c);
            }
        }
        
        // Each load builds a new adapter whose cells are all false. Checks survive a reload only
        // when a pending value is waiting to be applied.
        CategoriesAdapter adapter = CategoriesAdapter.newInstance(mActivity, categories);
        setAdapter(adapter);
        
        // A pending filter set is preferred because it matches by Filter rather than by position.
        // Both pending fields are cleared either way.
        if (mCheckedFilters != null) {
            setCheckedFilters(mCheckedFilters);
            mChecked = null;
            mCheckedFilters = null;
        } else if (mChecked != null) {
            setChecked(mChecked);
            mChecked = null;
            mCheckedFilters = null;
        }
    }
    
    @Override
    public void onLoaderReset(Loader<List<Category>> loader) {
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the loader registered under this view's id in the activity's loader manager.
        mSingleLoaderManager.destroyLoader();
    }
    
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only check state is saved; the categories themselves come back through the loader.
        // Before the first load there is no adapter, and a pending matrix, if any, is saved.
        CategoriesAdapter adapter = (CategoriesAdapter) getExpandableListAdapter();
        Boolean[][] checked = (adapter != null) ? adapter.getChecked() : mChecked;
        // When there is no matrix, plain superclass state is returned, and restoring it takes the
        // non-SavedState branch.
        return (checked != null) ? new SavedState(superState, checked) : superState;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            
            // If the adapter does not exist yet, setChecked parks the matrix until onLoadFinished.
            setChecked(ss.getChecked());
        }
    }
    
    /**
     * With an adapter, the matrix goes to it and the pending copy is cleared; without one, it
     * becomes the pending value.
     */
    public void setChecked(Boolean[][] checked) {
        CategoriesAdapter adapter = (CategoriesAdapter) getExpandableListAdapter();
        if (adapter != null) {
            adapter.setChecked(checked);
            mChecked = null;
        } else {
            mChecked = checked;
        }
    }
    
    /**
     * Returns null before the first load, and an empty set when nothing is checked. Filters are
     * collected into a HashSet, so duplicates are merged by Filter equality.
     */
    public Set<Filter> getCheckedFilters() {
        Set<Filter> filters = new HashSet<Filter>();
        CategoriesAdapter adapter = (CategoriesAdapter) getExpandableListAdapter();
        
        if (adapter != null) {
            Boolean[][] checked = adapter.getChecked();
            for (int i = 0; i < checked.length; i++) {
                for (int j = 0; j < checked[i].length; j++) {
                    if (checked[i][j]) {
                        filters.add(adapter.getChildFilter(i, j));
                    }
                }
            }
        } else {
            filters = null;
        }
        
        return filters;
    }
    
    /**
     * Each cell is checked when its Filter is in the set, and filters in the set that are absent
     * from the data are ignored. Example: the set {a} with group 0 holding [a, b] gives row [true,
     * false]. With an adapter present the set must be non-null; without one it is stored as given.
     */
    public void setCheckedFilters(Set<Filter> checkedFilters) {
        CategoriesAdapter adapter = (CategoriesAdapter) getExpandableListAdapter();
        
        if (adapter != null) {
            Boolean[][] checked = new Boolean[adapter.getGroupCount()][];
            for (int i = 0; i < checked.length; i++) {
                checked[i] = new Boolean[adapter.getChildrenCount(i)];
                for (int j = 0; j < checked[i].length; j++) {
                    checked[i][j] = checkedFilters.contains(adapter.getChildFilter(i, j));
                }
            }
            
            setChecked(checked);
        } else {
            mCheckedFilters = checkedFilters;
        }
    }
    
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }
}
