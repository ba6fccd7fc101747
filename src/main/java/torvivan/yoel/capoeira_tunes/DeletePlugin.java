package torvivan.yoel.capoeira_tunes;

import java.util.List;

import torvivan.yoel.capoeira_tunes.data.DataProvider;

/**
 * Abstract base class for a plugin handling the action of deleting objects
 */
public abstract class DeletePlugin implements ListContextMenu.Plugin {
	
	@Override
	public int getMenuResourceId() {
		return R.menu.delete;
	}
	
	@Override
	public int onActionItemClicked(int action, List<?> checkedObjects) {
		// -1 is returned for any action other than delete.
		int res = -1;
		
		if (action == R.id.action_delete) {
			res = R.string.plugin_failure;
			try {
				delete(checkedObjects);
				// The plural text is used when more than one object was deleted. On
				// DataIOException the failure text stays.
				res = (checkedObjects.size() > 1 ? R.string.delete_plugin_success_plural :
					R.string.delete_plugin_success);
			} catch (DataProvider.DataIOException e) {
				// Default message already set
			}
		}
		
		return res;
	}
	
	/**
	 * Handle the deletion of the checked objects
	 * 
	 * @param checkedObjects the checked objects
	 * @throws DataProvider.DataIOException on error
	 */
	protected abstract void delete(List<?> checkedObjects) throws DataProvider.DataIOException;
}
