/*
 * WebViewClient for a child window that a page opened. When that window navigates, the URL goes to
 * the screen to open outside the WebView. The child WebView is then taken out of the screen's
 * extra WebViews and stopped and destroyed, unless it was already removed from there.
 */
package app.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the child window's navigation to the screen and then discards the child WebView.
 */
public final class ChildWindowWebViewClient extends WebViewClient {
    /**
     * The screen and the child WebView are kept so the callback can reach both.
     */
    public final InAppScreenDialog screen;
    public final WebView view;

    public ChildWindowWebViewClient(InAppScreenDialog screen, WebView view) {
        this.screen = screen;
        this.view = view;
    }

    /**
     * The parameter view shadows the field. this.view is used so that the WebView this client was
     * built for is the one removed and destroyed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every navigation in the child window is handed to the screen to open externally.
        screen.openExternal(request.getUrl().toString());
        // remove returns false if the timeout already discarded this WebView, which prevents a
        // second destroy.
        if (screen.extraWebViews.remove(this.view)) {
            this.view.stopLoading();
            this.view.destroy();
        }
        // Returning true keeps the child WebView from loading the URL itself.
        return true;
    }
}
