/*
 * Polls a fixed HTTP endpoint once per run and, when the first line of the reply is anything but a
 * fixed sentinel, turns that line into a notification that opens a link when tapped. run does the
 * request on whatever thread executes it and hands the line to send. send splits the line into
 * title, text, link and image URL, tries to fetch the image, and posts through the service's
 * NotificationManager. Failures from the network, a short reply or a bad image are swallowed, so a
 * failed poll either shows a plain notification or nothing.
 */
package ru.caldebex.launcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class NetworkTask implements Runnable{
    private final NotificationService service;

    NetworkTask(NotificationService service){
        this.service = service;
    }

    private void send(String data){
        // Разбиваем ответ по | ( Заголовок | Описание | Ссылка | Картинка )
        String[] args = data.split("\\|", -1);

        // The -1 limit keeps trailing empty fields, so "a|b||" still yields four entries; a line
        // with fewer than four fields throws here, and run's catch drops it.
        final String title = args[0];
        final String text = args[1];
        final String link = args[2];
        final String imgurl = args[3];
        Bitmap image = null;

        // Загружаем картинку
        try {
            // An empty or malformed URL throws before any read, leaving image null so a plain
            // notification is built instead of a big-picture one.
            URL url = new URL(imgurl);
            try (InputStream stream = url.openStream()) {
                image = BitmapFactory.decodeStream(stream);
            }
        } catch (Exception ignored){
            // Не изменяем image.
        }

        // Парсим ссылку
        final Uri uri = Uri.parse(link);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        final PendingIntent pending = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Получаем иконку
        int iconId = service.getResources().getIdentifier("logobrl", "drawable", service.getPackageName());
        // getIdentifier returns 0 when the drawable is missing, so the system default icon is
        // used.
        if (iconId == 0) iconId = android.R.drawable.sym_def_app_icon;

        // From API 26 the builder must name a channel; this id matches the one NotificationService
        // creates in onCreate.
        final Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this.service, "BRL_CH") : new Notification.Builder(this.service))
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconId)
                .setContentIntent(pending)
                .setAutoCancel(true);

        Notification notification = image == null
                ? builder.build()
                : new Notification.BigPictureStyle(builder).bigPicture(image).build();

        final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the fixed id 2, each new poll replaces the previous notification instead of
        // stacking, and it never collides with the foreground notification's id.
        manager.notify(2, notification);
    }


    @Override
    public void run() {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL("https://news.example/api/check.php").openConnection();
            String data;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                data = reader.readLine();
            }
            // Only the first line is read; an empty reply gives null, and neither null nor the
            // sentinel posts anything.
            if (data != null && !data.equals("nada_novo")) this.send(data);
        } catch (Exception unknown){
            // Не получилось.
        } finally {
            // Runs after failures too, so a connection opened before an exception is still
            // released.
            if (connection != null) connection.disconnect();
        }
    }
}
