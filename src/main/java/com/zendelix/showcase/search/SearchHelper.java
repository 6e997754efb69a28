package com.zendelix.showcase.search;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the local search index: the queries and results the user searched for on this device.
 */
public class SearchHelper {

    /**
     * One instance per process, holding the application context.
     */
    private static SearchHelper instance;

    private final SharedPreferences index;

    private SearchHelper(Context context) {
        index = context.getApplicationContext().getSharedPreferences("search_index", Context.MODE_PRIVATE);
    }

    public static synchronized SearchHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHelper(context);
        }
        return instance;
    }

    public void clearIndex() {
        // Removes every entry of the index; apply() writes in the background.
        index.edit().clear().apply();
    }
}
