/*
 * Walks the app's launch chain one activity at a time. Each started Intent is built into its
 * activity and given window focus. The activity is then drawn and its main looper run in 50 ms
 * steps until it starts another activity or a WebView shows in its content. Each changed screen
 * summary is printed along the way. The launcher intent's component names the first class, and
 * every later class comes from the intent the previous activity started.
 */
package com.galratec.rexue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import gameserver.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host (the README's start command; plain `mvn test` leaves
 * it out): starts the game-server stand-in, launches the manifest's launcher and follows each
 * activity it opens, drawing with window focus and running the main looper as a device would,
 * and prints each screen it reaches until the game view shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("game server (stand-in): " + GameServer.start().base());
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The 64×64 bitmap only gives draw() a target; its pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        while (next != null) {
            // The intent must name an explicit component, and asSubclass throws if that class is
            // not an Activity; setup() runs the activity through to resumed and visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().windowFocusChanged(true).get();
            // Cleared so that only an intent this activity starts ends the inner loop; if 300
            // frames pass with neither a new intent nor the game, next stays null and the outer
            // loop ends in the assertion below.
            next = null;
            String shown = "";
            // Each activity gets at most 300 × 50 ms = 15 s of main-looper time.
            for (int frame = 0; frame < 300 && next == null; frame++) {
                activity.getWindow().getDecorView().draw(canvas);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // idleFor only advances the looper's clock, so a short real sleep lets background
                // threads answer between frames.
                Thread.sleep(5);
                String screen = screen(activity);
                if (!screen.equals(shown)) System.out.println(shown = screen);
                if (Host.game(activity) != null) return;
                // Takes the intent off the shadow's queue, so each started activity is followed
                // once.
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("the game view did not show");
    }

    /** The activity, its visible texts and the game WebView's URL. */
    private static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        WebView game = Host.game(activity);
        return activity.getClass().getSimpleName() + " " + texts
                + (game == null ? "" : " game view: " + game.getUrl());
    }

    /**
     * Depth-first. An invisible view ends its whole subtree, because the return comes before the
     * children are visited. A TextView with text is listed by its text; any other view, or an
     * empty TextView, is listed by its content description if it has one.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null) {
            texts.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
