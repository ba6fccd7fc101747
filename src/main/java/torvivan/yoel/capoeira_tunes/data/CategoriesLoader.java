/*
 * Loads all song categories on a background thread from the shared LoaderNotifierDataProvider
 * instance, which this loader registers with when built and leaves on reset. Starting forces a
 * load only if nothing has been delivered yet or a content change was flagged.
 */
package torvivan.yoel.capoeira_tunes.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

public class CategoriesLoader extends AsyncTaskLoader<List<Category>> {
    /**
     * Set after the first delivery, so later starts reuse the result unless the content changed.
     */
    boolean mAlreadyDelivered = false;

    public CategoriesLoader(Context context) {
        super(context);
        LoaderNotifierDataProvider.getInstance().addCategoriesLoader(this);
    }

    @Override
    public List<Category> loadInBackground() {
        List<Category> all = LoaderNotifierDataProvider.getInstance().getAllCategories();

        // Return a copy, so the original list is left untouched
        return new ArrayList<>(all);
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged() || !mAlreadyDelivered) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        LoaderNotifierDataProvider.getInstance().removeCategoriesLoader(this);
    }

    @Override
    public void deliverResult(List<Category> data) {
        // Drops results that arrive after a reset or stop.
        if (isReset() || !isStarted()) {
            // The loader is reset or not started; ignore the results
            return;
        }

        super.deliverResult(data);
        mAlreadyDelivered = true;
    }
}
