/*
 * Forwards each scroll change to every registered callback, in the order they were added, as a
 * delta plus one direction call.
 */
package cc.grizzly.knips.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A ScrollView that tells its callbacks how far and in which direction it scrolled.
 */
public class ObservableScrollView extends ScrollView {
    /**
     * A callback added twice is called twice. There is no way to remove one.
     */
    private final ArrayList<Callbacks> mCallbacks = new ArrayList<>();

    public interface Callbacks {
        void onScrollChanged(int deltaX, int deltaY);

        void onSwipeDown();

        void onSwipeUp();
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallbacks(Callbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (Callbacks c : mCallbacks) {
            // Deltas are new minus old: moving from 100 to 130 gives deltaY 30.
            c.onScrollChanged(l - oldl, t - oldt);
            // A growing t means the view scrolled toward the bottom, which is reported as a swipe
            // up. An unchanged t calls neither method.
            if (t > oldt) {
                c.onSwipeUp();
            } else if (t < oldt) {
                c.onSwipeDown();
            }
        }
    }
}
