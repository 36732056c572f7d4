/*
 * Opens one dialog for each mode 0 to 5, with id 100 plus the mode, through DialogManager on the
 * engine's activity. After half a second of main-looper time it draws the window's decor view into
 * a bitmap and saves it as target/dialog-<mode>.png. It then answers the dialog by typing into the
 * input of modes 1 and 3, tapping a list row twice in mode 2, or pressing a button, and dismisses
 * it before the next mode.
 */
package ru.caldebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.nvidia.devtech.NvEventQueueActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.caldebex.game.DialogManager;
import ru.caldebex.game.R;

/**
 * The in-game dialog example (README): does the engine's part only. It opens one dialog of each
 * kind in the engine's stand-in activity, saves a screenshot of each as target/dialog-N.png and
 * clicks it; the engine's native stand-in prints each response. Not a test; only the dialogs
 * profile runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogExample {
    /**
     * Caption and body for each mode, indexed by mode number; the bodies mix colour codes,
     * newline-separated rows and tab-separated columns.
     */
    private static final String[][] DIALOGS = {
        {"Сообщение", "Добро пожаловать на {FFCC00}сервер{FFFFFF}!"},
        {"Ввод", "Введите ваш {00FF00}ник{FFFFFF}:"},
        {"Список", "Респаун\n{FF0000}Автосалон\nПочта, склад и гараж на юге города"},
        {"Пароль", "Введите пароль аккаунта:"},
        {"Меню", "Инвентарь\t3\nНастройки\t5"},
        {"Игроки", "Ник\tУровень\tПинг\n{00FF00}Очень_длинный_ник\t1\t40\nBob\t12345678\t85"}};

    @Test
    public void example() throws Exception {
        NvEventQueueActivity engine = Robolectric.buildActivity(NvEventQueueActivity.class).setup().get();
        DialogManager dialogs = new DialogManager(engine);
        for (int mode = 0; mode < DIALOGS.length; mode++) {
            System.out.println("== mode " + mode + ": " + DIALOGS[mode][0]);
            // Only mode 0 gets an empty label for the second button.
            dialogs.open(100 + mode, mode, DIALOGS[mode][0], DIALOGS[mode][1], "OK", mode == 0 ? "" : "Отмена");
            // Lets posted layout and animation work run, so the decor view has a size and content
            // before it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View screen = engine.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/dialog-" + mode + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Modes 1 and 3 have a text input, so they get text before the button is pressed.
            if (mode == 1 || mode == 3) ((EditText) screen.findViewById(R.id.dialog_input)).setText("Player_One");
            if (mode == 2) {
                RecyclerView rows = screen.findViewById(R.id.dialog_list_recycler);
                // The first tap selects row 1 and the second tap, on the now selected row,
                // triggers the dialog's action.
                rows.getChildAt(1).performClick();
                rows.getChildAt(1).performClick();
            } else {
                // Mode 4 answers with the second button; every other non-list mode answers with
                // the first.
                screen.findViewById(mode == 4 ? R.id.button_negative : R.id.button_positive).performClick();
            }
            dialogs.dismiss();
        }
    }
}
