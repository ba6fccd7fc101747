package torvivan.yoel.capoeira_tunes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import torvivan.yoel.capoeira_tunes.home_activity.SongsInCategoryFragment;

/**
 * Starts the app as Android does: the manifest's launcher activity, through the welcome slides on a
 * first run, then prints what the home screen shows. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(launch);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            System.out.println("First run: " + next.getComponent().getShortClassName());
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            ViewPager slides = (ViewPager) welcome.findViewById(R.id.pager);
            slides.setCurrentItem(slides.getAdapter().getCount() - 1);
            TestSupport.waitFor(() -> welcome.findViewById(R.id.continue_to_app) != null);
            welcome.findViewById(R.id.continue_to_app).performClick();
            TestSupport.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
            activity = start(shadowOf(welcome).getNextStartedActivity());
        }
        final Activity home = activity;
        System.out.println("Home screen: " + home.getLocalClassName());
        ActionBar actionBar = home.getActionBar();
        TestSupport.waitFor(() -> actionBar.getNavigationItemCount() > 0
                && home.findViewById(R.id.pager) != null
                && shownSongs(home) != null && shownSongs(home).getCount() > 0
                && !shownSongs(home).getItem(0).toString().equals(home.getString(R.string.loading_songs)));
        System.out.println("Categories:");
        SpinnerAdapter categories = navigationAdapter(home);
        for (int i = 0; i < categories.getCount(); i++) {
            System.out.println((i == actionBar.getSelectedNavigationIndex() ? "  * " : "    ")
                    + categories.getItem(i));
        }
        ViewPager tabs = (ViewPager) home.findViewById(R.id.pager);
        System.out.println("Filter tabs:");
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            System.out.println((i == tabs.getCurrentItem() ? "  * " : "    ")
                    + tabs.getAdapter().getPageTitle(i));
        }
        System.out.println("Songs:");
        ListAdapter songs = shownSongs(home);
        for (int i = 0; i < songs.getCount(); i++) {
            android.view.View row = songs.getView(i, null, null);
            System.out.println("    " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " -- " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }

    /** Creates the intent's activity, and starts it unless it finished while being created. */
    private static Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    private static ListAdapter shownSongs(Activity home) {
        SongsInCategoryFragment category = (SongsInCategoryFragment)
                ((android.support.v4.app.FragmentActivity) home).getSupportFragmentManager()
                        .findFragmentById(R.id.songs_in_category);
        ViewPager tabs = (ViewPager) home.findViewById(R.id.pager);
        if (category == null || tabs == null || tabs.getAdapter() == null) {
            return null;
        }
        ListFragment tab = (ListFragment) category.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + tabs.getCurrentItem());
        return tab == null ? null : tab.getListAdapter();
    }

    private static SpinnerAdapter navigationAdapter(Activity home) throws Exception {
        Field field = home.getClass().getDeclaredField("mActionBarAdapter");
        field.setAccessible(true);
        return (SpinnerAdapter) field.get(home);
    }
}
