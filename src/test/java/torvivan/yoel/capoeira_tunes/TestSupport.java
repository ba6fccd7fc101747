package torvivan.yoel.capoeira_tunes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import torvivan.yoel.capoeira_tunes.data.DbDataProvider;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.ObjectWithId;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;
import torvivan.yoel.capoeira_tunes.home_activity.SongsInFilterFragment;

/**
 * Resets the app's static singletons between tests, and waits for work on real threads (loaders,
 * AsyncTasks) while the main looper runs.
 */
public final class TestSupport {
    private TestSupport() {}

    public static void resetSingletons() throws Exception {
        set(LoaderNotifierDataProvider.class, "INSTANCE", null);
        set(DbDataProvider.class, "INSTANCE", null);
        set(DbDataProvider.class, "INSTANCE_CONTEXT", null);
        set(WelcomeActivity.class, "mExecuter", null);
        ((Map<?, ?>) get(ObjectWithId.class, "factories")).clear();
        ((Map<?, ?>) get(SongsInFilterFragment.class, "listPosition")).clear();
        AllSongsActivity.updateSongsTranslation = false;
        AllSongsActivity.updateSongsYoutubeLink = false;
        AllSongsActivity.addProSongs = false;
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }
}
