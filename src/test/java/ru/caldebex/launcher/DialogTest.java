/*
 * Drives DialogManager on the engine's activity under Robolectric and checks both the views and
 * the responses printed with the "OnDialogResponse " prefix. setUp sends System.out into a buffer
 * and tearDown restores it, so responses() can return every response of the test, in order and
 * across dismissals. The tests cover the buttons of message, input and password dialogs, row
 * selection and column widths in list and table dialogs, what opening another dialog does to the
 * open one, TextUtil's colour codes, and DialogListAdapter.computeWidths.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nvidia.devtech.NvEventQueueActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.caldebex.game.DialogListAdapter;
import ru.caldebex.game.DialogManager;
import ru.caldebex.game.R;
import ru.caldebex.game.TextUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogTest {
    /**
     * Collects everything printed during one test.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;
    private NvEventQueueActivity engine;
    private DialogManager dialogs;

    @Before
    public void setUp() {
        console = System.out;
        // Autoflush puts each line in the buffer at once, and UTF-8 matches the decoding in
        // responses.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        engine = Robolectric.buildActivity(NvEventQueueActivity.class).setup().get();
        dialogs = new DialogManager(engine);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the console is always restored.
        System.setOut(console);
    }

    /** The responses the engine's native side received. */
    private List<String> responses() {
        List<String> lines = new ArrayList<>();
        for (String line : printed.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("OnDialogResponse ")) lines.add(line.substring("OnDialogResponse ".length()));
        }
        return lines;
    }

    private <T extends View> T view(int id) {
        // Searches the engine's Android UI container, which holds the dialog's views.
        return engine.getAndroidUI().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView rows(int count) throws InterruptedException {
        RecyclerView list = view(R.id.dialog_list_recycler);
        // Runs the main looper until the list has laid out exactly count rows.
        Host.await(() -> list.getChildCount() == count);
        return list;
    }

    @Test
    public void messageInputAndPasswordDialogsSendTheirButton() throws Exception {
        dialogs.open(7, 0, "{FF0000}Правила", "Текст {00FF00}зелёный", "OK", "");
        assertEquals("Правила", text(R.id.dialog_caption));
        Spanned caption = (Spanned) ((TextView) view(R.id.dialog_caption)).getText();
        // The red span covers the seven letters of the caption, with the alpha of 0xFF that format
        // adds to the colour.
        assertEquals(0xFFFF0000, caption.getSpans(0, 7, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("Текст зелёный", text(R.id.dialog_text));
        assertEquals(View.GONE, view(R.id.dialog_input_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.button_negative).getVisibility());
        assertEquals("OK", text(R.id.button_positive_text));
        view(R.id.button_positive).performClick();
        // Only one response is expected, so the second click sends nothing.
        view(R.id.button_positive).performClick();
        assertEquals(List.of("dialog=7 button=1 line=-1 text="), responses());

        dialogs.dismiss();
        dialogs.open(8, 1, "Ввод", "Введите ник", "Да", "Нет");
        assertEquals(View.VISIBLE, view(R.id.dialog_input_layout).getVisibility());
        ((EditText) view(R.id.dialog_input)).setText("При\nвет");
        view(R.id.button_negative).performClick();

        dialogs.dismiss();
        dialogs.open(9, 3, "Пароль", "Введите пароль", "Да", "Нет");
        EditText input = view(R.id.dialog_input);
        // Mode 3 sets the input to the password variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType() & InputType.TYPE_MASK_VARIATION);
        input.setText("секрет");
        view(R.id.button_positive).performClick();
        // Earlier responses stay in the buffer after dismiss, so the list grows over the test.
        assertEquals(List.of("dialog=7 button=1 line=-1 text=", "dialog=8 button=0 line=-1 text=Привет",
                "dialog=9 button=1 line=-1 text=секрет"), responses());
    }

    @Test
    public void listDialogsSelectRowsAndSendTheSelectedLine() throws Exception {
        dialogs.open(3, 2, "Список", "Первый\n{FF0000}Второй\nПочта, склад и гараж на юге города", "Выбрать", "Отмена");
        // A plain list hides the header row.
        assertEquals(View.GONE, view(R.id.dialog_tablist_row).getVisibility());
        RecyclerView list = rows(3);
        TextView longRow = list.getChildAt(2).findViewById(R.id.row_field1);
        assertEquals(1, longRow.getLineCount());
        // The last row ends at the list's bottom edge, so the list is exactly as tall as its three
        // rows.
        assertEquals(list.getHeight(), list.getChildAt(2).getBottom());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_marker).getVisibility());
        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_marker).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_marker).getVisibility());
        assertTrue(responses().isEmpty());
        list.getChildAt(1).performClick();
        assertEquals(List.of("dialog=3 button=1 line=1 text=Второй"), responses());

        dialogs.dismiss();
        dialogs.open(4, 4, "Без заголовка", "a\t\t1\nb\t2", "OK", "Нет");
        assertEquals(View.GONE, view(R.id.dialog_tablist_row).getVisibility());
        // The first row's second cell shows "1".
        assertEquals("1", ((TextView) rows(2).getChildAt(0).findViewById(R.id.row_field2)).getText().toString());
        rows(2).getChildAt(1).performClick();
        // The second button still reports the selected line, 1, with its tab kept: "b\t2".
        view(R.id.button_negative).performClick();

        dialogs.dismiss();
        // In mode 5 the first line becomes the header and the other two become rows; field4 is
        // hidden because there are three columns.
        dialogs.open(5, 5, "Таблица", "Ник\tУровень\tПинг\n{FFFFFF}Очень_длинный_ник\t1\t40\nBob\t12345678\t85", "OK", "Нет");
        assertEquals(View.VISIBLE, view(R.id.dialog_tablist_row).getVisibility());
        assertEquals("Ник", text(R.id.dialog_field1));
        assertEquals(View.GONE, view(R.id.dialog_field4).getVisibility());
        RecyclerView table = rows(2);
        // Header widths are set only after layout, so the test waits until they are positive.
        Host.await(() -> view(R.id.dialog_field1).getLayoutParams().width > 0);
        // The long nick makes the table wider than the body's minimum width.
        assertTrue(table.getWidth() > view(R.id.dialog_body).getMinimumWidth());
        int[] headers = {R.id.dialog_field1, R.id.dialog_field2, R.id.dialog_field3};
        int[] cells = {R.id.row_field1, R.id.row_field2, R.id.row_field3};
        for (int j = 0; j < 3; j++) {
            View header = view(headers[j]);
            // Each header takes its exact assigned width, each cell matches its header's width,
            // cells stay inside their row and rows stay inside the table.
            assertEquals(header.getLayoutParams().width, header.getWidth());
            assertTrue(header.getRight() <= view(R.id.dialog_tablist_row).getWidth());
            for (int r = 0; r < 2; r++) {
                View cell = table.getChildAt(r).findViewById(cells[j]);
                assertEquals(header.getWidth(), cell.getWidth());
                assertTrue(cell.getRight() <= table.getChildAt(r).getWidth() && table.getChildAt(r).getWidth() <= table.getWidth());
            }
        }
        view(R.id.button_positive).performClick();
        assertEquals(List.of("dialog=3 button=1 line=1 text=Второй", "dialog=4 button=0 line=1 text=b\t2",
                "dialog=5 button=1 line=0 text=Очень_длинный_ник\t1\t40"), responses());
    }

    @Test
    public void openingAnotherDialogDismissesTheOpenOne() throws Exception {
        dialogs.open(1, 0, "Первый", "текст", "OK", "");
        // A second open with the same id leaves the open dialog unchanged, and its caption stays
        // "Первый".
        dialogs.open(1, 0, "Другой", "текст", "OK", "");
        assertEquals("Первый", text(R.id.dialog_caption));
        View firstButton = view(R.id.button_positive);

        // Opening a different id while a dialog is open dismisses it and shows nothing: isCreated
        // is false and the UI container is empty.
        dialogs.open(2, 0, "Второй", "текст", "OK", "");
        assertFalse(dialogs.isCreated());
        assertEquals(0, engine.getAndroidUI().getChildCount());
        firstButton.performClick();

        // With no dialog open, the same call now creates the dialog.
        dialogs.open(2, 0, "Второй", "текст", "OK", "");
        View secondButton = view(R.id.button_positive);
        dialogs.dismiss();
        assertEquals(0, engine.getAndroidUI().getChildCount());
        secondButton.performClick();
        // Neither the button of the replaced dialog nor the button of the dismissed one sent a
        // response.
        assertTrue(responses().isEmpty());
    }

    @Test
    public void colourCodesBecomeSpansAndCleanDropsThem() {
        // "{GG0000}" is not hex, so it stays literal text; the lowercase "00ff00" still counts as
        // a code.
        Spanned text = TextUtil.format("plain{FF0000}red{00ff00}green{GG0000}");
        assertEquals("plainredgreen{GG0000}", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());
        // The red span covers "red" at offsets 5 to 8; "plain" before the first code has no span.
        assertEquals(5, text.getSpanStart(spans[0]));
        assertEquals(8, text.getSpanEnd(spans[0]));
        assertEquals(0xFF00FF00, spans[1].getForegroundColor());
        // The green span runs to the end of the text, so it also covers the literal "{GG0000}".
        assertEquals(text.length(), text.getSpanEnd(spans[1]));
        assertEquals("plainredgreen{GG0000}", TextUtil.clean("plain{FF0000}red{00ff00}green{GG0000}"));
    }

    @Test
    public void computeWidthsTakesTheWidestCellOrHeader() {
        // Null animations are enough here because computeWidths starts no animation.
        DialogListAdapter adapter = new DialogListAdapter(new ArrayList<>(Arrays.asList("a\t{FF0000}longer cell", "wider first\tb")),
                engine, null, null, null, true);
        TextView cell = LayoutInflater.from(engine).inflate(R.layout.dialog_list_item, null).findViewById(R.id.row_field1);
        int padding = cell.getPaddingLeft() + cell.getPaddingRight();
        int[] widths = adapter.computeWidths(new int[] {1, 500, 7, 0});
        // Column 0's widest cell, "wider first" plus padding, beats its header width of 1.
        assertEquals(TextUtil.measureWidth("wider first", cell.getPaint()) + padding, widths[0]);
        // Header widths larger than any cell, and columns no row reaches, keep their header
        // values.
        assertEquals(500, widths[1]);
        assertEquals(7, widths[2]);
        assertEquals(0, widths[3]);
    }
}
