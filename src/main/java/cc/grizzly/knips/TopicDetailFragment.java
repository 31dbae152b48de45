/*
 * Shows one topic's detail screen: a cover image header that collapses with parallax as a
 * two-column grid of posts scrolls, a switch between recent and most-liked lists, pull-to-refresh,
 * endless paging and a camera button that starts a photo upload. getMissions requests page 1 of
 * both sorts. The recent response replaces mTopic, fills the adapter and calls setUpActivity,
 * which binds the header texts and loads the cover; only once the cover has loaded are the scroll
 * listener and header margin set up. The recent, most-liked and winners lists are cached in fields
 * and swapped into the one PostAdapter by the click listeners, and mRecentShown and mWinnersShown
 * tell onLoadMore which page counter to advance. setMission must run before onCreate, as
 * newInstance does, because onCreate, onCreateView and onResume all read mTopic; an upload flows
 * from onActivityResult through uploadPhoto to either the finished dialog, which reloads the
 * topic, or postUploadFailed.
 */
package cc.grizzly.knips;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.adapter.PostAdapter;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.camera.CameraActivity;
import cc.grizzly.knips.helper.DialogHelper;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.EndlessScrollListener;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.knips.session.Session;
import cc.grizzly.knips.ui.widgets.ExpandableTextView;
import cc.grizzly.uitls.BasicUtils;

import com.baoyz.widget.PullRefreshLayout;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The fragment is hosted by a TopicDetailSliderActivity: onCreate and onCreateView cast
 * getActivity() to that type, and onScrollChanged asks it for the title padding.
 */
public class TopicDetailFragment extends Fragment {

    /**
     * Target folder handed to the camera flow, built in onCreateView as <external
     * storage>/<application name>/Pictures/.
     */
    private File mFolder;
    private View mView, mSwitchLayout, mShareLayout, mHeaderBox, mPhotoViewContainer,
            mSplashscreen, mHeaderTextBox;
    private ImageView mPhotoView, mPartnerImage, mRotationImage, mCameraButton;
    private TextView mRecentSwitch, mMostLikedSwitch, mMissionTitle, mMissionPostCount,
            mMissionItemRunning, mEmptyView;
    private ActionBar mActionbar;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Cached post lists for each view of the topic. The adapter shows one of them at a time, and
     * the sort and winners listeners swap them in.
     */
    private ArrayList<Post> mPostsRecent, mPostsMostLiked, mPostsWinners;
    private PostAdapter mAdapter;
    private RelativeLayout mUploadingLayout;
    private ProgressWheel mProgressWheel, mLoadingIndicator;
    /**
     * mColor is the app colour used to tint the header, photo container and camera button. mMargin
     * is the total header height added above the grid, computed once the cover has loaded and
     * subtracted from the first child's y in onScrollChanged.
     */
    private int mColor, mMargin;
    /**
     * Counts delayed setUpActivity retries while the fragment is not yet added; after 10 retries
     * setUpActivity gives up.
     */
    private int mTries = 0;
    private DisplayMetrics mMetrics;
    /**
     * Cover size in pixels: the full screen width and half of it, so a 1080 px wide screen gives a
     * 1080 x 540 cover.
     */
    private int mWidth, mHeight;
    private Tracker mTracker;
    private Topic mTopic;
    private User mUser;
    private ExpandableTextView mMissionDescription;
    private SharedPreferences mPrefs;
    private RestClient mRestClient;
    private Animation mSlideDown, mSlideUp, mFadeOut, mFadeIn, mFadeInOut;
    private EndlessScrollListener mScrollListener;
    /**
     * Last page loaded for each sort. Both start at 1 because getMissions loads page 1, so the
     * first onLoadMore asks for page 2.
     */
    private int mActualPageRecent = 1, mActualPageMostLiked = 1;
    private TopicDetailSliderActivity mActivity;
    private PullRefreshLayout mRefreshLayout;
    private float mMaxHeaderElevation;
    /**
     * Which cached list the adapter shows. mWinnersShown takes precedence and stops paging;
     * otherwise mRecentShown picks recent (true) or most liked (false).
     */
    private boolean mRecentShown = true, mWinnersShown = false;
    private Bitmap mMissionBitmap;
    private HashMap<Integer, Boolean> mBannerPositions = new HashMap<>();
    private Handler mHandler = new Handler();

    /**
     * Factory that stores the topic and an optional preview bitmap in fields before the fragment
     * is attached; onCreateView shows the bitmap at once until Picasso loads the cover.
     */
    public static TopicDetailFragment newInstance(final Topic mission, final Bitmap bitmap) {
        final TopicDetailFragment mTopicDetailFragment = new TopicDetailFragment();
        mTopicDetailFragment.setMission(mission);
        mTopicDetailFragment.setMissionBitmap(bitmap);
        return mTopicDetailFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mActivity = (TopicDetailSliderActivity) getActivity();
        mRestClient = RestClient.getInstance(mActivity);

        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mWidth = mMetrics.widthPixels;
        // The cover is half as high as it is wide; for example, 720 px of width gives a height of
        // 360.
        mHeight = mWidth / 2;

        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);

        // Analytics failures are swallowed, including a missing tracker or topic, so screen
        // tracking can never stop the fragment from being created.
        try {
            mTracker = ((KnipsApplication) getActivity().getApplication()).getTracker(KnipsApplication.TrackerName.APP_TRACKER);
            mTracker.setScreenName("TopicDetailFragment");
            mTracker.send(new HitBuilders.ScreenViewBuilder().set("Topic", "" + mTopic.getId()).build());
        } catch (final Throwable t) {
            /* Do nothing */
        }

        // Without a network connection the warning is shown and the hosting activity is finished
        // at once, because every piece of content here comes from the REST service.
        if (!Utils.isOnline(mActivity)) {
            System.gc();
            Utils.showOnlineWarning(mActivity);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_topic_v11, container, false);
        mActivity = (TopicDetailSliderActivity) getActivity();

        // The lists are recreated on every view creation, which makes onResume see them empty and
        // fetch again.
        mPostsRecent = new ArrayList<>();
        mPostsMostLiked = new ArrayList<>();
        mPostsWinners = new ArrayList<>();

        mColor = getResources().getColor(R.color.AppColor);
        mRestClient = RestClient.getInstance(mActivity);
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);

        mSlideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_grid);
        mSlideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_grid);
        mFadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.fadein);
        mFadeOut = AnimationUtils.loadAnimation(mActivity, R.anim.fadeout);
        mFadeInOut = AnimationUtils.loadAnimation(mActivity, R.anim.fadeinout);
        // Environment.getExternalStorageDirectory() is joined with the application name into a
        // Pictures subfolder for camera output.
        mFolder = new File(Environment.getExternalStorageDirectory() + "/" + BasicUtils.getApplicationName(getActivity()) + "/Pictures/");
        mMaxHeaderElevation = getResources().getDimensionPixelSize(R.dimen.header_elevation);
        mHandler = new Handler();

        mSplashscreen = mView.findViewById(R.id.splash_screen_motto);
        mSplashscreen.setVisibility(View.VISIBLE);

        mHeaderBox = mView.findViewById(R.id.mission_header);
        mHeaderTextBox = mView.findViewById(R.id.header_textbox);

        mMissionDescription = (ExpandableTextView) mView.findViewById(R.id.mission_description);
        mMissionPostCount = (TextView) mView.findViewById(R.id.mission_item_photo_count);
        mMissionItemRunning = (TextView) mView.findViewById(R.id.mission_item_running);
        mMissionTitle = (TextView) mView.findViewById(R.id.mission_title);

        mPhotoViewContainer = mView.findViewById(R.id.mission_photo_container);
        mPhotoView = (ImageView) mView.findViewById(R.id.mission_item_image);
        mPartnerImage = (ImageView) mView.findViewById(R.id.mission_item_partner_image);
        // The photo view gets exact pixel dimensions of width by width / 2, matching the size
        // Picasso resizes the cover to in setUpActivity.
        mPhotoView.setLayoutParams(new RelativeLayout.LayoutParams(mMetrics.widthPixels, mMetrics.widthPixels / 2));

        mCameraButton = (ImageView) mView.findViewById(R.id.camera_button);
        mUploadingLayout = (RelativeLayout) mView.findViewById(R.id.uploading_layout);
        mRotationImage = (ImageView) mView.findViewById(R.id.rotating_button);
        mProgressWheel = (ProgressWheel) mView.findViewById(R.id.post_progress_wheel);
        mCameraButton.setOnClickListener(mUploadButtonClickListener);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.mission_item_recycler_view);
        mEmptyView = (TextView) mView.findViewById(R.id.empty_view);
        mLoadingIndicator = (ProgressWheel) mView.findViewById(R.id.loading_wheel);
        mSwitchLayout = mView.findViewById(R.id.switch_layout);

        mShareLayout = mView.findViewById(R.id.mission_share_layout);

        // The sort switch and camera button stay hidden until data arrives; checkPosts and
        // setUpActivity show them again.
        mSwitchLayout.setVisibility(View.GONE);
        mCameraButton.setVisibility(View.GONE);

        mRecentSwitch = ((TextView) mView.findViewById(R.id.recent_button));
        mMostLikedSwitch = ((TextView) mView.findViewById(R.id.most_liked_button));

        mRecentSwitch.setOnClickListener(mOnSortChangeListener);
        mMostLikedSwitch.setOnClickListener(mOnSortChangeListener);

        mGridLayoutManager = new GridLayoutManager(mActivity, 2);

        // In the two-column grid, positions 2, 7 and 12 take the full row and every other position
        // takes one column. getCorrectPosition shifts clicked positions by offsets that change at
        // these same boundaries.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {

                switch (position) {
                    case 2:
                    case 7:
                    case 12:
                        return 2;
                    default:
                        return 1;
                }
            }
        });

        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new PostAdapter(mActivity, mTopic);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(mOnItemClickListener);

        mActionbar = mActivity.getSupportActionBar();

        // The global layout listener only calls recomputePhotoAndScrollingMetrics, which
        // unregisters it again, so it runs for the first layout pass only.
        final ViewTreeObserver vto = mView.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        mHeaderBox.setBackgroundColor(mColor);
        mMissionTitle.setText("");
        mSwitchLayout.setVisibility(View.INVISIBLE);

        mRefreshLayout = (PullRefreshLayout) mView.findViewById(R.id.mission_detail_refresh_layout);

        // Pulling to refresh clears all cached lists and reloads the topic from page 1.
        mRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                removeAndUpdateMission();
            }
        });

        mRefreshLayout.setEnabled(true);

        // The title is cleared in a posted runnable so it runs after the current setup on the main
        // thread; the collapsed header shows the topic title in mMissionTitle instead.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mActionbar.setTitle("");
            }
        });

        // The preview bitmap from newInstance fills the header until setUpActivity clears it and
        // loads the real cover.
        if (mMissionBitmap != null) {
            mPhotoView.setImageBitmap(mMissionBitmap);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Because && binds tighter than ||, this fetches when both lists are null, or when
            // both are empty. The lists are recreated in onCreateView, so returning to a recreated
            // view always refetches.
            if (mPostsMostLiked == null && mPostsRecent == null || mPostsRecent.size() == 0 && mPostsMostLiked.size() == 0) {
                getMissions(mTopic.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the first attempt throws, one more fetch is tried when the topic has a positive
            // id; a second failure finishes the activity.
            if (mTopic != null && mTopic.getId() > 0) {
                try {
                    getMissions(mTopic.getId());
                } catch (Exception e2) {
                    e2.printStackTrace();
                    getActivity().finish();
                }
            }
        }

        mMissionDescription.invalidate();
    }

    /**
     * Setup (or update) the mission and related data.
     */

    public void setUpActivity() {

        try {
            // Views may only be touched once the fragment is added; otherwise the call is retried
            // after 100 ms, up to 10 times, via the else branch below.
            if (isAdded()) {
                // A successful pass resets the retry counter so a later refresh gets 10 fresh
                // retries.
                mTries = 0;

                mPhotoView.setImageBitmap(null);
                mCameraButton.setVisibility(View.VISIBLE);
                mLoadingIndicator.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(false);

                // The topic description is HTML and is rendered with Html.fromHtml into the
                // expandable text view.
                mMissionDescription.setText(Html.fromHtml(mTopic.getDescription()));
                mMissionTitle.setText(mTopic.getTitle());

                String image_string;

                // Picks the count label: 0 posts gives the no-image text and shows the empty view,
                // 1 gives the singular text, and any other count, say 5, is formatted into the
                // plural string.
                if (mTopic.getNum_posts() == 0) {
                    image_string = mActivity.getString(R.string.no_image);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else if (mTopic.getNum_posts() == 1) {
                    image_string = mActivity.getString(R.string.one_image);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    image_string = String.format(mActivity.getString(R.string.image_string), mTopic.getNum_posts());
                    mEmptyView.setVisibility(View.GONE);
                }

                mMissionPostCount.setText(image_string);
                mMissionItemRunning.setText(Utils.toTheEnd(mActivity, mTopic.getEnddate()));

                // The active sort is marked by underlining its label and colouring it orange; a
                // fresh setup always starts on recent.
                SpannableString content = new SpannableString(getString(R.string.recent));
                content.setSpan(new UnderlineSpan(), 0, getString(R.string.recent).length(), 0);

                mRecentSwitch.setText(content);
                mRecentSwitch.setTextColor(getResources().getColor(R.color.AppColorOrange));

                mMostLikedSwitch.setText(getString(R.string.most_liked));
                mHeaderTextBox.setBackgroundColor(mColor);
                mPhotoViewContainer.setBackgroundColor(mColor);
                Drawable background = mCameraButton.getBackground();
                // MULTIPLY tints the camera button's background drawable with the app colour;
                // resetUploadLayout later copies this same tinted drawable onto the uploading
                // layout.
                background.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);

                mCameraButton.setVisibility(View.VISIBLE);

                /**
                 * Initializes a share chooser for the share button.
                 */

                mShareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {

                        final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, mTopic.getTitle());
                        i.putExtra(android.content.Intent.EXTRA_TEXT, Global.DEFAULT_SHARE_URL_TOPIC + mTopic.getId());
                        mActivity.startActivity(Intent.createChooser(i, mActivity.getString(R.string.share_topic)));
                    }
                });

                if (mTopic.getPartner_logo() != null && !mTopic.getPartner_logo().equals("")) {

                    if (!mTopic.getPartner_logo().contains("://")) {
                        mTopic.setPartner_logo("http://" + mTopic.getPartner_logo());
                    }

                    Picasso.with(mActivity)
                            .load(mTopic.getPartner_logo())
                            .into(mPartnerImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The partner link is attached to the cover photo only after
                                    // the logo has loaded, and only when a partner URL exists;
                                    // clicking the cover then opens that URL in an ACTION_VIEW
                                    // intent.
                                    if (mTopic.getPartner_url() != null && !mTopic.getPartner_url().equals("")) {
                                        mPhotoView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View view) {
                                                Log.d(Global.TAG, "Onlick");
                                                final Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mTopic.getPartner_url()));
                                                mActivity.startActivity(myIntent);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError() {

                                }
                            });
                }

                Picasso.with(mActivity).load("http://" + mTopic.getCover_dirty()).resize(mWidth, mHeight).into(mPhotoView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The 200 ms delay leaves time for the header to lay out so its height is
                        // known before the margin is computed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Total header height: for example, a 300 px header box plus a 48
                                // px switch layout plus a 540 px cover gives a margin of 888 px,
                                // which the adapter places above the first row.
                                mMargin = mHeaderBox.getHeight() + (int) mActivity.getResources().getDimension(R.dimen.switch_layout_height) + mHeight;
                                mAdapter.setTopMargin(mMargin);
                                mAdapter.notifyDataSetChanged();
                            }
                        }, 200);

                        // The scroll listener is attached only after a cover has loaded; the
                        // splash screen is hidden and the header is aligned once right away
                        // through a posted onScrollChanged.
                        addScrollListener();
                        mSplashscreen.setVisibility(View.GONE);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onScrollChanged();
                            }
                        });
                    }

                    @Override
                    public void onError() {

                    }
                });

            } else {
                // After 10 delayed retries of 100 ms each (about one second), the thrown exception
                // lands in the outer catch and is only printed.
                if (mTries >= 10) {
                    throw new Exception();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTries++;
                            setUpActivity();
                        }
                    }, 100);
                }
            }

            // checkPosts runs after both branches, including right after a retry has been
            // scheduled, so the empty view and sort switch follow the adapter contents either way.
            checkPosts();
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Removes the items from the recyclerview and loads it again.
     */

    private void removeAndUpdateMission() {

        // New list objects are created rather than the old ones cleared, so lists handed out
        // earlier keep their contents. Both page counters go back to 1 and the recent sort is
        // shown again, to match.
        mPostsRecent = new ArrayList<>();
        mPostsMostLiked = new ArrayList<>();
        mPostsWinners = new ArrayList<>();

        // Clearing the adapter empties the grid immediately, before the new responses arrive.
        mAdapter.removeAll();
        mActualPageMostLiked = 1;
        mActualPageRecent = 1;
        mRecentShown = true;
        mWinnersShown = false;

        SpannableString content = new SpannableString(getString(R.string.recent));
        content.setSpan(new UnderlineSpan(), 0, getString(R.string.recent).length(), 0);

        mRecentSwitch.setText(content);
        mRecentSwitch.setTextColor(getResources().getColor(R.color.AppColorOrange));
        mMostLikedSwitch.setText(getString(R.string.most_liked));
        mMostLikedSwitch.setTextColor(getResources().getColor(R.color.AppColorDarkGrey));

        // Page 1 of both sorts is requested again; with the counters back at 1, the next
        // onLoadMore asks for page 2.
        getMissions(mTopic.getId());
    }

    /**
     * Shows the empty view or the sort switch depending on whether there are posts.
     */

    private void checkPosts() {

        // The empty view and switch depend on the adapter's current items rather than the topic's
        // post count. Loading and refresh indicators are stopped in both cases.
        if (mAdapter.getItemCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mSwitchLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setText(R.string.no_post);
            mEmptyView.setVisibility(View.VISIBLE);
            mSwitchLayout.setVisibility(View.INVISIBLE);
        }

        mCameraButton.setVisibility(View.VISIBLE);
        mLoadingIndicator.setVisibility(View.GONE);
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Removes the global layout listener.
     */

    private void recomputePhotoAndScrollingMetrics() {
        // Because the global layout listener calls this method, it unregisters itself on the first
        // layout. Failures are printed and ignored.
        try {
            final ViewTreeObserver vto = mView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The layout listener is removed again in case the first layout never happened; if it has
        // already been removed, this removal finds nothing to do.
        final ViewTreeObserver vto = mView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
    }

    /**
     * Moves the header along with the grid view on scroll. This behaviour will only be activated on devices above android api 11
     */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onScrollChanged() {
        // The header moves with setTranslationY, which is only available from API 11 on, and the
        // fragment must be added for getResources to work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isAdded()) {
            try {

                // Scroll offset is the first visible child's y minus the header margin. With an
                // 888 px margin, a first child at y = 688 gives -200. With no children, getChildAt
                // returns null and the exception is caught below.
                int scrollY = (int) mRecyclerView.getChildAt(0).getY() - mMargin;
                final int actionbar_height = (int) getResources().getDimension(R.dimen.action_bar_height_small);

                // maxY is how far the header may move up before it stops under the action bar: a
                // 540 px cover and a 112 px action bar give -428.
                final int maxY = -mPhotoView.getHeight() + actionbar_height;

                // The sort switch follows the scroll 1:1 in the first two cases; the else case
                // sets it back to 0.
                mSwitchLayout.setTranslationY(scrollY);

                // Partway up (for example scrollY = -200 with maxY = -428), the header moves by
                // -200 while the cover moves only by -140 (0.7 times), which gives the parallax
                // effect; the title bar stays collapsed at height 0.
                if (scrollY < 0 && scrollY > maxY) {
                    mPhotoViewContainer.setTranslationY(scrollY * 0.7f);
                    mHeaderBox.setTranslationY(scrollY);

                    mMissionTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    mMissionTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    mMissionTitle.setText("");
                    ViewCompat.setElevation(mHeaderBox, 0);
                    ViewCompat.setElevation(mMissionTitle, 0);
                } else if (scrollY <= maxY) {
                    mPhotoViewContainer.setTranslationY(maxY * 0.7f);
                    mHeaderBox.setTranslationY(maxY);
                    // The left padding comes from the hosting activity, so the title lines up with
                    // the action bar content.
                    mMissionTitle.setPadding(mActivity.getTitlePadding(), mMissionTitle.getPaddingTop(), mMissionTitle.getPaddingRight(), mMissionTitle.getPaddingBottom());
                    mMissionTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionbar_height));
                    mMissionTitle.setBackgroundColor(getResources().getColor(android.R.color.white));
                    mMissionTitle.setText(mTopic.getTitle());
                    ViewCompat.setElevation(mHeaderBox, mMaxHeaderElevation);
                    ViewCompat.setElevation(mMissionTitle, mMaxHeaderElevation);
                } else {
                    // At or below the top of the list (scrollY >= 0), everything returns to its
                    // resting position and the title bar collapses.
                    mPhotoViewContainer.setTranslationY(0);
                    mHeaderBox.setTranslationY(0);
                    mSwitchLayout.setTranslationY(0);
                    mMissionTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    mMissionTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    mMissionTitle.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Open the implemented Utils camera or the verification dialog depending on
     * whether the user is verified to upload photos.
     */
    private void onOpenCamera() {

        // The user is read from a JSON string in shared preferences. Gson returns null for the
        // empty default, so a missing user leads to the registration dialog.
        mUser = new Gson().fromJson(mPrefs.getString(Global.KEY_USER_OBJECT, ""), User.class);

        if (mUser != null) {
            if (Utils.isOnline(mActivity)) {
                // Verification is stored as the string "true", not as a boolean. A verified user
                // goes straight to the camera with the topic's terms.
                if (mUser.getVerification_verified().equals("true")) {
                    Utils.openCamera(mActivity, this, mFolder, mColor, Global.RETURN_FROM_POST_IMAGE, mTopic.getTerms());
                } else {
                    try {
                        // An unverified local user may be stale, so the user is refreshed from the
                        // server and stored in the application before it is checked again.
                        Utils.updateAppUser(Session.getInstance(), mRestClient, new retrofit.Callback<User>() {
                            @Override
                            public void success(User user, Response response) {

                                Log.d(Global.TAG, user.toString());

                                ((KnipsApplication) mActivity.getApplication()).setUser(user);
                                mUser = user;

                                if (!mUser.getVerification_verified().equals("true")) {
                                    DialogHelper.showResendVerificationDialog(mActivity, mUser);
                                } else {
                                    Utils.openCamera(mActivity, TopicDetailFragment.this, mFolder, mColor, Global.RETURN_FROM_POST_IMAGE, mTopic.getTerms());
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed refresh or a thrown exception falls back to the
                                // resend-verification dialog for the cached user.
                                DialogHelper.showResendVerificationDialog(mActivity, mUser);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHelper.showResendVerificationDialog(mActivity, mUser);
                    }
                }
            } else {
                Utils.showOnlineWarning(mActivity);
            }
        } else {
            DialogHelper.showRegistrationDialog(mActivity, -1);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Only results from the camera flow started by Utils.openCamera start an upload.
            case Global.RETURN_FROM_POST_IMAGE:
                Log.d(Global.TAG, "onActivityResult: requestCode = POST_IMAGE");
                // Cancelled camera results are ignored. On success the file name and description
                // come from the camera activity's extras, and tags are always null.
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(Global.TAG, "onActivityResult: resultCode = RESULT_OK");
                    final String filename = data.getStringExtra(CameraActivity.EXTRA_FILENAME);
                    final String description = data.getStringExtra(CameraActivity.EXTRA_DESCRIPTION);
                    uploadPhoto(filename, description, null);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows or hides the fab based on the scrolling direction and loads more posts at the end of the list.
     */

    private void addScrollListener() {
        /** Endless scroll listener which will add more posts when the end of the current posts is reached */
        mScrollListener = new EndlessScrollListener(mActivity, mGridLayoutManager, mRefreshLayout, mMargin) {

            @Override
            public void onHide() {
                // Scrolling hides the camera button with a slide-down animation only if it is
                // visible, so repeated calls do not replay the animation.
                if (mCameraButton.getVisibility() == View.VISIBLE) {
                    mCameraButton.startAnimation(mSlideDown);
                    mCameraButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onShow() {
                // The button returns only when no upload is in progress, because the uploading
                // layout takes its place while it is visible.
                if (mCameraButton.getVisibility() == View.GONE && mUploadingLayout.getVisibility() == View.GONE) {
                    mCameraButton.startAnimation(mSlideUp);
                    mCameraButton.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Requests more posts from the backend and add them to the recycler view.
             */

            @Override
            public void onLoadMore() {
                final ArrayMap<String, String> options = new ArrayMap<>();

                // No paging while winners are shown. Otherwise the counter for the visible sort is
                // advanced before the request, and the response appends to that sort's list and to
                // the adapter.
                if (!mWinnersShown) {
                    if (mRecentShown) {
                        mActualPageRecent++;
                        getMissionsLatest(options, mTopic.getId(), mActualPageRecent);
                        Log.d(Global.TAG, "Load Page recent: " + mActualPageRecent);
                    } else {
                        mActualPageMostLiked++;
                        getMissionsMostLiked(options, mTopic.getId(), mActualPageMostLiked);
                        Log.d(Global.TAG, "Load Page liked: " + mActualPageMostLiked);
                    }
                }
            }

            /**
             * Updates the header position on every scroll.
             *
             * @param recyclerView The recyclerview.
             * @param dx           Scroll axis x.
             * @param dy           Scroll axis y.
             */

            @Override
            public void onScroll(final RecyclerView recyclerView, final int dx, final int dy) {
                // Every scroll event realigns the header and sort switch through onScrollChanged.
                onScrollChanged();
            }
        };

        // setOnScrollListener replaces any earlier listener, so each call here swaps in a listener
        // with fresh paging state.
        mRecyclerView.setOnScrollListener(mScrollListener);
    }

    /**
     * A listener to post an image.
     */

    View.OnClickListener mUploadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            onOpenCamera();
        }
    };


    /**
     * Private method to upload photo.
     *
     * @param filename    The absolute filename of the photo that will be uploaded.
     * @param description The description of the uploaded photo
     * @param tags        The user tags of the photo
     */

    private void uploadPhoto(final String filename, final String description, final String[] tags) {

        try {
            final Session session = Session.getInstance();

            // Without an active session nothing happens, and the camera button and uploading
            // layout keep their current state.
            if (session.isSessionActive()) {
                mTracker.setScreenName(mTopic.getTitle());
                mTracker.send(new HitBuilders.EventBuilder().setAction("Upload Post").setCategory("Post").setLabel("New Post").build());

                // The camera button gives way to the uploading layout, whose image pulses with the
                // fade-in-out animation until the response arrives.
                if (mCameraButton.getVisibility() != View.GONE) {
                    mCameraButton.startAnimation(mSlideDown);
                    mCameraButton.setVisibility(View.GONE);
                }

                mRotationImage.startAnimation(mFadeInOut);
                mUploadingLayout.startAnimation(mSlideUp);
                mUploadingLayout.setVisibility(View.VISIBLE);

                final File photo = new File(filename);

                // The photo file is sent as application/octet-stream, with the access token passed
                // in the options map.
                TypedFile typedFile = new TypedFile("application/octet-stream", photo);

                final ArrayMap<String, String> options = new ArrayMap<>();
                options.put("access_token", session.getToken().getAccess_token());

                mRestClient.getService().uploadPhoto(
                        options,
                        mTopic.getId(),
                        description,
                        tags,
                        typedFile,
                        new retrofit.Callback<Post>() {
                            @Override
                            public void success(Post post, Response response) {
                                // A 2xx response can still carry an error field; a non-empty value
                                // is treated like a transport failure.
                                if (post.getError() != null && !post.getError().equals("")) {
                                    Log.e(Global.TAG, post.getError() + " " + post.getError_description());
                                    postUploadFailed();
                                } else {
                                    // On success the rotating image turns into a check mark and
                                    // its animation is removed before the dialog appears.
                                    mRotationImage.setImageResource(R.drawable.check);
                                    mRotationImage.setAnimation(null);
                                    mProgressWheel.setVisibility(View.GONE);
                                    showUploadFinishedDialog();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e(Global.TAG, error.getMessage());
                                postUploadFailed();
                            }
                        }
                );
            }
        } catch (final Exception e) {
            // Any exception while preparing the request, such as a missing session token, shows
            // the failure state.
            postUploadFailed();
        }
    }


    /**
     * Shows the upload finished dialog and restores the normal layout when it is confirmed.
     */

    private void showUploadFinishedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        final View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_upload, null);
        WebView upload_webview = (WebView) view.findViewById(R.id.webview_upload);
        // The dialog's content comes from a web page at Global.UPLOAD_WEBVIEW_URL, inflated into a
        // custom view with its own OK button.
        upload_webview.loadUrl(Global.UPLOAD_WEBVIEW_URL);

        TextView ok = (TextView) view.findViewById(R.id.button_ok);

        builder.setView(view);

        final AlertDialog upload_dialog = builder.create();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Confirming hides the uploading layout and restores it for the next upload, then
                // reloads the topic so the new post can appear.
                upload_dialog.cancel();
                mUploadingLayout.startAnimation(mSlideDown);
                mUploadingLayout.setVisibility(View.GONE);
                resetUploadLayout();
                removeAndUpdateMission();
            }
        });

        upload_dialog.show();
    }

    /**
     * Change the layout and display a failed animation in case the upload has failed.
     */

    private void postUploadFailed() {
        // The failure icon stays for 3000 ms before the uploading layout slides away and is reset.
        mRotationImage.setImageResource(R.drawable.x);
        mRotationImage.setAnimation(null);
        mProgressWheel.setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mUploadingLayout.startAnimation(mSlideDown);
                mUploadingLayout.setVisibility(View.GONE);

                resetUploadLayout();
            }
        }, 3000);
    }

    /**
     * A method to reset the uploading layout.
     */

    private void resetUploadLayout() {
        // The uploading layout is returned to its idle look: the arrow icon and the camera
        // button's tinted background.
        mRotationImage.setImageResource(R.drawable.arrow_up);

        // setBackground exists only from API 16 on, so the older setBackgroundDrawable is used
        // below that level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mUploadingLayout.setBackground(mCameraButton.getBackground());
        } else {
            mUploadingLayout.setBackgroundDrawable(mCameraButton.getBackground());
        }
    }

    /**
     * Global layout listener for the fragment view.
     */

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            recomputePhotoAndScrollingMetrics();
        }
    };

    /**
     * OnclickListener for the sort of posts (top or latest).
     */

    private View.OnClickListener mOnSortChangeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each branch moves the underline and orange colour to the tapped label, refills the
            // adapter from that sort's cached list and attaches a new scroll listener. The flags
            // are then set so onLoadMore pages the right sort.
            switch (v.getId()) {
                case R.id.recent_button:

                    SpannableString content = new SpannableString(getString(R.string.recent));
                    content.setSpan(new UnderlineSpan(), 0, getString(R.string.recent).length(), 0);

                    mRecentSwitch.setText(content);
                    mRecentSwitch.setTextColor(getResources().getColor(R.color.AppColorOrange));

                    mMostLikedSwitch.setText(getString(R.string.most_liked));
                    mMostLikedSwitch.setTextColor(getResources().getColor(R.color.AppColorDarkGrey));
                    // Switching only shows cached posts; nothing is fetched here, so the
                    // most-liked list shows whatever its first response and later pages stored.
                    mAdapter.removeAll();

                    mAdapter.addAll(mPostsRecent);
                    addScrollListener();

                    mRecentShown = true;
                    mWinnersShown = false;

                    checkPosts();

                    break;

                case R.id.most_liked_button:

                    SpannableString content2 = new SpannableString(getString(R.string.most_liked));
                    content2.setSpan(new UnderlineSpan(), 0, getString(R.string.most_liked).length(), 0);

                    mMostLikedSwitch.setText(content2);
                    mMostLikedSwitch.setTextColor(getResources().getColor(R.color.AppColorOrange));

                    mRecentSwitch.setText(getString(R.string.recent));
                    mRecentSwitch.setTextColor(getResources().getColor(R.color.AppColorDarkGrey));
                    mAdapter.removeAll();

                    mAdapter.addAll(mPostsMostLiked);
                    addScrollListener();

                    mRecentShown = false;
                    mWinnersShown = false;

                    checkPosts();

                    break;
            }

            // After 100 ms, for the new items to lay out, the grid scrolls to position 1 and the
            // header is realigned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.scrollToPosition(1);
                    onScrollChanged();
                }
            }, 100);
        }
    };

    /**
     * A listener to view the winners of the current mission.
     */

    private View.OnClickListener mShowWinnersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The winners list is installed on the camera button by getMissionsWinners. Setting
            // mWinnersShown stops onLoadMore, and both sort labels lose their highlight by turning
            // black.
            mWinnersShown = true;
            mAdapter.removeAll();
            mAdapter.addAll(mPostsWinners);

            mMostLikedSwitch.setText(getString(R.string.most_liked));
            mMostLikedSwitch.setTextColor(getResources().getColor(R.color.Black));

            mRecentSwitch.setText(getString(R.string.recent));
            mRecentSwitch.setTextColor(getResources().getColor(R.color.Black));

            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, -10);

            // The 400 ms delay lets the scroll to the top settle before the header is realigned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onScrollChanged();
                }
            }, 400);
        }
    };

    /**
     * A onClick listener to open a post when the user clicked on a post item.
     */

    private PostAdapter.OnItemClickListener mOnItemClickListener = new PostAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final View view, final int position) {
            // Posts are only opened online. Items with id 0 or below are skipped, so only posts
            // with a positive id are opened.
            if (Utils.isOnline(mActivity)) {

                final Post post = mAdapter.getItem(position);

                if (post.getId() > 0) {
                    mTracker.setScreenName(mTopic.getTitle());
                    mTracker.send(new HitBuilders.EventBuilder().setAction("Open Post").setCategory("Post").setLabel("Post-ID: " + mAdapter.getPosts().get(position).getId()).build());
                    // The slider receives the adapter's full post list and a position passed
                    // through getCorrectPosition, so it can page through the same posts.
                    PostSliderActivity.launch(mActivity, mAdapter.getPosts(), getCorrectPosition(position), mTopic);
                }
            } else {
                Utils.showOnlineWarning(mActivity);
            }
        }
    };

    private void getMissions(final int mission_id) {

        // The upload listener is put back first, since a finished topic may have replaced it with
        // the winners listener.
        mCameraButton.setOnClickListener(mUploadButtonClickListener);
        final ArrayMap<String, String> options = new ArrayMap<>();

        // Both sorts are requested in parallel with the same empty options map. Only the recent
        // response drives the UI; the most-liked one only fills the cache.
        getMissionsLatest(options, mission_id);
        getMissionsMostLiked(options, mission_id);
    }

    private void getMissionsLatest(final ArrayMap options, final int mission_id) {
        // The adapter is emptied here, and its content is rebuilt from mPostsRecent when the
        // response arrives.
        mAdapter.removeAll();

        mRestClient.getService().getMottoLatest(mission_id, "1", options, new retrofit.Callback<Topic>() {
            @Override
            public void success(final Topic mTopic, final Response response) {

                try {
                    // The callback parameter shadows the mTopic field, so the field is written
                    // through TopicDetailFragment.this. An error response shows its description
                    // and leaves the screen.
                    if ((mTopic.getError() != null && !mTopic.getError().equals(""))) {
                        Toast.makeText(mActivity, mTopic.getError_description(), Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    } else {
                        TopicDetailFragment.this.mTopic = mTopic;
                        // Posts of page 1 are appended to mPostsRecent and the whole list is added
                        // to the adapter, which was cleared just before the request.
                        if (mTopic.getPosts() != null) {
                            mPostsRecent.addAll(mTopic.getPosts());
                            mAdapter.addAll(mPostsRecent);
                        }
                        checkPosts();

                        // setUpActivity needs the server's copy of the topic for counts, dates,
                        // cover and partner data, so it runs only after mTopic has been replaced.
                        setUpActivity();

                        // For a finished topic the winners are fetched as well; their response
                        // turns the camera button into a trophy.
                        if (TopicDetailFragment.this.mTopic.getStatus().equals("finished")) {
                            final ArrayMap<String, String> options = new ArrayMap<>();

                            getMissionsWinners(options, TopicDetailFragment.this.mTopic.getId());
                        }
                    }
                } catch (Throwable t) {
                    // Any exception while handling the response shows a generic error and leaves
                    // the screen.
                    t.printStackTrace();
                    Toast.makeText(mActivity, getString(R.string.other_error), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void failure(RetrofitError err) {
                // On a network failure the loading indicator and refresh spinner are stopped and
                // the camera button is hidden; the error is also logged to Crashlytics.
                Utils.showNoConnectionError(mActivity);

                mCameraButton.setVisibility(View.GONE);
                mLoadingIndicator.setVisibility(View.GONE);
                mRefreshLayout.setRefreshing(false);

                err.printStackTrace();
                Crashlytics.logException(err);
            }
        });
    }

    private void getMissionsMostLiked(final ArrayMap options, final int mission_id) {
        // The first most-liked page is requested with page "1"; its posts are cached but not shown
        // until the user taps most liked.
        mRestClient.getService().getMottoMostLiked(mission_id, "1", options, new retrofit.Callback<Topic>() {
            @Override
            public void success(final Topic mTopic, final Response response) {
                if (!(mTopic.getError() != null && !mTopic.getError().equals(""))) {
                    // Replaces the most-liked list with the first page, or an empty list if the
                    // response has no posts.
                    mPostsMostLiked = mTopic.getPosts() != null ? mTopic.getPosts() : new ArrayList<Post>();
                }
            }

            @Override
            public void failure(RetrofitError err) {

                Utils.showNoConnectionError(mActivity);
            }
        });
    }

    private void getMissionsLatest(final ArrayMap options, final int mission_id, final int page) {
        mRestClient.getService().getMottoLatest(mission_id, String.valueOf(page), options, new retrofit.Callback<Topic>() {
            @Override
            public void success(final Topic mTopic, final Response response) {
                // New posts are appended to mPostsRecent and the adapter; posts already in the
                // list are skipped, as judged by contains and Post's equality.
                // notifyDataSetChanged runs once per post in the loop.
                if (mTopic.getPosts() != null && mTopic.getPosts().size() > 0) {
                    for (final Post post : mTopic.getPosts()) {
                        if (!mPostsRecent.contains(post)) {
                            mPostsRecent.add(post);
                            mAdapter.add(post);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void failure(RetrofitError err) {
                Utils.showNoConnectionError(mActivity);
            }
        });
    }

    private void getMissionsMostLiked(final ArrayMap options, final int mission_id, final int page) {
        mRestClient.getService().getMottoMostLiked(mission_id, String.valueOf(page), options, new retrofit.Callback<Topic>() {
            @Override
            public void success(final Topic mTopic, final Response response) {
                // Most-liked paging follows the same rules: skip posts already cached, append the
                // rest to the list and the adapter, and refresh the adapter for each post.
                if (mTopic.getPosts() != null && mTopic.getPosts().size() > 0) {
                    for (final Post post : mTopic.getPosts()) {
                        if (!mPostsMostLiked.contains(post)) {
                            mPostsMostLiked.add(post);
                            mAdapter.add(post);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void failure(RetrofitError err) {

                Utils.showNoConnectionError(mActivity);
            }
        });
    }

    private void getMissionsWinners(final ArrayMap options, final int mission_id) {
        mRestClient.getService().getMottoWinners(mission_id, options, new retrofit.Callback<Topic>() {
            @Override
            public void success(final Topic mTopic, final Response response) {
                if (!(mTopic.getError() != null && !mTopic.getError().equals(""))) {
                    // The winners list is replaced with the response's posts. The camera button is
                    // repurposed as a trophy that shows the winners instead of opening the camera.
                    mPostsWinners = mTopic.getPosts();

                    mCameraButton.setOnClickListener(mShowWinnersClickListener);
                    mCameraButton.setImageResource(R.drawable.trophy);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.showNoConnectionError(mActivity);
            }
        });
    }

    /**
     * A method to set up the displayed mission and reload it on the onResume lifecycle method.
     *
     * @param m The Topic object.
     */

    public void setMission(final Topic m) {
        // Must be called before onCreate; the topic is held only in this field and is later
        // replaced by the server copy in getMissionsLatest.
        mTopic = m;
    }

    /**
     * Sets the bitmap of the mission.
     *
     * @param missionBitmap The mission bitmap.
     */

    public void setMissionBitmap(final Bitmap missionBitmap) {
        // Only read in onCreateView, so it takes effect when set before the view is created.
        mMissionBitmap = missionBitmap;
    }

    /**
     * Maps the position from the general posts loaded for correct order in the clicked item.
     *
     * @param position The position of the clicked item.
     * @return The 'real' position in the array.
     */

    public int getCorrectPosition(int position) {
        // Positions 0 and 1 are kept; 2 to 7 lose 1 (5 gives 4), 8 to 11 lose 2 (10 gives 8), and
        // 12 and above lose 3 (15 gives 12). Negative positions also lose 3.
        if (position < 0 || position > 1) {
            if (position > 1 && position <= 7) {
                position = position - 1;
            } else if (position > 7 && position < 12) {
                position = position - 2;
            } else {
                position = position - 3;
            }
        }
        return position;
    }
}
