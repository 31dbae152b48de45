package cc.grizzly.knips;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.grizzly.knips.adapter.TopicAdapter;
import cc.grizzly.knips.api.objects.Topic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the API server from stubs/ runs, the launcher activity is started from its
 * MAIN/LAUNCHER intent as Android does, and once the topics have loaded (and the drawer the app
 * opens on its first start is closed, as a user would) the screen's visible texts and topics are
 * printed and a screenshot goes to target/knips-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen extends KnipsTest {

    @Test
    public void start() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView topics = (RecyclerView) activity.findViewById(R.id.missions_recycler_view);
        waitFor("the topic list", () -> topics != null && topics.getAdapter() != null && topics.getAdapter().getItemCount() > 0);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        waitFor("the topic rows", () -> topics.getChildCount() > 0);
        // The app opens its drawer on the first start; a user closes it with back. As the host,
        // draw frames while it slides away.
        activity.onBackPressed();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        waitFor("the drawer to close", () -> {
            decor.draw(canvas);
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        ImageView cover = (ImageView) topics.getChildAt(0).findViewById(R.id.mission_item_image);
        waitFor("the first cover", () -> cover.getDrawable() instanceof BitmapDrawable);

        System.out.println("API server: " + server.url());
        System.out.println("Screen: " + launcher.getSimpleName());
        print(decor);
        TopicAdapter list = (TopicAdapter) topics.getAdapter();
        for (int i = 0; i < list.getItemCount(); i++) {
            Topic topic = list.getItem(i);
            System.out.println("  listed: " + (topic.getTitle() != null ? topic.getTitle() + " (" + topic.getStatus() + ")" : "banner"));
        }

        decor.draw(canvas);
        File png = new File("target/knips-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
