/*
 * Covers what happens before the game starts. The splash hands on to the health notice, and the
 * notice opens MainActivity two seconds after a focused draw. It also covers a failed SDK init
 * with its reconnect button, and the back button's exit dialog. Time is advanced on the paused
 * main looper's clock, so delayed tasks fire at exact points.
 */
package com.galratec.rexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quicksdk.QuickSDK;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before
    public void setUp() throws Exception {
        // Started for the tests that go on to open the game.
        GameServer.start();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherShowsSplashThenHealthNotice() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, launch).setup();

        advance(1000);

        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HealthNoticeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void healthNoticeOpensMainTwoSecondsAfterAFocusedDrawAndRestartsOnRefocus() {
        ActivityController<HealthNoticeActivity> notice =
                Robolectric.buildActivity(HealthNoticeActivity.class).setup().windowFocusChanged(true);
        // The notice's first content child is its image, described by the health_notice_desc
        // string.
        View image = ((ViewGroup) notice.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(notice.get().getString(R.string.health_notice_desc), image.getContentDescription());
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        // Draw at 0 ms, lose and regain focus at 1500 ms, then draw again. Nothing has started
        // 1999 ms after the second draw, which is 3499 ms in all, so the first draw's count was
        // dropped. One more millisecond reaches 2000 ms and MainActivity starts.
        image.draw(canvas);
        advance(1500);
        notice.windowFocusChanged(false);
        notice.windowFocusChanged(true);
        image.draw(canvas);
        advance(1999);
        assertNull(shadowOf(notice.get()).getNextStartedActivity());

        advance(1);
        Intent next = shadowOf(notice.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(notice.get().isFinishing());
    }

    @Test
    public void failedSdkInitOffersReconnectWhichInitialisesAgain() throws Exception {
        // The activity is only created, not started, and the failure is played by calling the init
        // notifier directly.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        TextView label = main.get().findViewById(R.id.tv_userInfo);
        Button button = main.get().findViewById(R.id.btn_login);
        assertEquals("正在连接，请稍候…", label.getText().toString());
        assertEquals(View.GONE, button.getVisibility());

        QuickSDK.getInstance().getInitNotifier().onFailed("-1", "network");
        assertEquals("连接失败，请检查网络后重试", label.getText().toString());
        assertEquals("重新连接", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());

        // The retry shows the connecting state again at once; starting the activity and awaiting
        // then runs the looper through init and login until the game shows.
        button.performClick();
        assertEquals("正在连接，请稍候…", label.getText().toString());
        assertEquals(View.GONE, button.getVisibility());
        main.start().resume().visible();
        Host.await(() -> Host.game(main.get()) != null);
    }

    @Test
    public void backAsksToExitAndTheSdkExitFinishes() throws Exception {
        ActivityController<MainActivity> main = Host.launchGame();
        // Back opens a confirmation dialog rather than finishing.
        main.get().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());

        // A failed SDK exit shows its code and leaves the activity open.
        QuickSDK.getInstance().getExitNotifier().onFailed("7", "busy");
        TextView label = main.get().findViewById(R.id.tv_userInfo);
        assertEquals("退出失败：7", label.getText().toString());
        assertFalse(main.get().isFinishing());

        // Confirming triggers the exit, and awaiting runs the looper until the exit's answer
        // finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> main.get().isFinishing());
    }
}
