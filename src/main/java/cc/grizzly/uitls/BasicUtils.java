package cc.grizzly.uitls;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * General Android helpers: preferences, density, the app name and fonts from the assets.
 */
public class BasicUtils {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getDensityPixel(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The text in the font assets/fonts/{font} at the given size in pixels.
     */
    public static Spannable returnStyledText(Context context, String text, String font, int size) {
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new TypefaceSpan(Typeface.createFromAsset(context.getAssets(), "fonts/" + font)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new AbsoluteSizeSpan(size), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /**
     * Sets the view's font from the asset path and its size in sp.
     */
    public static void setTypeface(Context context, TextView view, int size, String fontPath) {
        view.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
