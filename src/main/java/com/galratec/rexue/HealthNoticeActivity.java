/*
 * Shows a full-screen health notice image, then opens MainActivity without a transition and
 * finishes itself. onDraw starts the countdown only while the window has focus. Losing focus
 * cancels it, and regaining focus redraws to start it again.
 */
package com.galratec.rexue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class HealthNoticeActivity extends Activity {
  private static final long DISPLAY_MS = 2000;

  private ImageView notice;
  private boolean timerStarted;

  private final Runnable enterGame = new Runnable() {
    @Override public void run() {
      // Checking again when the timer fires stops the game from launching if focus was lost or the
      // activity is finishing.
      if (!hasWindowFocus() || isFinishing()) return;
      startActivity(new Intent(HealthNoticeActivity.this, MainActivity.class));
      overridePendingTransition(0, 0);
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    notice = new ImageView(this) {
      @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Start the countdown only once the notice has actually been drawn with focus.
        if (!hasWindowFocus() || timerStarted || isFinishing()) return;
        timerStarted = true;
        postDelayed(enterGame, DISPLAY_MS);
      }
    };
    notice.setBackgroundColor(Color.BLACK);
    notice.setScaleType(ImageView.ScaleType.FIT_CENTER);
    notice.setImageResource(R.drawable.health_notice);
    notice.setContentDescription(getString(R.string.health_notice_desc));
    setContentView(notice);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // The forced redraw is what restarts the countdown once focus returns.
      notice.invalidate();
    } else {
      notice.removeCallbacks(enterGame);
      // Cleared so the next focused draw starts a fresh full 2000 ms wait.
      timerStarted = false;
    }
  }

  @Override protected void onDestroy() {
    // Removes any pending launch so it cannot fire after destruction.
    notice.removeCallbacks(enterGame);
    super.onDestroy();
  }
}
