/*
 * Keeps a foreground service alive that polls for notifications once a minute. onCreate registers
 * the notification channel, builds a Handler on the thread creating the service, and calls run at
 * once. run starts a NetworkTask on a fresh thread and reposts itself after 60 000 ms, and
 * onDestroy removes the pending repost to stop the loop.
 */
package ru.caldebex.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

public class NotificationService extends Service implements Runnable{
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        //Создаем канал
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Needed from API 26 before any notification can use this channel id, both the
            // foreground one and those NetworkTask posts.
            NotificationChannel channel = new NotificationChannel("BRL_CH", "BRL Notificacoes", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Must exist before run is called on the next line, because run posts to it.
        handler = new Handler();
        run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        int iconId = getResources().getIdentifier("logobrl", "drawable", getPackageName());
        if (iconId == 0) iconId = android.R.drawable.sym_def_app_icon;

        // Its id differs from NetworkTask's id 2, so the polled notifications never replace this
        // one.
        startForeground(1337, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "BRL_CH") : new Notification.Builder(this))
                        .setContentTitle("BRL Launcher")
                        .setContentText("Serviço de notificações ativo")
                        .setSmallIcon(iconId)
                        .build()
        );

        return START_STICKY;
    }

    @Override
    public void run(){
        // Выполняем запрос
        new Thread(new NetworkTask(this)).start();
        // Reposting this same Runnable lets onDestroy cancel the loop with removeCallbacks(this).
        handler.postDelayed(this, 60 * 1000);
    }

    @Override
    public void onDestroy(){
        handler.removeCallbacks(this);
        super.onDestroy();
    }
}
