/*
 * Drives the first-run welcome flow and the tutorial replay through Robolectric. The first test
 * launches the home activity, follows its redirect to WelcomeActivity, and holds
 * DbDataProvider.dbLock while it checks the slides and the back button. After releasing the lock,
 * it moves to the last slide, waits for the continue button and checks the categories and songs
 * that were filled. The second test starts from an app that is already filled and opens the slides
 * from the menu. It checks that no executor was set up and that the song count has not changed.
 */
package torvivan.yoel.capoeira_tunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.DbDataProvider;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that singleton state left by earlier tests does not carry
        // over.
        TestSupport.resetSingletons();
    }

    @Test
    public void firstRunShowsSlidesWhileFillingDataThenOpensHome() throws Exception {
        // A MAIN intent with an explicit component imitates a launcher start; on a first run the
        // home activity finishes at once and starts the welcome screen.
        AllSongsActivity launcher = TestSupport.<AllSongsActivity>start(
                new Intent(Intent.ACTION_MAIN).setClassName("torvivan.yoel.capoeira_tunes",
                        AllSongsActivity.class.getName())).get();
        assertTrue(launcher.isFinishing());
        Intent welcomeIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        WelcomeActivity welcome;
        ViewPager slides;
        String[] texts;
        // While the database is held, the data is still being filled
        synchronized (DbDataProvider.dbLock) {
            // The activity is started inside the lock, so the filling it starts cannot get past
            // the database lock until this block ends.
            welcome = TestSupport.<WelcomeActivity>start(welcomeIntent).get();
            slides = (ViewPager) welcome.findViewById(R.id.pager);
            texts = welcome.getResources().getStringArray(R.array.welcome_slide_text);
            // There is one page for each entry of welcome_slide_text, and page 0 shows text 0 with
            // the welcome_0 drawable.
            assertEquals(texts.length, slides.getAdapter().getCount());
            assertEquals(texts[0], ((TextView) slides.getChildAt(0).findViewById(R.id.slide_text)).getText());
            assertEquals(R.drawable.welcome_0, shadowOf(((ImageView) slides.getChildAt(0)
                    .findViewById(R.id.slide_image)).getDrawable()).getCreatedFromResId());

            // Back steps back a slide; on the first one it stays while the data is being filled
            slides.setCurrentItem(1);
            welcome.onBackPressed();
            assertEquals(0, slides.getCurrentItem());
            welcome.onBackPressed();
            assertFalse(welcome.isFinishing());
        }

        // Leaving the synchronized block frees dbLock so the filling can finish; the continue
        // button is looked for on the last slide.
        slides.setCurrentItem(texts.length - 1);
        // The button is polled for rather than read at once, because it may appear only after the
        // released filling completes.
        TestSupport.waitFor(() -> welcome.findViewById(R.id.continue_to_app) != null);
        welcome.findViewById(R.id.continue_to_app).performClick();
        // The home activity may start some time after the click, so the test polls with peek,
        // which leaves the intent in place for getNextStartedActivity below to take.
        TestSupport.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(AllSongsActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        List<String> names = new ArrayList<>();
        for (Category category : LoaderNotifierDataProvider.getInstance().getAllCategories()) {
            names.add(category.getName());
        }
        // The filled data holds exactly three categories in this order, with All as the system
        // category, and five songs.
        assertEquals(Arrays.asList("All", "Song type", "Toque"), names);
        assertTrue(LoaderNotifierDataProvider.getInstance().getAllCategories().get(0).isSystemCategory());
        assertEquals(5, LoaderNotifierDataProvider.getInstance().getAllSongs().size());
    }

    @Test
    public void tutorialShowsSlidesAgainWithoutFillingTwice() throws Exception {
        // launchApp returns a home screen whose data is already filled, so the tutorial path must
        // not fill it again.
        AllSongsActivity home = TestSupport.launchApp();
        int songs = LoaderNotifierDataProvider.getInstance().getAllSongs().size();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_tutorial));
        Intent tutorial = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), tutorial.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, tutorial).setup().get();
        // A null mExecuter means that the tutorial run set up no executor for filling.
        assertNull(TestSupport.get(WelcomeActivity.class, "mExecuter"));
        ViewPager slides = (ViewPager) welcome.findViewById(R.id.pager);
        slides.setCurrentItem(slides.getAdapter().getCount() - 1);
        TestSupport.waitFor(() -> welcome.findViewById(R.id.continue_to_app) != null);
        welcome.findViewById(R.id.continue_to_app).performClick();
        assertEquals(AllSongsActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // The song count is the same as before the tutorial, so the data was not filled a second
        // time.
        assertEquals(songs, LoaderNotifierDataProvider.getInstance().getAllSongs().size());
    }
}
