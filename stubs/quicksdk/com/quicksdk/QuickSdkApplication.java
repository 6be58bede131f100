// Stand-in for QuickSDK's QuickSdkApplication: the Application that the SDK asks the game to
// extend. The stand-in needs no start-up work.
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
}
