/*
 * Fetches the list of winning topics over REST and shows it newest-first in a one-column list with
 * pull-to-refresh and a "no winners" label. Each successful response is sorted, then stored as
 * JSON in SharedPreferences and shown. After a failed request, the stored list is shown only if it
 * has entries; otherwise the screen stays as it was. onResume triggers a fetch whenever the
 * adapter is empty.
 */
package cc.grizzly.knips;

import android.app.Activity;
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
import android.widget.TextView;

import cc.grizzly.knips.adapter.PostWinnersAdapter;
import cc.grizzly.knips.api.RestClient;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.Utils;
import cc.grizzly.uitls.BasicUtils;

import com.baoyz.widget.PullRefreshLayout;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WinnersFragment extends Fragment {
    private KnipsMainActivity mActivity;
    private RestClient mRestClient;
    private PostWinnersAdapter mPostWinnersAdapter;
    private SharedPreferences mPrefs;
    private RecyclerView mRecyclerView;
    private TextView mNoWinners;
    private PullRefreshLayout mRefreshLayout;

    public WinnersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mActivity = (KnipsMainActivity) getActivity();
        mRestClient = RestClient.getInstance(mActivity);
        mRestClient.setDebug(true);

        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_winners, container, false);

        //------------ RecyclerView -------------------------------------------------------------
        mRecyclerView = (RecyclerView) view.findViewById(R.id.missions_recycler_view);

        mNoWinners = (TextView) view.findViewById(R.id.no_winners);

        LinearLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 1);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mPostWinnersAdapter = new PostWinnersAdapter(mActivity);
        mRecyclerView.setAdapter(mPostWinnersAdapter);

        mRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.missions_refresh_layout);

        mRefreshLayout.setRefreshStyle(PullRefreshLayout.STYLE_MATERIAL);
        mRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getWinners();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPrefs = BasicUtils.getDefaultSharedPreferences(mActivity);
        // An empty result leaves the adapter empty, so every resume fetches again until winners
        // arrive.
        if (mPostWinnersAdapter == null || mPostWinnersAdapter.getItemCount() <= 0) {
            getWinners();
        }
    }

    private void setUpWinnerListView(ArrayList<Topic> list) {
        mPostWinnersAdapter.removeAll();
        mPostWinnersAdapter.addAll(list);
        // The label is shown only when the list is empty and hidden otherwise.
        if(list.size()>0){
            mNoWinners.setVisibility(View.GONE);
        }else {
            mNoWinners.setVisibility(View.VISIBLE);
        }
    }

    private void getWinners() {
        ArrayMap<String, String> query = new ArrayMap<String, String>();
        mRestClient.getService().getWinners(query, new Callback<ArrayList<Topic>>() {
            @Override
            public void success(ArrayList<Topic> winnerList, Response response) {

                // Sorts by Utils.toTheEnd of each end date, highest first, because the comparator
                // returns two minus one. Example: values 3 for s1 and 10 for s2 give 7, which is
                // positive, so s2 comes before s1.
                Collections.sort(winnerList, new Comparator<Topic>() {
                    @Override
                    public int compare(Topic s1, Topic s2) {
                        int one = Utils.toTheEnd(s1.getEnddate());
                        int two = Utils.toTheEnd(s2.getEnddate());
                        return two - one;
                    }
                });

                // The list is stored after sorting, so the cached copy keeps the display order.
                mPrefs.edit().putString(Global.KEY_WINNERS,
                        new Gson().toJson(winnerList, new TypeToken<ArrayList<Topic>>() {
                        }.getType())).apply();

                setUpWinnerListView(winnerList);
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Crashlytics.logException(retrofitError);
                retrofitError.printStackTrace();
                mRefreshLayout.setRefreshing(false);
                ArrayList<Topic> winnerList = new Gson().fromJson(mPrefs.getString(Global.KEY_WINNERS, ""), new TypeToken<ArrayList<Topic>>() {
                }.getType());
                // Unlike TopicsFragment, a missing or empty cache leaves the current list and
                // label untouched and shows no toast.
                if (winnerList != null && winnerList.size()>0) {
                    setUpWinnerListView(winnerList);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
