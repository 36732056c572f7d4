/*
 * Checks the Settings tab of MainActivity. setUp writes a settings.json whose launcher values
 * differ from the defaults, and each test opens the tab for a chosen GameType, then reads the
 * widgets and the rewritten file. Switch taps save at once, and three of the switches also show a
 * notice that only its button can close. The FPS and chat-line button groups move a highlight read
 * through the background's mTo field, the cache label shows the GameType, and the delete button
 * asks before starting an uninstall of the game package.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.caldebex.game.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private File settings;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        LauncherUtils.cacheDir = Host.launcherDir();
        settings = new File(Host.launcherDir(), "files/SAMP/settings.json");
        // Resetting and clearing loaded makes Settings read the file written below rather than
        // values kept in memory.
        Settings.reset();
        Settings.loaded = false;
        // The stored values differ from the defaults, for example 30 FPS against 60 and voice off
        // against on, so a test can tell stored values from defaults.
        Host.write(settings, "{\"launcher\":{\"autoaim\":true,\"timestamp\":false,\"displayfps\":true,\"voice\":false,"
                + "\"fastconnect\":false,\"modifymode\":false,\"fpslimit\":30,\"numstrings\":15}}");
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    private static MainActivity openSettings(UpdateActivity.GameType gameType) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The game type is set before the tab opens, so the cache label can show it.
        activity.setGameType(gameType);
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(2).select();
        // The settings page is built after the tab is selected; fps_30 appears once it is
        // inflated.
        Host.await(() -> activity.findViewById(R.id.fps_30) != null);
        // Drops activities started during launch, so a later getNextStartedActivity sees only the
        // uninstall request.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(Host.read(settings)).getJSONObject("launcher");
    }

    private static boolean highlighted(MainActivity activity, int button) {
        // A button counts as highlighted when its background's mTo field is 255; any other value
        // means not highlighted.
        return (int) ReflectionHelpers.getField(activity.findViewById(button).getBackground(), "mTo") == 255;
    }

    @Test
    public void switchesStartStoredAndSaveEachChange() throws Exception {
        MainActivity activity = openSettings(UpdateActivity.GameType.None);
        assertTrue(((CompoundButton) activity.findViewById(R.id.autoaim_switch)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.timestamp_switch)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.displayfps_switch)).isChecked());

        // Timestamp goes from stored false to true and autoaim from true to false; both are saved,
        // and neither opens a dialog.
        Host.click(activity.findViewById(R.id.timestamp_switch));
        assertTrue(saved().getBoolean("timestamp"));
        Host.click(activity.findViewById(R.id.autoaim_switch));
        assertFalse(saved().getBoolean("autoaim"));
        assertNull(ShadowDialog.getLatestDialog());

        int[] switches = {R.id.voice_switch, R.id.fastconnect_switch, R.id.modifymode_switch};
        String[] keys = {"voice", "fastconnect", "modifymode"};
        int[] notices = {R.string.voice_alert_text, R.string.fastconnect_alert_text, R.string.modifymode_alert_text};
        // Voice, fastconnect and modifymode are all stored false; each tap saves true and shows
        // its own notice, which neither back nor a touch outside can dismiss, only the positive
        // button.
        for (int i = 0; i < 3; i++) {
            Host.click(activity.findViewById(switches[i]));
            assertTrue(keys[i], saved().getBoolean(keys[i]));
            AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(Host.appString(notices[i]), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
            assertFalse(shadowOf(notice).isCancelable());
            assertFalse(shadowOf(notice).isCancelableOnTouchOutside());
            Host.click(notice.getButton(DialogInterface.BUTTON_POSITIVE));
            assertFalse(notice.isShowing());
        }
    }

    @Test
    public void buttonGroupsMoveTheHighlightAndSave() throws Exception {
        MainActivity activity = openSettings(UpdateActivity.GameType.None);
        // The stored 30 FPS and 15 chat lines set the first highlights.
        assertTrue(highlighted(activity, R.id.fps_30));
        assertFalse(highlighted(activity, R.id.fps_60));
        assertTrue(highlighted(activity, R.id.chat_15));

        Host.click(activity.findViewById(R.id.fps_90));
        assertFalse(highlighted(activity, R.id.fps_30));
        assertTrue(highlighted(activity, R.id.fps_90));
        assertEquals(90, saved().getInt("fpslimit"));
        Host.click(activity.findViewById(R.id.chat_5));
        assertFalse(highlighted(activity, R.id.chat_15));
        assertTrue(highlighted(activity, R.id.chat_5));
        assertEquals(5, saved().getInt("numstrings"));

        // With the file deleted, a tap still moves the highlight but creates no new settings file.
        settings.delete();
        Host.click(activity.findViewById(R.id.fps_90));
        assertTrue(highlighted(activity, R.id.fps_90));
        assertFalse(settings.exists());
    }

    @Test
    public void cacheTypeShowsTheGameType() throws Exception {
        MainActivity activity = openSettings(UpdateActivity.GameType.Full);
        // The label shows the enum constant's name.
        assertEquals("Full", ((TextView) activity.findViewById(R.id.cache_type)).getText().toString());
    }

    @Test
    public void deleteGameAsksThenRequestsTheUninstall() throws Exception {
        MainActivity activity = openSettings(UpdateActivity.GameType.Lite);
        // The negative button closes the dialog and starts nothing.
        Host.click(activity.findViewById(R.id.delete_button));
        Dialog ask = ShadowDialog.getLatestDialog();
        Host.click(((AlertDialog) ask).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(ask.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Host.click(activity.findViewById(R.id.delete_button));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Host.appString(R.string.delete_game_request), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts ACTION_DELETE for the package ru.caldebex.game.
        Host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:ru.caldebex.game", uninstall.getDataString());
    }
}
