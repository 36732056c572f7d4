/*
 * Tests the launcher's update flow under Robolectric. Each test writes game files into the
 * launcher's files directory and publishes update.json plus the lite, full and samp file lists
 * into a temporary site served on port 80. It then launches MainActivity, or drives UpdateService
 * directly, and waits for the shared update status, a dialog or a started activity. Activity
 * results and permission answers are handed back by hand through shadowOf, because the shadows
 * record started intents instead of running them. UpdateService, the InformationFragment status
 * holder and LauncherUtils keep static state, so setUp resets it and tearDown closes the server.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.caldebex.game.R;
import standin.StaticWebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;
    /**
     * site is the temporary directory the server serves. files is the game data directory inside
     * the launcher directory, which the checks read and the downloads fill.
     */
    private File site;
    private File files;
    private StaticWebServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        site = Files.createTempDirectory("site").toFile();
        // Both lists hold an empty query array, so a request for either gets a valid answer with
        // no servers in it.
        Host.write(new File(site, "hosted.json"), "{\"query\":[]}");
        Host.write(new File(site, "internet.json"), "{\"query\":[]}");
        server = new StaticWebServer(site, 80);
        files = new File(Host.launcherDir(), "files");
        // These statics outlive a single test, so each run starts from None, Unknown and ADRENO.
        // With ADRENO, dxt entries are the ones that get downloaded, as the full update test
        // shows.
        UpdateService.gameType = UpdateActivity.GameType.None;
        InformationFragment.UpdateStatusHolder.setStatus(UpdateActivity.UpdateResult.Unknown);
        LauncherUtils.gpuType = LauncherUtils.GpuType.ADRENO;
    }

    @After
    public void tearDown() {
        server.close();
        // Clears the FirebaseApp instances so that the next test's launch can initialize Firebase
        // again.
        FirebaseApp.clearInstancesForTest();
    }

    /** Publishes update.json with the lite and full lists holding dataFiles and the samp list sampFiles. */
    private void publish(long clientVersion, String dataFiles, String sampFiles) throws Exception {
        String base = "http://updates.example/mobile/";
        // The client and list URLs all point under the mobile path, whose files are written below
        // into site/mobile. clientVersion decides whether a client update is due: 1 gives Updated
        // and 2 gives UpdateRequired in the tests below.
        Host.write(new File(site, "mobile/update.json"), "{\"clientVersion\":" + clientVersion + ",\"client_url\":\"" + base
                + "samp_client.apk\",\"data_full_url\":\"" + base + "full.json\",\"data_lite_url\":\"" + base
                + "lite.json\",\"data_samp_url\":\"" + base + "samp.json\"}");
        Host.write(new File(site, "mobile/lite.json"), "{\"files\":[" + dataFiles + "]}");
        Host.write(new File(site, "mobile/full.json"), "{\"files\":[" + dataFiles + "]}");
        Host.write(new File(site, "mobile/samp.json"), "{\"files\":[" + sampFiles + "]}");
    }

    /** A file-list entry; the server holds the file unless content is null. */
    private String entry(String path, String content, String type) throws Exception {
        // A null content writes no file, so a download of that entry fails on the server.
        if (content != null) Host.write(new File(site, "data/" + path), content);
        // The size is the content length, or 1 when there is no content. For example,
        // entry("ok.dat", "12345", "all") writes site/data/ok.dat and lists it with size 5.
        return "{\"path\":\"" + path + "\",\"url\":\"http://updates.example/data/" + path + "\",\"size\":"
                + (content == null ? 1 : content.length()) + ",\"type\":\"" + type + "\"}";
    }

    /** Lite game data: six sound files. */
    private void installLite() throws Exception {
        // detectGameType reports Lite for these six sound files and Full once a seventh is added.
        for (String name : new String[] {"a", "b", "c", "d", "e", "f"}) Host.write(new File(files, "audio/SFX/" + name), "x");
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its startup check begins
        // here.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void awaitStatus(UpdateActivity.UpdateResult result) throws InterruptedException {
        // Polls until the status shared by every screen reaches the wanted result.
        Host.await(() -> InformationFragment.UpdateStatusHolder.getStatus() == result);
    }

    private static AlertDialog awaitDialog(int message) throws InterruptedException {
        String text = Host.appString(message);
        // The message text is compared as well, because an earlier dialog may still be the latest
        // one while it is showing.
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int drawableOf(Activity activity, int id) {
        // Gives the resource id the ImageView's drawable was made from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void checkOnStartShowsTheGameUpdated() throws Exception {
        installLite();
        // The only listed file already exists with its listed size of 1, and clientVersion is 1,
        // so there is nothing to download and the check ends Updated.
        publish(1, entry("audio/SFX/a", "x", "all"), "");
        Host.grantAndBind(app);
        MainActivity activity = launch();

        awaitStatus(UpdateActivity.UpdateResult.Updated);
        assertEquals(UpdateActivity.GameType.Lite, activity.getGameType());
        assertEquals("Игра обновлена", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.update_client).getVisibility());
        assertEquals(R.drawable.ic_cycle_green, drawableOf(activity, R.id.status_image));
    }

    @Test
    public void withoutGameDataTheUserChoosesTheGameType() throws Exception {
        publish(1, entry("audio/SFX/a", "x", "all"), "");
        Host.grantAndBind(app);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // With no sound files the launcher asks for a game type by starting CacheActivity for a
        // result.
        Host.await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent cacheIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CacheActivity.class.getName(), cacheIntent.getComponent().getClassName());

        CacheActivity cache = Robolectric.buildActivity(CacheActivity.class, cacheIntent).setup().get();
        // Back is ignored here, so the user cannot leave without choosing a game type.
        cache.onBackPressed();
        assertFalse(cache.isFinishing());
        cache.findViewById(R.id.lite_button).performClick();
        assertTrue(cache.isFinishing());
        // Robolectric does not deliver results between activities, so CacheActivity's result is
        // passed back to MainActivity by hand.
        shadow.receiveResult(cacheIntent, shadowOf(cache).getResultCode(), shadowOf(cache).getResultIntent());

        // The listed audio/SFX/a is still missing, so the chosen Lite game needs an update.
        awaitStatus(UpdateActivity.UpdateResult.UpdateRequired);
        assertEquals(UpdateActivity.GameType.Lite, UpdateService.gameType);
    }

    @Test
    public void unreachableUpdateServerOffersRepeat() throws Exception {
        installLite();
        Host.grantAndBind(app);
        launch();
        // No update.json has been published yet, so the check fails and offers to try again.
        AlertDialog dialog = awaitDialog(R.string.update_server_error);

        publish(1, entry("audio/SFX/a", "x", "all"), "");
        // The positive button runs the check again, and it now finds the published files.
        Host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        awaitStatus(UpdateActivity.UpdateResult.Updated);
    }

    @Test
    public void withoutNetworkRepeatChecksAgain() throws Exception {
        installLite();
        publish(1, entry("audio/SFX/a", "x", "all"), "");
        Host.grantAndBind(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network is kept so it can be restored after the launch sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        AlertDialog dialog = awaitDialog(R.string.no_internet);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        awaitStatus(UpdateActivity.UpdateResult.Updated);
    }

    @Test
    public void storagePermissionIsRequestedThenTheCheckRuns() throws Exception {
        installLite();
        publish(1, entry("audio/SFX/a", "x", "all"), "");
        // Only binds the service, without granting storage, so MainActivity must ask for the
        // permission first.
        UpdateService service = Host.bind(app);
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Undefined status shows the check has not started while the permission is still pending.
        assertEquals(UpdateActivity.UpdateStatus.Undefined, service.status);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with the same request code 1, which lets the check go
        // ahead.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        awaitStatus(UpdateActivity.UpdateResult.Updated);
    }

    @Test
    public void linkButtonsOpenTheBrowserAndHuaweiShowsTheNotice() throws Exception {
        // Sets the manufacturer field through reflection, since Build fields are final. The test
        // then checks that the alert image is visible and opens its notice.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        MainActivity activity = launch();
        activity.findViewById(R.id.official_site).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://vk.com/example_community", site.getDataString());
        activity.findViewById(R.id.official_discord).performClick();
        assertEquals("https://discord.gg/exampleInvite", shadowOf(activity).getNextStartedActivity().getDataString());

        View alert = activity.findViewById(R.id.alert_image);
        assertEquals(View.VISIBLE, alert.getVisibility());
        alert.performClick();
        awaitDialog(R.string.alert_info);
    }

    /** From the update button of an UpdateRequired game to the install choice, as the user goes. */
    private UpdateActivity downloadToInstallChoice(UpdateService service) throws Exception {
        MainActivity main = launch();
        TextView button = main.findViewById(R.id.update_client);
        // The status is shared by every screen, so this screen's own answer is awaited.
        Host.await(() -> button.getVisibility() == View.VISIBLE);
        // The status and the button are checked together: UpdateRequired shows the red icon and
        // the update button.
        assertEquals(UpdateActivity.UpdateResult.UpdateRequired, InformationFragment.UpdateStatusHolder.getStatus());
        assertEquals("Обновить", button.getText().toString());
        assertEquals(R.drawable.ic_cycle_red, drawableOf(main, R.id.status_image));
        button.performClick();
        Host.click(awaitDialog(R.string.install_request_client).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("GameUpdate", intent.getStringExtra("mode"));
        // Choosing to update hands the work to UpdateActivity in GameUpdate mode and closes the
        // main screen.
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    @Test
    public void updateDownloadsDataAndClientThenInstallsAutomatically() throws Exception {
        installLite();
        // Version 2 asks for a new client. The new dxt texture is downloaded because the GPU is
        // ADRENO, and the samp list adds SAMP/samp.dat.
        publish(2, entry("audio/SFX/a", "x", "all") + "," + entry("texdb/new.dxt", "textures", "dxt"),
                entry("SAMP/samp.dat", "samp data", "all"));
        Host.write(new File(site, "mobile/samp_client.apk"), "apk");
        UpdateActivity update = downloadToInstallChoice(Host.grantAndBind(app));

        // The install choice comes only after the data files and the client apk have all been
        // downloaded, so their contents can be checked here.
        AlertDialog choice = awaitDialog(R.string.install_choose_client);
        assertEquals("textures", Host.read(new File(files, "texdb/new.dxt")));
        assertEquals("samp data", Host.read(new File(files, "SAMP/samp.dat")));
        File apk = new File(Host.launcherDir(), "samp_client.apk");
        assertEquals("apk", Host.read(apk));
        assertEquals("Установка…", ((TextView) update.findViewById(R.id.update_state)).getText().toString());

        Host.click(choice.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult install = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        // The apk is offered to the installer through the app's content provider URI, not as a
        // file path.
        assertEquals("content://ru.caldebex.game.contentprovider/launcher/samp_client.apk",
                install.intent.getDataString());
        // A successful install result deletes the downloaded apk and restarts MainActivity.
        shadowOf(update).receiveResult(install.intent, Activity.RESULT_OK, null);
        assertFalse(apk.exists());
        assertEquals(MainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());
    }

    @Test
    public void manualInstallShowsTheInstructionsAndCloses() throws Exception {
        installLite();
        publish(2, entry("audio/SFX/a", "x", "all"), "");
        Host.write(new File(site, "mobile/samp_client.apk"), "apk");
        UpdateActivity update = downloadToInstallChoice(Host.grantAndBind(app));

        // Declining the automatic install shows the manual instructions, and closing those
        // finishes UpdateActivity.
        Host.click(awaitDialog(R.string.install_choose_client).getButton(DialogInterface.BUTTON_NEGATIVE));
        Host.click(awaitDialog(R.string.client_manual).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(update.isFinishing());
    }

    @Test
    public void failedDownloadsStayQueuedAndTheUserIsTold() throws Exception {
        installLite();
        // lost.dxt has no file on the server, so its download fails.
        publish(2, entry("audio/SFX/a", "x", "all") + "," + entry("texdb/lost.dxt", null, "dxt"), "");
        Host.write(new File(site, "mobile/samp_client.apk"), "apk");
        UpdateService service = Host.grantAndBind(app);
        UpdateActivity update = downloadToInstallChoice(service);

        AlertDialog error = awaitDialog(R.string.download_error);
        // The failed entry stays in pendingFiles, and the client apk is not fetched after a data
        // failure.
        assertEquals(1, service.pendingFiles.size());
        assertEquals("texdb/lost.dxt", service.pendingFiles.get(0).getPath());
        assertFalse(new File(Host.launcherDir(), "samp_client.apk").exists());
        Host.click(error.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(MainActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());

        // With the data whole again but no client on the server, the client's download fails.
        Host.write(new File(site, "data/texdb/lost.dxt"), "x");
        new File(site, "mobile/samp_client.apk").delete();
        // The same service is reused, so the second round starts from the queue left by the first.
        downloadToInstallChoice(service);
        awaitDialog(R.string.download_error);
        assertEquals("x", Host.read(new File(files, "texdb/lost.dxt")));
        // After the client download fails, the service status returns to Undefined.
        assertEquals(UpdateActivity.UpdateStatus.Undefined, service.status);
    }

    @Test
    public void repliesAfterTheScreenIsClosedAreDropped() throws Exception {
        installLite();
        publish(1, entry("audio/SFX/a", "x", "all"), "");
        UpdateService service = Host.grantAndBind(app);
        Handler serviceThread = service.handler;
        // The service answers only once the screen that asked has been closed.
        shadowOf(serviceThread.getLooper()).pause();
        // The activity is fully destroyed while the service's looper is paused, so replies are
        // queued for a screen that no longer exists.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(serviceThread.getLooper()).unPause();
        Host.await(() -> service.updateState == UpdateActivity.UpdateResult.Updated);
        // Delivers those queued replies on the main looper. The test passes as long as handling
        // them does not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTextCutOffMidwayIsAnError() throws Exception {
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    socket.getInputStream().read(new byte[1024]);
                    // The chunk header d is hex for 13, the length of {"files":[]} plus its
                    // newline. No closing zero-length chunk follows before the socket closes, so
                    // the body is cut off midway.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nd\r\n{\"files\":[]}\n\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            LauncherUtils.fetchText("http://127.0.0.1:" + cut.getLocalPort() + "/");
            // fail() throws an AssertionError, which is an Error and so is not caught by the catch
            // (Exception) below.
            fail();
        } catch (Exception expected) {
            assertEquals("URL data error!", expected.getMessage());
        }
    }

    @Test
    public void queueFilesSkipsFilesPresentForAnotherGpuOrOutsideFiles() throws Exception {
        installLite();
        Host.write(new File(files, "ok.dat"), "12345");
        Host.write(new File(files, "stale.dat"), "1");
        publish(1, entry("ok.dat", "12345", "all") + "," + entry("stale.dat", "12345", "all") + ","
                + entry("new.dat", "12345", "all") + "," + entry("t.dxt", "12345", "dxt") + ","
                + entry("t.pvr", "12345", "pvr") + "," + entry("t.etc", "12345", "etc") + ","
                + entry("../escape.dat", null, "all"), entry("SAMP/s.dat", "12345", "all"));
        // The service is created without Host's binding, so the cache directory is set here for it
        // to find the files directory.
        LauncherUtils.cacheDir = Host.launcherDir();
        LauncherUtils.gpuType = LauncherUtils.GpuType.OTHER;
        UpdateService.gameType = UpdateActivity.GameType.Full;
        UpdateService service = Robolectric.setupService(UpdateService.class);
        // File URIs make queueFiles read the lists straight from disk instead of through the
        // server.
        String url = new File(site, "mobile").toURI() + "";
        service.queueFiles(url + "full.json", url + "lite.json", url + "samp.json");

        List<String> queued = new ArrayList<>();
        for (DownloadItem item : service.pendingFiles) queued.add(item.getPath());
        // ok.dat is skipped because it is present at its listed size of 5. stale.dat is queued
        // because it holds 1 byte. new.dat is missing, and t.etc is the only texture chosen for
        // OTHER. ../escape.dat lies outside files. The shared list appears once even though both
        // the full and lite lists hold it.
        assertEquals(List.of("stale.dat", "new.dat", "t.etc", "SAMP/s.dat"), queued);
        // Four queued entries of 5 bytes each give 20.
        assertEquals(20, service.totalBytes);
    }

    @Test
    public void detectGameTypeCountsTheSoundFiles() throws Exception {
        LauncherUtils.cacheDir = Host.launcherDir();
        UpdateService service = Robolectric.setupService(UpdateService.class);
        assertEquals(UpdateActivity.GameType.None, service.detectGameType());
        installLite();
        assertEquals(UpdateActivity.GameType.Lite, service.detectGameType());
        Host.write(new File(files, "audio/SFX/g"), "x");
        // No sound files gives None, six give Lite, and a seventh makes it Full.
        assertEquals(UpdateActivity.GameType.Full, service.detectGameType());
    }

    @Test
    public void updateJsonWithoutItsKeysGivesUnknown() throws Exception {
        Host.write(new File(site, "mobile/update.json"), "{\"clientVersion\":1}");
        UpdateService service = Robolectric.setupService(UpdateService.class);
        List<String> answers = new ArrayList<>();
        // Records each reply the service sends as its what value and its status text, so the test
        // can wait for a particular answer.
        service.clientMessenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            answers.add(message.what + " " + message.getData().getString("status"));
            return true;
        }));
        service.checkUpdate();
        // With clientVersion present but every URL key missing, the reply with what 5 carries the
        // status Unknown.
        Host.await(() -> answers.contains("5 Unknown"));
        assertEquals(UpdateActivity.UpdateResult.Unknown, service.updateState);
    }
}
