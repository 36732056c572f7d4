package ru.caldebex.game;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game's colour codes: {RRGGBB} colours the text after it, up to the next code. */
public final class TextUtil
{
	private static final Pattern CODE = Pattern.compile("\\{([0-9A-Fa-f]{6})\\}");

	/** The text without its codes, each part coloured as its code says. */
	public static Spanned format(String text)
	{
		SpannableStringBuilder out = new SpannableStringBuilder();
		Matcher code = CODE.matcher(text);
		Integer color = null;
		int last = 0;
		while (code.find()) {
			append(out, text.substring(last, code.start()), color);
			color = 0xFF000000 | Integer.parseInt(code.group(1), 16);
			last = code.end();
		}
		append(out, text.substring(last), color);
		return out;
	}

	private static void append(SpannableStringBuilder out, String part, Integer color)
	{
		int start = out.length();
		out.append(part);
		if (color != null && part.length() > 0) {
			out.setSpan(new ForegroundColorSpan(color), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/** The text without its colour codes. */
	public static String clean(String text)
	{
		return CODE.matcher(text).replaceAll("");
	}

	public static int measureWidth(String text, Paint paint)
	{
		return (int) Math.ceil(paint.measureText(text));
	}
}
