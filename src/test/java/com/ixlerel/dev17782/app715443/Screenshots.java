/*
 * Renders a view hierarchy into an ARGB_8888 Bitmap and can write it as a PNG. The Activity
 * overloads only pick the window's decor view, and save always goes through capture. A view that
 * has not been laid out yet is first measured and laid out at the full display size.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a window's decor view (action bar + content, or a dialog) into a Bitmap / PNG. Needs @GraphicsMode(NATIVE). */
final class Screenshots {
    private Screenshots() {}

    static Bitmap capture(Activity activity) {
        return capture(activity.getWindow().getDecorView());
    }

    static Bitmap capture(View root) {
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out root is measured
        // with EXACTLY specs at the display's pixel size and laid out from 0,0.
        if (root.getWidth() == 0 || root.getHeight() == 0) { // not laid out yet: lay it out at screen size
            DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole tree, decor included, onto a canvas backed by the new bitmap.
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static File save(Activity activity, File file) throws IOException {
        return save(activity.getWindow().getDecorView(), file);
    }

    static File save(View root, File file) throws IOException {
        Bitmap bitmap = capture(root);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the same file so callers can use it directly, as StartApp does to print its
        // absolute path.
        return file;
    }
}
