package com.zendelix.text;

import android.content.Context;

import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a text from a string resource and the arguments for its placeholders ({@code %1$s} ...),
 * in the order they are added.
 */
public class TextBuilder {

    private final Context context;
    @StringRes
    private final int resId;
    private final List<Object> args = new ArrayList<>();

    private TextBuilder(Context context, @StringRes int resId) {
        this.context = context;
        this.resId = resId;
    }

    public static TextBuilder create(Context context, @StringRes int resId) {
        return new TextBuilder(context, resId);
    }

    public TextBuilder withArg(Object arg) {
        args.add(arg);
        return this;
    }

    public String build() {
        // Without arguments the text is taken as it is, so a literal '%' needs no escaping.
        return args.isEmpty() ? context.getString(resId) : context.getString(resId, args.toArray());
    }
}
