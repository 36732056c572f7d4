/*
 * Shows a screen with two buttons; either one returns RESULT_OK with a "gameType" extra holding
 * the name of the Lite or Full GameType, and then closes.
 */
package ru.caldebex.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import ru.caldebex.game.R;

public class CacheActivity extends AppCompatActivity {

    // Back is ignored: the user has to pick a game type.
    @Override public void onBackPressed(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cache);
        Button liteButton = findViewById(R.id.lite_button);
        liteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // The extra carries the constant's name as a String, not the enum itself, so the
                // receiver has to map the name back to a GameType.
                returnIntent.putExtra("gameType", UpdateActivity.GameType.Lite.name());
                // The result is set before finish() so that it is delivered to the activity that
                // started this one.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        Button fullButton = findViewById(R.id.full_button);
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("gameType", UpdateActivity.GameType.Full.name());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
