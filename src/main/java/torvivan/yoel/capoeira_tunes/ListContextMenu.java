package torvivan.yoel.capoeira_tunes;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for a list that has context menu upon long press.
 */
public class ListContextMenu implements AbsListView.MultiChoiceModeListener {
    /**
     * Plugin for the context menu.
     */
    public interface Plugin {
        /**
         * Get the menu items ID.
         * 
         * @return The menu ID.
         */
        public int getMenuResourceId();
        
        /**
         * Called when an item is pressed.
         * 
         * @param id The items ID.
         * @param checked List of checked items.
         * @return -1 if id is not relevant, or a message saying whether the action is performed
         *         successfully. If the message is R.string.plugin_success_no_toast no toast will be
         *         displayed.
         */
        public int onActionItemClicked(int id, List<? extends Object> checked);
    }
    
    /**
     * The mode reference is static, so this finishes the last action mode opened by any instance.
     */
    public static void close() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
    
    /**
     * Shared by all instances; cleared in onDestroyActionMode.
     */
    private static ActionMode actionMode = null;
    private ListView mList;
    
    private List<Plugin> mPlugins;
    
    public ListContextMenu(ListView list) {
        mList = list;
        mPlugins = new ArrayList<ListContextMenu.Plugin>();
    }
    
    public void addPlugin(Plugin plugin) {
        mPlugins.add(plugin);
    }
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        
        MenuInflater inflater = mode.getMenuInflater();
        // Every plugin's menu is inflated into the same menu, in the order the plugins were added.
        for (Plugin plugin : mPlugins) {
            inflater.inflate(plugin.getMenuResourceId(), menu);
        }
        
        return true;
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;
        
        // The array can keep entries whose value is false for items that were unchecked, so only
        // true values are collected.
        SparseBooleanArray checkedPositions = mList.getCheckedItemPositions();
        List<Object> checkedItems = new ArrayList<Object>();
        for (int i = 0; i < checkedPositions.size(); i++) {
            if (checkedPositions.valueAt(i)) {
                checkedItems.add(mList.getAdapter().getItem(checkedPositions.keyAt(i)));
            }
        }
        
        // The first plugin returning anything other than -1 handles the item and ends the mode;
        // later plugins are not asked.
        for (Plugin plugin : mPlugins) {
            int successMsgId = plugin.onActionItemClicked(item.getItemId(), checkedItems);
            
            if (successMsgId != -1) {
                if (successMsgId != R.string.plugin_success_no_toast) {
                    Toast.makeText(mList.getContext(), successMsgId, Toast.LENGTH_SHORT).show();
                }
                handled = true;
                mode.finish();
                break;
            }
        }
        
        return handled;
    }
    
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
            boolean checked) {
        String selectedStr = mList.getContext().getResources().getString(R.string.selected);
        // For example, three checked items give "3 " followed by the selected string.
        mode.setTitle(mList.getCheckedItemCount() + " " + selectedStr);
    }
    
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false tells the framework the menu was not changed.
        return false;
    }
    
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
    }
}
