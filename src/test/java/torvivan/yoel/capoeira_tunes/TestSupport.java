package torvivan.yoel.capoeira_tunes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import torvivan.yoel.capoeira_tunes.add_song_activity.LyricsSectionFragment;
import torvivan.yoel.capoeira_tunes.add_song_activity.SongMetadataSectionFragment;
import torvivan.yoel.capoeira_tunes.add_song_activity.TranslationSectionFragment;
import torvivan.yoel.capoeira_tunes.data.DbDataProvider;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.ObjectWithId;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;
import torvivan.yoel.capoeira_tunes.home_activity.SongsInCategoryFragment;
import torvivan.yoel.capoeira_tunes.home_activity.SongsInFilterFragment;

/**
 * Resets the app's static singletons between tests, starts activities as Android does and waits
 * for work on real threads (loaders, AsyncTasks) while the main looper runs.
 */
public final class TestSupport {
    private TestSupport() {}

    public static void resetSingletons() throws Exception {
        set(LoaderNotifierDataProvider.class, "INSTANCE", null);
        set(DbDataProvider.class, "INSTANCE", null);
        set(DbDataProvider.class, "INSTANCE_CONTEXT", null);
        set(WelcomeActivity.class, "mExecuter", null);
        for (String field : new String[] {"songName", "songYoutube", "songFilters"}) {
            set(SongMetadataSectionFragment.class, field, null);
        }
        set(LyricsSectionFragment.class, "songLyrics", null);
        set(TranslationSectionFragment.class, "songTranslation", null);
        ((Map<?, ?>) get(ObjectWithId.class, "factories")).clear();
        ((Map<?, ?>) get(SongsInFilterFragment.class, "listPosition")).clear();
        AllSongsActivity.updateSongsTranslation = false;
        AllSongsActivity.updateSongsYoutubeLink = false;
        AllSongsActivity.addProSongs = false;
    }

    /** The saved state as a new process reads it: through a parcel, with every static reset. */
    public static Bundle afterProcessDeath(Bundle state) throws Exception {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        read.setClassLoader(TestSupport.class.getClassLoader());
        resetSingletons();
        return read;
    }

    /** Brings an activity back from its saved state as Android does. */
    public static <T extends Activity> ActivityController<T> restore(Class<T> activity, Intent intent,
            Bundle state) {
        return Robolectric.buildActivity(activity, intent).create(state).start()
                .restoreInstanceState(state).postCreate(state).resume().visible();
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

    /** Creates the intent's activity, and starts it unless it finished while being created. */
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    /**
     * Starts the manifest's launcher activity; on a first run goes through the welcome slides and
     * presses the last slide's button. Returns the home screen once its shown tab lists songs.
     */
    public static AllSongsActivity launchApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = start(context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName())).get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            WelcomeActivity welcome = TestSupport.<WelcomeActivity>start(next).get();
            ViewPager slides = (ViewPager) welcome.findViewById(R.id.pager);
            slides.setCurrentItem(slides.getAdapter().getCount() - 1);
            waitFor(() -> welcome.findViewById(R.id.continue_to_app) != null);
            welcome.findViewById(R.id.continue_to_app).performClick();
            waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
            activity = start(shadowOf(welcome).getNextStartedActivity()).get();
        }
        AllSongsActivity home = (AllSongsActivity) activity;
        waitFor(() -> shownSongs(home) != null && shownSongs(home).getCount() > 0
                && !shownSongs(home).getItem(0).toString().equals(home.getString(R.string.loading_songs)));
        return home;
    }

    /** The songs list of the home screen's shown filter tab, or null while none is shown. */
    public static ListAdapter shownSongs(FragmentActivity home) {
        ListFragment tab = shownTab(home);
        return tab == null ? null : tab.getListAdapter();
    }

    /** The home screen's shown filter tab, or null while none is shown. */
    public static ListFragment shownTab(FragmentActivity home) {
        SongsInCategoryFragment category = (SongsInCategoryFragment)
                home.getSupportFragmentManager().findFragmentById(R.id.songs_in_category);
        ViewPager tabs = (ViewPager) home.findViewById(R.id.pager);
        if (category == null || tabs == null || tabs.getAdapter() == null) {
            return null;
        }
        return (ListFragment) category.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + tabs.getCurrentItem());
    }

    /** The names the home screen's action-bar list shows, in order. */
    public static List<String> shownCategories(AllSongsActivity home) throws Exception {
        Adapter adapter = (Adapter) field(AllSongsActivity.class, "mActionBarAdapter").get(home);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }
}
