/*
 * Shows a list of comments in a RecyclerView, one row per Comment with the author's name, the
 * time, the text and a square author picture loaded by Picasso. Callers fill and change the list
 * through add, addAll, remove, removeAll and sort, and each of these sends a notify call so the
 * view updates. Long presses on a row go to an optional OnItemLongClickListener, together with the
 * row's current adapter position.
 */
package cc.grizzly.knips.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.grizzly.knips.R;
import cc.grizzly.knips.api.objects.Comment;
import cc.grizzly.uitls.BasicUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private final int mWidth = -1, mHeight = -1;
    private final DisplayMetrics mMetrics;
    private final int mItemLayout;
    /**
     * Side length that every author picture is cropped and resized to, taken from
     * BasicUtils.getDensityPixel for 80.
     */
    private final int mSize;
    private ArrayList<Comment> mComments = new ArrayList<Comment>();
    private Context mCtx;
    private OnItemLongClickListener mItemLongClickListener;

    /**
     * The context must be an Activity, because it is cast to one to read the display metrics; any
     * other Context throws a ClassCastException here. item_layout is the row layout inflated for
     * every comment, and it must contain the four view ids that ViewHolder looks up.
     */
    public CommentAdapter(Context ctx, int item_layout) {
        mItemLayout = item_layout;
        mCtx = ctx;
        mMetrics = new DisplayMetrics();
        ((Activity) mCtx).getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mSize = BasicUtils.getDensityPixel(mCtx, 80);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    @Override
    public CommentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(mItemLayout, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final CommentAdapter.ViewHolder holder, final int position) {
        Comment comment = mComments.get(position);

        holder.mCommentUserName.setText(comment.getUser().getScreenname());
        holder.mCommentTime.setText(comment.getCreated());
        holder.mCommentContent.setText(comment.getComment());
        Picasso.with(mCtx).load(comment.getUser().getUser_image()).centerCrop().resize
                (mSize, mSize)
                .into(holder.mCommentUserImage);

        // The listener reads holder.getAdapterPosition() when the press happens, not the position
        // used at bind time, because rows can shift after later inserts or removals without being
        // bound again. Returning false leaves the long click unconsumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mItemLongClickListener != null)
                    mItemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
                return false;
            }
        });
    }

    /**
     * Removes from the last index down to 0, so each remove(i) still points at an existing item;
     * with three comments it removes indices 2, 1 and then 0, and sends one removal notice for
     * each.
     */
    public void removeAll() {
        int i = mComments.size() > 0 ? mComments.size() - 1 : 0;

        for (; i >= 0; i--) {
            remove(i);
        }
    }

    public void addAll(ArrayList<Comment> comments) {
        for (Comment comment : comments) {
            add(comment);
        }
    }

    public void add(Comment item) {
        if (mComments.size() == 0) {
            mComments.add(0, item);
            notifyItemInserted(0);
        } else {
            mComments.add(mComments.size() - 1, item);
            notifyItemInserted(mComments.size() - 2);
        }


    }

    /**
     * Sorts by id from low to high, then reverses the list when the flag is true; ids 5, 2, 9
     * become 2, 5, 9, or 9, 5, 2 when the flag is true. The whole list is then redrawn, because
     * every position may have changed.
     */
    public void sort(boolean comment_ascending) {
        Collections.sort(mComments, new Comparator<Comment>() {
            @Override
            public int compare(Comment lhs, Comment rhs) {
                return (lhs.getId() == rhs.getId()) ? 0 : (lhs.getId() < rhs.getId()) ? -1 : 1;
            }
        });

        if (comment_ascending) {
            Collections.reverse(mComments);
        }

        notifyDataSetChanged();
    }

    public void remove(int position) {
        try {
            mComments.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
        }

    }

    public Comment getItem(int position) {
        return mComments.get(position);
    }

    public int getItemCount() {
        return mComments.size();
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mCommentUserImage;
        private TextView mCommentContent;
        private TextView mCommentTime;
        private TextView mCommentUserName;

        public ViewHolder(View v) {
            super(v);
            mCommentUserImage = (ImageView) v.findViewById(R.id.comment_user_picture);
            mCommentContent = (TextView) v.findViewById(R.id.comment_content);
            mCommentTime = (TextView) v.findViewById(R.id.comment_time);
            mCommentUserName = (TextView) v.findViewById(R.id.comment_user_screenname);
        }
    }

}
