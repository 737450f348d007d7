/*
 * A single test that turns whatever the app shows after start-up into image files, with native
 * graphics so that drawing yields real pixels. After roughly two seconds of sleeping and idling,
 * save measures a view to 480 wide by its own height (or at most 800 when it has none). It then
 * lays the view out, draws it into a bitmap, writes a PNG and prints the visible texts. printTexts
 * walks the view tree depth first and prints each visible text, or a hint in brackets.
 */
package com.galrato.yiweibo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: builds the launcher MainActivity (YiweiboApp runs
 * first), lets the main looper and the stand-ins' threads run, writes PNGs of the window and of a
 * dialog on screen under target/, and prints the visible texts. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of a real 100 ms sleep plus a main-looper idle give work on other threads
        // about two seconds to finish and post its results back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("== MainActivity window");
        save(window, "target/start-window.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog may have been created and dismissed already; only one still showing is saved.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            save(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    private static void save(View view, String path) throws IOException {
        // The width is fixed at exactly 480; the height is at most the view's current height, or
        // 800 before any layout, so shorter content keeps its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight() > 0 ? view.getHeight() : 800,
                        View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects, when the
        // view measured to nothing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(view);
        System.out.println("(" + path + ")");
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Takes the text, else the hint in brackets, else an empty string, which is then not
            // printed.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (shown.length() > 0) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
