// Stand-in for QuickSDK's Extend: tells which channel the app was packaged for.
package com.quicksdk;

public class Extend {
    /** The stand-in's own channel number. */
    public static final int STAND_IN_CHANNEL = 0;
    private static final Extend INSTANCE = new Extend();

    public static Extend getInstance() { return INSTANCE; }

    /**
     * Always 0 here, whatever the packaging.
     */
    public int getChannelType() { return STAND_IN_CHANNEL; }
}
