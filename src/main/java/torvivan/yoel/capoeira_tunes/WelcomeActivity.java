/*
 * Shows a swipeable series of intro slides. When no categories are stored yet, it also starts
 * loading the category and song records. The button on the last slide waits for that load if
 * needed, then opens AllSongsActivity and closes this screen. ScreenSlidePagerAdapter makes one
 * fragment per entry of the slide text array: image slides for every entry but the last, and a
 * button slide for the last. The static mExecuter is shared by onCreate, the back handler and the
 * click listener; it survives re-creation and is cleared only by the finish callback.
 */
package torvivan.yoel.capoeira_tunes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;

import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

public class WelcomeActivity extends FragmentActivity {
    private ViewPager mPagerView;
    private PagerAdapter mPagerAdapter;
    /**
     * Static so that a load started by an earlier instance is still seen after re-creation; null
     * means there is nothing to wait for. Only onCreate sets it, and only the finisher in
     * FinishExecutionClickListener clears it.
     */
    private static DialogUtils.Executer mExecuter;

    /**
     * Plain slide whose text and image resource id come from the argument bundle that
     * ScreenSlidePagerAdapter.getItem builds; both keys must be present.
     */
    public static class WelcomeSlideFragment extends Fragment {
        private final static String KEY_SLIDE_TEXT = "slide_text";
        private final static String KEY_SLIDE_IMAGE_RES_ID = "slide_image_res_id";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View res = inflater.inflate(R.layout.fragment_welcome_slide,
                    container, false);
            String slideText = getArguments().getString(KEY_SLIDE_TEXT);
            TextView slideTextView = (TextView)res.findViewById(R.id.slide_text);
            slideTextView.setText(slideText);
            ImageView slideImageView = (ImageView)res.findViewById(R.id.slide_image);
            slideImageView.setImageResource(getArguments().getInt(KEY_SLIDE_IMAGE_RES_ID));
            return res;
        }
    }

    /**
     * Final slide: text plus the continue button, whose clicks go to a UI-less listener fragment
     * that the FragmentManager finds by tag.
     */
    public static class WelcomeLastSlideFragment extends Fragment {
        private final static String KEY_SLIDE_TEXT = "slide_text";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            final View res = inflater.inflate(R.layout.fragment_welcome_last_slide,
                    container, false);
            String slideText = getArguments().getString(KEY_SLIDE_TEXT);
            TextView slideTextView = (TextView)res.findViewById(R.id.slide_text);
            slideTextView.setText(slideText);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            String fragTag = "FinishExecutionClickListener";
            FinishExecutionClickListener frag = (FinishExecutionClickListener)
                    fragmentManager.findFragmentByTag(fragTag);
            // If frag is null, then this is the first activation, otherwise its an
            // activity re-creation, i.e: screen rotation. Need to know because each
            // activity should have a single listener.
            if (frag == null) {
                frag = new FinishExecutionClickListener();
                FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
                tr.add(frag, fragTag);
                tr.commit();
            }
            Button continueToApp = (Button)res.findViewById(R.id.continue_to_app);
            continueToApp.setOnClickListener(frag);
            return res;
        }

        /**
         * Retained so the same listener instance is found by tag after re-creation, instead of a
         * second one being added.
         */
        public static class FinishExecutionClickListener extends Fragment
                implements View.OnClickListener {
            // On Activity re-creation, this Fragment won't reach onDestroy(),
            // so we will get residue functionality here.
            public FinishExecutionClickListener() {
                setRetainInstance(true);
            }

            /**
             * With no load pending it goes on at once. Otherwise the executer is asked to wait,
             * showing the populating title and message, and it calls the same finisher when the
             * load is done.
             */
            public void onClick(View v) {
                DialogUtils.Executer.OnFinishedListener finisher = new DialogUtils.Executer.OnFinishedListener() {
                    public void onFinished() {
                        // Cleared first, so later welcome screens and the back handler no longer
                        // wait on a finished load.
                        mExecuter = null;
                        // getActivity() is read when the callback runs, so after a rotation it
                        // refers to the current activity, not the one that was clicked.
                        startActivity(new Intent(getActivity(), AllSongsActivity.class));
                        getActivity().finish();
                    }
                };
                if (mExecuter == null) {
                    finisher.onFinished();
                } else {
                    mExecuter.waitUntilFinished(R.string.populating_data_title,
                            R.string.populating_data_message, finisher);
                }
            }
        }
    }

    /**
     * The slide count is fixed at construction from the text array's length. For example, a
     * four-entry array gives image slides at positions 0 to 2 and the button slide at position 3.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private int mNumOfSlides;
        private Context mContext;

        public ScreenSlidePagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
            mNumOfSlides = mContext.getResources().getStringArray(
                    R.array.welcome_slide_text).length;
        }

        @Override
        public Fragment getItem(int position) {
            String message = mContext.getResources().getStringArray(
                    R.array.welcome_slide_text)[position];
            Fragment res;
            // Only the last position gets the button slide; every earlier one is an image slide.
            if (position != getCount() - 1) {
                // TODO calculate resource id only once, be tolerant to errors
                int imageResId = mContext.getResources().getIdentifier(
                        "welcome_" + position, "drawable",
                        "torvivan.yoel.capoeira_tunes");
                res = new WelcomeSlideFragment();
                Bundle args = new Bundle();
                args.putString(WelcomeSlideFragment.KEY_SLIDE_TEXT, message);
                args.putInt(WelcomeSlideFragment.KEY_SLIDE_IMAGE_RES_ID, imageResId);
                res.setArguments(args);
            } else {
                res = new WelcomeLastSlideFragment();
                Bundle args = new Bundle();
                args.putString(WelcomeLastSlideFragment.KEY_SLIDE_TEXT, message);
                res.setArguments(args);
            }
            return res;
        }

        @Override
        public int getCount() {
            return mNumOfSlides;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Population starts only when no task is pending and the provider holds no categories.
        // After re-creation the static mExecuter is reused. After the process was killed this
        // screen may be the first to start, so the data provider is set up here too.
        if (mExecuter == null) {
            if (AllSongsActivity.getInitializedDataProvider(getApplicationContext())
                    .getAllCategories().size() == 0) {
                mExecuter = LoaderNotifierDataProvider.getInstance()
                        .populate(this, R.xml.categories_records, R.xml.songs_records);
            }
        }
        mPagerView = (ViewPager)findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), this);
        mPagerView.setAdapter(mPagerAdapter);
        PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.progress);
        // The page indicator follows the pager, so it shows which slide out of the text array's
        // count is current.
        pageIndicator.setViewPager(mPagerView);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous slide. On the first slide it leaves only when no population
        // is pending or it has finished, and otherwise does nothing.
        if (mPagerView.getCurrentItem() > 0) {
            mPagerView.setCurrentItem(mPagerView.getCurrentItem() - 1);
        } else if (mExecuter == null || mExecuter.isFinished()) {
            super.onBackPressed();
        }
    }
}
