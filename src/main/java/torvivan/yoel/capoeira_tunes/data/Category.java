package torvivan.yoel.capoeira_tunes.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a category of songs
 *
 */
public class Category extends ObjectWithId implements Comparable<Category> {
    private String mName;
    private Filter mDefaultFilter;
    private List<Filter> mFilters;
    private boolean mIsSystem;

    /**
     * Creates a new category with the given name, without setting an ID
     * @param name the category name
     */
    public Category(String name) {
        // -1 is the "no id" marker, so an id of -1 can never be set through a constructor.
        this(-1, name);
    }

    /**
     * Creates a new category with the given name and ID
     * @param id the category's ID.
     * @param name the category's name.
     */
    public Category(long id, String name) {
        setName(name);
        setIsSystemCategory(false);
        mFilters = new ArrayList<>();
        if (id != -1) {
            // Only set a real id; -1 means no id was given
            setId(id);
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public void addFilter(Filter filter) {
        for (Filter f : mFilters) {
            // Names must be unique within a category. A duplicate is ignored silently, and its
            // category is not changed.
            if (f.getName().equals(filter.getName())) {
                // Termination condition: if a filter with the same name exists, return without
                // adding the new filter
                return;
            }
        }
        mFilters.add(filter);
        // Set the category of the filter as this category
        filter.setCategory(this);
    }

    /**
     * This is the live list. Adding to it directly skips the duplicate-name check and the category
     * back-reference.
     */
    public List<Filter> getFilters() {
        return mFilters;
    }

    public void clearFilters() {
        // The default filter is left unchanged.
        mFilters.clear();
    }

    public String getName() { return mName; }

    public Filter getDefaultFilter() {
        return mDefaultFilter;
    }

    /**
     * Sets whether the category is a system category (category that is part of the app)
     * @param isSystemCategory whether this category is a system category.
     */
    public void setIsSystemCategory(boolean isSystemCategory) {
        mIsSystem = isSystemCategory;
    }

    /**
     * Gets the system category status of this category
     * @return whether this category is a system category.
     */
    public boolean isSystemCategory() {
        return mIsSystem;
    }

    /**
     * Sets the filter to use by default when the user is filtering this category
     *
     * @param filter the default filter to set for this category.
     */
    public void setDefaultFilter(Filter filter) {
        // Null is allowed and clears the default. Membership is checked with indexOf, so it
        // depends on Filter.equals.
        if ((filter != null) && (mFilters.indexOf(filter) == -1)) {
            throw new IllegalArgumentException("filter must be contained in the category's filters");
        }
        mDefaultFilter = filter;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Category)) {
            return false;
        }
        Category other = (Category)o;
        // Equality and hashCode use only the name, ignoring the id and system flag. The name must
        // be non-null here.
        return getName().equals(other.getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public int compareTo(Category another) {
        // System categories sort before user ones, then by name, so a system "Zebra" precedes a
        // user "Angola".
        if (mIsSystem != another.mIsSystem) {
            // System categories come first
            return mIsSystem ? -1 : 1;
        } else {
            return getName().compareTo(another.getName());
        }
    }
}
