/*
 * Runs as a bound service that checks for and downloads game data files and the game client APK,
 * and talks to its client only through Messenger messages. Incoming requests are handled by
 * UpdateHandler on its own background thread, which stores each sender's replyTo as
 * clientMessenger; every reply and progress report goes to that messenger. A typical run is
 * checkUpdate (reads update.json, fills pendingFiles, sets updateState), then updateGameData
 * (downloads pendingFiles one at a time), then installClient (downloads the APK only when the
 * installed version differs). Fields such as pendingFiles, totalBytes, errorCount and the
 * downloading flag are shared between the handler thread and the download and Volley callbacks.
 */
package ru.caldebex.launcher;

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
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public final class UpdateService extends Service {

    /**
     * Static, so the chosen game type survives across service instances in the same process; None
     * means not yet known and makes checkUpdate detect it from the files on disk.
     */
    public static UpdateActivity.GameType gameType = UpdateActivity.GameType.None;
    /**
     * Last status sent to the client as message 4; setStatus sends only when this changes.
     */
    public UpdateActivity.UpdateStatus status = UpdateActivity.UpdateStatus.Undefined;
    /**
     * Result of the last checkUpdate, sent back for message 5; NotExist until a check finishes.
     */
    public UpdateActivity.UpdateResult updateState;
    /**
     * clientVersion read from update.json and compared with the installed game's version code in
     * isGameUpdateExists; zero until checkUpdate succeeds.
     */
    public long updateVersionCode;
    public String clientUrl;
    /**
     * Taken from replyTo of each incoming message, so replies go to the most recent sender; while
     * it is null, outgoing reports are dropped.
     */
    public Messenger clientMessenger;
    /**
     * True while a file download is running; volatile because download callbacks clear it while
     * downloadGameData polls it from the handler thread.
     */
    public volatile boolean downloading = false;
    /*--

    Service Message Handler

    --*/
    public UpdateHandler handler;
    /**
     * Wraps handler; it is attached as replyTo on each outgoing message and its binder is returned
     * from onBind.
     */
    public Messenger serviceMessenger;
    /**
     * Files still to download: filled by queueFiles, emptied at the start of downloadGameData and
     * refilled with any files that failed.
     */
    public ArrayList<DownloadItem> pendingFiles;
    /**
     * Count of failed files in the current downloadGameData run, reset when the run starts.
     */
    public int errorCount;
    /**
     * Sum of the listed sizes of queued files, used as the progress total; each failed file's size
     * is subtracted from it.
     */
    public long totalBytes;

   public UpdateService(){
      this.updateState = UpdateActivity.UpdateResult.NotExist;
      this.clientUrl = "";
      this.pendingFiles = new ArrayList<>();
      this.totalBytes = 0L;
   }

   /**
    * Downloads every queued file in order and blocks on each one. The queue is copied and
    * pendingFiles cleared first, so onError can add failures back without touching the list being
    * walked. downloaded counts the bytes of finished files, and adding the current file's bytes
    * gives overall progress. The run ends with sendDownloadError if any file failed, and otherwise
    * with installClient.
    */
   private void downloadGameData() {
      new DebugLog().debug("Download Game Data!");
      File outputDir = new File(LauncherUtils.cacheDir, "files");
      this.errorCount = 0;
      final ArrayList<DownloadItem> queue = new ArrayList<>(this.pendingFiles);
      this.pendingFiles.clear();
      // Holder objects let the anonymous listeners change these values, because captured locals
      // must be effectively final.
      final LongHolder downloaded = new LongHolder();
      downloaded.value = 0L;
      this.sendProgress(false, "", 0L, 0L);

      for(final IntHolder index = new IntHolder(); index.value < queue.size(); ++index.value) {
         this.downloading = true;
         final DownloadItem item = queue.get(index.value);
         new DebugLog().debug(index.value + " | filePath = " + item.getPath());
         new DebugLog().info("Request uri = " + item.getUrl());
         // The target's parent directory is created if absent, because PRDownloader takes the
         // directory and the file name separately.
         File downloadDir = new File(outputDir, item.getPath());
         downloadDir = downloadDir.getParentFile();
         if (!downloadDir.exists()) {
            downloadDir.mkdirs();
         }

         File outputFile = new File(outputDir, item.getPath());
         // Any file already at the target path is removed before its download starts.
         if (outputFile.exists()) {
            outputFile.delete();
         }

         final LongHolder lastProgressMillis = new LongHolder();
         lastProgressMillis.value = System.currentTimeMillis();
         this.downloading = true;
         com.downloader.request.DownloadRequest dlTask = com.downloader.PRDownloader.download(item.getUrl(), downloadDir.toString(), item.getName()).build();
         dlTask.setOnStartOrResumeListener(null);
         dlTask.setOnPauseListener(null);
         dlTask.setOnCancelListener(null);
         dlTask.setOnProgressListener(new com.downloader.OnProgressListener() {
            @Override
            public void onProgress(com.downloader.Progress progress) {
               UpdateService.this.downloading = true;
               // progress is reported at most every 100 ms
               if (System.currentTimeMillis() - lastProgressMillis.value > 100L) {
                  lastProgressMillis.value = System.currentTimeMillis();
                  Message progressMsg = Message.obtain(UpdateService.this.handler, 4);
                  progressMsg.getData().putString("status", UpdateActivity.UpdateStatus.DownloadGameData.name());
                  progressMsg.getData().putBoolean("withProgress", true);
                  // Overall progress is the bytes of finished files plus this file's bytes so far;
                  // for example, finished files of 100 and 200 bytes with 50 bytes of the third
                  // gives 350.
                  progressMsg.getData().putLong("current", downloaded.value + progress.currentBytes);
                  progressMsg.getData().putLong("total", UpdateService.this.totalBytes);
                  progressMsg.getData().putString("filename", item.getName());
                  // Failed files are left out of both counts; for example, with 10 queued files,
                  // one earlier failure and the loop at index 4, totalfiles is 9 and currentfile
                  // is 3.
                  progressMsg.getData().putLong("totalfiles", queue.size() - UpdateService.this.errorCount);
                  progressMsg.getData().putLong("currentfile", index.value - UpdateService.this.errorCount);
                  progressMsg.replyTo = UpdateService.this.serviceMessenger;
                  Messenger client = UpdateService.this.clientMessenger;
                  if (client != null) {
                     try {
                        client.send(progressMsg);
                     } catch (RemoteException e) {
                        e.printStackTrace();
                     }
                  }
               }
            }
         });
         dlTask.start(new com.downloader.OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
               new DebugLog().info("onDownloadComplete");
               UpdateService.this.downloading = false;
               // Adds the file's listed size, the same figure that queueFiles summed into
               // totalBytes.
               downloaded.value += item.getSize();
            }

            @Override
            public void onError(com.downloader.Error error) {
               ServerSettings.serverSelector.switchServer();
               // failed files are kept for the next attempt
               UpdateService.this.pendingFiles.add(queue.get(index.value));
               ++UpdateService.this.errorCount;
               // With the size removed, later progress reports measure downloaded bytes against
               // only the files that can still finish.
               UpdateService.this.totalBytes -= item.getSize();
               new DebugLog().info("onError. ServerError = " + (error != null ? error.isServerError() : null) + ". ConnectionError = " + (error != null ? error.isConnectionError() : null));
               // cleared last, so the loop moves on only after the failed file is queued
               UpdateService.this.downloading = false;
            }
         });

         // wait until the current file is finished or has failed
         do {
            try {
               // Polls every 30 ms; downloading was set to true before the start, so this loop
               // waits for that file's completion or error callback.
               Thread.sleep(30L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         } while(this.downloading);
      }

      this.downloading = false;
      this.sendProgress(false, "", 0L, 0L);
      // After any failure the run stops here; the failed files stay in pendingFiles, so the next
      // updateGameData downloads only those.
      if (this.errorCount > 0) {
         this.sendDownloadError();
         return;
      }
      this.installClient();
   }

   /** Tells the client that a download failed; UpdateActivity then shows the download error. */
   private void sendDownloadError() {
      this.setStatus(UpdateActivity.UpdateStatus.Undefined);
      Message wrapper = Message.obtain(this.handler, 9);
      wrapper.replyTo = this.serviceMessenger;
      Messenger client = this.clientMessenger;
      if (client != null) {
         try {
            client.send(wrapper);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Sends a message 4 report with CheckUpdate status from a new short-lived thread, so the caller
    * does not wait for the send.
    */
   private void sendProgress(final boolean unpacking, final String fileName, final long current, final long maxSize) {
      (new Thread(new Runnable() {
         @Override
         public void run() {
            Message wrapper = Message.obtain(UpdateService.this.handler, 4);
            wrapper.getData().putString("status", UpdateActivity.UpdateStatus.CheckUpdate.name());
            wrapper.getData().putBoolean("withProgress", true);
            wrapper.getData().putString("filename", fileName);
            wrapper.getData().putBoolean("unpacking", unpacking);
            wrapper.getData().putLong("current", current);
            wrapper.getData().putLong("total", maxSize);
            wrapper.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(wrapper);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }

         }
      })).start();
   }

   /**
    * Fills pendingFiles and totalBytes from the JSON file lists at the given URLs: the full or
    * lite list according to gameType, then the samp list. It appends to pendingFiles without
    * clearing it, which is why checkUpdate gives it a fresh list first. With a game type other
    * than Full or Lite it returns before queuing anything. Exceptions from fetching or parsing a
    * list propagate to the caller.
    */
   public final void queueFiles(String urlFull, String urlLite, String urlSamp) throws Exception {
      new DebugLog().info("GPU: " + LauncherUtils.renderer + " Type: " + LauncherUtils.gpuType.name());
      this.totalBytes = 0L;
      File outputDir = new File(LauncherUtils.cacheDir, "files");

      if (gameType != UpdateActivity.GameType.Full) {
         if (gameType != UpdateActivity.GameType.Lite) {
            return;
         }

         // Lite reuses the first loop, reading the lite list in place of the full one.
         urlFull = urlLite;
      }

      // files already present with the right size, or made for another GPU, are skipped
      for (DownloadItem entry : DownloadItem.parseList(new JSONObject(LauncherUtils.fetchText(urlFull)))) {
         File outputFile = new File(outputDir, entry.getPath());
         // Entries whose path resolves outside the files directory, for example through "..", are
         // skipped.
         if (!isWithinDir(outputDir, outputFile)) {
            continue;
         }

         // Type rules: "all" is queued for every GPU, "dxt" only for ADRENO, "pvr" only for
         // POWERVR, "etc" only for OTHER, and any other type string is queued whatever the GPU;
         // for example, a missing "pvr" file on an ADRENO device is skipped.
         if (outputFile.exists() && outputFile.length() == entry.getSize() || !entry.getType().equals("all") && (entry.getType().equals("dxt")
                 && LauncherUtils.gpuType != LauncherUtils.GpuType.ADRENO || entry.getType().equals("pvr") && LauncherUtils.gpuType != LauncherUtils.GpuType.POWERVR
                 || entry.getType().equals("etc") && LauncherUtils.gpuType != LauncherUtils.GpuType.OTHER)) {
            continue;
         }

         this.pendingFiles.add(entry);
         this.totalBytes += entry.getSize();
      }

      // The same checks apply to the samp list, which is queued for both Full and Lite.
      for (DownloadItem entry : DownloadItem.parseList(new JSONObject(LauncherUtils.fetchText(urlSamp)))) {
         File outputFile = new File(outputDir, entry.getPath());
         if (!isWithinDir(outputDir, outputFile)) {
            continue;
         }

         if (outputFile.exists() && outputFile.length() == entry.getSize() || !entry.getType().equals("all") && (entry.getType().equals("dxt")
                 && LauncherUtils.gpuType != LauncherUtils.GpuType.ADRENO || entry.getType().equals("pvr") && LauncherUtils.gpuType != LauncherUtils.GpuType.POWERVR
                 || entry.getType().equals("etc") && LauncherUtils.gpuType != LauncherUtils.GpuType.OTHER)) {
            continue;
         }

         this.pendingFiles.add(entry);
         this.totalBytes += entry.getSize();
      }

   }

   /**
    * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended so
    * that a sibling such as files2 does not pass as inside files; the base directory itself does
    * not pass either. Throws IOException if a canonical path cannot be built.
    */
   private static boolean isWithinDir(File baseDir, File file) throws IOException {
      String basePath = baseDir.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
   }

   /**
    * Infers the installed data set from the number of entries in files/audio/SFX: exactly 6 means
    * Lite, more than 6 means Full, and fewer entries, a missing directory or a null listing mean
    * None.
    */
   UpdateActivity.GameType detectGameType() {
      File audioDir = new File(LauncherUtils.cacheDir, "files/audio/SFX");
      if (!audioDir.exists()) {
         return UpdateActivity.GameType.None;
      } else {
         String[] audioFiles = audioDir.list();
         if (audioFiles == null) {
            return UpdateActivity.GameType.None;
         } else {
            return audioFiles.length == 6 ? UpdateActivity.GameType.Lite : (audioFiles.length > 6 ? UpdateActivity.GameType.Full : UpdateActivity.GameType.None);
         }
      }
   }

   /**
    * Requests mobile/update.json from the current server URL through Volley, which delivers these
    * callbacks on the main thread by default. On success it records clientVersion and client_url,
    * settles gameType, queues the needed files and sets updateState, sending the game type
    * (message 10) and then status Undefined. Any failure sends updateState Unknown as message 5.
    * Each call creates a new request queue.
    */
   public final void checkUpdate() {
      new DebugLog().info("checkUpdate()");
      this.setStatus(UpdateActivity.UpdateStatus.CheckUpdate);
      com.android.volley.toolbox.Volley.newRequestQueue(this.getApplicationContext()).add(new com.android.volley.toolbox.StringRequest(ServerSettings.serverSelector.getServerUrl() + "mobile/update.json", new com.android.volley.Response.Listener<String>() {
         @Override
         public void onResponse(String response) {
            try {
               JSONObject jObj = new JSONObject(response);
               UpdateService.this.updateVersionCode = jObj.getLong("clientVersion");
               UpdateService.this.clientUrl = jObj.getString("client_url");
               new DebugLog().debug("mUpdateVersionCode = " + UpdateService.this.updateVersionCode);
               String dataFullUrl = jObj.getString("data_full_url");
               String dataLiteUrl = jObj.getString("data_lite_url");
               String dataSampUrl = jObj.getString("data_samp_url");
               // A new list replaces any leftover queue before queueFiles appends to it.
               UpdateService.this.pendingFiles = new ArrayList<>();
               // A game type set earlier, by message 3 or an earlier check, takes priority over
               // detection.
               if (UpdateService.gameType == UpdateActivity.GameType.None) {
                  UpdateService.gameType = UpdateService.this.detectGameType();
               }

               new DebugLog().debug("mGameType = " + UpdateService.gameType.name());
               // If the game type is still None, the branch below is skipped, so updateState stays
               // at the Unknown value sendGameType sets and no status message follows.
               UpdateService.this.sendGameType(UpdateService.gameType);
               if (UpdateService.gameType != UpdateActivity.GameType.None) {
                  // In modify mode no files are queued, so isGameDataUpdateExists reports no data
                  // update.
                  if (!Settings.isModifyMode()) {
                     UpdateService.this.queueFiles(dataFullUrl, dataLiteUrl, dataSampUrl);
                  }

                  if (UpdateService.this.isGameInstalled()) {
                     // UpdateRequired when the installed client version differs from clientVersion
                     // or any data file is queued.
                     if (!UpdateService.this.isGameUpdateExists() && !UpdateService.this.isGameDataUpdateExists()) {
                        UpdateService.this.updateState = UpdateActivity.UpdateResult.Updated;
                     } else {
                        UpdateService.this.updateState = UpdateActivity.UpdateResult.UpdateRequired;
                     }
                  } else {
                     UpdateService.this.updateState = UpdateActivity.UpdateResult.NotExist;
                  }

                  UpdateService.this.setStatus(UpdateActivity.UpdateStatus.Undefined);
               }
            } catch (Exception e) {
               // Reached for JSON errors such as a missing key, and for exceptions thrown by
               // queueFiles.
               UpdateService.this.updateState = UpdateActivity.UpdateResult.Unknown;
               Message wrapper = Message.obtain(UpdateService.this.handler, 5);
               wrapper.getData().putString("status", UpdateService.this.updateState.name());
               wrapper.replyTo = UpdateService.this.serviceMessenger;
               Messenger client = UpdateService.this.clientMessenger;
               if (client != null) {
                  try {
                     client.send(wrapper);
                  } catch (RemoteException e2) {
                     e2.printStackTrace();
                  }
               }
            }

         }
      }, new com.android.volley.Response.ErrorListener() {
         @Override
         public void onErrorResponse(com.android.volley.VolleyError error) {
            UpdateService.this.updateState = UpdateActivity.UpdateResult.Unknown;
            Message wrapper = Message.obtain(UpdateService.this.handler, 5);
            wrapper.getData().putString("status", UpdateService.this.updateState.name());
            wrapper.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(wrapper);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }

         }
      }));
   }

   /**
    * Starts downloading the client APK from clientUrl into cacheDir as samp_client.apk and returns
    * without waiting; the callbacks handle completion and errors. Unlike downloadGameData, nothing
    * here polls the downloading flag.
    */
   public final void downloadClient() {
      final LongHolder lastProgressMillis = new LongHolder();
      lastProgressMillis.value = System.currentTimeMillis();
      this.downloading = true;
      com.downloader.request.DownloadRequest dlTask = com.downloader.PRDownloader.download(this.clientUrl, LauncherUtils.cacheDir.toString(), "samp_client.apk").build();
      dlTask.setOnStartOrResumeListener(null);
      dlTask.setOnPauseListener(null);
      dlTask.setOnCancelListener(null);
      dlTask.setOnProgressListener(new com.downloader.OnProgressListener() {
         @Override
         public void onProgress(com.downloader.Progress progress) {
            UpdateService.this.downloading = true;
            if (System.currentTimeMillis() - lastProgressMillis.value > 100L) {
               lastProgressMillis.value = System.currentTimeMillis();
               Message wrapper = Message.obtain(UpdateService.this.handler, 4);
               wrapper.getData().putString("status", UpdateActivity.UpdateStatus.DownloadGame.name());
               wrapper.getData().putBoolean("withProgress", true);
               // Progress here covers only this file, using the downloader's own byte counts, with
               // the file counters fixed at 1 of 1.
               wrapper.getData().putLong("current", progress.currentBytes);
               wrapper.getData().putLong("total", progress.totalBytes);
               wrapper.getData().putString("filename", "samp_client.apk");
               wrapper.getData().putLong("totalfiles", 1L);
               wrapper.getData().putLong("currentfile", 1L);
               wrapper.replyTo = UpdateService.this.serviceMessenger;
               Messenger client = UpdateService.this.clientMessenger;
               if (client != null) {
                  try {
                     client.send(wrapper);
                  } catch (RemoteException e) {
                     e.printStackTrace();
                  }
               }

            }
         }
      });
      dlTask.start(new com.downloader.OnDownloadListener() {
         @Override
         public void onError(com.downloader.Error error) {
            UpdateService.this.downloading = false;
            ServerSettings.serverSelector.switchServer();
            // the user retries from the download error
            UpdateService.this.sendDownloadError();
            new DebugLog().info("onError. ServerError = " + (error != null ? error.isServerError() : null) + ". ConnectionError = " + (error != null ? error.isConnectionError() : null));
         }

         @Override
         public void onDownloadComplete() {
            File apkFile = new File(LauncherUtils.cacheDir, "samp_client.apk");
            // Message 2 carries status true and the absolute path of the downloaded APK.
            Message wrapper = Message.obtain(UpdateService.this.handler, 2);
            wrapper.getData().putBoolean("status", true);
            wrapper.getData().putString("apkPath", apkFile.getAbsolutePath());
            wrapper.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(wrapper);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }

            UpdateService.this.setStatus(UpdateActivity.UpdateStatus.Undefined);
            UpdateService.this.downloading = false;
         }
      });

   }

   /**
    * Reflects pendingFiles as last filled by checkUpdate or refilled with failed downloads.
    */
   public final boolean isGameDataUpdateExists() {
      new DebugLog().debug("isGameDataUpdateExists");
      return !this.pendingFiles.isEmpty();
   }

   /**
    * Checks only whether the package exists; any installed version counts.
    */
   public final boolean isGameInstalled() {
      try {
         this.getPackageManager().getPackageInfo("ru.caldebex.game", PackageManager.GET_META_DATA);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }

   /**
    * Returns true unless the installed game's version code is non-zero and equal to
    * updateVersionCode. A missing package returns true at once, and a null PackageManager leaves
    * the version at 0, which also returns true. Example: installed 15 with clientVersion 16 gives
    * true; 16 and 16 gives false.
    */
   public final boolean isGameUpdateExists() {
      new DebugLog().debug("isGameUpdateExists");
      PackageManager packageManager = this.getPackageManager();
      PackageInfo gameInfo = null;
      if (packageManager != null) {
         try {
            gameInfo = packageManager.getPackageInfo("ru.caldebex.game", PackageManager.GET_ACTIVITIES);
         } catch (PackageManager.NameNotFoundException e) {
            return true;
         }
      }

      // getLongVersionCode exists from API 28; older versions read the int versionCode field.
      long currentVersionCode = Build.VERSION.SDK_INT >= 28 ? (gameInfo != null ? gameInfo.getLongVersionCode() : 0L) : (gameInfo != null ? gameInfo.versionCode : 0L);
      new DebugLog().info("isGameUpdateExists -> currentVersionCode " + currentVersionCode + " | mUpdateVersionCode " + this.updateVersionCode);
      if (currentVersionCode != 0L && currentVersionCode == this.updateVersionCode) {
         return false;
      }
      return true;
   }

   /**
    * Sends message 10 with the game type's name, and resets updateState to Unknown, which
    * checkUpdate overwrites once the game type is known.
    */
   public final void sendGameType(final UpdateActivity.GameType gt) {
      this.updateState = UpdateActivity.UpdateResult.Unknown;

      Message wrapper = Message.obtain(this.handler, 10);
      wrapper.getData().putString("gameType", gt.name());
      wrapper.replyTo = this.serviceMessenger;
      Messenger client = this.clientMessenger;
      if (client != null) {
         try {
            client.send(wrapper);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Stores and reports the status as message 4 only when it differs from the current one, so
    * repeated calls with the same status send nothing.
    */
   public final void setStatus(final UpdateActivity.UpdateStatus stat) {
      if (stat.name().length() != 0 && this.status != stat) {
         this.status = stat;

         Message wrapper = Message.obtain(this.handler, 4);
         wrapper.getData().putString("status", this.status.name());
         wrapper.replyTo = this.serviceMessenger;
         Messenger client = this.clientMessenger;
         if (client != null) {
            try {
               client.send(wrapper);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Downloads the client APK when isGameUpdateExists reports a version difference; otherwise it
    * sends message 2 at once with the path where downloadClient saves the APK.
    */
   public final void installClient() {
      if (this.isGameUpdateExists()) {
         this.setStatus(UpdateActivity.UpdateStatus.DownloadGame);
         this.downloadClient();
      } else {
         this.setStatus(UpdateActivity.UpdateStatus.Undefined);
         File apkFile = new File(LauncherUtils.cacheDir, "samp_client.apk");
         Message wrapper = Message.obtain(this.handler, 2);
         wrapper.getData().putBoolean("status", true);
         wrapper.getData().putString("apkPath", apkFile.getAbsolutePath());
         wrapper.replyTo = this.serviceMessenger;
         Messenger client = this.clientMessenger;
         if (client != null) {
            try {
               client.send(wrapper);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         this.setStatus(UpdateActivity.UpdateStatus.Undefined);
      }

   }

   /**
    * With files queued, the download runs on the handler thread, so later messages wait until the
    * run ends; with nothing queued, it replies at once with message 1 and status true.
    */
   public final void updateGameData() {
      if (this.isGameDataUpdateExists()) {
         this.setStatus(UpdateActivity.UpdateStatus.DownloadGameData);
         this.downloadGameData();
      } else {
         new DebugLog().info("updateGameData()");
         Message wrapper = Message.obtain(this.handler, 1);
         wrapper.getData().putBoolean("status", true);
         wrapper.replyTo = this.serviceMessenger;
         Messenger client = this.clientMessenger;
         if (client != null) {
            try {
               client.send(wrapper);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }
      }

   }

   @Override
   public void onCreate() {
      // Incoming messages are handled on this background thread rather than the main thread.
      HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      Context context = this.getApplicationContext();
      com.downloader.PRDownloaderConfig.Builder builder = com.downloader.PRDownloaderConfig.newBuilder();
      // PRDownloader keeps its download records in a database and uses 30-second connect and read
      // timeouts.
      builder.setDatabaseEnabled(true);
      builder.setReadTimeout(30000);
      builder.setConnectTimeout(30000);
      com.downloader.PRDownloader.initialize(context, builder.build());
      // handler and serviceMessenger are created here, before any bind, so onBind has a binder to
      // return.
      this.handler = new UpdateService.UpdateHandler(thread.getLooper());
      this.serviceMessenger = new Messenger(this.handler);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // START_STICKY asks the system to recreate the service after it is killed.
      return START_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      Messenger messenger = this.serviceMessenger;
      if (messenger != null) {
         return messenger.getBinder();
      } else {
         return null;
      }
   }

   @Override
   public void onRebind(Intent intent) {
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning false means onRebind is not called for later binds.
      return false;
   }

   @Override
   public void onDestroy() {
      // quitSafely lets messages that are already due finish, then stops the handler thread.
      this.handler.getLooper().quitSafely();
   }

   private final class UpdateHandler extends Handler {
      public UpdateHandler(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
         // Replies go to the sender of the latest message, whatever its type.
         UpdateService.this.clientMessenger = msg.replyTo;
         new DebugLog().debug("============" + msg.what);
         switch(msg.what) {
         // Messages 0 and 3 both run checkUpdate; 3 first sets gameType from its "gameType"
         // string, which must name a GameType constant.
         case 0:
         case 3:
            if (msg.what == 3) {
               UpdateService.gameType = UpdateActivity.GameType.valueOf(msg.getData().getString("gameType"));
            }

            UpdateService.this.checkUpdate();
            break;
         case 1:
            UpdateService.this.updateGameData();
            break;
         case 2:
            UpdateService.this.installClient();
            break;
         // Messages 4 and 5 are queries: the current status or updateState is sent back without
         // changing anything.
         case 4: {
            Message wrapper = Message.obtain(UpdateService.this.handler, 4);
            wrapper.getData().putString("status", UpdateService.this.status.name());
            wrapper.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(wrapper);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }
            break;
         }
         case 5: {
            Message wrapper = Message.obtain(UpdateService.this.handler, 5);
            wrapper.getData().putString("status", UpdateService.this.updateState.name());
            wrapper.replyTo = UpdateService.this.serviceMessenger;
            Messenger client = UpdateService.this.clientMessenger;
            if (client != null) {
               try {
                  client.send(wrapper);
               } catch (RemoteException e) {
                  e.printStackTrace();
               }
            }
            break;
         }
         default:
            break;
         }

      }
   }
}
