// Stand-in for QuickSDK's QuickSdkSplashActivity: a plain screen in the game's colour that hands
// on to the game after a short delay.
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class QuickSdkSplashActivity extends Activity {
    /**
     * A fixed delay here, and no channel splash image is shown.
     */
    static final long SPLASH_MS = 1000;

    public abstract int getBackgroundColor();

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View splash = new View(this);
        splash.setBackgroundColor(getBackgroundColor());
        setContentView(splash);
        splash.postDelayed(() -> {
            if (!isFinishing()) onSplashStop();
        }, SPLASH_MS);
    }
}
