/*
 * Loads the latest topics over REST and shows them in a one-column list with pull-to-refresh. Each
 * successful response is stored as JSON in SharedPreferences before it is shown. After a failed
 * request, the stored list is shown instead, or a toast if there is none. The full list, banners
 * included, fills the adapter, while mTopics holds only openable topics. A tap sends an analytics
 * event and an ad request, then opens the detail slider on mTopics.
 */
package cc.grizzly.knips;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cc.grizzly.knips.adapter.TopicAdapter;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.api.objects.User;
import cc.grizzly.knips.helper.AdHelper;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.uitls.BasicUtils;

import com.baoyz.widget.PullRefreshLayout;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopicsFragment extends Fragment {
    /**
     * Assigned by a cast in onCreate, so the host activity must be a KnipsMainActivity.
     */
    private KnipsMainActivity mActivity;
    private RestClient mRestClient;
    private TopicAdapter mTopicAdapter;
    /**
     * Every fetched entry, banners included; this is the list passed to TopicAdapter.
     */
    private ArrayList<Topic> mMottosAll;
    /**
     * Only non-banner entries; click positions and the detail slider index into this list.
     */
    private ArrayList<Topic> mTopics;
    private SharedPreferences mPrefs;
    private PullRefreshLayout mRefreshLayout;
    private Tracker mTracker;


    public TopicsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mActivity = (KnipsMainActivity) getActivity();
        mRestClient = RestClient.getInstance(mActivity);
        mRestClient.setDebug(true);

        mMottosAll = new ArrayList<>();
        mTopics = new ArrayList<>();
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);

        // Get tracker.
        KnipsApplication application = (KnipsApplication) getActivity().getApplication();
        mTracker = application.getTracker(
                KnipsApplication.TrackerName.APP_TRACKER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topics, container, false);

        //------------ RecyclerView -------------------------------------------------------------
        final RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.missions_recycler_view);
        // GridLayoutManager extends LinearLayoutManager; with a span count of 1 it lays the items
        // out as a single column.
        LinearLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTopicAdapter = new TopicAdapter(mMottosAll, mActivity);
        mTopicAdapter.setOnItemClickListener(mOnItemClickListener);
        mRecyclerView.setAdapter(mTopicAdapter);

        mRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.missions_refresh_layout);
        mRefreshLayout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        mRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMissions();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);
        // Fetches only while the list is empty, so returning to a filled list does not reload it;
        // pull-to-refresh reloads on demand.
        if (mMottosAll == null || mMottosAll.size() <= 0) {
            getMissions();
        }
    }

    private TopicAdapter.OnItemClickListener mOnItemClickListener = new TopicAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            // The adapter hands over the topic's index among the non-banner topics, which is its
            // index in mTopics.
            if (Utils.isOnline(mActivity)) {
                mTracker.setScreenName("TopicsFragment");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("Open Topic")
                        .setCategory("Topics")
                        .setLabel(mTopics.get(position).getTitle())
                        .build());

        		User user = ((KnipsApplication)mActivity.getApplication()).getAppUser();
                HashMap<String, String> parameter = new HashMap<>();
                parameter.put("pagetype", "detail");
                parameter.put("title", mTopics.get(position).getTitle());
                parameter.put("docid", mTopics.get(position).getId() + "");
                // The status "running" is reported as "live"; any other status is sent unchanged.
                if (mTopics.get(position).getStatus().equals("running")) {
                    parameter.put("status", "live");
                } else {
                    parameter.put("status", mTopics.get(position).getStatus());
                }

                AdHelper.sendRequest(mActivity, user, parameter);
            	
                // Passing -1 means the color extra is present, so onCreate reads -1 instead of
                // falling back to AppColor.
                TopicDetailSliderActivity.launch(mActivity, mTopics, position, -1);
            } else {
                Utils.showOnlineWarning(mActivity);
            }
        }
    };

    private void setUpMissionListView(ArrayList<Topic> list) {
        // Both lists are cleared first, so a refresh replaces the old entries instead of appending
        // to them.
        mMottosAll.clear();
        mTopics.clear();

        for (Topic motto : list) {
            mMottosAll.add(motto);
        }

        // banners are shown in the list but are not openable topics
        for (Topic motto : mMottosAll) {
            // An entry with no type counts as an openable topic.
            if (motto.getType() != null && motto.getType().equals("banner")) {

            } else {
                mTopics.add(motto);
            }
        }

        mTopicAdapter.removeAll();
        mTopicAdapter.addAll(mMottosAll);
    }

    private void getMissions() {
        ArrayMap<String, String> query = new ArrayMap<>();
        mRestClient.getService().getMottosLatest(query, new Callback<ArrayList<Topic>>() {
            @Override
            public void success(ArrayList<Topic> topicList, Response response) {
                // Stores the response before displaying it, so a later failed request can fall
                // back to it.
                mPrefs.edit().putString(Global.KEY_MISSIONS,
                        new Gson().toJson(topicList, new TypeToken<ArrayList<Topic>>() {
                        }.getType())).apply();

                setUpMissionListView(topicList);
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                Crashlytics.logException(retrofitError);
                mRefreshLayout.setRefreshing(false);
                // Any list that Gson decodes from the stored string is shown, even an empty one.
                // Only when decoding yields null does the user get a toast, which tells apart
                // being offline from being online with nothing loaded.
                ArrayList<Topic> missionList = new Gson().fromJson(mPrefs.getString(Global.KEY_MISSIONS, ""), new TypeToken<ArrayList<Topic>>() {
                }.getType());
                if (missionList != null) {
                    setUpMissionListView(missionList);
                } else if (!Utils.isOnline(mActivity)) {
                    Toast.makeText(mActivity, getString(R.string.not_connection), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, getString(R.string.no_topics_loaded), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
