/*
 * Starts MainActivity under Robolectric after Host.prepare and checks the tab bar and pager. It
 * expects three tabs with their titles, icons, and the accent colour on the selected tab. A
 * horizontal drag must leave the pager on page 0, and selecting tab 2 must move both the pager and
 * the accent colour to page 2. clearFirebase removes Firebase instances after each test, so the
 * next Host.prepare can initialise Firebase again.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.caldebex.game.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void prepareHost() {
        // Firebase and a signed package must be in place before the activity starts.
        Host.prepare();
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * The label colour of a tab's custom view: accent for the selected tab, disabled for the
     * others.
     */
    private static int textColor(TabLayout.Tab tab) {
        return ((TextView) tab.getCustomView().findViewById(R.id.tabText)).getCurrentTextColor();
    }

    @Test
    public void showsThreeTabsAndSwitchesPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the tabs and pages are built before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        int accent = ContextCompat.getColor(activity, R.color.colorAccent);
        int disabled = ContextCompat.getColor(activity, R.color.colorTextDisabled);

        assertEquals(3, tabs.getTabCount());
        String[] titles = {"Информация", "Серверы", "Настройки"};
        for (int i = 0; i < 3; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            assertEquals(titles[i], ((TextView) tab.getCustomView().findViewById(R.id.tabText)).getText().toString());
            assertNotNull(((ImageView) tab.getCustomView().findViewById(R.id.tabIcon)).getDrawable());
            assertEquals(i == 0 ? accent : disabled, textColor(tab));
        }

        ViewPager pager = activity.findViewById(R.id.main_pager_for_fragment);
        long start = SystemClock.uptimeMillis();
        // A right-to-left drag along y 200, from x 300 to 10, with events 20 ms apart: DOWN, two
        // MOVEs, then UP.
        float[] xs = {300, 200, 100, 10};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, action, xs[i], 200, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The drag must not change the page.
        assertEquals(0, pager.getCurrentItem());

        // Selecting tab 2 must move the pager and swap the label colours.
        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(disabled, textColor(tabs.getTabAt(0)));
        assertEquals(accent, textColor(tabs.getTabAt(2)));
        assertEquals(2, pager.getCurrentItem());
    }
}
