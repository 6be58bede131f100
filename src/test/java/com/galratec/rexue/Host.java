package com.galratec.rexue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's part that the tests share: a main looper that runs while workers answer. */
final class Host {
    private Host() {}

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. The condition is checked before each
        // idle, so a condition that already holds returns without running the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep lets worker threads progress between idles.
            Thread.sleep(10);
        }
    }

    /** The game WebView that MainActivity added over its startup screen, or null. */
    static WebView game(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content frame are searched; a WebView nested deeper gives
        // null.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        return null;
    }

    /** Starts MainActivity and waits until the stand-in's login opened the game. */
    static ActivityController<MainActivity> launchGame() throws InterruptedException {
        // setup() takes the activity to resumed and visible before the wait for the game begins.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> game(main.get()) != null);
        return main;
    }

    /** Plays the page following a link: true when the app swallowed it. */
    static boolean follow(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }
}
