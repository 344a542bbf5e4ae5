package app.webview;

import android.webkit.JavascriptInterface;

import co.gartelor.link.api.InAppScreenResult;

import kotlin.Unit;

/**
 * JavaScript bridge whose methods forward to [InAppScreenDialog] on the main thread.
 */
public final class JsBridge {

    public final InAppScreenDialog screen;

    public JsBridge(InAppScreenDialog screen) {
        this.screen = screen;
    }

    /**
     * JavaScript calls arrive on a WebView background thread, so each method posts its work to the
     * main thread.
     */
    @JavascriptInterface
    public void closeWindow() {
        screen.runOnMainThread(() -> {
            screen.finish(InAppScreenResult.Completed.INSTANCE);
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void cancelWindow() {
        screen.runOnMainThread(() -> {
            screen.finish(InAppScreenResult.Cancelled.INSTANCE);
            return Unit.INSTANCE;
        });
    }

    @JavascriptInterface
    public void syncLink() {
        screen.runOnMainThread(() -> {
            // This invokes onSync without finishing the screen, and only while the screen is not
            // yet finished.
            if (!screen.finished) screen.onSync.invoke();
            return Unit.INSTANCE;
        });
    }
}
