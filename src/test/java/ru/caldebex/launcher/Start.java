package ru.caldebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.caldebex.game.R;
import standin.QueryServer;
import standin.StaticWebServer;

/**
 * The start (README): launches MainActivity as its host does, prints what each tab shows and saves
 * a screenshot of each (and of each server list) under target/. Not a test; only the start profile runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StaticWebServer updateServer = new StaticWebServer(new File("stubs/site"), 80);
        QueryServer[] gameServers = {
            new QueryServer(7777, "Sample Mobile RP", 12, 100, false, "Roleplay", "Russian"),
            new QueryServer(7778, "Sample Closed Test", 1, 10, true, "Test", "Russian"),
            new QueryServer(7779, "Sample Hosted DM", 5, 50, false, "Deathmatch", "English")};
        Application app = Host.prepare();
        // The user's favourite servers, as the launcher saved them before.
        Host.write(new File(Host.launcherDir(), "files/SAMP/favorites.json"), "{\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":7777}]}");
        Host.grantAndBind(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        // Without game data the check opens CacheActivity: the user picks the lite game there.
        ShadowActivity.IntentForResult cache = shadowOf(activity).getNextStartedActivityForResult();
        if (cache != null && cache.intent.getComponent().getClassName().equals(CacheActivity.class.getName())) {
            CacheActivity cacheActivity = Robolectric.buildActivity(CacheActivity.class, cache.intent).setup().get();
            cacheActivity.findViewById(R.id.lite_button).performClick();
            System.out.println("== CacheActivity: the lite game chosen");
            shadowOf(activity).receiveResult(cache.intent, shadowOf(cacheActivity).getResultCode(), shadowOf(cacheActivity).getResultIntent());
        }
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            if (i != 1) {
                shoot(activity, "start-" + i, tabs.getTabAt(i).getText());
                continue;
            }
            TabLayout pages = activity.findViewById(R.id.sliding_tabs);
            for (int j = 0; j < pages.getTabCount(); j++) {
                pages.getTabAt(j).select();
                shoot(activity, "start-1-" + j, tabs.getTabAt(i).getText() + " / " + pages.getTabAt(j).getText());
            }
        }
        updateServer.close();
        for (QueryServer server : gameServers) server.close();
    }

    /** Saves a screenshot as target/NAME.png, then prints what the screen shows. */
    private static void shoot(MainActivity activity, String name, CharSequence title) throws Exception {
        idle(3000);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Drawn twice: the first draw finishes the pagers' scroll and starts the highlights.
        idle(500);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + title);
        print(activity.findViewById(R.id.rlRoot));
    }

    /** Runs the main looper for about ms milliseconds, so answers from other threads arrive. */
    private static void idle(long ms) throws InterruptedException {
        for (long k = 0; k < ms / 50; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void print(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (!view.isShown() || at[0] < 0 || at[0] >= view.getRootView().getWidth()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
