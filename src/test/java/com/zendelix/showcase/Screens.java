/*
 * Stateless helpers for screen tests, never instantiated. draw renders an activity's decor view
 * into an ARGB_8888 bitmap of the same size, and savePng writes such a bitmap to a file, creating
 * parent folders as needed. visibleTexts walks a view tree depth-first and gathers the non-empty
 * text of every TextView that is shown.
 */
package com.zendelix.showcase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: draw an activity into a PNG, list the texts a person would see. */
public final class Screens {
    private Screens() {}

    /** Draws the activity's decor view (software rendering; needs @GraphicsMode(NATIVE) for real pixels). */
    public static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Fails early with the actual size; Bitmap.createBitmap also rejects a zero width or
        // height.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            throw new IllegalStateException("decor view not laid out: " + decor.getWidth() + "x" + decor.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static File savePng(Bitmap bitmap, File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        // The parent is null only for a file at the file-system root; an existing folder is
        // accepted, and a failed mkdirs becomes an IOException.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // try-with-resources closes the stream even when compress fails and the IOException is
        // thrown.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Bitmap.compress failed for " + file);
            }
        }
        return file;
    }

    /** Texts of all TextViews (buttons included) that are shown on screen, in drawing order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden group skips
        // its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped; an empty EditText, for example, adds nothing.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited in index order, and a group's own text comes before its
                // children's.
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
