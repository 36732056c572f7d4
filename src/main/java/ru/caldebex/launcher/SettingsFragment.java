/*
 * Settings page of the launcher: it inflates the page layout, mirrors the stored Settings values
 * in its switches and button groups, and writes each change straight back with Settings.save.
 * Three of the switches show a notice that must be acknowledged when turned on. The frame-rate and
 * chat-line buttons act as two single-choice groups whose selection is shown by running a
 * TransitionDrawable forward on the chosen button's background; onClick reverses the old choice
 * and starts the new one. The delete button asks the system to uninstall the game package. onClick
 * reads rootView, so it depends on onCreateView having run first.
 */
package ru.caldebex.launcher;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import ru.caldebex.game.R;

public final class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * One shared Factory; create() on it yields a new fragment on each call.
     */
    public static final Factory creator = new Factory();
    /**
     * Set in onCreateView and used by onClick to look up the six choice buttons again.
     */
    private View rootView;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public SettingsFragment () { }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewgroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = layoutInflater.inflate(R.layout.fragment_settings_page, viewgroup, false);
        SwitchCompat autoAim = rootView.findViewById(R.id.autoaim_switch);
        // The switch is set before its listener is attached, so loading the saved state does not
        // log or save again.
        autoAim.setChecked(Settings.isAutoAim());
        // Every toggle is persisted at once: the new value goes to Settings and save writes it
        // out, each time logged through a new DebugLog.
        autoAim.setOnCheckedChangeListener((button, isChecked) -> {
            new DebugLog().log("Autoaim: " + isChecked);
            Settings.setAutoAim(isChecked);
            Settings.save();
        });

        SwitchCompat timestamp = rootView.findViewById(R.id.timestamp_switch);
        timestamp.setChecked(Settings.isTimestamp());
        timestamp.setOnCheckedChangeListener((button, isChecked) -> {
            new DebugLog().log("Timestamp: " + isChecked);
            Settings.setTimestamp(isChecked);
            Settings.save();
        });

        SwitchCompat displayFps = rootView.findViewById(R.id.displayfps_switch);
        displayFps.setChecked(Settings.isDisplayFps());
        displayFps.setOnCheckedChangeListener((button, isChecked) -> {
            new DebugLog().log("Display FPS: " + isChecked);
            Settings.setDisplayFps(isChecked);
            Settings.save();
        });

        SwitchCompat voice = rootView.findViewById(R.id.voice_switch);
        voice.setChecked(Settings.isVoice());
        voice.setOnCheckedChangeListener((button, isChecked) -> {
            new DebugLog().log("Voice: " + isChecked);
            Settings.setVoice(isChecked);
            Settings.save();

            // The notice appears only when switched on; with cancel and outside touch disabled,
            // OK, whose null listener just dismisses, is the only way out.
            if (isChecked) {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                alert.setMessage(R.string.voice_alert_text)
                        .setPositiveButton(R.string.ok, null);
                Dialog voiceAlert = alert.create();
                voiceAlert.setCancelable(false);
                voiceAlert.setCanceledOnTouchOutside(false);
                voiceAlert.show();
            }
        });

        SwitchCompat fastconnect = rootView.findViewById(R.id.fastconnect_switch);
        fastconnect.setChecked(Settings.isFastConnect());
        fastconnect.setOnCheckedChangeListener((button, isChecked) -> {
            new DebugLog().log("Fastconnect: " + isChecked);
            Settings.setFastConnect(isChecked);
            Settings.save();

            // Same acknowledgement pattern as the voice switch, with its own message.
            if (isChecked) {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                alert.setMessage(R.string.fastconnect_alert_text)
                        .setPositiveButton(R.string.ok, null);
                Dialog fastconnectAlert = alert.create();
                fastconnectAlert.setCancelable(false);
                fastconnectAlert.setCanceledOnTouchOutside(false);
                fastconnectAlert.show();
            }
        });

        SwitchCompat modifyMode = rootView.findViewById(R.id.modifymode_switch);
        modifyMode.setChecked(Settings.isModifyMode());
        modifyMode.setOnCheckedChangeListener((button, isChecked) -> {
            new DebugLog().log("Modify Mode: " + isChecked);
            Settings.setModifyMode(isChecked);
            Settings.save();

            if (isChecked) {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                alert.setMessage(R.string.modifymode_alert_text)
                        .setPositiveButton(R.string.ok, null);
                Dialog modifymodeAlert = alert.create();
                modifymodeAlert.setCancelable(false);
                modifymodeAlert.setCanceledOnTouchOutside(false);
                modifymodeAlert.show();
            }
        });

        Button fpsButton0 = rootView.findViewById(R.id.fps_30);
        Button fpsButton1 = rootView.findViewById(R.id.fps_60);
        Button fpsButton2 = rootView.findViewById(R.id.fps_90);
        // All six choice buttons share this fragment as listener; onClick tells them apart by view
        // id.
        fpsButton0.setOnClickListener(this);
        fpsButton1.setOnClickListener(this);
        fpsButton2.setOnClickListener(this);
        // Only the button for the stored value runs its transition, which marks it selected over
        // 300 ms; e.g. a stored 60 highlights fps_60, and a value other than 30, 60 or 90
        // highlights none. The backgrounds must be TransitionDrawable or the cast throws.
        int fpsLimit = Settings.getFpsLimit();
        if (fpsLimit == 30) {
            TransitionDrawable fpsDrawable = (TransitionDrawable) fpsButton0.getBackground();
            fpsDrawable.startTransition(300);
        } else if (fpsLimit == 60) {
            TransitionDrawable fpsDrawable = (TransitionDrawable) fpsButton1.getBackground();
            fpsDrawable.startTransition(300);
        } else if (fpsLimit == 90) {
            TransitionDrawable fpsDrawable = (TransitionDrawable) fpsButton2.getBackground();
            fpsDrawable.startTransition(300);
        }

        Button chatButton0 = rootView.findViewById(R.id.chat_5);
        Button chatButton1 = rootView.findViewById(R.id.chat_10);
        Button chatButton2 = rootView.findViewById(R.id.chat_15);
        chatButton0.setOnClickListener(this);
        chatButton1.setOnClickListener(this);
        chatButton2.setOnClickListener(this);
        // The chat-line count uses the same marking as the frame rate, over 5, 10 and 15.
        int numStrings = Settings.getNumStrings();
        if (numStrings == 5) {
            TransitionDrawable chatDrawable = (TransitionDrawable) chatButton0.getBackground();
            chatDrawable.startTransition(300);
        } else if (numStrings == 10) {
            TransitionDrawable chatDrawable = (TransitionDrawable) chatButton1.getBackground();
            chatDrawable.startTransition(300);
        } else if (numStrings == 15) {
            TransitionDrawable chatDrawable = (TransitionDrawable) chatButton2.getBackground();
            chatDrawable.startTransition(300);
        }

        TextView cacheType = rootView.findViewById(R.id.cache_type);
        // The cast throws ClassCastException unless requireActivity() returns a MainActivity.
        cacheType.setText(((MainActivity) requireActivity()).getGameType().name());

        Button deleteButton = rootView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.delete_game_request);

                // Yes fires an ACTION_DELETE intent for the "package:" URI, which asks the system
                // to uninstall that package; any exception from launching it is printed and the
                // dialog closes.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "ru.caldebex.game", null));
                            startActivityForResult(intent, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // No has a null listener, so it only dismisses.
                builder.setNegativeButton(R.string.no, null);
                Dialog alertDialog = builder.create();

                // With cancel and outside touch disabled, the request ends only through Yes or No.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // The cast runs before the id check, so every view using this listener needs a
        // TransitionDrawable background; only the six choice buttons register it.
        TransitionDrawable curDrawable = (TransitionDrawable) view.getBackground();

        Button fpsButton0 = rootView.findViewById(R.id.fps_30);
        Button fpsButton1 = rootView.findViewById(R.id.fps_60);
        Button fpsButton2 = rootView.findViewById(R.id.fps_90);
        Button chatButton0 = rootView.findViewById(R.id.chat_5);
        Button chatButton1 = rootView.findViewById(R.id.chat_10);
        Button chatButton2 = rootView.findViewById(R.id.chat_15);

        // A click reverses the highlight of the stored value only if a different button was
        // tapped; tapping the already selected one falls to the else and returns without saving.
        // E.g. with 60 stored, tapping fps_90 reverses fps_60, sets newFps to 90, forwards
        // fps_90's transition and stores 90.
        if (view.getId() == R.id.fps_30 || view.getId() == R.id.fps_60 || view.getId() == R.id.fps_90) {
            int fpsLimit = Settings.getFpsLimit();
            if (fpsLimit == 30 && view.getId() != R.id.fps_30) {
                TransitionDrawable fpsDrawable = (TransitionDrawable) fpsButton0.getBackground();
                fpsDrawable.reverseTransition(300);
            } else if (fpsLimit == 60 && view.getId() != R.id.fps_60) {
                TransitionDrawable fpsDrawable = (TransitionDrawable) fpsButton1.getBackground();
                fpsDrawable.reverseTransition(300);
            } else if (fpsLimit == 90 && view.getId() != R.id.fps_90) {
                TransitionDrawable fpsDrawable = (TransitionDrawable) fpsButton2.getBackground();
                fpsDrawable.reverseTransition(300);
            } else {
                return;
            }

            int newFps = 60;
            if (view.getId() == R.id.fps_30) {
                newFps = 30;
            } else if (view.getId() == R.id.fps_60) {
                newFps = 60;
            } else if (view.getId() == R.id.fps_90) {
                newFps = 90;
            }

            // Forwarding the clicked button after reversing the old one leaves a single
            // highlighted button in the group.
            curDrawable.startTransition(300);
            Settings.setFpsLimit(newFps);
        } else if (view.getId() == R.id.chat_5 || view.getId() == R.id.chat_10 || view.getId() == R.id.chat_15) {
            int numStrings = Settings.getNumStrings();
            // Same steps as the frame-rate group: with 5 stored, tapping chat_15 reverses chat_5,
            // forwards chat_15 and stores 15.
            if (numStrings == 5 && view.getId() != R.id.chat_5) {
                TransitionDrawable chatDrawable = (TransitionDrawable) chatButton0.getBackground();
                chatDrawable.reverseTransition(300);
            } else if (numStrings == 10 && view.getId() != R.id.chat_10) {
                TransitionDrawable chatDrawable = (TransitionDrawable) chatButton1.getBackground();
                chatDrawable.reverseTransition(300);
            } else if (numStrings == 15 && view.getId() != R.id.chat_15) {
                TransitionDrawable chatDrawable = (TransitionDrawable) chatButton2.getBackground();
                chatDrawable.reverseTransition(300);
            } else {
                return;
            }

            int num = 5;
            if (view.getId() == R.id.chat_5) {
                num = 5;
            } else if (view.getId() == R.id.chat_10) {
                num = 10;
            } else if (view.getId() == R.id.chat_15) {
                num = 15;
            }

            curDrawable.startTransition(300);
            Settings.setNumStrings(num);
        } else {
            return;
        }
        // Reached only after a group changed its value, since every other path returned; one save
        // covers either group.
        Settings.save();
    }

    /**
     * Builds the fragment; each instance gets its own new empty Bundle through setArguments.
     */
    public static final class Factory {
        public final SettingsFragment create() {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }
    }

}
