/*
 * Shows a swipeable pager of post detail pages, opened either with a list of posts and a start
 * position or with a single post. The launch methods serialize the posts and topic to JSON in
 * intent extras; onCreate reads them back, keeps only posts with a positive id, and builds a
 * PostPager over a copy of that list. Detail fragments are cached by page position in mFragments.
 * Back handling uses this cache to close an open comment panel before leaving, and deletePost
 * clears it when positions shift.
 */
package cc.grizzly.knips;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.session.Session;
import cc.grizzly.knips.ui.widgets.SimplePagerAdapter;
import cc.grizzly.knips.ui.widgets.SimpleViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class PostSliderActivity extends ActionBarActivity{
    public static final String EXTRA_POST_LIST = "PhotoDetailActivity:post_list";
    public static final String EXTRA_POSITION = "PhotoDetailActivity:position";
    /**
     * 0 when launched with a list, 1 when launched with a single post; 1 makes onCreate show the
     * splash screen, which stays until dismissSplashScreen hides it.
     */
    public static final String EXTRA_START_FROM_INTENT = "PhotoDetailActivity:intent";
    public static final String EXTRA_TOPIC = "PhotoDetailActivity:topic";
    public static final String EXTRA_OPEN_COMMENTS = "PhotoDetailActivity:open_comments";
    /**
     * The posts kept after filtering; the pager adapter holds its own copy, so deletePost has to
     * remove a post from both.
     */
    private ArrayList<Post> mPosts = new ArrayList<>();
    private SimpleViewPager mPostPager;
    private PostPager mPostPagerAdapter;
    private View mSplashScreen;
    private boolean mShowComments;
    private int mCurrentPosition, mColor;
    private Topic mTopic;
    private Session mSession;
    /**
     * Maps a page position to its detail fragment; filled by PostPager.getItem and read by
     * onBackPressed.
     */
    private HashMap<Integer, PostDetailFragment> mFragments = new HashMap<>();
    private Toolbar mToolbar;

    /**
     * A null topic is written by Gson as the JSON null and read back as null in onCreate.
     */
    public static void launch(AppCompatActivity activity, ArrayList<Post> posts, int position, Topic topic){
        Intent i = new Intent(activity, PostSliderActivity.class);
        // The TypeToken carries the element type Post, so the list is read back as posts and not
        // as generic maps.
        i.putExtra(EXTRA_POST_LIST, new Gson().toJson(posts, new TypeToken<ArrayList<Post>>() {}.getType()));
        i.putExtra(EXTRA_POSITION, position);
        i.putExtra(EXTRA_START_FROM_INTENT, 0);
        i.putExtra(EXTRA_TOPIC, new Gson().toJson(topic, Topic.class));

        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
    }

    /**
     * Opens one post with comments closed and no topic.
     */
    public static void launch(AppCompatActivity activity, Post post){
        launch(activity, post, false, null);
    }

    public static void launch(AppCompatActivity activity, Post post, boolean show_comments, Topic topic){
        Intent i = new Intent(activity, PostSliderActivity.class);
        ArrayList<Post> posts = new ArrayList<>();
        posts.add(post);
        i.putExtra(EXTRA_POSITION, 0);
        i.putExtra(EXTRA_OPEN_COMMENTS, show_comments);
        i.putExtra(EXTRA_START_FROM_INTENT, 1);
        i.putExtra(EXTRA_TOPIC, new Gson().toJson(topic, Topic.class));
        i.putExtra(EXTRA_POST_LIST, new Gson().toJson(posts, new TypeToken<ArrayList<Post>>() {}.getType()));

        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_slider);

        mSplashScreen = findViewById(R.id.splash_screen);
        mPostPager = (SimpleViewPager) findViewById(R.id.post_pager);
        // Only the first fragment that getItem creates receives this flag; getItem resets it to
        // false afterwards.
        mShowComments = getIntent().getBooleanExtra(EXTRA_OPEN_COMMENTS, false);
        mTopic = new Gson().fromJson(getIntent().getStringExtra(EXTRA_TOPIC), Topic.class);
        mColor = getResources().getColor(R.color.AppColor);

        // This position indexes the posts with a positive id, the pages below; TopicDetailFragment
        // maps its grid position past the ad slots before it launches.
        mCurrentPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        ArrayList<Post> post_tmp = new Gson().fromJson(getIntent().getStringExtra(EXTRA_POST_LIST), new TypeToken<ArrayList<Post>>(){}.getType());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setTitleTextColor(getResources().getColor(R.color.AppColorDarkGrey));
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setBackgroundColor(mColor);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if(getIntent().getIntExtra(EXTRA_START_FROM_INTENT, 0) == 1){
            mSplashScreen.setVisibility(View.VISIBLE);
        }

        // Example: ids 5, 0 and 9 leave posts 5 and 9, and a start position of 1 then shows post
        // 9.
        for(int i = 0; i < post_tmp.size(); i++){
            if(post_tmp.get(i).getId() > 0){
                mPosts.add(post_tmp.get(i));
            }
        }
        post_tmp.clear();

        // Any exception while building or positioning the pager shows the error toast and closes
        // the activity.
        try {
            mPostPagerAdapter = new PostPager(getSupportFragmentManager(), mPosts);
            mPostPager.setAdapter(mPostPagerAdapter);
            mPostPager.setCurrentItem(mCurrentPosition);
            mPostPager.setOnPageChangeListener(mOnPageChangeListener);
            System.gc();

            // Posted so it runs after the current creation pass, clearing the title the toolbar
            // shows.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mToolbar.setTitle("");
                }
            });
        } catch (Exception e){
           Toast.makeText(this, getResources().getString(R.string.error_slider), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session is fetched on every resume with this activity's callback, and the callback
        // stores whatever session it is later given.
        mSession = Session.getInstance(this, mSessionCallback, getString(R.string.client_id), getString(R.string.client_secret));
        mSession.setCallback(mSessionCallback);
    }

    /**
     * Hides the splash screen if it is still showing; further calls do nothing.
     */
    public void dismissSplashScreen(){
        if(mSplashScreen.getVisibility() == View.VISIBLE){
            mSplashScreen.setVisibility(View.GONE);
        }
    }

    public void deletePost(Post post){
        // The adapter holds its own copy of the list made at construction, so the post is removed
        // from both, and the cached fragments, keyed by position, are dropped.
        int position = mPosts.indexOf(post);
        mPosts.remove(post);
        mPostPagerAdapter.mPosts.remove(post);
        // Positions shift after a removal, so fragments cached under the old positions would show
        // the wrong posts.
        mFragments.clear();
        mPostPagerAdapter.notifyDataSetChanged();

        //Wenn noch etwas in der mPosts Liste is
        if(mPosts.size() > 0){
            //Und wenn an Post_(position - 1) noch was steht, dann Fragment neuladen
            if(position > 0 && mPosts.get(position-1) != null){
                mPostPager.setCurrentItem(position);
            } else {
            //ansonsten zurück zum ersten setzen
                mPostPager.setCurrentItem(0);
            }
        } else {
            // The last post is gone, so the slider is left as if back were pressed.
            onBackPressed();
        }
    }

    private Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session) {
            mSession = session;
        }
    };

    public Session getSession(){
        return mSession;
    }

    @Override
    public void onBackPressed() {
        try{
           // If no fragment is cached for the current page, get returns null and the call throws;
           // the catch then falls back to normal back handling.
           if(mFragments.get(mCurrentPosition).commentsVisible()){
               mFragments.get(mCurrentPosition).closeComments();
           } else {
               super.onBackPressed();
           }
        } catch (Exception e){
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // Tracked so back handling talks to the fragment of the visible page.
            mCurrentPosition = position;
        }

    };

    public class PostPager extends SimplePagerAdapter{
        private ArrayList<Post> mPosts = new ArrayList<>();

        public PostPager(FragmentManager fragmentManager, ArrayList<Post> posts){
            super(fragmentManager);
            // Copied, so later changes to the activity's list do not reach the adapter on their
            // own.
            mPosts = new ArrayList<>(posts);
        }

        @Override
        public int getCount() {
            return mPosts.size();
        }

        /**
         * Pages are kept by post, so after a deletion each page finds its post's fragment again.
         */
        @Override
        public long getItemId(int position) {
            return mPosts.get(position).getId();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every page count as changed on notifyDataSetChanged,
            // so after deletePost all pages are rebuilt from the shortened list.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Trims the cache while it holds more than five fragments, removing entries from the
            // lowest positions upward. Example: cached positions 0 to 6, seven entries, lose 0 and
            // 1 and keep five before the requested page is looked up.
            for(int i=0; i<mPosts.size(); i++){
                if(mFragments.size() > 5 && mFragments.containsKey(i)){
                    mFragments.remove(i);
                }
            }
            // A missing page is created and cached; mShowComments is then cleared, so only the
            // first created page opens with its comments shown.
            if(mFragments.get(position) == null){
                mFragments.put(position, PostDetailFragment.newInstance(mPosts.get(position), mColor, mShowComments, mTopic));
                mShowComments = false;
            }
            return mFragments.get(position);
        }
    }
}
