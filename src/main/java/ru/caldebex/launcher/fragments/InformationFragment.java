/*
 * Shows the launcher's game status page: two image buttons open external pages, and a status panel
 * with an install or update button reports whether the game client is present and current. On
 * attach the fragment binds to UpdateService. startGame sends it message 0 with replyMessenger,
 * or, if the binding is not up yet, sets pendingRegister so that onServiceConnected sends it.
 * Replies reach ReplyHandler, which recolours the panel, polls with messages 4 and 5, and stores
 * the install state in the static gameStatus that the update button reads. Before the first check
 * the storage permission must be granted, and clearGameFiles runs before startGame on each such
 * path.
 */
package ru.caldebex.launcher.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.caldebex.game.R;
import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.activity.CacheActivity;
import ru.caldebex.launcher.activity.UpdateActivity;
import ru.caldebex.launcher.helper.ServiceHelper;
import ru.caldebex.launcher.listener.TouchFeedbackListener;
import ru.caldebex.launcher.modify.ModifyMode;
import ru.caldebex.launcher.service.UpdateService;
import ru.caldebex.launcher.util.DebugLog;
import ru.caldebex.launcher.util.SystemUtils;

/**
 * The static gameStatus outlives each instance, so a recreated fragment starts from the last state
 * a reply stored, not from Unknown.
 */
public final class InformationFragment extends Fragment
{
	/**
	 * ReplyHandler runs after onCreateView returns and finds the status views through this field,
	 * which is set before any listener or check can run.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
	{
		// attachToRoot is false because the fragment manager adds the returned view to group
		// itself.
		View view = inflater.inflate(R.layout.fragment_information_page, group, false);
		rootView = view;
		ImageView officialSite = view.findViewById(R.id.official_site);
		officialSite.setOnTouchListener(new TouchFeedbackListener(getContext(), officialSite));
		officialSite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_VIEW hands the URI to whichever app the system resolves for it.
				Intent launchBrowser = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://vk.com/example_community"));
				startActivity(launchBrowser);
			}
		});
		ImageView officialDiscord = view.findViewById(R.id.official_discord);
		officialDiscord.setOnTouchListener(new TouchFeedbackListener(getContext(), officialDiscord));
		officialDiscord.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent launchDiscord = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://discord.gg/example"));
				startActivity(launchDiscord);
			}
		});
		Button updateClient = view.findViewById(R.id.update_client);
		updateClient.setOnTouchListener(new TouchFeedbackListener(getContext(), updateClient));
		updateClient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog appears only when the last install-state reply was NotExist or
				// UpdateRequired; with Unknown or Updated the tap does nothing. Because gameStatus
				// is static, the value may come from an earlier instance of this fragment.
				if (gameStatus == UpdateActivity.InstallState.NotExist || gameStatus == UpdateActivity.InstallState.UpdateRequired) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
					builder.setMessage(R.string.install_request_client);
					builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent(getActivity(), UpdateActivity.class);
									// The mode is passed as the enum constant's name string, not
									// as the enum itself.
									intent.putExtra("mode", UpdateActivity.UpdateMode.GameUpdate.name());
									getActivity().startActivity(intent);
									// Finishing the host activity after starting UpdateActivity
									// leaves the update flow in front and closes this page with
									// it.
									getActivity().finish();
								}
							});
					// A null listener makes No simply close the dialog.
					builder.setNegativeButton(R.string.no, null);
					Dialog dialog = builder.create();
					// The dialog cannot be cancelled by back or by an outside touch, so the user
					// must pick Yes or No.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}
		});

		// gameUpdated starts false and only an Updated reply sets it, so a fresh instance always
		// runs the check; a view recreated on the same instance after that skips it and shows
		// green at once.
		if(!gameUpdated) {
			// The device report is sent once per check, before the permission gate.
			logDeviceInfo();

			// The panel starts in the orange checking state with the button hidden until a reply
			// decides what to offer.
			updateClient.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.status_text)).setText(getContext().getResources().getText(R.string.check_game));
			((ImageView) view.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_ellipse_orange);
			((ConstraintLayout) view.findViewById(R.id.status_layout)).setBackgroundResource(R.drawable.background_status_orange);

			// From API 23 on, WRITE_EXTERNAL_STORAGE is a runtime permission; without it the check
			// is deferred to onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= 23) {
				if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					new DebugLog().log("Permission is granted");
					// As on every path that starts the check, clearGameFiles runs first.
					clearGameFiles();
					startGame();
				} else {
					new DebugLog().log("Permission is revoked");
					// The result comes back with request code 1, the code onRequestPermissionsResult checks for.
					androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			} else { //permission is automatically granted on sdk<23 upon installation
				new DebugLog().log("Permission is granted");
				clearGameFiles();
				startGame();
			}
		} else {

			// Same green state an Updated reply sets, reached without contacting the service.
			updateClient.setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.status_text)).setText(getContext().getResources().getText(ModifyMode.isEnabled() ? R.string.modifymode_enabled : R.string.game_updated));
			((ImageView) view.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_ellipse_green);
			((ConstraintLayout) view.findViewById(R.id.status_layout)).setBackgroundResource(R.drawable.background_status_green);
		}
		return view;
	}

	/**
	 * Static accessors for gameStatus and a factory; they touch no instance, so every caller sees
	 * the one status shared by all InformationFragment objects.
	 */
	public static final class GameStatusHolder {
		public static UpdateActivity.InstallState getGameStatus() {
			return InformationFragment.gameStatus;
		}

		public static void setGameStatus(UpdateActivity.InstallState newStatus) {
			InformationFragment.gameStatus = newStatus;
		}

		/**
		 * Creates the fragment with an empty Bundle passed to setArguments.
		 */
		public static InformationFragment newInstance()
		{
			InformationFragment fragment = new InformationFragment();
			fragment.setArguments(new Bundle());
			return fragment;
		}
	}

	/**
	 * Stays Unknown until a what 5 reply reports NotExist, UpdateRequired or Updated; an Unknown
	 * reply never writes it.
	 */
	private static UpdateActivity.InstallState gameStatus = UpdateActivity.InstallState.Unknown;

	/**
	 * Null until onServiceConnected runs, and set back to null by onServiceDisconnected; startGame
	 * tests it and defers instead of sending.
	 */
	private Messenger serviceMessenger;
	/**
	 * Set when startGame runs before the binding exists, so that onServiceConnected sends message
	 * 0 in its place. It is never cleared, so a later reconnect sends message 0 again.
	 */
	private boolean pendingRegister = false;
	/**
	 * Set only by an Updated reply and read only in onCreateView.
	 */
	private boolean gameUpdated = false;

	@Override
	public void onDetach() {
		super.onDetach();
		// Releases the binding made in onAttach with the same serviceConnection object.
		getContext().unbindService(serviceConnection);
	}

	/**
	 * Passed as replyTo on every request, so the service's answers arrive in ReplyHandler on the
	 * looper of the thread that constructs the fragment.
	 */
	private final Messenger replyMessenger = new Messenger(new ReplyHandler());

	/**
	 * Makes sure files/SAMP exists under SystemUtils.cacheDir, removes the tmp tree and deletes
	 * samp_client.apk if it is there.
	 */
	void clearGameFiles() {
		SystemUtils.ensureDirectory(new File(SystemUtils.cacheDir, "files/SAMP"));
		SystemUtils.deleteRecursive(new File(SystemUtils.cacheDir, "tmp"));
		File f = new File(SystemUtils.cacheDir, "samp_client.apk");
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Handles the answer to the request made with code 1. A denial, or an empty grantResults array
	 * from a cancelled request, does nothing and leaves the panel in the orange checking state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// This repeats the gate from onCreateView; after a grant it takes the first branch
				// and starts the check.
				if (Build.VERSION.SDK_INT >= 23) {
					if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						new DebugLog().log("Permission is granted");
						clearGameFiles();
						startGame();
					} else {
						new DebugLog().log("Permission is revoked");
						androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				} else { //permission is automatically granted on sdk<23 upon installation
					new DebugLog().log("Permission is granted");
					clearGameFiles();
					startGame();
				}
			}
		}
	}

	/**
	 * Dispatches on msg.what: 4 carries the updater's progress status, 5 the game's install state
	 * and 10 the game type. Each status travels as an enum name in the data bundle.
	 */
	private final class ReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment has left its activity are dropped.
			if (getContext() == null) return;
			if (msg.what == 4) { // updater state reply
				// valueOf needs an exact constant name, so the default empty string makes it throw
				// IllegalArgumentException; the service has to fill in status.
				UpdateActivity.UpdateStatus status = UpdateActivity.UpdateStatus.valueOf(msg.getData().getString("status", ""));
				// On Undefined the handler moves on and asks for the install state with message 5,
				// whose reply comes back as what 5 below.
				if (status == UpdateActivity.UpdateStatus.Undefined) {
					Message m = Message.obtain(null, 5);
					m.replyTo = replyMessenger;
					try {
						serviceMessenger.send(m);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (status == UpdateActivity.UpdateStatus.CheckUpdate || status == UpdateActivity.UpdateStatus.CheckFiles || status == UpdateActivity.UpdateStatus.DownloadGame || status == UpdateActivity.UpdateStatus.DownloadGameData) {
					// While the updater reports one of these four statuses, message 4 is sent
					// again, so each such reply triggers another request. For example, CheckFiles,
					// then DownloadGame, then Undefined gives two more polls and then a switch to
					// message 5. Any status outside this list and not Undefined ends the loop with
					// no further message.
					Message m = Message.obtain(null, 4);
					m.replyTo = replyMessenger;
					try {
						serviceMessenger.send(m);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// The panel stays orange with the button hidden for as long as polling
					// continues.
					ImageView status_image = rootView.findViewById(R.id.status_image);
					status_image.setImageResource(R.drawable.ic_ellipse_orange);

					ConstraintLayout background = rootView.findViewById(R.id.status_layout);
					background.setBackgroundResource(R.drawable.background_status_orange);

					rootView.findViewById(R.id.update_client).setVisibility(View.GONE);
					TextView status_text = rootView.findViewById(R.id.status_text);
					if (status_text != null) {
						status_text.setText(getString(R.string.check_game));
					}
				}
			} else if (msg.what == 5) { // game install state reply

				// gameStatus is written only in this branch, and only for UpdateRequired, NotExist
				// and Updated.
				final UpdateActivity.InstallState status = UpdateActivity.InstallState.valueOf(msg.getData().getString("status", ""));
				Log.e("InformationPage", "=============game status  = " + status);
				// UpdateRequired and NotExist both turn the panel red and show the button; they
				// differ only in the text, update_client or install_client. A tap then opens the
				// confirm dialog from onCreateView, because gameStatus now holds one of the two
				// states it checks.
				if (status == UpdateActivity.InstallState.UpdateRequired) {
					GameStatusHolder.setGameStatus(status);
					TextView status_text = rootView.findViewById(R.id.status_text);
					status_text.setText(getContext().getResources().getText(R.string.need_game_update));
					ImageView status_image = rootView.findViewById(R.id.status_image);
					status_image.setImageResource(R.drawable.ic_ellipse_red);

					ConstraintLayout background = rootView.findViewById(R.id.status_layout);
					background.setBackgroundResource(R.drawable.background_status_red);

					Button update_client = rootView.findViewById(R.id.update_client);
					update_client.setText(getContext().getResources().getText(R.string.update_client));
					update_client.setVisibility(View.VISIBLE);
				} else if (status == UpdateActivity.InstallState.NotExist) {
					GameStatusHolder.setGameStatus(status);
					TextView status_text = rootView.findViewById(R.id.status_text);
					status_text.setText(getContext().getResources().getText(R.string.game_not_exist));
					ImageView status_image = rootView.findViewById(R.id.status_image);
					status_image.setImageResource(R.drawable.ic_ellipse_red);

					ConstraintLayout background = rootView.findViewById(R.id.status_layout);
					background.setBackgroundResource(R.drawable.background_status_red);

					Button update_client = rootView.findViewById(R.id.update_client);
					update_client.setText(getContext().getResources().getText(R.string.install_client));
					update_client.setVisibility(View.VISIBLE);
				} else if (status == UpdateActivity.InstallState.Updated) {
					GameStatusHolder.setGameStatus(status);
					TextView status_text = rootView.findViewById(R.id.status_text);
					status_text.setText(getContext().getResources().getText(ModifyMode.isEnabled() ? R.string.modifymode_enabled : R.string.game_updated));

					ImageView status_image = rootView.findViewById(R.id.status_image);
					status_image.setImageResource(R.drawable.ic_ellipse_green);

					ConstraintLayout background = rootView.findViewById(R.id.status_layout);
					background.setBackgroundResource(R.drawable.background_status_green);
					rootView.findViewById(R.id.update_client).setVisibility(View.GONE);
					// A later onCreateView on this instance will then skip the check and show
					// green.
					gameUpdated = true;
				} else if (status == UpdateActivity.InstallState.Unknown) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.update_server_error);
					builder.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// ServiceHelper.Restarter.reset runs before message 0 asks the service
							// to start the check again, as startGame would but without its network
							// test or onGameCheckStarted.
							ServiceHelper.Restarter.reset();
							Message m = Message.obtain(null, 0);
							m.replyTo = replyMessenger;
							try {
								serviceMessenger.send(m);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
					Dialog d = builder.create();
					d.setCancelable(false);
					d.setCanceledOnTouchOutside(false);
					d.show();
				}
			} else if (msg.what == 10) { // game type reply
				// Unlike the other cases, getString has no default here; a missing gameType hands
				// valueOf a null name, which throws NullPointerException.
				UpdateActivity.UpdateLevel gameUpdate = UpdateActivity.UpdateLevel.valueOf(msg.getData().getString("gameType"));
				// The cast requires the host activity to be MainActivity.
				MainActivity main = (MainActivity) requireActivity();
				main.applyGameType(gameUpdate);
				// Only for UpdateLevel None does the user pick a level in CacheActivity; its
				// result returns to onActivityResult with request code 0.
				if (gameUpdate == UpdateActivity.UpdateLevel.None)
				{
					Intent intent = new Intent(getContext(), CacheActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled CacheActivity returns another result code, and nothing is sent.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			UpdateActivity.UpdateLevel updateLevel = UpdateActivity.UpdateLevel.valueOf(data.getStringExtra("gameType"));
			// The chosen level goes back to the service as message 3, with the enum name under the
			// gameType key.
			Message m = Message.obtain(null, 3);
			m.getData().putString("gameType", updateLevel.name());
			m.replyTo = replyMessenger;
			try {
				serviceMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cached on first use. A failed lookup caches the empty or partial string too, so the lookup
	 * is never retried.
	 */
	private String signature = null;
	String getSignature(){
		if (signature == null) {
			StringBuilder builder = new StringBuilder();
			/*
			 * Hash every signer certificate of the APK with SHA and
			 * concatenate the Base64 digests. From SDK 28 (Android 9.0)
			 * on, the signers are taken from signingInfo.
			 */
			try {
				PackageInfo packageInfo;
				Signature[] signatures;

				if (Build.VERSION.SDK_INT >= 28) {
					packageInfo = requireContext().getPackageManager().
							getPackageInfo(requireContext().getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
					signatures = packageInfo.signingInfo.getApkContentsSigners();
				} else {
					packageInfo = requireContext().getPackageManager().
							getPackageInfo(requireContext().getPackageName(), PackageManager.GET_SIGNATURES);
					signatures = packageInfo.signatures;
				}
				MessageDigest md = MessageDigest.getInstance("SHA");

				/*
				 * Accept Array of signatures (certificates)
				 */
				for (Signature signature : signatures) {
					// digest() resets the MessageDigest, so each signer gets its own hash rather
					// than one running hash over all certificates.
					md.update(signature.toByteArray());
					// Base64.DEFAULT ends each encoded digest with a newline, so two signers give
					// two lines; the trim below strips only the last newline.
					builder.append(new String(Base64.encode(md.digest(), android.util.Base64.DEFAULT)));
				}
			} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			signature = builder.toString().trim();
		}
		return signature;
	}

	/**
	 * A network that is still connecting counts as available, and a missing ConnectivityManager
	 * counts as offline.
	 */
	private boolean isNetworkAvailable() {
		// Get the system service ConnectivityManager
		Object systemService = getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (systemService == null) {
			return false;
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return (networkInfo != null && networkInfo.isConnectedOrConnecting());
		}
	}

	void logDeviceInfo() {
		String device = SystemUtils.getDeviceName();
		DebugLog l = new DebugLog();
		// The report carries the device name, the SDK level and the signer digests from
		// getSignature.
		l.report("Device: " + device + " SDK: " + Build.VERSION.SDK_INT + " SIG: " + getSignature());
	}

	void showNoInternetDialog() {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
		builder.setMessage(R.string.no_internet);
		// Retry calls startGame, which tests the network again and reopens this dialog while the
		// device is still offline.
		builder.setPositiveButton(R.string.repeat, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startGame();
					}
				});
		Dialog dialog = builder.create();
		// The dialog cannot be cancelled, so retry is the only way out.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Sends message 0 only when online. MainActivity.onGameCheckStarted is called first, and the
	 * cast requires that host.
	 */
	void startGame() {
		if (isNetworkAvailable()) {
			MainActivity main = (MainActivity) getContext();
			main.onGameCheckStarted();

			Message m = Message.obtain(null, 0);
			m.replyTo = replyMessenger;
			if (serviceMessenger != null) {
				try {
					serviceMessenger.send(m);
				} catch (RemoteException ignored) {
				}
			} else {
				// not bound yet: the request is sent once the service connects
				pendingRegister = true;
			}
		} else {
			showNoInternetDialog();
		}
	}

	/**
	 * onServiceConnected sends the deferred message 0 when startGame ran first;
	 * onServiceDisconnected clears the messenger so that startGame defers again.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceMessenger = new Messenger(service);
			Log.e("developer", "onServiceConnected");
			if (pendingRegister) {
				Message m = Message.obtain(null, 0);
				m.replyTo = replyMessenger;
				try {
					serviceMessenger.send(m);
				} catch (RemoteException ignored) {
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceMessenger = null;
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// BIND_AUTO_CREATE starts UpdateService if it is not running. The binding is released in
		// onDetach through unbindService.
		context.bindService(new Intent(context, UpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
}
