/*
 * Shows one post full screen: its image, author, description, vote count and a slide-in comment
 * panel, plus an ad banner and action-bar actions for like, comment, share and report. The hosting
 * PostSliderActivity creates it through newInstance with a partial post, which onCreate uses for
 * analytics; every onResume then fetches the full post, and createPost draws the text, starts the
 * comment request, loads the image into mImageTarget and builds the ad. Like, comment and report
 * all check for a stored user, an active session and a verified account before calling the API.
 * Otherwise they open the registration dialog, refresh the token on a background thread, or reload
 * the user through showResendDialog.
 */
package cc.grizzly.knips;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.adapter.CommentAdapter;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.Comment;
import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.helper.AdHelper;
import cc.grizzly.knips.helper.DialogHelper;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.knips.session.Session;
import cc.grizzly.uitls.BasicUtils;

import com.adition.android.sdk.AditionView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows a single Post with its image, votes and comments
 */
public class PostDetailFragment extends Fragment {

    /**
     * UI Elements
     */
    private ImageView mPostImage = null;
    /**
     * Created only in setUpPhotoView, so it stays null for off-topic posts and until the first
     * image has loaded; onPause cleans it up, and the next load creates it again.
     */
    private PhotoViewAttacher mAttacher;
    private LinearLayout mPhotoDescriptionLayout;
    private TextView mPostUser;
    private TextView mPostDescription;
    private TextView mPostVotes;
    private TextView mPostComments;
    private ImageView mVotesIcon;
    /**
     * Hidden by the post callback when the API reports an error for the requested post.
     */
    private View mProgressWheel;
    /**
     * Holds the AditionView; its visibility is set by createAdView, the ad's connection events,
     * showBars and hideBars.
     */
    private RelativeLayout mAdView;
    private ImageView mUserImage;
    private EditText mCommentContent;
    /**
     * The comment panel; its visibility is the open/closed state that commentsVisible reports and
     * the comment menu action toggles.
     */
    private RelativeLayout mCommentLayout;
    private View mOfftopicLayout;
    private ImageView mPostCommentIcon;


    /**
     * Variables
     */
    private Animation mSlideDown;
    private Animation mSlideUp;
    private Animation mSlideUpNegative;
    private Animation mSlideDownNegative;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateIcon keeps retrying while it is
     * missing.
     */
    private MenuItem mLikeIcon;
    // If the page includes a Banner or not
    private boolean mNoBanner = false;
    private TextView mCommentEmptyView;
    private RecyclerView mCommentsRecyclerView;
    /**
     * Filled by updateComments from both the comment list request and the response to posting a
     * comment.
     */
    public CommentAdapter mCommentsAdapter;
    private GridLayoutManager mLayoutManager;
    private ProgressDialog mProgressDialog;
    /**
     * May be null; createAdView then builds no ad at all.
     */
    private Topic mTopic;
    private Drawable mLiked;
    private Drawable mNotLiked;
    /**
     * One-shot request to open the comment panel; updateComments consumes it after the first
     * comment load and resets it to false.
     */
    private boolean mShowComments;

    private RestClient mRestClient;
    /**
     * Topic color used as the background of the description bar.
     */
    private int mColor;
    private PostSliderActivity mActivity;
    private View mNoImageTextView;
    /**
     * Starts as the partial post given to newInstance and is replaced by the full post each time
     * the post request succeeds; likePost later updates its liked flag and votes in place.
     */
    private Post mPost;
    private SharedPreferences mPrefs;
    /**
     * Null when no user object is stored, which every action treats as not registered and answers
     * with the registration dialog; Gson returns null for the empty default string.
     */
    private User mUser;
    private int mProfileImageSize;
    private ActionBar mActionBar;
    private Tracker mTracker;

    /**
     * Static creator methode
     * @param tempPost The post which should be displayed
     * @param color The color of the Topic the Post belongs to
     * @param showComments Flag if the comments should be display
     * @param topic The Topic the Post belongs to
     * @return A PostDetailFragment
     */
    public static PostDetailFragment newInstance(Post tempPost, int color, boolean showComments, Topic topic) {
        // The values are stored through setters before the fragment is attached, so onCreate can
        // already read mPost for the screen-view hit. Post, topic and color also go into the
        // arguments, from which a fragment that the system re-creates gets them back.
        final PostDetailFragment f = new PostDetailFragment();
        f.setPost(tempPost);
        f.setColor(color);
        f.setShowComments(showComments);
        f.setTopic(topic);
        final Bundle args = new Bundle();
        args.putString("post", new Gson().toJson(tempPost));
        args.putString("topic", new Gson().toJson(topic));
        args.putInt("color", color);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        if (mPost == null && getArguments() != null) {
            mPost = new Gson().fromJson(getArguments().getString("post"), Post.class);
            mTopic = new Gson().fromJson(getArguments().getString("topic"), Topic.class);
            mColor = getArguments().getInt("color");
        }
        // The host must be a PostSliderActivity; the cast throws for any other activity, and later
        // code relies on its action bar and dismissSplashScreen.
        mActivity = (PostSliderActivity) getActivity();
        mRestClient = RestClient.getInstance(mActivity);
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);
        mActionBar = mActivity.getSupportActionBar();
        // Animation declaration
        mSlideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_grid);
        mSlideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_grid);
        // The two negative animations drive the comment panel: slide-down-negative when it opens
        // and slide-up-negative when it closes.
        mSlideDownNegative = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_grid_negative);
        mSlideUpNegative = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_grid_negative);

        // Filled and outline heart icons that updateIcon switches between according to the post's
        // liked flag.
        mLiked = getResources().getDrawable(R.drawable.ic_action_heart);
        mNotLiked = getResources().getDrawable(R.drawable.ic_action_heart_o);

        mUser = new Gson().fromJson(mPrefs.getString(Global.KEY_USER_OBJECT, ""), User.class);

        // Sends a screen view tagged with the post id, so mPost must already be set by newInstance
        // before onCreate runs.
        mTracker = ((KnipsApplication) getActivity().getApplication()).getTracker(KnipsApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("PostDetailFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().set("Post", ""+mPost.getId()).build());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_detail_fragment, container, false);

        // Post
        mPostImage = (ImageView) view.findViewById(R.id.full_screen_image);

        // Off Topic
        mOfftopicLayout = view.findViewById(R.id.off_topic);
        // Ad View
        mAdView = (RelativeLayout) view.findViewById(R.id.ad_view);
        // User Image
        mUserImage = (ImageView) view.findViewById(R.id.photo_user_image);
        // No Image
        mNoImageTextView = view.findViewById(R.id.no_image);

        // Texts
        mPostUser = (TextView) view.findViewById(R.id.photo_user);
        mPostDescription = (TextView) view.findViewById(R.id.photo_description);
        mPostVotes = (TextView) view.findViewById(R.id.photo_votes);
        mVotesIcon = (ImageView) view.findViewById(R.id.post_votes_heart);
        mPostComments = (TextView) view.findViewById(R.id.photo_num_comments);
        mPostCommentIcon = (ImageView) view.findViewById(R.id.photo_comments_icon);

        mCommentEmptyView = (TextView) view.findViewById(R.id.empty_view);

        // Layout
        mPhotoDescriptionLayout = (LinearLayout) view.findViewById(R.id.photo_description_layout);

        // Comments
        mCommentsRecyclerView = (RecyclerView) view.findViewById(R.id.comments_recycler_view);
        mCommentLayout = (RelativeLayout) view.findViewById(R.id.comment_layout);
        mCommentContent = (EditText) view.findViewById(R.id.comment_content_edit);
        ImageView send_button = (ImageView) view.findViewById(R.id.comment_send);
        // Every tap on the send icon goes through sendComment, which runs all the online, user,
        // session and length checks.
        send_button.setOnClickListener(mSendButtonListener);
        // A one-column vertical grid, so the comments show as a simple top-to-bottom list.
        mLayoutManager = new GridLayoutManager(mActivity, 1);
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mCommentsRecyclerView.setLayoutManager(mLayoutManager);
        mCommentsAdapter = new CommentAdapter(
                mActivity,
                R.layout.comment_item_layout);
        mCommentsRecyclerView.setAdapter(mCommentsAdapter);

        mProfileImageSize = BasicUtils.getDensityPixel(mActivity, Global.PROFILE_IMAGE_SIZE);

        // Set the layout color
        mPhotoDescriptionLayout.setBackgroundColor(mColor);

        mProgressWheel = view.findViewById(R.id.post_progress_wheel);

        // Starts hidden; only the image target shows it, and only for an off-topic post.
        mOfftopicLayout.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's photo_menu items in the action bar, rather
        // than adding them to items already there.
        menu.clear();
        inflater.inflate(R.menu.photo_menu, menu);
        // Each menu rebuild refreshes the heart icon, shows the bars and closes an open comment
        // panel. Any exception is swallowed so a menu rebuild cannot crash the page.
        try {
            mLikeIcon = menu.findItem(R.id.action_like);
            updateIcon();
            showBars();
            if (commentsVisible())
                closeComments();
        }catch (Exception ignored) {}


        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads the full post if a valid post is set
     */
    @Override
    public void onResume() {
        super.onResume();
        // The full post is fetched again on every resume, so votes, like state and comments are
        // current after returning to this page; a missing post or an id of zero or less loads
        // nothing.
        if (mPost != null && mPost.getId() > 0) {
            getPostREST();
        } else {
            Log.d(Global.TAG, "Post == ");
        }
    }

    /**
     * Tears down the zoom Listener
     */
    @Override
    public void onPause() {
        super.onPause();
        // Releases the zoom attacher's listeners on the image view; the reload in onResume builds
        // a new one through setUpPhotoView.
        if (mAttacher != null)
            mAttacher.cleanup();
    }

    /**
     * Calls the API to retrieve the full post object
     */
    private void getPostREST() {
        HashMap<String, String> options = new HashMap<>();
        // With an access token the request passes "me" and the token; without a session it passes
        // an empty string and no options.
        if (Session.getInstance() != null && Session.getInstance().getAccessToken() != null) {
            options.put("access_token", Session.getInstance().getAccessToken());
            mRestClient.getService().getPost(mPost.getId(), "me", options, mCallback);
        } else {
            mRestClient.getService().getPost(mPost.getId(), "", options, mCallback);
        }
    }

    /**
     * Callback when the Post is downloaded
     */
    private Callback<Post> mCallback = new Callback<Post>() {

        // On success the full post replaces mPost and is drawn; if the body carries an API error
        // the no-image text is shown and the spinner is hidden instead.
        @Override
        public void success(Post post, Response response) {
            if (!Utils.hasAPIError(post)) {
                mPost = post;
                createPost();
            } else {
                mNoImageTextView.setVisibility(View.VISIBLE);
                mProgressWheel.setVisibility(View.GONE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A network failure is only logged, so the page keeps its current state with no
            // message.
            error.printStackTrace();
        }
    };

    /**
     * Draws the Post on to the View and sets the callback for the Picasso-Download
     */
    private void createPost() {
        // Any exception while drawing, such as a missing field in the response, is logged to
        // Crashlytics and closes the whole activity.
        try {

        mPostUser.setText(mPost.getUser_screenname());

        // A non-empty description is shown in quotes and italics, so nice becomes "nice"; an empty
        // one leaves the layout's text in place.
        if (mPost.getDescription().length() > 0) {
            mPostDescription.setText("\"" + mPost.getDescription() + "\"");
            mPostDescription.setTypeface(mPostDescription.getTypeface(), Typeface.ITALIC);
        }
        // Concatenating with an empty string turns the int vote count into display text.
        mPostVotes.setText(""+mPost.getVotes());
        mVotesIcon.setVisibility(View.VISIBLE);
        mNoImageTextView.setVisibility(View.GONE);

        // Sets the heart now if the menu exists, or schedules retries until it does.
        updateIcon();

        HashMap<String, String> options = new HashMap<>();
        // Comments load in parallel with the image; a failed comment request is ignored, leaving
        // the count and list as they were.
        mRestClient.getService().getComments(mPost.getId(), options, new Callback<ArrayList<Comment>>() {
            @Override
            public void success(ArrayList<Comment> comments, Response response) {
                updateComments(comments);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        // Picasso resizes to a bound that keeps getRation, the height over the width: ratio 1 gives
        // 1024 by 1024; ratio 1.5 gives width 768 and height 768*1.5 = 1152; ratio 0.75 gives
        // width 1024 and height 1024*0.75 = 768.
        int height;
        int width;
        if (mPost.getRation() == 1) {
            height = 1024;
            width = 1024;
        } else if (mPost.getRation() > 1) {
            height =(int)( 768 * mPost.getRation());
            width = 768;
        } else {
            height = (int) (1024 * mPost.getRation());
            width = 1024;
        }


        Picasso.with(mActivity).load("http://" + mPost.getContent())
                .resize(width, height)
                .into(mImageTarget);
        // The author's avatar goes straight into its view with no resizing.
        Picasso.with(mActivity).load(mPost.getUser().getUser_image())
                .into(mUserImage);



            // The ad is built last, after the post has been drawn and both image loads have
            // started.
            createAdView();

        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            // Finishing the activity leaves the slider rather than showing a half-drawn post.
            getActivity().finish();
        }
    }

    /**
     * Callback when the image for the post is ready
     */
    private Target mImageTarget = new Target() {
        // Kept in a field because Picasso holds targets only weakly; a target held only by a local
        // variable could be collected before the bitmap arrives.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // A saturation of 0 removes all color, which grays out off-topic images.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0f);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            mPostImage.setImageBitmap(bitmap);

            if (mActivity instanceof PostSliderActivity)
                mActivity.dismissSplashScreen();

            // Off-topic posts get the overlay and the gray filter but no zoom; other posts get the
            // zoomable photo view with its tap handling.
            if (mPost.isOff_topic()) {
                mOfftopicLayout.setVisibility(View.VISIBLE);
                mPostImage.getDrawable().setColorFilter(filter);
            } else {
                setUpPhotoView();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            try {
                // Wrapped because getString throws once the fragment is detached, which can happen
                // before a slow download fails.
                Toast.makeText(mActivity, getString(R.string.image_not_loaded), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {}
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Sets up the Zoom feature and the callback for the tap
     */
    private void setUpPhotoView() {
        // The zoom range runs from 1x to 3x with a middle step of 2x, and taps go to mTapListener
        // to toggle the bars.
        try {
            // Hides the overlay again when the view is reused for a post that is not off topic.
            mOfftopicLayout.setVisibility(View.GONE);
            mAttacher = new PhotoViewAttacher(mPostImage);
            mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mAttacher.setMinimumScale(1.0f);
            mAttacher.setMediumScale(2.0f);
            mAttacher.setMaximumScale(3.0f);
            mAttacher.setOnViewTapListener(mTapListener);
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    /**
     * Creates the Ad View
     */
    private void createAdView() {
        try {
            // The ad stays hidden until its dom_loaded event arrives, so an empty banner area is
            // not shown.
            mAdView.setVisibility(View.GONE);
            if (mTopic != null) {

                AditionView aditionView = new AditionView(mActivity, "YOUR_NETWORK_ID", "YOUR_CONTENT_UNIT_ID", true);

                try {
                    // Targets on login state: "1" plus the user id when the application has a
                    // user, otherwise "0", which is also the fallback when reading the user
                    // throws.
                    User user = ((KnipsApplication) mActivity.getApplication()).getAppUser();
                    if (user != null) {
                        aditionView.addProfileTargetingKey("user", "1");
                        aditionView.addProfileTargetingKey("userid", "" + user.getId());
                    } else {
                        aditionView.addProfileTargetingKey("user", "0");
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    aditionView.addProfileTargetingKey("user", "0");
                }

                // derive the device type from the user agent
                WebView wv = new WebView(mActivity);
                String us = wv.getSettings().getUserAgentString();
                wv.destroy();
                if (us.contains("Mobile")) {
                    aditionView.addProfileTargetingKey("devicetype", "phone");
                } else {
                    aditionView.addProfileTargetingKey("devicetype", "tablet");
                }
                // Every targeting value passes through AdHelper.removeChars before it is added.
                aditionView.addProfileTargetingKey("pagetype", AdHelper.removeChars("picture" ));
                aditionView.addProfileTargetingKey("title", AdHelper.removeChars(mTopic.getTitle()));
                aditionView.addProfileTargetingKey("docid", AdHelper.removeChars("" + mTopic.getId()));

                // A topic status of "running" is sent as "live"; any other status is passed on as
                // it is. A null status throws here and ends in the outer handler, which hides the
                // ad.
                if (mTopic.getStatus().equals("running")) {
                    aditionView.addProfileTargetingKey("status", AdHelper.removeChars("live"));
                } else {
                    aditionView.addProfileTargetingKey("status", AdHelper.removeChars(mTopic.getStatus()));
                }

                aditionView.setViewable(true);
                aditionView.execute();

                // Each reload replaces the ad of the previous one.
                mAdView.removeAllViews();
                mAdView.addView(aditionView);

                // The ad reports its state as events. no_banner sets mNoBanner for good,
                // dom_loaded shows the container unless no_banner has been seen, and every other
                // event hides it.
                aditionView.addConnectionObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        // Each event arrives as a Bundle whose "eventName" entry names the event.
                        Bundle bundle = (Bundle) data;
                        String eventName = bundle.getString("eventName");

                        Log.d(Global.TAG, eventName);

                        if (eventName.equals("no_banner"))
                            mNoBanner = true;

                        if (eventName.equals("dom_loaded") && !mNoBanner)
                            mAdView.setVisibility(View.VISIBLE);
                        else
                            mAdView.setVisibility(View.GONE);
                    }

                });
            }
        } catch (Throwable ex) {
            // Any failure while building the ad, including errors thrown by the SDK, leaves the
            // container hidden.
            mAdView.setVisibility(View.GONE);
            ex.printStackTrace();
        }
    }

    /**
     * Updates the Like icon to a filled heart or an empty one
     */
    private void updateIcon() {
        // A liked value of 1 shows the filled heart and every other value the outline. While the
        // menu item does not exist yet, the method posts itself again every 1000 ms until the menu
        // has been built, as long as the fragment is added.
        if (mLikeIcon != null) {
            if (mPost.getLiked() == 1)
                mLikeIcon.setIcon(mLiked);

            else
                mLikeIcon.setIcon(mNotLiked);
        } else if (isAdded()) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateIcon();
                }
            },1000);
        }
    }

    /**
     * Replaces the shown comments with the given ones
     * @param comments from the callback
     */
    private void updateComments(ArrayList<Comment> comments) {
        // Replaces the whole list rather than merging, then sorts and scrolls to the last item.
        mCommentsAdapter.removeAll();
        mCommentsAdapter.addAll(comments);
        mCommentsAdapter.sort(false);
        mCommentsRecyclerView.scrollToPosition(mCommentsAdapter.getItemCount() - 1);
        // The count comes from the list that was received, which matches the adapter's count right
        // after the replace.
        mPostComments.setText("" + comments.size());
        mPostCommentIcon.setVisibility(View.VISIBLE);

        // An empty list shows the empty-view text in place of the comments.
        if (mCommentsAdapter.getItemCount() == 0)
            mCommentEmptyView.setVisibility(View.VISIBLE);
        else
            mCommentEmptyView.setVisibility(View.GONE);

        // Opens the panel only on the first load after creation, because the flag is cleared;
        // later reloads from onResume keep the panel as the user left it.
        if (mShowComments) {
            openComments();
            mShowComments = false;
        }
    }

    /**
     * Callback method when the View is tapped, it hides (and shows) the description, the actionbar and the adview
     */
    private PhotoViewAttacher.OnViewTapListener mTapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            // The action bar's visibility decides the direction, so each tap flips the
            // description, ad and action bar together.
            if (mActionBar.isShowing()) {
                hideBars();
            } else {
                showBars();
            }
        }

    };

    /**
     * Opens the comments view
     */
    public void openComments() {
        // When there are comments the list jumps to the last one; an empty list is not scrolled.
        mCommentLayout.startAnimation(mSlideDownNegative);
        mCommentLayout.setVisibility(View.VISIBLE);
        if (mCommentsAdapter.getItemCount() >= 1)
            mCommentsRecyclerView.scrollToPosition(mCommentsAdapter.getItemCount() - 1);
    }

    /**
     * Closes the comments view and hides the keyboard
     */
    public void closeComments() {
        try {
            // Closing also clears any unsent text and hides the soft keyboard; errors are only
            // logged.
            mCommentLayout.startAnimation(mSlideUpNegative);
            mCommentLayout.setVisibility(View.GONE);
            mCommentContent.setText("");
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentsRecyclerView.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the flag, if the comments view is visible, it needs to check if the mCommentsLayout == null
     * because this method can be called before the layout has been inflated
     * @return true if the comments view is visible
     */
    public boolean commentsVisible() {
        return mCommentLayout != null && mCommentLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * OnClicklistener for the send Button
     */
    private View.OnClickListener mSendButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendComment();
        }
    };

    /**
     * Send a comment for the post via the Comment-API
     */
    private void sendComment() {
        // Goes through its checks in order: offline shows a warning; no stored user opens
        // registration; an active session with a verified account validates and posts. An
        // unverified account goes to showResendDialog(ACTION_COMMENT), and a verified account
        // with an expired session refreshes its token off the main thread and retries through
        // commentPost.
        if (Utils.isOnline(mActivity)) {
            if (mUser != null) {
                // check if session is active
                final Session session = Session.getInstance();

                // Verification is stored as a string and must equal "true" exactly.
                if (session.isSessionActive() && mUser.getVerification_verified().equals("true")) {
                    // if the session is active send the comment to the api
                    HashMap<String, String> options = new HashMap<>();
                    options.put("access_token", session.getAccessToken());
                    // The text must not be null or blank and must be 1 to 200 characters long.
                    // Spaces alone fail the blank check, and 201 characters goes to the too-long
                    // toast.
                    if (!Utils.isNullOrBlank(mCommentContent.getText().toString())
                            && mCommentContent.getText().length() > 0
                            && mCommentContent.getText().length() <= 200) {

                        // track the action in google analytics
                        mTracker.setScreenName("PostDetailFragment");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setAction("Comment")
                                .setCategory("Post")
                                .setLabel("Post-ID: " + mPost.getId())
                                .build());
                        // The dialog cannot be cancelled by the user, so it blocks the page until
                        // the request's success or failure callback closes it.
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(getString(R.string.sending_comment));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();

                        // The server answers with the full comment list, which replaces the
                        // adapter contents through updateComments.
                        mRestClient.getService().postComment(mPost.getId(), options, mCommentContent.getText().toString(),
                                new Callback<ArrayList<Comment>>() {
                                    @Override
                                    public void success(ArrayList<Comment> comments, Response response) {
                                        updateComments(comments);
                                        mCommentContent.setText("");
                                        // The scroll is posted so it runs after the RecyclerView
                                        // has laid out the replaced items, and the new last
                                        // comment comes into view.
                                        mCommentsRecyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mCommentsRecyclerView.scrollToPosition(mCommentsAdapter.getItemCount()-1);
                                            }
                                        });
                                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mCommentsRecyclerView.getWindowToken(), 0);
                                        mProgressDialog.cancel();
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // Network errors get the connection message; any other
                                        // failure gets the generic comment-not-sent message.
                                        mProgressDialog.cancel();
                                        error.printStackTrace();
                                        Crashlytics.logException(error);
                                        if (error.isNetworkError())
                                            Toast.makeText(mActivity, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                                        else
                                            Toast.makeText(mActivity, getString(R.string.comment_not_sent), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    } else {
                        // if the comment is too long or empty, let the user know
                        if (mCommentContent.getText().length() > 200)
                            Toast.makeText(mActivity, getString(R.string.comment_too_long), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(mActivity, getString(R.string.insert_comment), Toast.LENGTH_LONG).show();
                    }

                    // if the session is not active refresh it in another thread and send the comment afterwards
                } else {
                    // Only an unverified account goes to the resend flow; a verified one gets here
                    // because the session is inactive.
                    if (!mUser.getVerification_verified().equals("true")) {
                        showResendDialog(Global.ACTION_COMMENT);
                    } else {
                        refreshSessionThen(session, new Runnable() {
                            @Override
                            public void run() {
                                commentPost();
                            }
                        });
                    }
                }
            } else {
                DialogHelper.showRegistrationDialog(mActivity, mPost.getId());
            }
        } else {
            Utils.showOnlineWarning(mActivity);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each action that needs the network checks for a connection first; the comment toggle
        // works offline. The superclass result is returned in every case.
        switch (item.getItemId()) {
            case R.id.action_like:
                if (Utils.isOnline(mActivity)) {
                    likePost();
                } else {
                    Utils.showOnlineWarning(mActivity);
                }
                break;
            case R.id.action_comment:
                // Toggles the comment panel, so the same menu item both opens and closes it.
                if (commentsVisible())
                    closeComments();
                else
                    openComments();
                break;
            case R.id.action_share:
                if (Utils.isOnline(mActivity)) {
                    // track the action in google analytics
                    mTracker.setScreenName("PostDetailFragment");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setAction("Share Post")
                            .setCategory("Post")
                            .setLabel("Post-ID: " + mPost.getId())
                            .build());
                    // Shares plain text: the app name as the subject and a link built from the
                    // post id as the body, through the system chooser.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String shareBody = BasicUtils.getApplicationName(mActivity);
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Global.DEFAULT_SHARE_URL + mPost.getId());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                } else {
                    Utils.showOnlineWarning(mActivity);
                }
                break;
            case R.id.action_report_abuse:
                if (Utils.isOnline(mActivity)) {
                    reportAbuse();
                } else {
                    Utils.showOnlineWarning(mActivity);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports the post to the api
     */
    private void reportAbuse() {
        // Needs a stored user, an active session and a verified account, like sendComment; an
        // unverified account goes to showResendDialog(ACTION_ABUSE).
        if (mUser != null) {
            final Session session = Session.getInstance();
            if (session.isSessionActive() && mUser.getVerification_verified().equals("true")) {
                // if the session is active open the dialog where the user can insert a comment
                AlertDialog.Builder abuse_dialog_builder = new AlertDialog.Builder(mActivity);

                LayoutInflater inflater = mActivity.getLayoutInflater();
                View abuseView = inflater.inflate(R.layout.dialog_report_abuse, null);

                final TextView cancelButton = (TextView) abuseView.findViewById(R.id.button_cancel);
                final TextView reportButton = (TextView) abuseView.findViewById(R.id.button_report);
                final EditText description = (EditText) abuseView.findViewById(R.id.report_description);

                abuse_dialog_builder.setView(abuseView);
                // The dialog is built before the button listeners are set, so both listeners can
                // close it through the final local.
                final AlertDialog abuse_dialog = abuse_dialog_builder.create();

                // if the user cancels, close the dialog
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        abuse_dialog.cancel();
                    }
                });

                // if the user reports, close the dialog and report the post
                reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // track the action in google analytics
                        mTracker.setScreenName("PostDetailFragment");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setAction("Report Abuse")
                                .setCategory("Post")
                                .setLabel("Post-ID: " + mPost.getId())
                                .build());

                        // The report dialog closes first; the description is sent as typed and may
                        // be empty.
                        abuse_dialog.cancel();
                        String description_text = description.getText().toString();
                        final ProgressDialog abuse_progress = new ProgressDialog(mActivity);
                        // The progress message is styled with the RobotoLight font at 25 dp.
                        Spannable message = BasicUtils.returnStyledText(mActivity,
                                mActivity.getString(R.string.reporting_abuse_progress),
                                Global.DEFAULT_FONT_FILE, BasicUtils.getDensityPixel(mActivity, 25));
                        abuse_progress.setMessage(message);
                        abuse_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        abuse_progress.setIndeterminate(true);
                        abuse_progress.setCancelable(false);
                        abuse_progress.show();

                        HashMap<String, String> options = new HashMap<>();
                        options.put("access_token", session.getAccessToken());
                        // Uses the session's access token as it is at the moment of the tap.
                        mRestClient.getService().reportAbuse(mPost.getId(), description_text, options, new Callback<Post>() {
                            @Override
                            public void success(Post post, Response response) {
                                if (!Utils.hasAPIError(post)) {
                                    // The success toast and closing the progress dialog are posted
                                    // to the UI thread.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, mActivity.getString(R.string.abuse_reported), Toast.LENGTH_SHORT).show();
                                            abuse_progress.cancel();
                                        }
                                    });
                                } else {
                                    // An API error is shown as the error code and its description
                                    // joined by " : ".
                                    Toast.makeText(mActivity, post.getError() + " : " + post.getError_description(), Toast.LENGTH_SHORT).show();
                                    abuse_progress.cancel();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                error.printStackTrace();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, mActivity.getString(R.string.abuse_reported_failed), Toast.LENGTH_SHORT).show();
                                        abuse_progress.cancel();
                                    }
                                });
                            }
                        });
                    }
                });
                abuse_dialog.show();
                // if the session is not active refresh it in another thread
            } else {
                // An unverified account goes to the resend flow with ACTION_ABUSE before any report
                // can be sent.
                if (!mUser.getVerification_verified().equals("true")) {
                    showResendDialog(Global.ACTION_ABUSE);
                } else {
                    refreshSessionThen(session, new Runnable() {
                        @Override
                        public void run() {
                            reportAbuse();
                        }
                    });
                }
            }
        } else {
            DialogHelper.showRegistrationDialog(mActivity, mPost.getId());
        }
    }

    /**
     * Refreshes the token on a new thread, since refreshTokenSync blocks, and runs the action on
     * the main thread if that succeeds; a failed refresh has already shown its toast.
     */
    private void refreshSessionThen(final Session session, final Runnable action) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (session.refreshTokenSync()) {
                    mActivity.runOnUiThread(action);
                }
            }
        })).start();
    }

    /**
     * Sends the comment once the session is active, refreshing the session first if needed
     */
    private void commentPost() {
        // Hands over to sendComment once the session is active. An inactive session starts a thread
        // that refreshes the token and, if that succeeds, checks again on the main thread.
        if (mUser != null) {
            // check if session is active
            final Session session = Session.getInstance();

            if (session.isSessionActive()) {
                sendComment();

                // if the session is not active refresh it in another thread and send the comment afterwards
            } else {
                refreshSessionThen(session, new Runnable() {
                    @Override
                    public void run() {
                        commentPost();
                    }
                });
            }
        } else {
            DialogHelper.showRegistrationDialog(mActivity, mPost.getId());
        }
    }

    /**
     * Reloads the user; if the account is still not confirmed, shows the resend verification dialog,
     * otherwise repeats the action (ACTION_ABUSE, ACTION_COMMENT or ACTION_LIKE)
     */
    private void showResendDialog(final int action) {
        // Reloads the user from the API and stores it on the application and in mUser. A
        // still-unverified user gets the resend-verification dialog; a verified one retries the
        // report, comment or like action, and any other code does nothing. Failure or an
        // exception shows the resend dialog for the previous user.
        try {
            Utils.updateAppUser(Session.getInstance(), mRestClient, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    Log.d(Global.TAG, user.toString());
                    ((KnipsApplication)mActivity.getApplication()).setUser(user);
                    mUser = user;
                    if (!mUser.getVerification_verified().equals("true")) {
                        DialogHelper.showResendVerificationDialog(mActivity, mUser);
                    } else {
                        switch (action) {
                            case Global.ACTION_ABUSE: reportAbuse();break;
                            case Global.ACTION_COMMENT: sendComment();break;
                            case Global.ACTION_LIKE: likePost();break;
                        }
                    }

                }
                @Override
                public void failure(RetrofitError error) {
                    DialogHelper.showResendVerificationDialog(mActivity, mUser);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            DialogHelper.showResendVerificationDialog(mActivity, mUser);
        }
    }

    /**
     * Sends a like for this post via the Like-API
     */
    private void likePost() {
        // Follows the same user, session and verification checks as sendComment; an unverified
        // account uses ACTION_LIKE of showResendDialog.
        if (mUser != null) {
            // check if session is active
            final Session session = Session.getInstance();

            if (session.isSessionActive() && mUser.getVerification_verified().equals("true")) {
                // if the session is active, send the like to the api
                HashMap<String, String> options = new HashMap<>();
                options.put("access_token", Session.getInstance().getAccessToken());
                // The direction flips the current state: a liked value of 0 sends "1" to like, and
                // any other value sends "0" to remove the like.
                options.put("direction", mPost.getLiked() == 0 ? "1" : "0");

                // track the action in google analytics
                mTracker.setScreenName("PostDetailFragment");
                // The event name is picked from the state before the request, so a like on an
                // unliked post is tracked as Like Post.
                if (mPost.getLiked() == 0) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setAction("Like Post")
                            .setCategory("Post")
                            .setLabel("Post-ID: " + mPost.getId())
                            .build());
                } else {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setAction("Dislike Post")
                            .setCategory("Post")
                            .setLabel("Post-ID: " + mPost.getId())
                            .build());
                }

                // On success the liked flag and votes from the response are copied into mPost,
                // then the heart and the count are refreshed; an API error shows only its
                // description.
                mRestClient.getService().likePost(mPost.getId(), options, new Callback<Post>() {
                    @Override
                    public void success(Post post, Response response) {
                        Log.d(Global.TAG, post.toString());
                        if (!Utils.hasAPIError(post)) {
                            mPost.setLiked(post.getLiked());
                            mPost.setVotes(post.getVotes());
                            updateIcon();
                            mPostVotes.setText("" + post.getVotes());

                        } else {
                            Toast.makeText(mActivity, post.getError_description(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        Crashlytics.logException(error);
                        // Any failure, network or server, shows the same like-not-successful toast
                        // after being logged.
                        Toast.makeText(mActivity, getString(R.string.like_not_successful), Toast.LENGTH_SHORT).show();
                    }
                });

                // if the session is not active refresh it in another thread and send the like afterwards
            } else {
                if (!mUser.getVerification_verified().equals("true")) {
                    showResendDialog(Global.ACTION_LIKE);
                } else {
                    refreshSessionThen(session, new Runnable() {
                        @Override
                        public void run() {
                            likePost();
                        }
                    });
                }
            }
        } else {
            DialogHelper.showRegistrationDialog(mActivity, mPost.getId());
        }
    }

    /**
     * Show the UI Elements which can be hidden
     */
    public void showBars() {
        // The ad container is shown only if the ad never reported no_banner. Any error, such as a
        // view or action bar that does not exist yet, is ignored and the page stays as it is.
        try {
            if (mPhotoDescriptionLayout.getVisibility() == View.GONE)
                mPhotoDescriptionLayout.setVisibility(View.VISIBLE);

            if (mAdView.getVisibility() == View.GONE && !mNoBanner)
                mAdView.setVisibility(View.VISIBLE);

            if (!mActionBar.isShowing())
                mActionBar.show();
        } catch (Throwable ex) {
            // do nothing
        }

    }

    /**
     * Hide the UI Elements which can be hidden
     */
    public void hideBars() {
        // Mirror of showBars; errors are ignored in the same way.
        try {
            if (mPhotoDescriptionLayout.getVisibility() == View.VISIBLE)
                mPhotoDescriptionLayout.setVisibility(View.GONE);

            if (mAdView.getVisibility() == View.VISIBLE && !mNoBanner)
                mAdView.setVisibility(View.GONE);

            if (mActionBar.isShowing())
                mActionBar.hide();

        } catch (Throwable ex) {
            // do nothing
        }
    }

    public Post getPost() {
        return mPost;
    }

    /**
     * Called by newInstance before the fragment is attached; the post callback later replaces this
     * value with the full post.
     */
    public void setPost(Post tempPost) {
        mPost = tempPost;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int mColor) {
        this.mColor = mColor;
    }

    /**
     * Read once by updateComments after the first comment load.
     */
    public void setShowComments(boolean showComments) {
        this.mShowComments = showComments;
    }


    public Topic getTopic() {
        return mTopic;
    }

    /**
     * A null topic means createAdView builds no ad for this page.
     */
    public void setTopic(Topic mTopic) {
        this.mTopic = mTopic;
    }
}
