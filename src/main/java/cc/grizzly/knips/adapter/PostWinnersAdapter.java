/*
 * Lists topics in a RecyclerView, each row showing a wide cover image with one entry per winning
 * Post below it. Topics are added through add or addAll and taken out through remove or removeAll,
 * each followed by a matching notify call. Tapping a winner entry opens PostSliderActivity with
 * the topic's full winner list, starting at the entry that was tapped. onCreateViewHolder stores
 * the inflater that onBindViewHolder later uses to build winner entries.
 */
package cc.grizzly.knips.adapter;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.grizzly.knips.PostSliderActivity;
import cc.grizzly.knips.R;
import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.ui.widgets.StyledTextView;
import cc.grizzly.uitls.BasicUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PostWinnersAdapter extends RecyclerView.Adapter<PostWinnersAdapter.ViewHolder> {

    private final DisplayMetrics mMetrics;
    private final int mWidth;
    private final int mHeight;
    private ArrayList<Topic> mTopics;
    private ActionBarActivity mActivity;
    private LayoutInflater mInflater;

    public PostWinnersAdapter(ActionBarActivity activity) {
        this.mActivity = activity;
        this.mTopics = new ArrayList<Topic>();

        mMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // Cover images span the full screen width in pixels and are half as tall, a 2:1 box; a
        // display 1080 pixels wide gives 1080 by 540.
        mWidth = mMetrics.widthPixels;
        mHeight = mWidth / 2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mInflater = LayoutInflater.from(parent.getContext());
        View v = mInflater.inflate(R.layout.winner_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Topic topic = mTopics.get(position);

        // The image view is given the exact cover size before loading, so Picasso's center crop
        // and resize fill the same box; a failed load shows the no_image_available drawable.
        holder.mWinnerMissionImage.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));

        Picasso.with(mActivity).load("http://" + topic.getCover_dirty()).centerCrop
                ().resize(mWidth, mHeight).error(R.drawable.no_image_available).into(holder
                .mWinnerMissionImage);

        // Rows are recycled, so any winner entries left from a topic bound earlier are cleared
        // before this topic's entries are added.
        holder.mWinnerLayout.removeAllViews();
        if (holder.mWinnerLayout.getChildCount() == 0) {
            // A null post list shows a grey no-winners message instead, while an empty list leaves
            // the area blank.
            if(topic.getPosts() != null){
            final ArrayList<Post> winners = topic.getPosts();
            if (winners.size() > 0) {
                for (int i = 0; i < winners.size(); i++) {
                    Post winner = winners.get(i);
                    // The loop index is copied into a final local so each click listener captures
                    // its own entry's position, for example 2 for the third winner.
                    final int index = i;

                    LinearLayout layout = createWinnerView(mActivity, mInflater, winner);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every winner row opens the slider with the whole winner list at the
                            // tapped winner.
                            PostSliderActivity.launch(mActivity, winners, index, topic);
                        }
                    });

                    holder.mWinnerLayout.addView(layout);
                }
            }
            } else {
                StyledTextView textView = new StyledTextView(mActivity);
                textView.setText(mActivity.getString(R.string.no_winners_selected));
                textView.setTextColor(mActivity.getResources().getColor(R.color.AppColorDarkGrey));
                textView.setPadding(10, 10, 10, 10);
                holder.mWinnerLayout.addView(textView);
            }
        }

        // Tagging the row with its Topic lets code that holds only the row view get the data back.
        holder.itemView.setTag(topic);
    }

    /**
     * Appends at the end and notifies at the new last index; with three topics the new item lands
     * at index 3 and notifyItemInserted(3) is sent.
     */
    public void add(Topic item) {
        mTopics.add(mTopics.size(), item);
        notifyItemInserted(mTopics.size() - 1);
    }

    public void addAll(ArrayList<Topic> topics) {
        for (Topic topic : topics) {
            add(topic);
        }
        Log.d(Global.TAG, "" + topics.size());
    }

    /**
     * Removes from the last index down to 0, so each index is still in range when it is reached.
     */
    public void removeAll() {
        int i = mTopics.size() > 0 ? mTopics.size() - 1 : 0;

        for (; i >= 0; i--) {
            remove(i);
        }
    }

    public void remove(int position) {
        try {
            mTopics.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
        }

    }

    public Topic getItem(int position) {
        return mTopics.get(position);
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it skip the
     * notify calls.
     */
    public ArrayList<Topic> getMissions() {
        return this.mTopics;
    }

    public boolean contains(Topic mission) {
        return mTopics.contains(mission);
    }

    public int getItemCount() {
        return mTopics.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mWinnerMissionImage;
        LinearLayout mWinnerLayout;

        public ViewHolder(View v) {
            super(v);
            mWinnerMissionImage = (ImageView) v.findViewById(R.id.winner_mission_image);
            mWinnerLayout = (LinearLayout) v.findViewById(R.id.winner_posts);
        }
    }

    public static LinearLayout createWinnerView(Context ctx, LayoutInflater mInflater, Post win) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.winner_user_layout, null);
        ImageView winner_image = (ImageView) layout.findViewById(R.id.winner_item_image);
        TextView winner_text = (TextView) layout.findViewById(R.id.winner_user_text);

        winner_text.setText(String.format(ctx.getString(R.string.winner_text), win.getUser_screenname(), win.getVotes()));
        int size = BasicUtils.getDensityPixel(ctx, 80);
        Picasso.with(ctx).load("http://" + win.getContent()).centerCrop
                ().resize(size, size).into(winner_image);
        return layout;
    }
}
