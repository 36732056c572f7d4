/*
 * Exercises the launcher's news poller against a local HTTPS site under Robolectric. setUp serves
 * a fresh temp directory on port 443 with a self-signed certificate for news.example, and answer()
 * writes the one line the service reads from api/check.php. Each test creates NotificationService,
 * lets its background thread answer by running the main looper, then reads notification id 2 from
 * the shadow NotificationManager. The answer line holds a title, a text, a link and an image URL
 * separated by |, and a reply of nada_novo, a missing image or a closed server each change what is
 * posted.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StaticWebServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private File site;
    private StaticWebServer server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        // The news server speaks TLS; the device trusts its certificate.
        SSLContext tls = StaticWebServer.selfSigned("news.example");
        // Installed process-wide, so the HttpsURLConnection calls made by the service accept the
        // self-signed certificate made for news.example.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = new StaticWebServer(site, 443, tls);
        // Shadow of the application's NotificationManager, used to look up posted notifications by
        // id.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Releases port 443 so the next test can bind its own server there.
        server.close();
    }

    private void answer(String text) throws Exception {
        // The trailing newline is written with every answer; the service fetches this file on each
        // poll, so rewriting it changes the next poll's result.
        Host.write(new File(site, "api/check.php"), text + "\n");
    }

    /** Gives the poll's thread time to answer, running what it posts. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling plus a 50 ms sleep give the poll thread about one second, and
        // each idle runs whatever that thread posted to the main looper meanwhile.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void runsInTheForegroundAndPollsEveryMinute() throws Exception {
        Host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up MainActivity must start NotificationService as its next service.
        assertEquals(NotificationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        FirebaseApp.clearInstancesForTest();

        answer("nada_novo");
        // startCommand puts the service in the foreground; its first poll reads the nada_novo
        // answer.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("BRL Launcher", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("BRL_CH"));
        settle();
        // Id 2 carries news, and a nada_novo answer must leave it unposted.
        assertNull(notifications.getNotification(2));

        answer("Обновление|Вышла новая версия|https://vk.com/example_community|https://news.example/none.png");
        // Advancing the looper by 60 seconds fires the next scheduled poll, which reads the new
        // answer; none.png does not exist on the site, so the notification is posted without a big
        // picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Host.await(() -> notifications.getNotification(2) != null);
        assertEquals("Обновление", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(notifications.getNotification(2).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void newsWithItsImageShowsTheBigPictureAndOpensTheLink() throws Exception {
        // A real PNG from the app's resources is served so the image URL in the answer resolves.
        Files.copy(new File("src/main/res/drawable/ic_info.png").toPath(), new File(site, "news.png").toPath());
        answer("Турнир|Начало в 18:00|https://vk.com/example_community|https://news.example/news.png");
        // Only create() is called here, so the first poll is started from create and needs no
        // start command.
        Robolectric.buildService(NotificationService.class).create();
        Host.await(() -> notifications.getNotification(2) != null);

        Notification news = notifications.getNotification(2);
        assertEquals("Турнир", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Начало в 18:00", news.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(news.extras.containsKey(Notification.EXTRA_PICTURE));
        // The third field of the answer becomes the data of the intent opened by tapping the
        // notification.
        assertEquals("https://vk.com/example_community", shadowOf(news.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void noAnswerPostsNothing() throws Exception {
        // The server is closed before the service exists, so the poll gets no answer at all.
        server.close();
        Robolectric.buildService(NotificationService.class).create();
        settle();
        assertNull(notifications.getNotification(2));
    }
}
