package com.galratec.rexue;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

/**
 * Shows the QuickSDK splash, then opens the health notice.
 */
public class SplashActivity extends QuickSdkSplashActivity {
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
        // Finishing means Back does not return to the splash screen.
        startActivity(new Intent(this, HealthNoticeActivity.class));
        finish();
    }
}
