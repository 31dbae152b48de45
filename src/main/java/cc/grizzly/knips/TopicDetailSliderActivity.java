/*
 * Shows a swipeable pager of topic detail pages for a list of topics, opened either from a list at
 * a given position or for one topic. Both launch methods write the list to the Intent as Gson
 * JSON. onCreate reads it back and hands it to the MissionPager adapter, then moves the pager to
 * the requested page. The page listener keeps mCurrentPosition current, and the adapter compares
 * it with mStartPosition so that only pages built before the first swipe get the header bitmap.
 * The location listener is connected in onResume and disconnected in onPause.
 */
package cc.grizzly.knips;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;

import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.KnipsLocationListener;
import cc.grizzly.knips.ui.widgets.SimplePagerAdapter;
import cc.grizzly.knips.ui.widgets.SimpleViewPager;
import cc.grizzly.uitls.BasicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicDetailSliderActivity extends ActionBarActivity {
    private SimpleViewPager mMissionPager;
    private MissionPager mMissionPagerAdapter;

    /**
     * Cache of page fragments keyed by page index, filled and trimmed by MissionPager.getItem.
     */
    private HashMap<Integer, TopicDetailFragment> mFragments = new HashMap<Integer, TopicDetailFragment>();
    private ArrayList<Topic> mTopic;

    private View mSplashScreen;
    private KnipsLocationListener mKnipsLocationListener;
    /**
     * Updated by the page listener; getItem compares it with mStartPosition to decide whether a
     * new page gets mBitmap.
     */
    private int mCurrentPosition;
    public static final String EXTRA_POSITION = "MissionDetailSliderActivity:position";
    public static final String EXTRA_MISSION_LIST = "MissionDetailSliderActivity:mission_list";
    public static final String EXTRA_COLOR = "MissionDetailSliderActivity:color";
    /**
     * Read in onCreate as a byte array. Neither launch method here puts it, so when the extra is
     * absent the null array's length throws, the catch swallows it and mBitmap stays null.
     */
    public static final String EXTRA_IMAGE = "MissionDetailSliderActivity:image";
    public static final String EXTRA_START_FROM_INTENT = "MissionDetailSliderActivity:intent";
    private Toolbar mToolbar;
    private int mStartPosition;

    private Bitmap mBitmap;
    private int mColor;
    private int mTitlePadding;

    /**
     * The TypeToken passes the full generic list type to Gson so onCreate can decode it as the
     * same type. The start flag is 0 and the caller's color is passed through.
     */
    public static void launch(AppCompatActivity activity, ArrayList<Topic> missionList, int position, int color) {
        Intent intent = new Intent(activity, TopicDetailSliderActivity.class);
        Gson gson = new Gson();
        intent.putExtra(EXTRA_MISSION_LIST, gson.toJson(missionList, new TypeToken<ArrayList<Topic>>() {
        }.getType()));
        intent.putExtra(EXTRA_COLOR, color);

        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_START_FROM_INTENT, 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
    }

    /**
     * Wraps the single topic in a one-element list at position 0 with start flag 1. It sends no
     * color, so onCreate falls back to AppColor. The activity is started for a result with request
     * code 10.
     */
    public static void launch(AppCompatActivity activity, Topic mission) {
        Intent intent = new Intent(activity, TopicDetailSliderActivity.class);
        Gson gson = new Gson();
        ArrayList<Topic> missionList = new ArrayList<>();
        missionList.add(mission);
        intent.putExtra(EXTRA_POSITION, 0);
        intent.putExtra(EXTRA_START_FROM_INTENT, 1);
        intent.putExtra(EXTRA_MISSION_LIST, gson.toJson(missionList, new TypeToken<ArrayList<Topic>>() {
        }.getType()));

        activity.startActivityForResult(intent, 10);
        activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so both calls come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motto_slider);
        mSplashScreen = findViewById(R.id.splash_screen);
        mMissionPager = (SimpleViewPager) findViewById(R.id.mission_pager);
        mColor = getIntent().getIntExtra(EXTRA_COLOR, getResources().getColor(R.color.AppColor));

        mCurrentPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        mStartPosition = mCurrentPosition;

        Gson gson = new Gson();
        // Unchecked cast; the JSON must have been written with the same list type that the launch
        // methods use.
        mTopic = (ArrayList<Topic>) gson.fromJson(getIntent().getStringExtra(EXTRA_MISSION_LIST), new TypeToken<ArrayList<Topic>>() {
        }.getType());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.AppColorDarkGrey));
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (getIntent().getIntExtra(EXTRA_START_FROM_INTENT, 0) == 1) {
        }

        try {
            mBitmap = BitmapFactory.decodeByteArray(getIntent()
                    .getByteArrayExtra(EXTRA_IMAGE), 0, getIntent()
                    .getByteArrayExtra(EXTRA_IMAGE).length);
        } catch (Throwable ignored) {
        }

        // Width of the navigation icon's bitmap plus DEFAULT_PADDING converted by getDensityPixel.
        // The cast requires the icon set above to be a BitmapDrawable.
        mTitlePadding = ((BitmapDrawable) mToolbar.getNavigationIcon()).getBitmap().getWidth() + BasicUtils.getDensityPixel(this, Global.DEFAULT_PADDING);
        mMissionPagerAdapter = new MissionPager(getSupportFragmentManager(), mTopic);
        mMissionPager.setAdapter(mMissionPagerAdapter);
        // mCurrentPosition already holds the start page, so attaching the listener only after this
        // jump loses nothing.
        mMissionPager.setCurrentItem(mCurrentPosition);
        mMissionPager.setOnPageChangeListener(mOnPageChangeListener);

        // Posting to the main thread defers the title clear until onCreate has returned, so it
        // runs after setSupportActionBar and overrides any title set during creation.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mToolbar.setTitle("");
            }
        });
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            mCurrentPosition = position;
        }

        public void onPageScrollStateChanged(int state) {
        }

    };

    public class MissionPager extends SimplePagerAdapter {

        private ArrayList<Topic> mTopics = new ArrayList<>();

        public MissionPager(FragmentManager fm, ArrayList<Topic> list) {
            super(fm);
            // Takes its own copy, so later changes to the caller's list do not change the page
            // count.
            mTopics = new ArrayList<Topic>(list);
        }

        @Override
        public int getCount() {
            return mTopics.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Trims the shared cache from the lowest index upward, but only while it holds more
            // than five entries. Example: keys 0–6 cached (7 entries) and page 7 requested: key 0
            // is removed (6 left), key 1 is removed (5 left), the loop stops, and page 7 is added,
            // giving 6.
            for (int i = 0; i < mTopics.size(); i++) {
                if (mFragments.size() > 5 && mFragments.containsKey(i)) {
                    mFragments.remove(i);
                }
            }
            if (mFragments.get(position) == null) {
                // Until the user swipes, new pages get the decoded bitmap. After a swipe, newly
                // built pages get null.
                if (mCurrentPosition == mStartPosition) {
                    mFragments.put(position, TopicDetailFragment.newInstance(mTopics.get(position), mBitmap));
                } else {
                    mFragments.put(position, TopicDetailFragment.newInstance(mTopics.get(position), null));
                }
            }
            return mFragments.get(position);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with connect in onResume, so the location listener is only connected while the
        // activity is in the foreground.
        mKnipsLocationListener.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mKnipsLocationListener = KnipsLocationListener.getInstance(this);
        mKnipsLocationListener.connect();
    }

    /**
     * Returns the padding computed in onCreate; it is 0 before onCreate has run.
     */
    public int getTitlePadding() {
        return mTitlePadding;
    }
}
