/*
 * Both constructors load the typeface from assets/fonts/ named by Global.DEFAULT_FONT_FILE; each
 * instance creates its own Typeface from the asset.
 */
package cc.grizzly.knips.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import cc.grizzly.knips.helper.Global;

/**
 * A TextView in the app font.
 */
public class StyledTextView extends TextView {

    public StyledTextView(Context context) {
        this(context, null);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + Global.DEFAULT_FONT_FILE));
    }
}
