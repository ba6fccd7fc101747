package torvivan.yoel.capoeira_tunes.data;

/**
 * Class that generates unique IDs for each Loader.
 */
public class LoaderId
{
	private static int uniqueLoaderId = 0;
	
	/**
	 * The first id is 1. Synchronized so concurrent callers never get the same id.
	 */
	public synchronized static int getUniqueLoaderId()
	{
		return ++uniqueLoaderId;
	}
}
