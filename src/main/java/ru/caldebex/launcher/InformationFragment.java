/*
 * Shows the game's install and update status and drives the check through a bound UpdateService.
 * On attach it binds to the service. When the view is created and storage permission is available,
 * it clears temporary downloads, loads the server lists and sends request code 0, or holds that
 * send until the connection arrives. Replies reach StatusHandler through clientMessenger: progress
 * replies make it poll again, and results recolor the status views and store the outcome in the
 * static status that the update button reads. Unbinding in onDetach pairs with the bind in
 * onAttach.
 */
package ru.caldebex.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.caldebex.game.R;

public final class InformationFragment extends Fragment {

    /**
     * Static, so the last result outlives this fragment and is seen by any new instance;
     * UpdateStatusHolder and the update button read and write it here.
     */
    private static UpdateActivity.UpdateResult status = UpdateActivity.UpdateResult.Unknown;
    /**
     * Sent as replyTo on every request, so the service's replies land in StatusHandler.
     */
    private final Messenger clientMessenger = new Messenger(new StatusHandler());
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);

            Log.e("LauncherDev", "onServiceConnected");

            // Set by checkForUpdates when it ran before the binding existed; the held code 0
            // request is sent now instead.
            if (sendOnConnect) {
                // Code 0 is the same request that checkForUpdates sends directly when already
                // bound.
                Message msg = Message.obtain(null, 0);
                msg.replyTo = clientMessenger;
                if (serviceMessenger != null) {
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that a later checkForUpdates holds its request through sendOnConnect
            // until the service reconnects.
            serviceMessenger = null;
        }
    };
    private View rootView;
    private boolean sendOnConnect = false;
    private Messenger serviceMessenger;
    /**
     * Becomes true after an Updated result; a later onCreateView on this instance then shows the
     * green state and skips the whole check.
     */
    private boolean updated = false;
    /**
     * Filled by the first getSignatureHash call and returned unchanged afterwards.
     */
    private String signatureCache = null;

    /**
     * Returns true only when the connectivity service exists and an active network is connected or
     * connecting; a missing service or no active network both give false.
     */
    private boolean isNetworkAvailable() {
        Object service = getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (service != null) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) service).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        }
        return false;
    }

    void showHuaweiAlert() {
        String deviceName = LauncherUtils.getDeviceName();

        // Logs the device name, SDK level and signing hash before deciding whether to show the
        // alert.
        new DebugLog().debug("Device: " + deviceName + " SDK: " + Build.VERSION.SDK_INT + " SIG: " + getSignatureHash());
        // Lowercased so the substring tests below match any capitalization of the device name.
        deviceName = deviceName.toLowerCase();
        // The alert is shown on Android versions below 7.0 and on Huawei/Honor devices
        if (Build.VERSION.SDK_INT < 24 || deviceName.contains("huawei") || deviceName.contains("honor")) {
            ImageView imageView = rootView.findViewById(R.id.alert_image);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InformationFragment.this.getContext());
                    builder.setMessage(R.string.alert_info);
                    builder.setPositiveButton(R.string.ok, null);
                    Dialog dialog = builder.create();
                    // Not cancelable, so only the OK button closes the notice.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Hashes each signing certificate separately and joins the Base64-encoded digests into one
     * string.
     */
    String getSignatureHash() {
        if (signatureCache == null) {
            StringBuilder sb = new StringBuilder();
            try {
                Signature[] signaturesArr;
                // From API 28 the signing-certificates flag and signingInfo are used; older
                // versions read the signatures array.
                if (Build.VERSION.SDK_INT >= 28) {
                    signaturesArr = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
                } else {
                    signaturesArr = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                }
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                for (Signature signature : signaturesArr) {
                    messageDigest.update(signature.toByteArray());
                    // digest() resets the MessageDigest, so each certificate gets its own hash
                    // rather than a running one; Base64.DEFAULT ends each encoded hash with a line
                    // break.
                    sb.append(new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT)));
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // trim removes only outer whitespace, so with several signers the inner line breaks
            // remain; if the lookup threw, whatever was built so far, possibly nothing, is cached
            // and not retried.
            signatureCache = sb.toString().trim();
        }
        return signatureCache;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the CacheActivity launch in StatusHandler; the chosen game type
        // comes back as an enum name and is forwarded to the service as code 3.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            UpdateActivity.GameType gameType = UpdateActivity.GameType.valueOf(data.getStringExtra("gameType"));
            Message msg = Message.obtain(null, 3);
            msg.getData().putString("gameType", gameType.name());
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This binds to the service class
        Intent serviceIntent = new Intent(context, UpdateService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later,
        // asynchronously, in serviceConnection.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_information_page, container, false);

        Button buttonOpenVK = rootView.findViewById(R.id.official_site);
        // Each link button hands its fixed URL to whichever app handles ACTION_VIEW.
        buttonOpenVK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String vkgroup = "https://vk.com/example_community";
                InformationFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vkgroup)));
            }
        });

        Button discord = rootView.findViewById(R.id.official_discord);
        discord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String discordInvite = "https://discord.gg/exampleInvite";
                InformationFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(discordInvite)));
            }
        });

        Button updateClient = rootView.findViewById(R.id.update_client);
        updateClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the last result says the game is missing or outdated; in any
                // other state the click does nothing.
                if (status == UpdateActivity.UpdateResult.NotExist || status == UpdateActivity.UpdateResult.UpdateRequired) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(InformationFragment.this.getContext());
                    builder.setMessage(R.string.install_request_client);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // Starts UpdateActivity in GameUpdate mode and finishes the host
                            // activity, so this fragment is torn down with it.
                            Intent intent = new Intent(InformationFragment.this.getActivity(), UpdateActivity.class);
                            intent.putExtra("mode", UpdateActivity.UpdateMode.GameUpdate.name());
                            InformationFragment.this.getActivity().startActivity(intent);
                            InformationFragment.this.getActivity().finish();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        });

        // On first creation, or while no Updated result has arrived, the check runs; otherwise the
        // stored success is shown directly.
        if (!updated) {
            showHuaweiAlert();

            // Until a result arrives, the button stays hidden and both status icons are orange.
            rootView.findViewById(R.id.update_client).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.status_text)).setText(getContext().getResources().getText(R.string.check_game));
            ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_cycle_orange);
            ((ImageView) rootView.findViewById(R.id.status_image2)).setImageResource(R.drawable.ic_cycle_orange);

            // Below API 23 the permission is granted at install, so the check runs at once;
            // request code 1 matches onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < 23 || androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DebugLog().info("Permission is granted");
                deleteGameFiles();
                // Posted: the check waits until the Servers page is added, which happens after this view.
                rootView.post(this::checkForUpdates);
            } else {
                new DebugLog().info("Permission is revoked");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            rootView.findViewById(R.id.update_client).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.status_text)).setText(getContext().getResources().getText(Settings.isModifyMode() ? R.string.modifymode_enabled : R.string.game_updated));
            ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_cycle_green);
            ((ImageView) rootView.findViewById(R.id.status_image2)).setImageResource(R.drawable.ic_cycle_green);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pairs with bindService in onAttach, so each attach and detach cycle holds exactly one
        // binding.
        getContext().unbindService(serviceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // A denial or an empty result ends here, and the check does not run until the view is
            // created again.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (Build.VERSION.SDK_INT < 23 || androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DebugLog().info("Permission is granted");
                deleteGameFiles();
                // Called directly here, unlike the posted call in onCreateView.
                checkForUpdates();
                return;
            }

            new DebugLog().info("Permission is revoked");
            // Asks again if the permission is still reported as missing.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Runs before every check: makes sure the SAMP files directory exists, then removes the tmp
     * directory and any leftover client APK.
     */
    void deleteGameFiles() {
        LauncherUtils.ensureDirectory(new File(LauncherUtils.cacheDir, "files/SAMP"));
        LauncherUtils.deleteRecursively(new File(LauncherUtils.cacheDir, "tmp"));
        File file = new File(LauncherUtils.cacheDir, "samp_client.apk");
        if (file.exists()) {
            file.delete();
        }
    }

    void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.no_internet);
        // Retry reruns the full check, so while the device stays offline the same dialog
        // reappears.
        builder.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                InformationFragment.this.checkForUpdates();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Loads the server lists first, then asks the service with code 0; when not yet bound, the
     * send is held through sendOnConnect and done on connection.
     */
    void checkForUpdates() {
        if (isNetworkAvailable()) {
            ((MainActivity) getContext()).loadServerLists();
            Message msg = Message.obtain(null, 0);
            msg.replyTo = clientMessenger;
            if (serviceMessenger != null) {
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            } else {
                sendOnConnect = true;
            }
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Static access to the shared status field, plus a factory that attaches an empty argument
     * bundle.
     */
    public static final class UpdateStatusHolder {
        public static UpdateActivity.UpdateResult getStatus() {
            return status;
        }

        public static InformationFragment newInstance() {
            InformationFragment fragment = new InformationFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        public static void setStatus(UpdateActivity.UpdateResult updateResult) {
            status = updateResult;
        }
    }

    /**
     * Handles service replies: code 4 carries an UpdateStatus, code 5 an UpdateResult and code 10
     * a GameType, each as an enum name in the data bundle.
     */
    private final class StatusHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the fragment has left its activity are dropped.
            if (getContext() == null) return;
            if (msg.what == 4) {
                UpdateActivity.UpdateStatus status = UpdateActivity.UpdateStatus.valueOf(msg.getData().getString("status", ""));
                // Undefined makes it request code 5, whose reply is handled by the code 5 branch
                // below.
                if (status == UpdateActivity.UpdateStatus.Undefined) {
                    Message msgSend = Message.obtain(null, 5);
                    msgSend.replyTo = clientMessenger;
                    try {
                        serviceMessenger.send(msgSend);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (status == UpdateActivity.UpdateStatus.CheckUpdate || status == UpdateActivity.UpdateStatus.CheckFiles
                        || status == UpdateActivity.UpdateStatus.DownloadGame || status == UpdateActivity.UpdateStatus.DownloadGameData) {
                    // While the service reports one of these four in-progress states, the handler
                    // asks for code 4 again, so it polls until a different status arrives; any
                    // other status sends nothing and ends the polling.
                    Message msgSend = Message.obtain(null, 4);
                    msgSend.replyTo = clientMessenger;
                    try {
                        serviceMessenger.send(msgSend);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_cycle_orange);
                    ((ImageView) rootView.findViewById(R.id.status_image2)).setImageResource(R.drawable.ic_cycle_orange);
                    rootView.findViewById(R.id.update_client).setVisibility(View.GONE);

                    if (rootView.findViewById(R.id.status_text) != null) {
                        ((TextView) rootView.findViewById(R.id.status_text)).setText(getString(R.string.check_game));
                    }
                }
            } else if (msg.what == 5) {

                // Unlike the status branch, a result reply triggers no further request, so polling
                // stops here.
                UpdateActivity.UpdateResult result = UpdateActivity.UpdateResult.valueOf(msg.getData().getString("status", ""));

                Log.e("InformationPage", "=============game status  = " + result);

                if (result == UpdateActivity.UpdateResult.UpdateRequired) {
                    // Stored so the update button's click handler will offer the update.
                    UpdateStatusHolder.setStatus(UpdateActivity.UpdateResult.UpdateRequired);

                    ((Button) rootView.findViewById(R.id.update_client)).setText(getContext().getResources().getText(R.string.update_client));
                    rootView.findViewById(R.id.update_client).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.status_text)).setText(getContext().getResources().getText(R.string.need_game_update));
                    ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_cycle_red);
                    ((ImageView) rootView.findViewById(R.id.status_image2)).setImageResource(R.drawable.ic_cycle_red);
                } else if (result == UpdateActivity.UpdateResult.NotExist) {
                    UpdateStatusHolder.setStatus(UpdateActivity.UpdateResult.NotExist);

                    ((Button) rootView.findViewById(R.id.update_client)).setText(getContext().getResources().getText(R.string.install_client));
                    rootView.findViewById(R.id.update_client).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.status_text)).setText(getContext().getResources().getText(R.string.game_not_exist));
                    ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_cycle_red);
                    ((ImageView) rootView.findViewById(R.id.status_image2)).setImageResource(R.drawable.ic_cycle_red);
                } else if (result == UpdateActivity.UpdateResult.Updated) {
                    UpdateStatusHolder.setStatus(UpdateActivity.UpdateResult.Updated);

                    rootView.findViewById(R.id.update_client).setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.status_text)).setText(getContext().getResources().getText(Settings.isModifyMode() ? R.string.modifymode_enabled : R.string.game_updated));
                    ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_cycle_green);
                    ((ImageView) rootView.findViewById(R.id.status_image2)).setImageResource(R.drawable.ic_cycle_green);
                    updated = true;
                } else if (result == UpdateActivity.UpdateResult.Unknown) {
                    // Unknown shows a retry dialog; retry toggles the update-server URL and sends
                    // code 0 again to restart the check.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.update_server_error);
                    builder.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            ServerSettings.serverSelector.switchServer();

                            Message msgSend = Message.obtain(null, 0);
                            msgSend.replyTo = clientMessenger;
                            try {
                                serviceMessenger.send(msgSend);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            } else if (msg.what == 10) {
                // The game type is stored on MainActivity; None also opens CacheActivity with
                // request code 0, whose result returns through onActivityResult.
                UpdateActivity.GameType gameType = UpdateActivity.GameType.valueOf(msg.getData().getString("gameType"));
                ((MainActivity) requireActivity()).setGameType(gameType);
                if (gameType == UpdateActivity.GameType.None) {
                    Intent intent = new Intent(getContext(), CacheActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        }
    }
}
