/*
 * Shows a screen with two buttons that lets the caller choose between a Lite and a Full game type.
 * Each button returns a RESULT_OK result whose "gameType" extra holds the chosen
 * UpdateActivity.UpdateLevel name, then closes the screen. The back key does not close it.
 */
package ru.caldebex.launcher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import ru.caldebex.game.R;
import ru.caldebex.launcher.touch.ViewTouchListener;

public class CacheActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // do nothing, back presses are ignored on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView(), or Android throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.activity_cache);

        final Button liteButton = ((Button) this.findViewById(R.id.lite_button));
        liteButton.setOnTouchListener(new ViewTouchListener(this, liteButton));

        liteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                final Intent result = new Intent();
                // The extra holds the enum constant's name, such as "Lite", so the caller can turn
                // it back into an UpdateLevel with valueOf().
                result.putExtra("gameType", UpdateActivity.UpdateLevel.Lite.name());

                // The result must be set before finish() so that it reaches the calling activity.
                setResult(RESULT_OK, result);
                finish();
            }
        });

        final Button fullButton = ((Button) this.findViewById(R.id.full_button));
        fullButton.setOnTouchListener(new ViewTouchListener(this, fullButton));

        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                final Intent result = new Intent();
                result.putExtra("gameType", UpdateActivity.UpdateLevel.Full.name());

                setResult(RESULT_OK, result);
                finish();
            }
        });

    }

}
