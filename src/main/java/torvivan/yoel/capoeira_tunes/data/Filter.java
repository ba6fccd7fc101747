/*
 * Represents a filter with a name and an optional category. Equality and hashing use only the name
 * and category, and the optional numeric id is registered through the inherited per-class
 * registry.
 */
package torvivan.yoel.capoeira_tunes.data;

public class Filter extends ObjectWithId {
	private String mName;
	private Category mCategory = null;
	
	public Filter(String name)
	{
		this(-1, name);
	}
	
	public Filter(long id, String name)
	{
		mName = name;
		// -1 means no id yet, so such a filter is never registered and getId keeps returning -1.
		if (id != -1) {
			setId(id);
		}
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	public Category getCategory()
	{
		return mCategory;
	}
	
	public void setCategory(Category category)
	{
		mCategory = category;
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof Filter)
		{
			Filter other = (Filter) o;
			// Two filters match only when the names are equal and the categories are either both
			// null or equal. Ids are ignored.
			if (mName.equals(other.mName) &&
					((mCategory != null && mCategory.equals(other.mCategory)) ||
					 	(mCategory == null && other.mCategory == null))) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode()
	{
		return mName.hashCode() + (mCategory != null ? mCategory.hashCode() : 0);
	}
}
