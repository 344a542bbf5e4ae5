/*
 * Receives lifecycle events for every Activity in the application but acts only on the screen's
 * own activity, which is matched by reference. Each other activity, and the callbacks left empty,
 * have no effect.
 */
package app.webview;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.webkit.WebView;

import co.gartelor.link.api.GartelorLoggerKt;
import co.gartelor.link.api.InAppScreenResult;

/**
 * Pauses and resumes the screen's WebView along with its host Activity, and cancels the screen if
 * that Activity is destroyed.
 */
public final class HostActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final InAppScreenDialog screen;

    public HostActivityLifecycleCallbacks(InAppScreenDialog screen) {
        this.screen = screen;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != screen.activity) return;
        // The field is read into a local once and null-checked, because the screen's webView may
        // be null when the event arrives.
        WebView webView = screen.webView;
        if (webView != null) webView.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != screen.activity) return;
        WebView webView = screen.webView;
        if (webView != null) webView.onPause();
    }

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity != screen.activity) return;
        GartelorLoggerKt.debug(screen.logger, "GartelorLink.WebView", "Host Activity destroyed while " + screen.screenType + " was open");
        // Ends the screen with a Cancelled result, so the screen does not stay open after its host
        // activity is gone.
        screen.finish(InAppScreenResult.Cancelled.INSTANCE);
    }
}
