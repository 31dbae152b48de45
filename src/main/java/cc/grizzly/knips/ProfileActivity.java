/*
 * Shows a user's profile: a header photo, the user's name and a two-column grid of the user's
 * posts, with a header bar that collapses over a parallax photo as the page scrolls. launch packs
 * the User as JSON and an optional header bitmap as JPEG bytes into the Intent, and onCreate
 * unpacks them. When no user arrives, onCreate asks Utils.updateAppUser to fetch one, and
 * mUserCallback then calls setUpUser. Scroll events and global layout passes both call
 * recomputePhotoAndScrollingMetrics, which sizes the photo container and pushes the content below
 * the header bar.
 */
package cc.grizzly.knips;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.grizzly.knips.adapter.PostAdapter;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.knips.session.Session;
import cc.grizzly.knips.ui.widgets.ObservableScrollView;
import cc.grizzly.uitls.BasicUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends ActionBarActivity implements ObservableScrollView.Callbacks, Toolbar.OnMenuItemClickListener {

    /**
     * Intent extra keys that launch writes and onCreate and setUpUser read back.
     */
    public static final String EXTRA_USER = "MissionDetailActivity:user";
    public static final String EXTRA_IMAGE = "MissionDetailActivity:image";


    private ImageView mHeaderImage;
    private View mHeaderBox;
    private View mContentContainer;
    private Toolbar mToolbar;
    private SharedPreferences mPrefs;
    private View mParallexContainer;
    private TextView mUserName;
    private TextView mUserEmail;
    private DisplayMetrics mMetrics;
    private RestClient mRestClient;
    private User mUser;
    private ActionBarActivity mActivity;
    private RecyclerView mRecyclerView;
    private PostAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;


    private ObservableScrollView mScrollView;


    /**
     * Photo height capped at two thirds of the scroll view height; it stays zero until the first
     * layout pass fills it in.
     */
    private int mPhotoHeightPixels;
    private int mHeaderHeightPixels;
    private float mMaxHeaderElevation;
    private int mParallexContainerHeightPixels;
    /**
     * Horizontal distance the name slides so it clears the back icon once the photo has scrolled
     * away.
     */
    private int mTitlePadding;

    public static void launch(ActionBarActivity activity, View transitionView, User user, Bitmap headerImage )

    {
        // The tapped view animates into this screen as a shared element under the
        // transition_profile name.
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        transitionView,
                        activity.getString(R.string.transition_profile));
        Intent intent = new Intent(activity, ProfileActivity.class);

        Gson g = new Gson();

        intent.putExtra(EXTRA_USER, g.toJson(user, User.class));

        if (headerImage != null)
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // JPEG at quality 50 keeps the byte array carried in the Intent small.
            headerImage.compress(Bitmap.CompressFormat.JPEG, 50, bs);
            intent.putExtra(EXTRA_IMAGE, bs.toByteArray());

        }

        // The caller recognises the return from this screen by Global.RETURN_FROM_PROFILE.
        activity.startActivityForResult(intent, Global.RETURN_FROM_PROFILE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so these calls come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);

        // Only API levels above 11 get the v11 layout; the translation and elevation code in
        // onScrollChanged is guarded by the same check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
        {
            setContentView(R.layout.activity_profile_v11);
        }
        else
        {
            setContentView(R.layout.activity_profile);
        }


        mActivity = this;


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.AppColorDarkGrey));

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_menu_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Gson returns null when the extra is absent, which sends onCreate down the fetch branch
        // below.
        mUser = new Gson().fromJson(getIntent().getStringExtra(EXTRA_USER), User.class);



        mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mRestClient = RestClient.getInstance(mActivity);
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);


        mMaxHeaderElevation = getResources().getDimensionPixelSize(
                R.dimen.header_elevation);


        mScrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        mScrollView.addCallbacks(this);

        // On older versions no layout listener is added, so the photo and header metrics stay
        // zero.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            ViewTreeObserver vto = mScrollView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
            }
        }
        else {
            Log.d(Global.TAG, "Version to low");

        }

        mParallexContainer = findViewById(R.id.parallex_container);
        mHeaderBox = findViewById(R.id.header);
        mContentContainer = findViewById(R.id.content_container);
        mHeaderImage = (ImageView) findViewById(R.id.user_image);
        // The header is full screen width at a 3:2 ratio, e.g. 1080 px wide gives 720 px tall.
        mHeaderImage.setLayoutParams(new RelativeLayout.LayoutParams(mMetrics.widthPixels, (int) (mMetrics.widthPixels / 1.5)));
        mRecyclerView = (RecyclerView) findViewById(R.id.photos_recycler_view);
        mUserName = (TextView) findViewById(R.id.profile_title);
        mUserEmail = (TextView) findViewById(R.id.profile_email);

        mGridLayoutManager = new GridLayoutManager(mActivity, 2);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The cast requires the navigation icon to be a BitmapDrawable; the padding is the icon
        // width plus the default padding converted to pixels.
        mTitlePadding = ((BitmapDrawable)mToolbar.getNavigationIcon()).getBitmap().getWidth() + BasicUtils.getDensityPixel(this, Global.DEFAULT_PADDING);


        if (mUser != null) {
            setUpUser();
        }
        else
        {
            try {
                // A failed fetch is only printed, and the screen stays without content.
                Utils.updateAppUser(Session.getInstance(), mRestClient, mUserCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private Handler mHandler = new Handler();

    /**
     * Fills the grid and sizes the RecyclerView tall enough for every row, so the outer scroll
     * view scrolls the whole grid rather than the list scrolling itself.
     */
    private void setUpUser()
    {
        try {
            mAdapter = new PostAdapter(mActivity, null);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.addAll(mUser.getPosts());
            mAdapter.setOnItemClickListener(mOnItemClickListener);

            // Row count is the post count divided by two, rounded up: 4 posts give 2 rows, 5 give
            // 2 + 1 = 3.
            int rows = mUser.getPosts().size();
            if (rows % 2 == 0) {
                rows /= 2;
            }
            else
            {
                rows = rows / 2 + 1;
            }

            // Set recycler view height
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mRecyclerView.getLayoutParams();
            // Each cell is treated as a square half the screen wide, so 3 rows on a 1080 px screen
            // give 540 * 3 = 1620 px.
            params.height = (mMetrics.widthPixels / 2) * rows;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;


            mRecyclerView.setLayoutParams(params);


            try
            {
                // Without the image extra the byte array is null and reading its length throws, so
                // the catch shows the placeholder picture instead.
                Bitmap b = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra(EXTRA_IMAGE), 0, getIntent().getByteArrayExtra(EXTRA_IMAGE).length);
                mHeaderImage.setImageBitmap(b);
            }
            catch (Exception ex)
            {
                mHeaderImage.setImageResource(R.drawable.picture);
                ex.printStackTrace();
            }
            mHandler = new Handler();
            // The 30 ms delay lets layout run first, then the toolbar title is cleared and the
            // scroll-dependent views are placed for position zero.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mToolbar.setTitle("");
                    onScrollChanged(0,0);
                }
            }, 30);


        }
        catch (Exception e)
        {
            // Any failure here is only printed, which can leave the screen partly set up.
            e.printStackTrace();
        }


    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            recomputePhotoAndScrollingMetrics();
        }
    };

    /**
     * Runs on every layout pass and on every scroll, e.g. a 720 px photo in a 900 px scroll view
     * is capped at min(720, 600) = 600.
     */
    private void recomputePhotoAndScrollingMetrics() {

        mHeaderHeightPixels = mHeaderBox.getHeight();
        mPhotoHeightPixels = mHeaderImage.getHeight();

        mPhotoHeightPixels = Math.min(mPhotoHeightPixels, mScrollView.getHeight() * 2 / 3);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                mContentContainer.getLayoutParams();

        // Layout params are set only when the value changes, since setting them requests a new
        // layout, which would fire the global layout listener again.
        if (mlp.topMargin != mHeaderHeightPixels + mPhotoHeightPixels) {
            mlp.topMargin = mHeaderHeightPixels + mPhotoHeightPixels;
            mContentContainer.setLayoutParams(mlp);
        }

        ViewGroup.LayoutParams lp = mParallexContainer.getLayoutParams();
        if (lp.height != mPhotoHeightPixels) {
            lp.height = mPhotoHeightPixels;
            mParallexContainer.setLayoutParams(lp);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mScrollView != null)
        {
            // The listener is removed so that layout passes no longer call back into the destroyed
            // activity.
            ViewTreeObserver vto = mScrollView.getViewTreeObserver();
            if (vto.isAlive()) {

                vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
        }
    }

    @Override
    public void onSwipeDown() {

    }

    @Override
    public void onSwipeUp() {

    }

    @Override
    public void onScrollChanged(int deltaX, int deltaY) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Reposition the header bar -- it's normally anchored to the top of the content,
            // but locks to the top of the screen on scroll
            int scrollY = mScrollView.getScrollY();

            // The header bar sits just under the photo until scrollY passes the photo height, then
            // it follows scrollY and stays at the top of the screen.
            float newTop = Math.max(mPhotoHeightPixels, scrollY);
            mHeaderBox.setTranslationY(newTop);

            // Raise the header bar as the photo scrolls away
            float gapFillProgress = 1;
            // getProgress throws when min equals max, so before the first layout the photo height
            // is zero and the elevation stays at its maximum.
            if (mPhotoHeightPixels != 0) {
                // E.g. with a 600 px photo and scrollY 300, the progress is 0.5 and the header
                // gets half of mMaxHeaderElevation.
                gapFillProgress = Math.min(Math.max(getProgress(scrollY, 0, mPhotoHeightPixels), 0), 1);
            }

            ViewCompat.setElevation(mHeaderBox, gapFillProgress * mMaxHeaderElevation);

            // Move background photo (parallax effect)
            mParallexContainer.setTranslationY(scrollY * 0.3f);

            // The name slides right in proportion to how far the photo has scrolled, e.g. padding
            // 150 px, image 720 px and scrollY 360 give 75 px; below 10 dp it is held at 5 dp.
            if (scrollY <= mHeaderImage.getHeight())
            {
                double scrollFraction = (double) scrollY / mHeaderImage.getHeight();
                double padding = mTitlePadding * scrollFraction;

                if (padding < BasicUtils.getDensityPixel(this, 10))
                {
                    mUserName.setTranslationX(BasicUtils.getDensityPixel(this, 5));

                }
                else
                {
                    mUserName.setTranslationX((float) padding);
                }

            }
            else
            {
                mUserName.setTranslationX(mTitlePadding);
            }

            // The name view takes the toolbar's height so the two line up vertically.
            if (mToolbar.getHeight() != mUserName.getHeight())
            {
                mUserName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mToolbar.getHeight()));
            }

            recomputePhotoAndScrollingMetrics();
        }
    }

    /**
     * Gives the linear position of value between min and max without clamping, e.g. (300, 0, 600)
     * gives 0.5 and (900, 0, 600) gives 1.5; callers clamp the result.
     */
    public static float getProgress(int value, int min, int max) {
        if (min == max) {
            throw new IllegalArgumentException("Max (" + max + ") cannot equal min (" + min + ")");
        }

        return (value - min) / (float) (max - min);
    }


    private PostAdapter.OnItemClickListener mOnItemClickListener = new PostAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // Opens the slider at the tapped position over the adapter's current posts.
            PostSliderActivity.launch(mActivity, mAdapter.getPosts(), position, null);
        }
    };

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {

        // The first back press, or the toolbar arrow, scrolls to the top; only a press made while
        // already at the top leaves the screen.
        if (mScrollView.getScrollY() != 0)
        {
            mScrollView.smoothScrollTo(0, 0);
            return;
        }

        super.onBackPressed();
    }

    /**
     * On success the fetched user replaces mUser and the grid and header are built from it.
     */
    private retrofit.Callback<User> mUserCallback = new retrofit.Callback<User>() {
        @Override
        public void success(User user, Response response) {
            Log.d(Global.TAG, "User updated:" + user.toString());
            mUser = user;
            setUpUser();
        }

        @Override
        public void failure(RetrofitError error) {

        }
    };

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // Only the settings item is handled, but true is returned for every item.
        switch (menuItem.getItemId()) {
            // Menu button clicked
            case R.id.action_settings:
            {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }
        }
        return true;
    }


}
