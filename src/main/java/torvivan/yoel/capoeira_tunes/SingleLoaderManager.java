/*
 * Keeps one loader in the activity's support LoaderManager under an id from LoaderId, so several
 * owners in one activity use distinct ids. saveLoader stores the id in a Bundle, and initLoader
 * reads it back so a recreated owner uses the same id. destroyLoader uses the stored id, which is
 * -1 until initLoader runs.
 */
package torvivan.yoel.capoeira_tunes;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import torvivan.yoel.capoeira_tunes.data.LoaderId;

/**
 * Manages a single loader.
 */
public class SingleLoaderManager {
    
    private static final String KEY_LOADER_ID = "loader_id";
    
    private FragmentActivity mActivity;
    private int mLoaderId;
    
    public SingleLoaderManager(FragmentActivity activity) {
        mActivity = activity;
        mLoaderId = -1;
    }
    
    public void initLoader(Bundle savedInstanceState, LoaderManager.LoaderCallbacks<?> callbacks) {
        // A new id is drawn even when a saved one then replaces it.
        mLoaderId = LoaderId.getUniqueLoaderId();
        if (savedInstanceState != null) {
            mLoaderId = savedInstanceState.getInt(KEY_LOADER_ID, mLoaderId);
        }
        
        // LoaderManager reuses an existing loader with this id instead of creating another.
        mActivity.getSupportLoaderManager().initLoader(mLoaderId, null, callbacks);
    }
    
    public void saveLoader(Bundle outState) {
        outState.putInt(KEY_LOADER_ID, mLoaderId);
    }
    
    public void destroyLoader() {
        mActivity.getSupportLoaderManager().destroyLoader(mLoaderId);
    }
}
