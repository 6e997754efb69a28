package com.zendelix.sdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.zendelix.showcase.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Replaces the matches of a regular expression.
     *
     * @param replacement may refer to groups ("$1")
     * @param ignoreCase  match regardless of case
     * @param firstOnly   replace only the first match instead of all
     */
    public static String replacingPattern(String input, String regex, String replacement, boolean ignoreCase, boolean firstOnly) {
        // UNICODE_CASE makes non-ASCII letters such as ä and Ä match each other too. The pattern
        // is compiled on every call.
        Matcher matcher = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0).matcher(input);

        // "$" and "\" are special in the replacement. Literal text containing them needs
        // Matcher.quoteReplacement.
        return firstOnly ? matcher.replaceFirst(replacement) : matcher.replaceAll(replacement);
    }

    /** Puts the text on the clipboard as plain text and tells the user with a short toast. */
    public static void copyToClipboardAndShowToast(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // Without a clipboard service nothing is copied and no toast appears.
        if (clipboard != null) {
            // The text serves as the clip's label as well as its content.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }
}
