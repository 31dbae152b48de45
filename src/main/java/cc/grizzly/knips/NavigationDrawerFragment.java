/*
 * Builds and runs the app's side navigation drawer: a header showing the signed-in user and a
 * fixed menu list whose last entry switches between login and logout. The host activity must
 * implement NavigationDrawerCallbacks and call setUp with its DrawerLayout once the fragment's
 * view exists, which wires the action bar toggle and the first-run behaviour. Menu items are built
 * in onCreate and bound to the list in onViewCreated. updateUser and updateLoginLogoutMenuItem
 * later edit that same list in place and then notify the adapter. A tap on an entry closes the
 * drawer and hands the item to the callbacks, while a tap on the header, enabled only once a user
 * is known, opens the profile screen.
 */
package cc.grizzly.knips;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.grizzly.knips.adapter.MenuAdapter;
import cc.grizzly.knips.adapter.MenuAdapter.MenuListItem;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.ui.widgets.RoundedImageView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Bundle key under which the last tapped list position survives recreation; onItemClick writes
     * the position and onCreate restores it.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key that becomes true the first time the drawer is opened; nothing in this class
     * sets it back to false.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Set in onAttach and cleared in onDetach, so item taps that arrive after detaching reach no
     * one.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The view holding this fragment in the host layout, found by id in setUp; it is the target
     * for opening, closing and testing the drawer.
     */
    private View mFragmentContainerView;
    private View mView;
    private int mCurrentSelectedPosition = 0;
    /**
     * True when the fragment is recreated from saved state, which stops setUp from opening the
     * drawer automatically again, for example after a rotation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private ImageView mUserProfileImage;
    private TextView mUserScreenName, mUserEmail;
    private RelativeLayout mMenuHeader;
    private MenuAdapter mListAdapter;

    /**
     * Null until onActivityCreated runs, which openProfileScreen checks before launching anything.
     */
    private KnipsMainActivity mActivity;
    /**
     * The adapter is built over this list, so in-place edits to its items show once
     * notifyDataSetChanged is called.
     */
    private ArrayList<MenuAdapter.MenuListItem> mMenuItems;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before setUp uses it to decide on the first-run auto-open.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        // Built in onCreate because onViewCreated, which runs later, hands this list to the
        // adapter.
        setUpMenuItems();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (KnipsMainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = (ListView) mView.findViewById(R.id.navigation_drawer_list);
        mMenuHeader = (RelativeLayout) mView.findViewById(R.id.menu_header);
        // The view is a RoundedImageView but is held as a plain ImageView; openProfileScreen reads
        // its drawable.
        mUserProfileImage = (RoundedImageView) mView.findViewById(R.id.user_image);
        mUserScreenName = (TextView) mView.findViewById(R.id.user_screenname);
        mUserEmail = (TextView) mView.findViewById(R.id.user_email);

        return mView;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListAdapter = new MenuAdapter(getActivity(),R.layout.navigation_list_item, mMenuItems);
        mDrawerListView.setAdapter(mListAdapter);
        mDrawerListView.setOnItemClickListener(this);

        // The header starts with a listener that does nothing; updateUser replaces it with this
        // fragment once a user is known and removes it again when there is none.
        mMenuHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false until setUp has supplied the layout, so callers may ask before setup.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer(){
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Takes the activity as the callback receiver if none is set yet.
        if(mCallbacks == null){
            mCallbacks = (NavigationDrawerCallbacks) getActivity();
        }
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Raised above its siblings so the opened drawer draws over the content.
                mFragmentContainerView.bringToFront();
                mFragmentContainerView.requestLayout();

                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Persisted only on the first opening, so later fresh starts no longer open the
                // drawer automatically.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        // On a first launch with no saved state the drawer opens itself; after recreation
        // mFromSavedInstanceState is true and it stays as it was.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posting defers syncState until the current setup pass is done, so the home indicator
        // matches the drawer's state, including the auto-open above.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Passes the header image's bitmap to the profile screen. If the drawable is missing or not a
     * BitmapDrawable, the call or cast throws, and bitmap stays null and is passed on as null.
     */
    private void openProfileScreen(){
        ImageView image = (ImageView) mView.findViewById(R.id.user_image);
        Bitmap bitmap = null;
        try {
            BitmapDrawable bDrawable = (BitmapDrawable) image.getDrawable();
            bitmap = bDrawable.getBitmap();
        } catch (Exception e){
            e.printStackTrace();
        }
        if(mActivity != null) {
            User user = ((KnipsApplication) mActivity.getApplication()).getAppUser();
            ProfileActivity.launch(mActivity, image, user, bitmap);
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    private void setUpMenuItems(){
        mMenuItems = new ArrayList<>();
        // The first argument is the item id passed to the callbacks, and it differs from the list
        // order, for example TIPS_TRICKS sits eighth. The login item must stay last, because
        // updateUser and updateLoginLogoutMenuItem rewrite the final element as LOGOUT or LOGIN.
        mMenuItems.add(new MenuListItem(Global.TOPICS, getString(R.string.title_topics), R.drawable.picture));
        mMenuItems.add(new MenuListItem(Global.WINNERS, getString(R.string.title_winners), R.drawable.star));
        mMenuItems.add(new MenuListItem(Global.IDEAS, getString(R.string.title_idea), R.drawable.lightbulb));
        mMenuItems.add(new MenuListItem(Global.CONTACT, getString(R.string.title_contact), R.drawable.phone));
        mMenuItems.add(new MenuListItem(Global.IMPRESSUM, getString(R.string.title_impressum), R.drawable.info));
        mMenuItems.add(new MenuListItem(Global.PRIVACY, getString(R.string.title_privacy), R.drawable.lock));
        mMenuItems.add(new MenuListItem(Global.ANB, getString(R.string.title_anb), R.drawable.file));
        mMenuItems.add(new MenuListItem(Global.TIPS_TRICKS, getString(R.string.tips_and_tricks), R.drawable.smile));
        mMenuItems.add(new MenuListItem(Global.SETTINGS, getString(R.string.title_settings), R.drawable.cog));
        mMenuItems.add(new MenuListItem(Global.LOGIN, getString(R.string.title_login), R.drawable.power_off));
    }

    /**
     * Stops at once with a clear message if the host activity does not implement the callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * With a user, fills the header, turns the last menu item into logout, loads the profile image
     * with the default user icon on error, and lets the header open the profile. The view work
     * runs through runOnUiThread so callers may be on another thread; any exception, including one
     * from mActivity still being null, is printed and sent to Crashlytics.
     */
    public void updateUser(final User user){
        if (user!=null) {
            try {
                mMenuHeader.setOnClickListener(this);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUserScreenName.setText(user.getScreenname());
                        mUserEmail.setText(user.getEmail());
                        mUserEmail.setTextColor(getResources().getColor(R.color.AppColorDarkGrey));
                        mMenuItems.get(mMenuItems.size()-1).setTitle(getString(R.string.title_logout));
                        mMenuItems.get(mMenuItems.size()-1).setId(Global.LOGOUT);
                        mListAdapter.notifyDataSetChanged();

                        Log.d(Global.TAG, user.toString());

                        Picasso.with(getActivity()).load(user.getUser_image()).error(R.drawable.user).into(mUserProfileImage);
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            // Without a user the header is reset directly and made unclickable; the last menu item
            // keeps its current title and id.
            mUserScreenName.setText("");
            mUserEmail.setText(R.string.user_not_registered);
            mUserProfileImage.setImageResource(R.drawable.user);
            mMenuHeader.setOnClickListener(null);
        }
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored for state saving only; the selected item is passed on below, and its id, not this
        // position, tells the receiver what was chosen.
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(mMenuItems.get(position));
        }
    }

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(MenuListItem item);
    }

    /**
     * Sets the last item to logout when the flag is true, or to login when it is false, then
     * refreshes the list; it needs the adapter from onViewCreated.
     */
    public void updateLoginLogoutMenuItem(boolean logout) {
        // The last entry is the login/logout item.
        int position = mMenuItems.size()-1;
        MenuListItem item = mMenuItems.get(position);
        if (logout) {
            item.setTitle(getActivity().getResources().getString(R.string.title_logout));
            item.setId(Global.LOGOUT);
            // The item was already edited in place, so writing it back at the same index leaves
            // the list unchanged.
            mMenuItems.set(position, item);
        } else {
            item.setTitle(getActivity().getResources().getString(R.string.title_login));
            item.setId(Global.LOGIN);
            mMenuItems.set(position, item);
        }
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Reached only from the header, the only view given this fragment as its click listener.
        openProfileScreen();
    }
}
