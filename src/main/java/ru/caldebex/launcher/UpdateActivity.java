/*
 * Drives the update screen by talking to UpdateService over a pair of Messengers: requests go out
 * through serviceMessenger, and replies come back into UpdateHandler with replyMessenger set as
 * their reply address. In GameUpdate mode the flow is: bind, send what=0, then on an Undefined
 * status send what=1 once, then on the what=1 reply send what=2, then on the what=2 reply offer to
 * install the game APK. Status messages (what=4) update the progress bar and labels in between. A
 * what=8 reply offers to install a downloaded launcher APK, and what=9 shows an error dialog that
 * switches server and restarts MainActivity. The requested flag, gameApk and launcherApk are
 * shared between the handler, the install dialogs and onActivityResult.
 */
package ru.caldebex.launcher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import ru.caldebex.game.R;

/**
 * Screen shown while the service checks, downloads and unpacks data; it is started with a "mode"
 * extra holding an UpdateMode name.
 */
public final class UpdateActivity extends AppCompatActivity {

    /**
     * Set once what=1 has been sent for an Undefined status, so repeated Undefined statuses do not
     * re-send it; cleared again on the launcher paths so the request can be repeated.
     */
    private boolean requested;
    /**
     * gameApk comes from the "apkPath" value the service returns; launcherApk is a fixed file in
     * the launcher cache directory, set when a what=8 reply arrives.
     */
    private File gameApk, launcherApk;

    /**
     * Null until onServiceConnected wraps the service binder, and reset to null on disconnect.
     */
    private Messenger serviceMessenger = null;
    /**
     * Sent as replyTo with every request, so the service's answers arrive in UpdateHandler. The
     * handler is created while the activity is constructed on the main thread, so its messages run
     * there and may touch views directly.
     */
    private final Messenger replyMessenger = new Messenger(new UpdateHandler());
    /**
     * Constant names must match exactly the "status" strings the service sends, because they are
     * parsed with valueOf.
     */
    public static enum UpdateStatus { Undefined, CheckUpdate, CheckFiles, DownloadGame, DownloadGameData };
    public static enum GameType { None, Full, Lite };
    /**
     * Parsed from the intent's "mode" extra; only GameUpdate makes the activity send the initial
     * what=0 request.
     */
    public static enum UpdateMode { Undefined, GameUpdate };
    public static enum UpdateResult { Unknown, NotExist, UpdateRequired, Updated };
    public UpdateMode mode = UpdateMode.Undefined;

    /* Handler for service */
    private final class UpdateHandler extends Handler {
        /**
         * Dispatches on msg.what, using the service's reply codes named in the case comments.
         * Unknown codes are only logged by the line below. Every branch reads its values from
         * msg.getData() with defaults, so missing keys become empty, false or 0 instead of
         * failing.
         */
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            new DebugLog().info("handleMessage -> " + msg.what);

            switch (msg.what) {
                // UpdateService.UPDATE_STATUS_GAME
                case 7: {
                    // Nothing is done for this status beyond logging it.
                    new DebugLog().info("UpdateActivity -> UpdateService.UPDATE_STATUS_GAME");
                } break;

                // UpdateService.UPDATE_STATUS_ERROR
                case 9: {
                    new DebugLog().info("UpdateActivity -> UpdateService.UPDATE_STATUS_ERROR");

                    AlertDialog.Builder downloadError = new AlertDialog.Builder(UpdateActivity.this);
                    // The dialog cannot be dismissed, so the user can only continue through OK. OK
                    // switches the update server and reopens MainActivity.
                    downloadError.setMessage(R.string.download_error);
                    downloadError.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reload activity
                            ServerSettings.serverSelector.switchServer();
                            startActivity(new Intent(UpdateActivity.this, MainActivity.class));
                            finish();
                        }
                    });

                    Dialog d = downloadError.create();
                    d.setCancelable(false);
                    d.setCanceledOnTouchOutside(false);
                    d.show();

                } break;

                // UpdateService.UPDATE_GAME
                case 1: {
                    new DebugLog().debug("UpdateService.UPDATE_GAME");

                    // An empty path leaves any earlier gameApk in place, so a path received here
                    // can still be used by the later what=2 reply.
                    String apkPath = msg.getData().getString("apkPath", "");
                    if(msg.getData().getBoolean("status", false)) {
                        if(apkPath.length() > 0) {
                            gameApk = new File(apkPath);
                        }

                        // Moves on to the game data step; the service's answer comes back as case
                        // 2 below. Nothing is sent when status is false, so the screen stays where
                        // it is.
                        Message msgg = Message.obtain(null, 2);
                        msgg.replyTo = replyMessenger;
                        try {
                            serviceMessenger.send(msgg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else{
                        new DebugLog().info("Error update game");
                    }
                } break;

                // UpdateService.UPDATE_STATUS
                case 4: {
                    new DebugLog().info("UpdateService.UPDATE_STATUS");

                    // Get status name
                    String statusname = msg.getData().getString("status", "");
                    new DebugLog().debug("statusname = " + statusname);
                    // Skips the empty default and one-character names before valueOf, which throws
                    // IllegalArgumentException for any string that is not an exact constant name.
                    if(statusname.length() < 2) {
                        return;
                    }

                    // Set state
                    UpdateStatus us = UpdateStatus.valueOf(statusname);
                    // Each branch redraws the shared widgets itself; showProgress is only called
                    // from the check branch, so the download branches overwrite the labels
                    // directly.
                    switch (us) {
                        case Undefined: {
                            // Request the game update only once
                            if (!requested) {
                                // Code 1 asks the service for the game update; its reply is
                                // handled as case 1 above.
                                Message msgg = Message.obtain(null, 1);
                                msgg.replyTo = replyMessenger;
                                try {
                                    serviceMessenger.send(msgg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                requested = true;
                            }
                        }
                        break;

                        case CheckUpdate:
                        case CheckFiles: {

                            // unpacking selects the label: "unpack data" with per-file progress,
                            // or "prepare data" with an indeterminate bar.
                            int unpacking = msg.getData().getBoolean("unpacking", false) ? 1 : 0;
                            boolean progress = msg.getData().getBoolean("withProgress", false);
                            long progressTotal = msg.getData().getLong("total", 0);
                            long progressCur = msg.getData().getLong("current", 0);
                            TextView updating = findViewById(R.id.update_state);
                            // Clears the three labels and makes the bar indeterminate first, so a
                            // check status without a filename shows only the state text.
                            showProgress(progress, progressTotal, progressCur);
                            if(unpacking == 1) {
                                updating.setText(getString(R.string.unpack_data));

                                // Strips that fixed prefix from the reported name so only the
                                // remainder is shown; an empty result leaves the bar
                                // indeterminate.
                                String file = msg.getData().getString("filename", "").replace("8.ru.caldebex.game.", "");
                                if (!file.isEmpty()) {
                                    ProgressBar pb = findViewById(R.id.progressBar);
                                    pb.setIndeterminate(false);
                                    // Both values are divided by 1000 so large long totals fit
                                    // ProgressBar's int range. The percent text adds 1 to the
                                    // divisor so a zero total gives 0% instead of dividing by
                                    // zero. Example: current 500000, total 1000000 gives a bar at
                                    // 500 of 1000 and 50000000/1000001 = 49%.
                                    pb.setMax((int) (progressTotal / 1000));
                                    pb.setProgress((int) (progressCur / 1000));
                                    ((TextView) findViewById(R.id.progress)).setText((progressCur * 100l / (progressTotal + 1l)) + "%");
                                    ((TextView) findViewById(R.id.time_left_label)).setText(file);
                                    ((TextView) findViewById(R.id.speed_update)).setText("");

                                    // Logs the same figures that were just drawn.
                                    new DebugLog().debug("[" + file + "] total = " + progressTotal + " | current = " + progressCur + " + " +(progressCur * 100l / (progressTotal + 1l)) + "%");
                                }
                            }else{
                                updating.setText(getString(R.string.prepare_data));
                            }
                        }
                        break;

                        case DownloadGame: {
                            ((TextView) findViewById(R.id.update_state)).setText(getString(R.string.update_game));
                            // Without withProgress only the state text changes, and the bar keeps
                            // whatever mode it was last given.
                            boolean progress = msg.getData().getBoolean("withProgress", false);
                            if(progress) {
                                long progressTotal = msg.getData().getLong("total", 0);
                                long progressCur = msg.getData().getLong("current", 0);
                                // Same scaling and +1 percent rule as the check branch; both side
                                // labels are cleared because a whole-APK download has no per-file
                                // name.
                                ProgressBar pb = findViewById(R.id.progressBar);
                                pb.setIndeterminate(false);
                                pb.setMax((int) (progressTotal / 1000));
                                pb.setProgress((int) (progressCur / 1000));
                                ((TextView) findViewById(R.id.progress)).setText(String.valueOf(progressCur * 100l / (progressTotal+1l)) + "%");
                                ((TextView) findViewById(R.id.time_left_label)).setText("");
                                ((TextView) findViewById(R.id.speed_update)).setText("");
                            }
                        }
                        break;

                        case DownloadGameData: {
                            ((TextView) findViewById(R.id.update_state)).setText(getString(R.string.update_game_data));
                            boolean progress = msg.getData().getBoolean("withProgress", false);
                            if(progress) {
                                long progressTotal = msg.getData().getLong("total", 0);
                                long progressCur = msg.getData().getLong("current", 0);
                                String file = msg.getData().getString("filename", "").replace("8.ru.caldebex.game.", "");

                                // Read from the bundle with 0 as the default.
                                long progressNum = msg.getData().getLong("totalfiles", 0);
                                long progressCurrentNum = msg.getData().getLong("currentfile", 0);

                                // Unlike the APK download, this shows the current file name and
                                // the formatted current size over the total size.
                                ProgressBar pb = findViewById(R.id.progressBar);
                                pb.setIndeterminate(false);
                                pb.setMax((int) (progressTotal / 1000));
                                pb.setProgress((int) (progressCur / 1000));
                                ((TextView) findViewById(R.id.progress)).setText((progressCur * 100l / (progressTotal + 1l)) + "%");
                                ((TextView) findViewById(R.id.time_left_label)).setText(file);
                                ((TextView) findViewById(R.id.speed_update)).setText(LauncherUtils.formatSize(progressCur) + " / " + LauncherUtils.formatSize(progressTotal));

                                new DebugLog().debug("[" + file + "] total = " + progressTotal + " | current = " + progressCur + " + " +(progressCur * 100l / (progressTotal + 1l)) + "%");
                            }
                        }
                        break;
                    }
                } break;

                // UpdateService.UPDATE_GAME_DATA
                case 2: {
                    new DebugLog().debug("UpdateService.UPDATE_GAME_DATA");

                    // Clears the labels and leaves the bar indeterminate while installation is
                    // offered; the 100/100 values only take effect if the bar is later made
                    // determinate.
                    showProgress(true, 100, 100);
                    ((TextView) findViewById(R.id.update_state)).setText(R.string.installing);

                    // When status is false, only a log line is written and the screen stays on
                    // "installing".
                    if(msg.getData().getBoolean("status", false)) {
                        String apkPath = msg.getData().getString("apkPath", "");
                        if(apkPath.length() > 0) {
                            gameApk = new File(apkPath);
                        }
                        // gameApk stays null only if no non-empty apkPath arrived in this reply or
                        // in the earlier what=1 reply; then there is nothing to install, so
                        // control returns to MainActivity.
                        if (gameApk == null) {
                            startActivity(new Intent(UpdateActivity.this, MainActivity.class));
                            finish();
                            return;
                        } else {
                            // A path that no longer exists on disk also returns to MainActivity;
                            // otherwise the user chooses how to install.
                            if (!gameApk.exists()) {
                                startActivity(new Intent(UpdateActivity.this, MainActivity.class));
                                finish();
                            } else {
                                showClientInstallDialog();
                            }
                        }
                    }else{
                        new DebugLog().info("Error update game data");
                    }

                } break;

                // Launcher update
                case 8: {

                    // The launcher APK is always looked for under this fixed name in
                    // LauncherUtils.cacheDir, whatever the message carries.
                    launcherApk = new File(LauncherUtils.cacheDir, "samp_launcher.apk");

                    new DebugLog().info("Update launcher");

                    showProgress(true, 100, 100);
                    ((TextView) findViewById(R.id.update_state)).setText(R.string.installing);

                    if(msg.getData().getBoolean("status", false)) {

                        // Clearing requested lets a later Undefined status send what=1 again,
                        // because no launcher install can follow when the file is missing.
                        if (!launcherApk.exists()) {
                            requested = false;
                            new DebugLog().info("cant open apk");
                        } else {
                            showLauncherInstallDialog();
                        }
                    } else {
                        new DebugLog().info("Error update Launcher");
                    }
                } break;
            }
        }
    }

    /* Service callbacks */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so requests can be sent to the service.
            serviceMessenger = new Messenger(service);

            // Only GameUpdate mode starts the exchange; in other modes the service stays bound but
            // receives no initial request.
            if(mode == UpdateMode.GameUpdate) {
                Message msg = Message.obtain(null, 0);
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The connection is marked as gone.
            serviceMessenger = null;
        }
    };

    /* On create activity */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);

        // Keeps the display awake while a long download or unpack is running.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // Starts with an indeterminate bar and blank labels until the first status message
        // arrives.
        showProgress(false, 0, 0);
        ((TextView) findViewById(R.id.update_state)).setText(getString(R.string.prepare_data));

        // Stored in the field before binding, so onServiceConnected reads the mode when the
        // connection completes.
        UpdateMode mode = UpdateMode.valueOf(getIntent().getStringExtra("mode"));
        this.mode = mode;

        // Either binds first and lets onServiceConnected send the request, or sends what=0 at once
        // if a messenger is already present.
        if(serviceMessenger == null) {
            bindService(new Intent(UpdateActivity.this, UpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            switch (mode) {
                case GameUpdate: {
                    Message msgg = Message.obtain(null, 0);
                    msgg.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(msgg);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                } break;
            }
        }
    }

    /* On destroy activity */
    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        super.onDestroy();

        // Unbind service
        unbindService(serviceConnection);
    }

    /* On result activity */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        new DebugLog().debug("onActivityResult -> code quest: " + requestCode + ", resultCode: " + resultCode);
        // Request code 0 is used by both automatic install paths. After the installer returns, the
        // downloaded game APK is deleted, whatever resultCode is, and MainActivity is reopened.
        if (requestCode == 0) {
            if (gameApk != null) {
                if (gameApk.exists()) {
                    gameApk.delete();
                }
            }
            startActivity(new Intent(UpdateActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Resets the three text labels and always leaves the bar indeterminate. The max and progress
     * values are stored but are not visible until a caller turns indeterminate off, as the unpack
     * and download branches do with their own scaled values.
     */
    private void showProgress(boolean progress, long progressTotal, long progressCur){
        ProgressBar pb = findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.progress)).setText("");
        ((TextView) findViewById(R.id.time_left_label)).setText("");
        ((TextView) findViewById(R.id.speed_update)).setText("");
        pb.setIndeterminate(true);
        if(progress) {
            pb.setMax((int) (progressTotal));
            pb.setProgress((int) (progressCur));
        }
    }

    /**
     * Offers an automatic install through the system installer or a manual install from the cache
     * folder. Neither choice can be skipped, because the dialog cannot be cancelled.
     */
    void showClientInstallDialog(){

        AlertDialog.Builder clientInstallQuestDialog = new AlertDialog.Builder(UpdateActivity.this);
        clientInstallQuestDialog.setMessage(R.string.install_choose_client);
        clientInstallQuestDialog.setPositiveButton(R.string.auto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Builds a VIEW intent for the APK; the installer's return is handled in
                // onActivityResult with request code 0.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), "ru.caldebex.game.contentprovider", gameApk);
                    intent.setData(apkURI);
                } else {
                    intent.setDataAndType(Uri.parse("file://" + gameApk.toString()),
                            "application/vnd.android.package-archive");
                }
                // A copy of the intent is broadcast only to receivers inside this package before
                // the installer is started.
                Intent broadcast = new Intent(intent);
                broadcast.setPackage(getPackageName());
                sendBroadcast(broadcast);
                UpdateActivity.this.startActivityForResult(intent, 0);
            }
        });
        clientInstallQuestDialog.setNegativeButton(R.string.manually, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The manual path tells the user to install the file themselves, tries to open the
                // cache directory in a file browser, then closes every activity in this task.
                AlertDialog.Builder clientInstallManualDialog = new AlertDialog.Builder(UpdateActivity.this);
                clientInstallManualDialog.setMessage(R.string.client_manual);
                clientInstallManualDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Uri selectedUri = Uri.parse(LauncherUtils.cacheDir.toString() + File.separator);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(selectedUri, "resource/folder");
                        // The folder is opened only when some app handles the "resource/folder"
                        // type, so a device without one skips straight to finishAffinity.
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                            startActivity(intent);
                        }
                        finishAffinity();
                    }
                });
                Dialog dm = clientInstallManualDialog.create();
                dm.setCancelable(false);
                dm.setCanceledOnTouchOutside(false);
                dm.show();
            }
        });
        Dialog d0 = clientInstallQuestDialog.create();
        d0.setCancelable(false);
        d0.setCanceledOnTouchOutside(false);
        d0.show();
    }

    /**
     * Same two-choice dialog as showClientInstallDialog, but for launcherApk. The automatic path
     * also clears requested and closes the task right after starting the installer.
     */
    void showLauncherInstallDialog(){

        AlertDialog.Builder launcherInstallQuestDialog = new AlertDialog.Builder(UpdateActivity.this);
        launcherInstallQuestDialog.setMessage(R.string.install_choose_launcher);
        launcherInstallQuestDialog.setPositiveButton(R.string.auto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), "ru.caldebex.game.contentprovider", launcherApk);
                    intent.setData(apkURI);
                } else {
                    intent.setDataAndType(Uri.parse("file://" + launcherApk.toString()),
                            "application/vnd.android.package-archive");
                }

                // Reset so a later Undefined status can send the game update request again.
                requested = false;
                Intent broadcast = new Intent(intent);
                broadcast.setPackage(getPackageName());
                sendBroadcast(broadcast);
                UpdateActivity.this.startActivityForResult(intent, 0);
                // The whole task is closed at once, so this activity does not stay behind the
                // installer.
                UpdateActivity.this.finishAffinity();
            }
        });
        launcherInstallQuestDialog.setNegativeButton(R.string.manually, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog.Builder launcherInstallManualDialog = new AlertDialog.Builder(UpdateActivity.this);
                launcherInstallManualDialog.setMessage(R.string.launcher_manual);
                launcherInstallManualDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Opens the same cache directory as the client manual path, since both
                        // APKs are expected there.
                        Uri selectedUri = Uri.parse(LauncherUtils.cacheDir.toString() + File.separator);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(selectedUri, "resource/folder");
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                            startActivity(intent);
                        }
                        finishAffinity();
                    }
                });
                Dialog dm = launcherInstallManualDialog.create();
                dm.setCancelable(false);
                dm.setCanceledOnTouchOutside(false);
                dm.show();
            }
        });
        Dialog d0 = launcherInstallQuestDialog.create();
        d0.setCancelable(false);
        d0.setCanceledOnTouchOutside(false);
        d0.show();
    }
}
