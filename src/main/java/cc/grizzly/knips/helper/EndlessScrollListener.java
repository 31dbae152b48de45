/*
 * Scroll listener for a RecyclerView. It asks for the next page when the end of the list is near,
 * reports hide and show of on-screen controls once the scroll in one direction passes 20 pixels,
 * and passes each scroll to onScroll. It also enables the pull-to-refresh layout only when the
 * list sits at its top. loading starts true and turns false once the item count grows past the
 * count recorded at the last load, so onLoadMore fires once per page. resetListener sets that
 * count back to zero.
 */
package cc.grizzly.knips.helper;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int HIDE_THRESHOLD = 20;
    public static String TAG = EndlessScrollListener.class.getSimpleName();
    int visibleItemCount, totalItemCount, firstVisibleItem;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    private AppCompatActivity mActivity;
    private LinearLayoutManager mLayoutManager;
    private PullRefreshLayout mRefreshLayout;

    private int mRefreshTopMargin;

    /**
     * Both constructors store the manager as a LinearLayoutManager. GridLayoutManager extends it,
     * so the position queries below work the same for either.
     */
    public EndlessScrollListener(AppCompatActivity activity, GridLayoutManager staggeredGridLayoutManager, PullRefreshLayout mSwipeRefreshLayout, int topMargin) {
        this.mActivity = activity;
        this.mLayoutManager = staggeredGridLayoutManager;
        this.mRefreshLayout = mSwipeRefreshLayout;
        this.mRefreshTopMargin = topMargin;
    }

    public EndlessScrollListener(AppCompatActivity activity, LinearLayoutManager linearLayoutManager, PullRefreshLayout mSwipeRefreshLayout, int topMargin) {
        this.mActivity = activity;
        this.mLayoutManager = linearLayoutManager;
        this.mRefreshLayout = mSwipeRefreshLayout;
        this.mRefreshTopMargin = topMargin;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        try {
            visibleItemCount = recyclerView.getChildCount();

            totalItemCount = mLayoutManager.getItemCount();
            firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }

            // For example, with 40 items, 10 visible and the first visible at 26: 40 - 10 = 30 and
            // 26 + 5 = 31, so 30 <= 31 and onLoadMore runs. loading then stays true until the
            // count passes 40.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // End has been reached
                onLoadMore();
                loading = true;
            }
            // When a toggle fires, scrolledDistance is reset to zero, so the next toggle needs
            // another 20 pixels in the opposite direction.
            if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                onHide();
                controlsVisible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                onShow();
                controlsVisible = true;
                scrolledDistance = 0;
            }

            // Distance only builds up in the direction that would change the state: down while
            // controls show, up while hidden. Scrolling the other way leaves the running total
            // unchanged.
            if((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
                scrolledDistance += dy;
            }

            onScroll(recyclerView, dx, dy);

            if (mRefreshLayout != null) {
                // Refresh is allowed only when item 0 is the first visible item and its top sits
                // lower than 10 pixels above the given top margin. Any other position disables the
                // refresh layout, so pulling mid-list cannot start a refresh.
                if (mLayoutManager.findFirstVisibleItemPosition() == 0
                        && mLayoutManager.getChildAt(0).getY() > (mRefreshTopMargin - 10)
                        ) {
                    mRefreshLayout.setEnabled(true);
                } else {
                    mRefreshLayout.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this when the list's data is replaced. The next item count is then compared against
     * zero and counts as a fresh load.
     */
    public void resetListener() {

        this.previousTotal = 0;
        this.loading = true;
    }

    public abstract void onLoadMore();
    public abstract void onHide();
    public abstract void onShow();
    public abstract void onScroll(RecyclerView recyclerView, int dx, int dy);
}
