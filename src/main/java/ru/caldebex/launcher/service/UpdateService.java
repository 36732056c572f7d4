/*
 * Runs update checks and downloads for the game behind a Messenger: a bound client drives it with
 * numbered messages and gets numbered replies. Every incoming message is handled on one
 * HandlerThread by ServiceHandler, which also records the sender's replyTo as the target of all
 * later replies. A check fetches a JSON manifest, settles the game variant, builds pendingFiles
 * and totalBytes, and derives updateState. updateGameData then downloads those files one at a
 * time, and installGame either downloads the client APK or reports its path. Replies use code 4
 * for status and progress, 5 for updateState, 1 for data done, 2 for the APK, 9 for a download
 * error and 10 for the game type.
 */
package ru.caldebex.launcher.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.caldebex.launcher.activity.UpdateActivity;
import ru.caldebex.launcher.state.ClientState;
import ru.caldebex.launcher.util.Counter;
import ru.caldebex.launcher.util.GameFile;
import ru.caldebex.launcher.util.GameStorage;
import ru.caldebex.launcher.util.Logger;
import ru.caldebex.launcher.util.TimeHolder;

public final class UpdateService extends Service {
    /**
     * Static, so the chosen variant is shared by every instance and outlives a recreated service
     * within the same process; None means not yet chosen or detected.
     */
    public static UpdateActivity.GameType gameType = UpdateActivity.GameType.None;
    public String clientUrl = "";
    /**
     * Wraps handler; its binder is what onBind returns, and it is set as replyTo on every outgoing
     * message.
     */
    public Messenger serviceMessenger;
    /**
     * Overwritten by the replyTo of each message ServiceHandler receives; while it is null, every
     * reply is silently skipped.
     */
    public Messenger clientMessenger;
    public ServiceHandler handler;
    public UpdateActivity.Status status = UpdateActivity.Status.Undefined;
    public UpdateActivity.UpdateState updateState = UpdateActivity.UpdateState.NotExist;
    /**
     * Counts files that failed or were rejected in the current downloadGameData run; the progress
     * file counts subtract it.
     */
    public int failedFileCount;
    /**
     * clientVersion from the last successfully parsed manifest; 0 until then.
     */
    public long updateVersionCode;
    /**
     * Volatile because downloader callbacks clear it while downloadGameData polls it on the
     * handler thread, so the value is read across threads.
     */
    public volatile boolean downloading = false;
    /**
     * Filled by collectGameDataFiles, emptied at the start of downloadGameData, and refilled with
     * each file whose download fails.
     */
    public ArrayList<GameFile> pendingFiles = new ArrayList<>();
    /**
     * Sum of the sizes of queued files, reduced as files fail; it is the denominator of the data
     * progress bar.
     */
    public long totalBytes = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // мы хотим, чтобы она перезапустилась через некоторое время, как только система на это отреагирует.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // serviceMessenger is created in onCreate, which runs before any bind.
        if (this.serviceMessenger != null) {
            return this.serviceMessenger.getBinder();
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called for later binds.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onCreate() {
        // All client messages, including the blocking data download, run on this single thread, so
        // they are handled strictly one after another.
        final HandlerThread thread = new HandlerThread("ServiceStartArguments", Thread.MAX_PRIORITY);
        thread.start();

        final Context context = getApplicationContext();
        final PRDownloaderConfig.Builder configBuilder = PRDownloaderConfig.newBuilder();
        // The download database and the 30 000 ms timeouts apply to every PRDownloader request
        // made after this call.
        configBuilder.setDatabaseEnabled(true);
        configBuilder.setReadTimeout(30 * 1000);
        configBuilder.setConnectTimeout(30 * 1000);
        PRDownloader.initialize(context, configBuilder.build());

        this.handler = new ServiceHandler(thread.getLooper());
        this.serviceMessenger = new Messenger(this.handler);
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages that are already due finish, drops later ones, then ends the
        // handler thread.
        this.handler.getLooper().quitSafely();
    }

    /**
     * Appends to pendingFiles without clearing it, so callers reset the list first, as checkUpdate
     * does; only totalBytes is reset here.
     */
    public final void collectGameDataFiles(final String data, final String data_lite_url, final String data_samp_url) throws Exception {
        new Logger().debug("GPU: " + GameStorage.gpuName + " Type: " + GameStorage.gpuType.name());

        totalBytes = 0;

        final File internalStorageDir = new File(GameStorage.gameDir, "files");
        String use_url = "";

        // Only Full or Lite continues; for any other type nothing is collected, not even the
        // shared list from data_samp_url, which is added after the variant's own list.
        if (gameType == UpdateActivity.GameType.Full) use_url = data;
        else if (gameType == UpdateActivity.GameType.Lite) use_url = data_lite_url;
        else return;

        // Пропускаем уже скачанные файлы и текстуры для другого GPU
        for (final GameFile file : GameFile.parseList(new JSONObject(GameStorage.downloadText(use_url)))) {
            final File f = new File(internalStorageDir, file.getPath());
            // Entries whose path escapes the files directory, for example through ".." segments,
            // are ignored and never downloaded.
            if (!isInsideDir(internalStorageDir, f)) {
                continue;
            }
            // A file is skipped when a copy of exactly the listed size exists, or when it is a
            // texture for another GPU. With an ADRENO GPU, "dxt" entries are kept while "pvr" and
            // "etc" ones are skipped; "all" and any other format string are always kept.
            if ((f.exists() && f.length() == file.getSize()) ||
                    (!file.getFormat().equals("all") && (
                            (file.getFormat().equals("dxt") && GameStorage.gpuType != GameStorage.GpuType.ADRENO) ||
                            (file.getFormat().equals("pvr") && GameStorage.gpuType != GameStorage.GpuType.POWERVR) ||
                            (file.getFormat().equals("etc") && GameStorage.gpuType != GameStorage.GpuType.OTHER)
                    ))) {
                continue;
            }
            pendingFiles.add(file);
            // Only queued files count, so files already on disk do not inflate the progress total.
            totalBytes += file.getSize();
        }
        // The second manifest is filtered the same way whichever variant was chosen.
        for (final GameFile file : GameFile.parseList(new JSONObject(GameStorage.downloadText(data_samp_url)))) {
            final File f = new File(internalStorageDir, file.getPath());
            if (!isInsideDir(internalStorageDir, f)) {
                continue;
            }
            if ((f.exists() && f.length() == file.getSize()) ||
                    (!file.getFormat().equals("all") && (
                            (file.getFormat().equals("dxt") && GameStorage.gpuType != GameStorage.GpuType.ADRENO) ||
                            (file.getFormat().equals("pvr") && GameStorage.gpuType != GameStorage.GpuType.POWERVR) ||
                            (file.getFormat().equals("etc") && GameStorage.gpuType != GameStorage.GpuType.OTHER)
                    ))) {
                continue;
            }
            pendingFiles.add(file);
            totalBytes += file.getSize();
        }
    }

    private static boolean isInsideDir(final File base, final File target) {
        try {
            // The trailing separator stops a sibling whose name merely starts with the base name,
            // such as "files2", from matching, and makes the base directory itself count as
            // outside.
            final String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so its file is skipped.
            return false;
        }
    }

    /**
     * Infers the installed variant from how many entries files/audio/SFX holds: exactly 6 gives
     * Lite and more gives Full. A missing or unreadable folder, or fewer than 6 entries, gives
     * None; for example 9 entries give Full and 4 give None.
     */
    UpdateActivity.GameType detectGameType() {
        final File tf2_check_folder = new File(GameStorage.gameDir, "files/audio/SFX");
        if (!tf2_check_folder.exists()) return UpdateActivity.GameType.None;
        final String[] tf2_check_files = tf2_check_folder.list();
        if (tf2_check_files == null) return UpdateActivity.GameType.None;
        if (tf2_check_files.length == 6) return UpdateActivity.GameType.Lite;
        if (tf2_check_files.length > 6) return UpdateActivity.GameType.Full;
        return UpdateActivity.GameType.None;
    }

    public final void checkUpdate() {
        new Logger().debug("checkUpdate()");
        // Reported at once, before the request is even sent.
        this.setStatus(UpdateActivity.Status.CheckUpdate);
        Volley.newRequestQueue(this.getApplicationContext())
                .add(new StringRequest(ru.caldebex.launcher.network.Tracker.INSTANCE.getBaseUrl() + "mobile/update.json", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            final JSONObject response = new JSONObject(result);
                            // A missing key here or below throws JSONException, which lands in the
                            // catch and reports Unknown as a code-5 message.
                            updateVersionCode = response.getLong("clientVersion");
                            clientUrl = response.getString("client_url");
                            new Logger().info("mUpdateVersionCode = " + updateVersionCode);

                            final String data = response.getString(("data_full_url"));
                            final String data_lite_url = response.getString(("data_lite_url"));
                            final String data_samp_url = response.getString(("data_samp_url"));
                            // A fresh list replaces any files left from an earlier check or a
                            // failed download, so none is queued twice.
                            UpdateService.this.pendingFiles = new ArrayList<>();

                            // A type set through message 3 takes precedence over detection from
                            // disk.
                            if (gameType == UpdateActivity.GameType.None) {
                                gameType = detectGameType();
                            }

                            new Logger().info("mGameType = " + gameType.name());
                            // sendGameType also sets updateState to Unknown; if the type is still
                            // None nothing more happens, so the service keeps Unknown and the
                            // CheckUpdate status.
                            UpdateService.this.sendGameType(gameType);

                            if (gameType != UpdateActivity.GameType.None) {
                                // When the data check is skipped, pendingFiles stays empty and
                                // only the APK version decides the state.
                                if (!ClientState.skipDataCheck()) {
                                    UpdateService.this.collectGameDataFiles(data, data_lite_url, data_samp_url);
                                }
                                // Tested in order: no installed package gives NotExist; otherwise
                                // an older or unknown APK version, or any pending file, gives
                                // UpdateRequired; otherwise Updated.
                                UpdateService.this.updateState = (!UpdateService.this.isGameInstalled()) ? UpdateActivity.UpdateState.NotExist : (UpdateService.this.isGameUpdateExists() || UpdateService.this.hasGameDataUpdate()) ? UpdateActivity.UpdateState.UpdateRequired : UpdateActivity.UpdateState.Updated;
                                // Only the status change is pushed here; updateState itself is
                                // returned when a code-5 message asks for it.
                                UpdateService.this.setStatus(UpdateActivity.Status.Undefined);
                            }
                        } catch (Exception ex) {
                            // Failures while parsing or collecting files push Unknown straight
                            // away instead of waiting for a code-5 query.
                            UpdateService.this.updateState = UpdateActivity.UpdateState.Unknown;
                            Message msg = Message.obtain(UpdateService.this.handler, 5);
                            msg.getData().putString("status", UpdateService.this.updateState.name());
                            msg.replyTo = UpdateService.this.serviceMessenger;
                            if (UpdateService.this.clientMessenger != null) {
                                try {
                                    UpdateService.this.clientMessenger.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // HTTP and network errors are reported exactly as a bad manifest is.
                        UpdateService.this.updateState = UpdateActivity.UpdateState.Unknown;
                        Message msg = Message.obtain(UpdateService.this.handler, 5);
                        msg.getData().putString("status", UpdateService.this.updateState.name());
                        msg.replyTo = UpdateService.this.serviceMessenger;
                        if (UpdateService.this.clientMessenger != null) {
                            try {
                                UpdateService.this.clientMessenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }

    /**
     * Saves the APK to gameDir and returns at once; completion and failure arrive through the
     * listeners. Unlike downloadGameData, it does not wait on the downloading flag.
     */
    public final void downloadClientApk() {
        final TimeHolder timer = new TimeHolder();
        timer.value = System.currentTimeMillis();

        this.downloading = true;
        final DownloadRequest downloadRequest = PRDownloader.download(clientUrl, GameStorage.gameDir.toString(), "samp_client.apk")
                .build();

        downloadRequest.setOnStartOrResumeListener(null);
        downloadRequest.setOnPauseListener(null);
        downloadRequest.setOnCancelListener(null);

        downloadRequest.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(final Progress progress) {
                UpdateService.this.downloading = true;
                long current_time_millis = System.currentTimeMillis();
                // With the timer set when the download starts, progress events at 50 ms and 90 ms
                // are dropped, and one at 120 ms is sent and restarts the window.
                if (current_time_millis - timer.value > 100) { // запускаем каждые 100 миллисекунд, не чаще.
                    timer.value = System.currentTimeMillis();
                    final Message msg = Message.obtain(UpdateService.this.handler, 4);
                    msg.getData().putString("status", UpdateActivity.Status.DownloadGame.name());
                    msg.getData().putBoolean("withProgress", true);
                    msg.getData().putLong("current", progress.currentBytes);
                    msg.getData().putLong("total", progress.totalBytes);
                    msg.getData().putString("filename", "samp_client.apk");
                    // The APK is reported as file 1 of 1.
                    msg.getData().putLong("totalfiles", 1);
                    msg.getData().putLong("currentfile", 1);
                    msg.replyTo = UpdateService.this.serviceMessenger;
                    if (UpdateService.this.clientMessenger != null) {
                        try {
                            UpdateService.this.clientMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        downloadRequest.start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                final File dlFile = new File(GameStorage.gameDir, "samp_client.apk");

                // Code 2 with the absolute APK path is the same reply installGame sends when no
                // download is needed.
                final Message msg = Message.obtain(UpdateService.this.handler, 2);
                msg.getData().putBoolean("status", true);
                msg.getData().putString("apkPath", dlFile.getAbsolutePath());
                msg.replyTo = UpdateService.this.serviceMessenger;
                if (UpdateService.this.clientMessenger != null) {
                    try {
                        UpdateService.this.clientMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                UpdateService.this.setStatus(UpdateActivity.Status.Undefined);
                UpdateService.this.downloading = false;
            }

            @Override
            public void onError(final com.downloader.Error error) {
                UpdateService.this.downloading = false;
                ru.caldebex.launcher.network.Tracker.INSTANCE.reportError();
                // the user retries from the download error
                UpdateService.this.sendDownloadError();
                final StringBuilder builder = new StringBuilder();
                builder.append("onError. ServerError = ").append((error != null) ? error.isServerError() : null);
                builder.append(". ConnectionError = ").append((error != null) ? error.isConnectionError() : null);
                new Logger().debug(builder.toString());
            }
        });
    }

    /**
     * Downloads the queued files one at a time on the calling thread, which is the handler thread,
     * so further client messages wait until it ends. The queue is copied and cleared first, and
     * onError adds failed files back, so after a partial failure pendingFiles holds exactly those
     * files for the next updateGameData.
     */
    private void downloadGameData() {
        new Logger().info("Download Game Data!");
        final File internalStorageDir = new File(GameStorage.gameDir, "files");
        failedFileCount = 0;

        final ArrayList<GameFile> files = new ArrayList<>(pendingFiles);
        pendingFiles.clear();
        // Counter and TimeHolder are mutable holders, so the anonymous listeners can read and
        // update values the loop changes.
        final Counter counter = new Counter();

        final TimeHolder timer = new TimeHolder();
        // Here timer holds bytes, not time: the summed sizes of files finished so far, used as the
        // base of overall progress.
        timer.value = 0;
        // A zeroed progress message goes out before the first file, and another one after the
        // loop.
        sendProgress(false, "", 0, 0);

        for (counter.value = 0; counter.value < files.size(); counter.value++) {
            this.downloading = true;
            GameFile gameFile = files.get(counter.value);
            new Logger().info(counter.value + " | filePath = " + gameFile.getPath());
            new Logger().debug("Request uri = " + gameFile.getUrl());

            final File directory = new File(internalStorageDir, gameFile.getPath()).getParentFile();
            final File outputd = new File(internalStorageDir, gameFile.getPath());
            // A file whose parent cannot be found or whose target leaves the files directory
            // counts as failed and its size leaves the total. It is not requeued, yet the run
            // still ends with the download error.
            if (directory == null
                    || !isInsideDir(internalStorageDir, outputd)
                    || !isInsideDir(internalStorageDir, new File(directory, gameFile.getName()))) {
                this.failedFileCount++;
                this.totalBytes -= gameFile.getSize();
                continue;
            }
            if (!directory.exists()) directory.mkdirs();

            // Files reach this point only when missing or of the wrong size, so an existing copy
            // is stale and is removed before fetching.
            if (outputd.exists()) {
                outputd.delete();
            }

            final TimeHolder fileTime = new TimeHolder();
            fileTime.value = System.currentTimeMillis();

            this.downloading = true;
            final DownloadRequest request = PRDownloader.download(gameFile.getUrl(), directory.toString(), gameFile.getName())
                    .build();

            request.setOnStartOrResumeListener(null);
            request.setOnPauseListener(null);
            request.setOnCancelListener(null);

            request.setOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgress(Progress progress) {
                    UpdateService.this.downloading = true;
                    long current_time_millis = System.currentTimeMillis();
                    if (current_time_millis - fileTime.value > 100) { // запускаем каждые 100 миллисекунд, не чаще.
                        fileTime.value = System.currentTimeMillis();
                        Message msg = Message.obtain(UpdateService.this.handler, 4);
                        msg.getData().putString("status", UpdateActivity.Status.DownloadGameData.name());
                        msg.getData().putBoolean("withProgress", true);
                        // Overall progress is finished bytes plus this file's bytes. With sizes
                        // 100 and 200, once the first completes timer is 100, so 50 bytes into the
                        // second reports 150 of 300; had the first failed, it would report 50 of
                        // 200.
                        msg.getData().putLong("current", timer.value + progress.currentBytes);
                        msg.getData().putLong("total", UpdateService.this.totalBytes);
                        msg.getData().putString("filename", gameFile.getName());
                        // Failed files are subtracted from both counts, so the shown index and
                        // total cover only files still being attempted.
                        msg.getData().putLong("totalfiles", (long) files.size() - UpdateService.this.failedFileCount);
                        msg.getData().putLong("currentfile", (long) counter.value - UpdateService.this.failedFileCount);
                        msg.replyTo = UpdateService.this.serviceMessenger;
                        if (UpdateService.this.clientMessenger != null) {
                            try {
                                UpdateService.this.clientMessenger.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            request.start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    new Logger().debug("onDownloadComplete");
                    UpdateService.this.downloading = false;
                    // Adds the manifest size, not the bytes actually received.
                    timer.value += gameFile.getSize();
                }

                @Override
                public void onError(com.downloader.Error error) {
                    ru.caldebex.launcher.network.Tracker.INSTANCE.reportError();

                    // Add file to pendings
                    UpdateService.this.pendingFiles.add(files.get(counter.value));
                    UpdateService.this.failedFileCount++;
                    UpdateService.this.totalBytes -= gameFile.getSize();
                    new Logger().debug(
                            "onError. ServerError = " + (error != null ? error.isServerError() : null) + ". ConnectionError = " + (error != null ? error.isConnectionError() : null)
                    );
                    // cleared last, so the loop moves on only after the failed file is queued
                    UpdateService.this.downloading = false;
                }

            });

            // Polls every 30 ms until a callback clears downloading, which keeps downloads
            // strictly sequential; an interrupt is only logged and polling continues.
            do {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (this.downloading);
        }
        this.downloading = false;
        sendProgress(false, "", 0, 0);
        // Any failed or rejected file stops the run before the APK step, and the failed downloads
        // stay in pendingFiles.
        if (failedFileCount > 0) {
            sendDownloadError();
            return;
        }
        // Only a fully successful data download moves on to the APK version check.
        installGame();
    }

    /** Tells the client that a download failed; its activity then shows the download error. */
    private void sendDownloadError() {
        // Status returns to Undefined before code 9 is sent; that message carries no data.
        setStatus(UpdateActivity.Status.Undefined);
        Message msg = Message.obtain(this.handler, 9);
        msg.replyTo = this.serviceMessenger;
        if (this.clientMessenger != null) {
            try {
                this.clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts from a new short-lived thread, so the caller never waits on the send. The message uses
     * the CheckUpdate status with the given file name, unpacking flag and byte counts; the
     * all-zero call from downloadGameData reports zero progress.
     */
    private void sendProgress(final boolean unpacking, final String filename, final long current, final long total) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(UpdateService.this.handler, 4);
                msg.getData().putString("status", UpdateActivity.Status.CheckUpdate.name());
                msg.getData().putBoolean("withProgress", true);
                msg.getData().putString("filename", filename);
                msg.getData().putBoolean("unpacking", unpacking);
                msg.getData().putLong("current", current);
                msg.getData().putLong("total", total);
                msg.replyTo = UpdateService.this.serviceMessenger;
                if (UpdateService.this.clientMessenger != null) {
                    try {
                        UpdateService.this.clientMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public final boolean isGameInstalled() {
        try {
            // Only the NameNotFoundException matters: any installed package under that name counts
            // as installed.
            getPackageManager().getPackageInfo("ru.caldebex.game", PackageManager.GET_META_DATA);
            return true;
        } catch (final PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * True when the game package is missing, reports version code 0, or is older than
     * updateVersionCode. For example, 41 installed against 42 from the server gives true and 42
     * against 42 gives false; before any check updateVersionCode is 0, so only a missing or zero
     * version counts.
     */
    public final boolean isGameUpdateExists() {
        new Logger().info("isGameUpdateExists");
        long currentVersionCode = 0;
        PackageInfo pInfo = null;
        PackageManager pManager = this.getPackageManager();
        try {
            if (pManager != null) {
                pInfo = pManager.getPackageInfo("ru.caldebex.game", PackageManager.GET_ACTIVITIES);
            }
        } catch (final PackageManager.NameNotFoundException ignored) {
            return true;
        }

        // Checking for version code
        if (Build.VERSION.SDK_INT >= 28) {
            currentVersionCode = (pInfo != null) ? pInfo.getLongVersionCode() : 0;
        } else {
            currentVersionCode = (pInfo != null) ? pInfo.versionCode : 0;
        }

        new Logger().debug(
                "isGameUpdateExists -> currentVersionCode " + currentVersionCode + " | mUpdateVersionCode " + updateVersionCode
        );

        return currentVersionCode == 0 || currentVersionCode < updateVersionCode;
    }

    public final boolean hasGameDataUpdate() {
        new Logger().info("isGameDataUpdateExists");
        // Reflects only what pendingFiles holds now, from the last check or from the failures of
        // the last download run.
        return !pendingFiles.isEmpty();
    }

    /**
     * With pending files this blocks while they download and may go on into installGame; with none
     * it replies code 1 with status true.
     */
    public final void updateGameData() {
        if (this.hasGameDataUpdate()) {
            this.setStatus(UpdateActivity.Status.DownloadGameData);
            this.downloadGameData();
        } else {
            new Logger().debug("updateGameData()");

            final Message msg = Message.obtain(this.handler, 1);
            msg.getData().putBoolean("status", true);
            msg.replyTo = this.serviceMessenger;
            if (this.clientMessenger != null) {
                try {
                    this.clientMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void sendGameType(UpdateActivity.GameType gameType) {
        // Also resets updateState to Unknown, so a fresh state must be derived after each type
        // report.
        this.updateState = UpdateActivity.UpdateState.Unknown;
        final Message msg = Message.obtain(UpdateService.this.handler, 10);
        msg.getData().putString("gameType", gameType.name());
        msg.replyTo = this.serviceMessenger;
        if (this.clientMessenger != null) {
            try {
                this.clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public final void setStatus(UpdateActivity.Status status) {
        // Repeating the current status sends nothing, so only changes reach the client.
        if (status.name().length() == 0 || this.status == status) return;
        this.status = status;
        final Message msg = Message.obtain(UpdateService.this.handler, 4);
        msg.getData().putString("status", this.status.name());
        msg.replyTo = this.serviceMessenger;
        if (this.clientMessenger != null) {
            try {
                this.clientMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the APK download when the installed version is missing or older. Otherwise it replies
     * code 2 at once with the APK path in gameDir, whether or not that file exists.
     */
    public final void installGame() {
        if (this.isGameUpdateExists()) {
            this.setStatus(UpdateActivity.Status.DownloadGame);
            this.downloadClientApk();
        } else {
            this.setStatus(UpdateActivity.Status.Undefined);
            final File dlFile = new File(GameStorage.gameDir, "samp_client.apk");

            final Message msg = Message.obtain(this.handler, 2);
            msg.getData().putBoolean("status", true);
            msg.getData().putString("apkPath", dlFile.getAbsolutePath());
            msg.replyTo = this.serviceMessenger;
            if (this.clientMessenger != null) {
                try {
                    this.clientMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            this.setStatus(UpdateActivity.Status.Undefined);
        }
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Every message, status queries included, replaces the reply target; one without
            // replyTo sends later replies nowhere until the next message arrives.
            UpdateService.this.clientMessenger = msg.replyTo;
            new Logger().info("============" + msg.what);
            switch (msg.what) {
                case 0:
                    checkUpdate();
                    break;
                case 1:
                    updateGameData();
                    break;
                case 2:
                    installGame();
                    break;
                case 3:
                    // The name must match a GameType constant, or valueOf throws; setting the
                    // static field before rechecking lets the chosen variant pick the manifest.
                    UpdateService.this.gameType = UpdateActivity.GameType.valueOf(msg.getData().getString("gameType"));
                    // После установки типа проверяем данные сервера
                    checkUpdate();
                    break;
                // Codes 4 and 5 are queries that echo the current status and updateState; any
                // other code is ignored.
                case 4:
                    final Message msg_send2 = Message.obtain(UpdateService.this.handler, 4);
                    msg_send2.getData().putString("status", UpdateService.this.status.name());
                    msg_send2.replyTo = UpdateService.this.serviceMessenger;
                    if (UpdateService.this.clientMessenger != null) {
                        try {
                            UpdateService.this.clientMessenger.send(msg_send2);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5:
                    final Message msg_send3 = Message.obtain(UpdateService.this.handler, 5);
                    msg_send3.getData().putString("status", UpdateService.this.updateState.name());
                    msg_send3.replyTo = UpdateService.this.serviceMessenger;
                    if (UpdateService.this.clientMessenger != null) {
                        try {
                            UpdateService.this.clientMessenger.send(msg_send3);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
}
