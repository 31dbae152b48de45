/*
 * An Android activity that keeps a splash screen up until the signed-in user (or the anonymous
 * state) is settled, then shows the topics list and any pending deep link. In onResume it checks
 * Play Services, connects location and obtains the Session. handleActiveSession either fetches the
 * user through mUserCallback, refreshes the token or goes straight to showTopics. mUserCallback
 * caches the user via setUser (application, mUser and preferences), may run the first-start
 * verification dialog, registers for GCM and then calls showTopics. Drawer taps go through
 * onNavigationDrawerItemSelected, which builds fragments lazily into mFragments and records a
 * screen view and an ad request for each one shown.
 */
package cc.grizzly.knips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.adapter.MenuAdapter;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.helper.AdHelper;
import cc.grizzly.knips.helper.DialogHelper;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.KnipsLocationListener;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.knips.helper.gcm.GCMHelper;
import cc.grizzly.knips.session.Session;
import cc.grizzly.uitls.BasicUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Main screen: waits for the session and user before leaving the splash screen, hosts the drawer's
 * fragments and handles deep links. Drawer ids TOPICS to PRIVACY index mFragments; IDEAS, SETTINGS,
 * LOGOUT and LOGIN trigger actions and never swap the visible fragment.
 */
public class KnipsMainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Visible from onCreate until showTopics first fills the topics slot in mFragments.
	 */
	private View mSplashScreen;

	/**
	 * Same object as this, set in onCreate; inside the anonymous callbacks below, this would refer
	 * to the callback instead.
	 */
	private ActionBarActivity mActivity;
	/**
	 * Set in onResume and by handleActiveSession, and set to null in onPause, so code that runs
	 * after a pause sees null here.
	 */
	private Session mSession;
	private RestClient mRestClient;
	private SharedPreferences mPrefs;
	/**
	 * Null until setUser runs; while null, IDEAS and SETTINGS show the registration dialog
	 * instead.
	 */
	private User mUser;
	/**
	 * Connected on each onResume when Play Services are present, and disconnected in onPause.
	 */
	private KnipsLocationListener mKnipsLocationListener;
	private NavigationDrawerFragment mNavigationDrawerFragment;

	private Tracker mTracker;

	private GCMHelper mGCMHelper;

	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private View mToolbarContentLayout;

	private DrawerLayout mDrawerLayout;

	/**
	 * Expected as the first path segment of a deep link; MISSION_DEEP_LINK below plays the same
	 * role for topics.
	 */
	public static final String POST_DEEP_LINK = "beitrag";
	public static final String MISSION_DEEP_LINK = "thema";
	/**
	 * Only honoured as the third segment of a post link.
	 */
	public static final String POST_COMMENT_DEEP_LINK = "comment";

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Shared by the toolbar title and the analytics screen name; re-applied after activity results
	 * and in restoreActionBar.
	 */
	private String mTitle;
	/**
	 * Indexed directly by drawer id, so ids that show a fragment must lie in 0..7; each entry is
	 * created on first selection and reused afterwards.
	 */
	private Fragment[] mFragments = new Fragment[8];
	/**
	 * Starts at 0 and only changes for ids that show a fragment; onBackPressed compares it with
	 * TOPICS.
	 */
	private int mCurrentFragment;
	
	/**
	 * Handles the result of Utils.updateAppUser, both from handleActiveSession and after returning
	 * from settings.
	 */
	private retrofit.Callback<User> mUserCallback = new retrofit.Callback<User>() {

		@Override
		public void success(final User user, final Response response) {
			if (!Utils.hasAPIError(user)) {

				setUser(user);

				// Verification on first start
				if (mPrefs.getBoolean(Global.KEY_FIRST_START, true)) {

					// Unverified users must tap the dialog button before a pending post deep link
					// opens; verified users get it opened at once.
					if (!mUser.getVerification_verified().equals("true")) {

						final AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
						final View mDialogContentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_verifiy_start, null);
						final TextView ok = (TextView) mDialogContentView.findViewById(R.id.button_verify);

						mBuilder.setView(mDialogContentView);

						final AlertDialog verify_dialog = mBuilder.create();

						ok.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// The dialog is closed before PostSliderActivity is launched on
								// top.
								verify_dialog.cancel();

								openDeepLink();
							}
						});

						verify_dialog.show();

					} else {
						openDeepLink();
					}

					// Written straight away, not on the tap, so later launches skip this whole
					// block even if the dialog was never answered.
					mPrefs.edit().putBoolean(Global.KEY_FIRST_START, false).apply();
				}

				// Session.getInstance, because onPause drops mSession while this request may still run.
				if (Session.getInstance() != null && Session.getInstance().isSessionActive()) {
					setUpGCM();
					showTopics();
				} else {
					Toast.makeText(mActivity, getString(R.string.other_error), Toast.LENGTH_LONG).show();
					// Clearing every preference also drops the cached user and the first-start
					// flag; the restart with CLEAR_TOP then begins again from the splash screen.
					mPrefs.edit().clear().apply();
					Intent intent = new Intent(mActivity, KnipsMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}

			} else {
				// An API error also clears the session, so the restarted activity finds no active
				// session and no cached user.
				Toast.makeText(mActivity, user.getError() + " : " + user.getError_description(), Toast.LENGTH_LONG).show();
				mPrefs.edit().clear().apply();
				Session.getInstance().clearSession();
				Intent intent = new Intent(mActivity, KnipsMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void failure(final RetrofitError error) {
			error.printStackTrace();
			// Falls back to the user cached by setUser when the network call fails. With no cached
			// value Gson parses "" to null, which leads to the error toast. Either way the topics
			// are shown, so the splash does not stay up.
			final User user = new Gson().fromJson(mPrefs.getString(Global.KEY_USER_OBJECT, ""), User.class);

			// Whichever branch runs, the cached or missing user never blocks the topics screen.
			if (user != null) {
				setUser(user);
			} else {
				Toast.makeText(mActivity, getString(R.string.user_error), Toast.LENGTH_LONG).show();
			}
			showTopics();
		}
	};

	/**
	 * Every status change goes through handleActiveSession, the same path onResume takes, so both
	 * sources are handled alike.
	 */
	private Session.StatusCallback mSessionCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session) {
			handleActiveSession(session);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, hence before super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		mSplashScreen = findViewById(R.id.splash_screen);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
		mToolbarContentLayout = mToolbar.findViewById(R.id.toolbar_content);
		ImageView toolbar_logo = (ImageView) mToolbar.findViewById(R.id.toolbar_logo);
		toolbar_logo.setVisibility(View.VISIBLE);
		mToolbarTitle.setVisibility(View.VISIBLE);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mToolbar.setBackgroundColor(getResources().getColor(R.color.AppColor));

		setSupportActionBar(mToolbar);

		// Only the starting value; the first drawer selection replaces it.
		mTitle = getTitle().toString();

		// Get RestClient
		mRestClient = RestClient.getInstance(this, false);

		// Get SharedPreferences
		mPrefs = BasicUtils.getDefaultSharedPreferences(this);

		// Cache Activity instance
		mActivity = this;

		// Defaults to true because on the very first launch setDefaultSettings has not yet written
		// the key.
		if (mPrefs.getBoolean(Global.KEY_REPORT_BUGS, true)) {
			Fabric.with(this, new Crashlytics());
		}

		// Google Analytics
		mTracker = ((KnipsApplication) getApplication()).getTracker(KnipsApplication.TrackerName.APP_TRACKER);

		// Init Preferences
		setDefaultSettings();

		// The splash stays until showTopics hides it after the session and user checks.
		showSplashScreen(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without Play Services, session, location and GCM setup are skipped entirely. The error
		// dialog's request code is handled in onActivityResult.
		final int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resp != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resp, this, Global.RETURN_FROM_PLAY_ERROR);
			dialog.show();
		} else {

			// Get Shared Preferences
			mPrefs = BasicUtils.getDefaultSharedPreferences(this);

			// Location, session and user loading only start here, once Play Services are
			// confirmed.
			mKnipsLocationListener = KnipsLocationListener.getInstance(mActivity);
			mKnipsLocationListener.connect();

			// The callback is passed both to getInstance and setCallback; handleActiveSession then
			// runs right away instead of waiting for a status change.
			mSession = Session.getInstance(this, mSessionCallback, getString(R.string.client_id), getString(R.string.client_secret));
			mSession.setCallback(mSessionCallback);
			handleActiveSession(mSession);
		}

		// Set up navigation drawer
		mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(mActivity, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
	}

	@Override
	public void onPause() {
		mSession = null;
		// The try keeps a failing disconnect from stopping super.onPause.
		try {
			mKnipsLocationListener.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back from any other page first returns to topics; only on topics does it close the
		// drawer or offer to close the app.
		if (mCurrentFragment != Global.TOPICS) {
			onNavigationDrawerItemSelected(new MenuAdapter.MenuListItem(Global.TOPICS, "", -1));
		} else {
			if (mNavigationDrawerFragment.isDrawerOpen()) {
				mNavigationDrawerFragment.closeDrawer();
			} else {
				DialogHelper.showCloseDialog(mActivity);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

			// Google Play Services error dialog
			case Global.RETURN_FROM_PLAY_ERROR:
				// If Play Services are still unavailable after the error dialog, the close dialog
				// is shown.
				try {
					final int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
					if (resp != ConnectionResult.SUCCESS) {
						DialogHelper.showCloseDialog(mActivity);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// The settings screen: reload the user so changed settings show up. Failures are
			// ignored.
			case Global.RETURN_FROM_SETTINGS:
				try {
					Utils.updateAppUser(Session.getInstance(), mRestClient, mUserCallback);
				} catch (Exception e) {
				}
				break;
			default:
				break;
		}

		// Every result, whatever its code, re-applies mTitle to the toolbar.
		mToolbarTitle.setText(mTitle);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts one fixed entry into outState before the superclass saves its state, so the bundle
		// always holds at least one entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public void showSplashScreen(final boolean show) {
		// Posted to the UI thread because callers include network callbacks; visibility only
		// changes when it differs from the wanted state.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (show) {
						if (mSplashScreen.getVisibility() != View.VISIBLE) {
							mSplashScreen.setVisibility(View.VISIBLE);
						}
					} else {
						if (mSplashScreen.getVisibility() == View.VISIBLE) {
							mSplashScreen.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onNavigationDrawerItemSelected(final MenuAdapter.MenuListItem item) {
		// Fragment ids fill their mFragments slot if empty, set mTitle, mCurrentFragment and the
		// ad pagetype, then break to the shared tail that sends a screen view, loads ads and swaps
		// the container. Action ids return early and skip that tail. Example: the first CONTACT
		// tap creates ContentFragment.TYPE_CONTACT at index CONTACT, sets pagetype "other",
		// records the title as screen name and replaces R.id.container.
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			final int id = item.getId();
			final HashMap<String, String> values = new HashMap<String, String>();

			switch (id) {
				case Global.TOPICS:
					// Topics

					if (mFragments[Global.TOPICS] == null) {
						mFragments[Global.TOPICS] = new TopicsFragment();
					}

					mTitle = getString(R.string.title_topics);
					mCurrentFragment = id;

					values.put("pagetype", "index");

					break;
				case Global.WINNERS:
					// Winners

					if (mFragments[Global.WINNERS] == null) {
						mFragments[Global.WINNERS] = new WinnersFragment();
					}

					mTitle = getString(R.string.title_winners);
					mCurrentFragment = id;

					values.put("pagetype", "winners");

					break;
				case Global.IDEAS:
					// New Idea
					if (Utils.isOnline(mActivity)) {
						if (mUser != null) {
							if (!mUser.getVerification_verified().equals("true")) {
								Utils.updateAppUser(mSession, mRestClient, new retrofit.Callback<User>() {

									@Override
									public void success(User user, Response response) {
										if (!Utils.hasAPIError(user)) {
											setUser(user);
										}
										Log.d(Global.TAG, user.toString());
										// Checks mUser, not user, so after an API error the
										// previously cached user decides which dialog appears.
										if (!mUser.getVerification_verified().equals("true")) {
											DialogHelper.showResendVerificationDialog(mActivity, mUser);
										} else {
											DialogHelper.showSubmitIdeaDialog(mActivity);
										}
									}

									@Override
									public void failure(RetrofitError error) {
										// A failed refresh is treated as still unverified.
										DialogHelper.showResendVerificationDialog(mActivity, mUser);

									}
								});
							} else {
								DialogHelper.showSubmitIdeaDialog(mActivity);
							}
						} else {
							DialogHelper.showRegistrationDialog(mActivity, -1);
						}
					} else {
						Utils.showOnlineWarning(mActivity);
					}

					return;
				case Global.TIPS_TRICKS:
					// Tips and Tricks

					if (mFragments[Global.TIPS_TRICKS] == null) {
						mFragments[Global.TIPS_TRICKS] = ContentFragment.newInstance(ContentFragment.TYPE_TIPS_TRICKS);
					}

					mTitle = getString(R.string.title_tips_and_tricks);
					mCurrentFragment = id;

					values.put("pagetype", "other");

					break;
				case Global.CONTACT:
					// Contact

					if (mFragments[Global.CONTACT] == null) {
						mFragments[Global.CONTACT] = ContentFragment.newInstance(ContentFragment.TYPE_CONTACT);
					}

					mTitle = getString(R.string.title_contact);
					mCurrentFragment = id;

					values.put("pagetype", "other");

					break;
				case Global.IMPRESSUM:
					// Impressum

					if (mFragments[Global.IMPRESSUM] == null) {
						mFragments[Global.IMPRESSUM] = ContentFragment.newInstance(ContentFragment.TYPE_IMPRINT);
					}

					mTitle = getString(R.string.title_impressum);
					mCurrentFragment = id;

					values.put("pagetype", "other");

					break;
				case Global.ANB:
					// ANB

					if (mFragments[Global.ANB] == null) {
						mFragments[Global.ANB] = ContentFragment.newInstance(ContentFragment.TYPE_ANB);
					}

					mTitle = getString(R.string.title_anb);
					mCurrentFragment = id;

					values.put("pagetype", "other");

					break;
				case Global.PRIVACY:
					// Privacy

					if (mFragments[Global.PRIVACY] == null) {
						mFragments[Global.PRIVACY] = ContentFragment.newInstance(ContentFragment.TYPE_PRIVACY);
					}

					mTitle = getString(R.string.title_privacy);
					mCurrentFragment = id;

					values.put("pagetype", "other");

					break;
				case Global.SETTINGS:
					// Settings
					if (mUser != null) {
						final Intent intent = new Intent(this, SettingsActivity.class);
						startActivityForResult(intent, Global.RETURN_FROM_SETTINGS);
					} else {
						DialogHelper.showRegistrationDialog(mActivity, -1);
					}

					values.put("pagetype", "other");

					return;
				case Global.LOGOUT:
					// Logout
					mPrefs.edit().clear().apply();
					mSession.clearSession();
					Intent intent = new Intent(this, KnipsMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return;
				case Global.LOGIN:
					// Login
					Intent login_intent = new Intent(this, LoginActivity.class);
					login_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(login_intent);
					finish();
					return;
				default:
					return;
			}

			// Reached only by the fragment-showing cases that break out of the switch.
			mTracker.setScreenName(mTitle);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());

			mToolbarTitle.setText(mTitle);

			// Load ads
			AdHelper.sendRequest(mActivity, mUser, values);

			// For WINNERS the title, tracking and ads above are already updated before the
			// connection check decides whether the fragment is swapped.
			if (id == Global.WINNERS) {
				if (Utils.isOnline(mActivity)) {
					fragmentManager.beginTransaction().replace(R.id.container, mFragments[id]).commitAllowingStateLoss();
				} else {
					Utils.showOnlineWarning(mActivity);
				}
			} else {
				// commitAllowingStateLoss does not throw once state has been saved, which plain
				// commit would, as these calls can come from late network callbacks.
				fragmentManager.beginTransaction().replace(R.id.container, mFragments[id]).commitAllowingStateLoss();
			}

		} catch (Exception e) {
			// Any failure in a selection is logged to Crashlytics and swallowed, so a bad drawer
			// item never crashes the activity.
			e.printStackTrace();
			Crashlytics.logException(e);
		}

	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// Called from onCreateOptionsMenu while the drawer is closed; it re-applies mTitle to the
		// custom toolbar title view.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		mToolbarTitle.setText(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		try {
			// With the drawer closed this returns true without adding items; while it is open, or
			// if the drawer fragment is missing, super decides.
			if (!mNavigationDrawerFragment.isDrawerOpen()) {
				restoreActionBar();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stores the user in the application, in mUser and in preferences as JSON (which
	 * mUserCallback.failure reads back), plus the e-mail under the username key. The drawer is
	 * only updated once onResume has looked it up. Anything thrown is swallowed, so steps done
	 * before the failure stay in effect.
	 */
	public void setUser(final User user) {
		try {
			((KnipsApplication) getApplication()).setUser(user);
			mUser = user;

			mPrefs.edit().putString(Global.KEY_USER_OBJECT, new Gson().toJson(mUser, User.class)).apply();
			mPrefs.edit().putString(Global.KEY_USERNAME, user.getEmail()).apply();

			if (mNavigationDrawerFragment != null) {
				mNavigationDrawerFragment.updateUser(user);
				mNavigationDrawerFragment.updateLoginLogoutMenuItem(true);
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * Reads a post id left in preferences and removes it at once, so it opens at most once; the
	 * default -1 and any id of 0 or below do nothing. Example: a stored 42 launches
	 * PostSliderActivity for a Post with id 42.
	 */
	private void openDeepLink() {

		Log.d(Global.TAG, "Open deeplink");

		SharedPreferences prefs = BasicUtils.getDefaultSharedPreferences(this);

		int post_id = prefs.getInt(Global.KEY_POST_ID, -1);
		prefs.edit().remove(Global.KEY_POST_ID).apply();

		Log.d(Global.TAG, "Post ID:  " + post_id);

		if (post_id > 0) {

			final Post post = new Post();
			post.setId(post_id);
			PostSliderActivity.launch(this, post);
		}
	}

	/**
	 * Uses the first two path segments as kind and numeric id. Example: /thema/17 opens topic 17,
	 * /beitrag/5/comment calls the four-argument launch with true for post 5, and /beitrag/5 opens
	 * post 5 plainly. Fewer than two segments or a non-numeric id throws and is swallowed, as is
	 * an unknown kind.
	 */
	private void openDeepLink(Uri deepLink) {
		try {
			List<String> segments = deepLink.getPathSegments();

			final String link = segments.get(0);
			final int id = Integer.valueOf(segments.get(1));

			if (MISSION_DEEP_LINK.equals(link)) {
				if (id > 0) {
					final Topic topic = new Topic();
					topic.setId(id);
					TopicDetailSliderActivity.launch(this, topic);
				}

			} else if (POST_DEEP_LINK.equals(link)) {
				if (id > 0) {

					final Post post = new Post();
					post.setId(id);

					if (segments.size() == 3 && POST_COMMENT_DEEP_LINK.equals(segments.get(2))) {
						PostSliderActivity.launch(this, post, true, null);
					} else {
						PostSliderActivity.launch(this, post);
					}
				}
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * A null session does nothing; an active one loads the user, an inactive one with a token
	 * refreshes it, and one without a token shows topics anonymously.
	 */
	private void handleActiveSession(final Session session) {
		mSession = session;

		if (session != null) {
			if (session.isSessionActive()) {
				try {
					Utils.updateAppUser(mSession, mRestClient, mUserCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mSession.getToken() != null) {
				// Nothing is shown here, so the splash stays up until a later call takes another
				// branch.
				mSession.refreshTokenAsync();
			} else {
				showTopics();
			}
		}
	}

	/**
	 * Everything inside the null check runs only while the topics slot is empty, and the selection
	 * below fills it, so splash hiding, tracking and the "themes" ad request happen once per
	 * activity instance. The deep link part runs on every call, but setIntent(null) stops the same
	 * link from opening twice.
	 */
	private void showTopics() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mFragments[Global.TOPICS] == null) {
					mTitle = getString(R.string.title_topics);

					mToolbarTitle.setText(mTitle);

					// This selection already sends one screen view and an ad request with pagetype
					// "index"; the lines below add a second of each.
					onNavigationDrawerItemSelected(new MenuAdapter.MenuListItem(Global.TOPICS, "", -1));

					showSplashScreen(false);

					mTracker.setScreenName(mTitle);
					mTracker.send(new HitBuilders.ScreenViewBuilder().build());

					HashMap<String, String> values = new HashMap<String, String>();
					values.put("pagetype", "themes");
					AdHelper.sendRequest(mActivity, mUser, values);
				}

				Intent intent = getIntent();
				if (intent != null && intent.getData() != null) {
					openDeepLink(intent.getData());
					setIntent(null);
				}
			}
		});

	}

	/**
	 * GCMHelper supplies a registration id, which is sent to the server with the current access
	 * token and the platform value "AND". The id is stored locally only after the server accepts
	 * it; failures are just logged.
	 */
	private void setUpGCM() {
		mGCMHelper = new GCMHelper(this, new GCMHelper.GCMCallback() {

			@Override
			public void onFinished(final String registrationID) {

				try {
					Session session = Session.getInstance();

					ArrayMap<String, String> options = new ArrayMap<String, String>();
					options.put("access_token", session.getAccessToken());

					mRestClient.getService().updateGCM(options, "AND", registrationID, new retrofit.Callback<User>() {

						@Override
						public void success(User user, Response response) {
							Log.d(Global.TAG, "Device registered");
							mGCMHelper.storeID(registrationID);
						}

						@Override
						public void failure(RetrofitError error) {
							error.printStackTrace();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(final String error) {
				Log.d(Global.TAG, error);
			}
		});
		// Starts the registration; the callback above receives the result.
		mGCMHelper.initGCM(false);
	}

	/**
	 * Writes true only for keys that are missing, so values the user has changed survive, and
	 * applies all of them in one write.
	 */
	private void setDefaultSettings() {
		final SharedPreferences.Editor edit = mPrefs.edit();

		if (!mPrefs.contains(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS)) {
			edit.putBoolean(Global.KEY_RECEIVE_NOTIFICATION_COMMENTS, true);
		}

		if (!mPrefs.contains(Global.KEY_RECEIVE_NOTIFICATION_LIKES)) {
			edit.putBoolean(Global.KEY_RECEIVE_NOTIFICATION_LIKES, true);
		}

		if (!mPrefs.contains(Global.KEY_REPORT_BUGS)) {
			edit.putBoolean(Global.KEY_REPORT_BUGS, true);
		}

		edit.apply();
	}
}
