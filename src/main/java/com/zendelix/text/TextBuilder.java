package com.zendelix.text;

import android.content.Context;

import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a text from a string (or plurals) resource and the arguments for its placeholders
 * ({@code %1$s} ...), in the order they are appended, and named placeholders such as
 * {@code {title}} that {@link #replace} fills in. Without a resource the appended parts are joined
 * with spaces.
 */
public class TextBuilder {

    private final Context context;
    private final int resId;
    private final boolean plural;
    private final int quantity;
    private final List<Object> args = new ArrayList<>();
    private final Map<String, String> replacements = new LinkedHashMap<>();

    private TextBuilder(Context context, int resId, boolean plural, int quantity) {
        this.context = context;
        this.resId = resId;
        this.plural = plural;
        this.quantity = quantity;
    }

    public static TextBuilder from(Context context, @StringRes int resId) {
        return new TextBuilder(context, resId, false, 0);
    }

    /**
     * A builder without a resource: the appended parts joined with spaces.
     */
    public static TextBuilder from(Context context) {
        return new TextBuilder(context, 0, false, 0);
    }

    /**
     * The plural form of the resource for the quantity; the quantity is also its first argument
     * unless arguments are appended.
     */
    public static TextBuilder plural(Context context, @PluralsRes int resId, int quantity) {
        return new TextBuilder(context, resId, true, quantity);
    }

    /**
     * Adds the argument for the next placeholder.
     */
    public TextBuilder append(Object arg) {
        args.add(arg);
        return this;
    }

    /**
     * Adds the text of a string resource as the argument for the next placeholder.
     */
    public TextBuilder appendRes(@StringRes int resId) {
        args.add(context.getString(resId));
        return this;
    }

    /**
     * Replaces every occurrence of the named placeholder (e.g. {@code "{title}"}) with the value.
     */
    public TextBuilder replace(String placeholder, String value) {
        // Setting the same placeholder twice keeps the last value.
        replacements.put(placeholder, value);
        return this;
    }

    public String build() {
        String text;
        // 0 means no resource, since 0 is never a valid resource id.
        if (resId == 0) {
            StringBuilder joined = new StringBuilder();
            for (Object arg : args) {
                // Null parts are skipped and get no space of their own.
                if (arg == null) {
                    continue;
                }
                // A space goes only between parts, so the text never starts or ends with one.
                if (joined.length() > 0) {
                    joined.append(' ');
                }
                joined.append(arg);
            }
            text = joined.toString();
        } else if (plural) {
            // The quantity picks the plural form, but only formatArgs fill the placeholders. So
            // the quantity fills %1$d only when nothing is appended.
            Object[] formatArgs = args.isEmpty() ? new Object[]{quantity} : args.toArray();
            text = context.getResources().getQuantityString(resId, quantity, formatArgs);
        } else {
            // Without arguments the text is taken as it is, so a literal '%' needs no escaping.
            text = args.isEmpty() ? context.getString(resId) : context.getString(resId, args.toArray());
        }

        // Runs on the finished text in insertion order. A value that contains a later placeholder
        // is replaced too: "{a}" → "{b}" and then "{b}" → "x" leaves "x".
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            String value = replacement.getValue();
            // A null value removes the placeholder.
            text = text.replace(replacement.getKey(), value != null ? value : "");
        }
        return text;
    }
}
