/*
 * Application class whose startup is left entirely to QuickSdkApplication.
 */
package com.galratec.rexue;

import com.quicksdk.QuickSdkApplication;

public class GameApplication extends QuickSdkApplication {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
