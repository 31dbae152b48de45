/*
 * Feeds a RecyclerView from the single list mPosts, turning each entry into a cell whose type is
 * decided by the entry's id. Entries with a positive id become ImageViews that Picasso fills with
 * a square, center-cropped photo half the screen wide. All other entries become ad views, which
 * are created and started when their holder is made. add is the only place that inserts the empty
 * ad entries, and only when a topic was given, so adapter positions and list indices always match.
 * The first two positions get the top margin, and every bound cell reports its position to the
 * click listener.
 */
package cc.grizzly.knips.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cc.grizzly.knips.api.objects.Post;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.helper.Global;

import com.adition.android.sdk.AditionView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Square post cells for a two-column grid. With a topic, adapter positions 2, 7 and 12 are
 * full-width ad slots that hold an empty post (id 0); without one, positions are the posts'.
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int POST = 0, SLOT = 1;

    private final Activity mActivity;
    private final Topic mTopic;
    /**
     * Half the display width in pixels, read once in the constructor and used both as a photo
     * cell's height and as Picasso's resize target, so photo cells are square in a two-column
     * grid.
     */
    private final int mSize;
    private final ArrayList<Post> mPosts = new ArrayList<>();
    private int mTopMargin;
    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PostAdapter(Activity activity, Topic topic) {
        mActivity = activity;
        mTopic = topic;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division drops an odd pixel: a 1081 px wide display gives 540.
        mSize = metrics.widthPixels / 2;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Space above the first row, for the header drawn over the list.
     */
    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty Post made by add keeps the int default id 0 and so gets SLOT. A post whose id
        // is not positive is also drawn as an ad slot.
        return mPosts.get(position).getId() > 0 ? POST : SLOT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == SLOT) {
            // Each new SLOT holder starts its own ad request with execute; a recycled holder keeps
            // its view and does not request again.
            AditionView ad = new AditionView(mActivity, Global.AD_CONTENT_ID, Global.AD_NETWORK_ID, true);
            ad.execute();
            view = ad;
        } else {
            ImageView image = new ImageView(mActivity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view = image;
        }
        // Width fills the span. Ads take their own height, while photos get mSize so they match
        // the square Picasso produces.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                viewType == SLOT ? ViewGroup.LayoutParams.WRAP_CONTENT : mSize));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // Positions 0 and 1 are the first row of the two-column grid. Other positions must be
        // reset to 0 because holders are recycled, or a former first-row cell would keep its gap
        // further down.
        params.topMargin = position < 2 ? mTopMargin : 0;
        holder.itemView.setLayoutParams(params);

        Post post = mPosts.get(position);
        if (post.getId() > 0) {
            Picasso.with(mActivity).load("http://" + post.getContent()).resize(mSize, mSize).centerCrop()
                    .into((ImageView) holder.itemView);
        }
        // A new listener is set on every bind, so a recycled view reports the position it was last
        // bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    public void add(Post post) {
        int size = mPosts.size();
        // The check runs on the size before the post is added, which places slots at indices 2, 7
        // and 12. For example, with two posts held, the third add puts an empty post at 2 and the
        // new post at 3. When the list reaches 7 entries, the next add places a slot at 7.
        if (mTopic != null && (size == 2 || size == 7 || size == 12)) {
            mPosts.add(new Post());
        }
        mPosts.add(post);
        // Notifies once per post, so addAll redraws once for each element of its list.
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<Post> posts) {
        for (Post post : posts) {
            add(post);
        }
    }

    public void removeAll() {
        // After clearing, slot placement starts counting again from an empty list.
        mPosts.clear();
        notifyDataSetChanged();
    }

    public Post getItem(int position) {
        return mPosts.get(position);
    }

    /**
     * The live list, ad slots included.
     */
    public ArrayList<Post> getPosts() {
        // Indices here are adapter positions, and callers that change the list must notify the
        // adapter themselves.
        return mPosts;
    }

    @Override
    public int getItemCount() {
        return mPosts.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }
}
