/*
 * Lets page scripts switch the screen's keep-on flag by sending a GET to a fixed path under the
 * origin with an on/off header, and answers with an empty 204 reply. The change is posted to the
 * view's thread. The first "on" saves the earlier flag in previous, and release restores it.
 * setForeground releases the flag when going to the background and pushes that state to the page,
 * while dispose blocks any later change.
 */
package com.galratec.rexue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

final class AfkScreenOn {
  private static final String HEADER = "X-CQ-AFK-Screen";

  private final WebView view;
  private final Uri endpoint;
  /**
   * Flag value from before the first "on". Null means there is nothing to restore, so repeated
   * "on" requests keep the original value.
   */
  private Boolean previous;
  private boolean foreground = true;
  private boolean disposed;

  AfkScreenOn(WebView view, String origin) {
    this.view = view;
    endpoint = Uri.parse(origin + "/game/__afk_screen_on");
    view.getSettings().setUserAgentString(view.getSettings().getUserAgentString() + " CQAfkScreen/1");
  }

  WebResourceResponse intercept(WebResourceRequest request) {
    // Only non-main-frame GETs of exactly this URI are handled. Anything else yields null.
    if (!endpoint.equals(request.getUrl()) || request.isForMainFrame() ||
        !"GET".equals(request.getMethod())) {
      return null;
    }

    String command = null;
    for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
      // If several header names match when case is ignored, the last one read wins.
      if (HEADER.equalsIgnoreCase(header.getKey())) command = header.getValue();
    }
    if (!"on".equals(command) && !"off".equals(command)) return null;

    boolean keepOn = "on".equals(command);
    // The change runs later on the view's thread, so disposal or backgrounding that happens in
    // between is checked again inside.
    view.post(() -> {
      if (disposed) return;
      if (keepOn) {
        // An "on" that arrives while in the background is ignored, so the screen is not held
        // awake.
        if (!foreground) return;
        if (previous == null) previous = view.getKeepScreenOn();
        view.setKeepScreenOn(true);
      } else {
        release();
      }
    });

    return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
        Collections.singletonMap(HEADER, "ok"), new ByteArrayInputStream(new byte[0]));
  }

  void setForeground(boolean value) {
    if (disposed) return;
    foreground = value;
    if (!value) release();
    // Sets __cqAfkForeground and calls app.AfkLock.nativeForeground when present, on the page and
    // on each same-origin iframe. Cross-origin frames throw on access and are skipped.
    view.evaluateJavascript(
        "(function(active){function notify(w){w.__cqAfkForeground=active;" +
            "if(w.app&&w.app.AfkLock)w.app.AfkLock.nativeForeground(active);}" +
            "notify(window);var frames=document.querySelectorAll('iframe');" +
            "for(var i=0;i<frames.length;i++){try{var child=frames[i].contentWindow;" +
            "if(child.location.origin===location.origin)notify(child);}catch(e){}}})(" + value + ")",
        null);
  }

  void release() {
    // Without a saved value this is a no-op, so calling release repeatedly is harmless.
    if (previous == null) return;
    view.setKeepScreenOn(previous);
    previous = null;
  }

  void dispose() {
    disposed = true;
    release();
  }
}
