/*
 * Opens pop-up windows that page script asks for as child WebViews, but only after a user gesture.
 * Each child is added to the screen's extraWebViews list, and a delayed task on the main handler
 * stops and destroys it if it is still listed.
 */
package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ChildWindowChromeClient extends WebChromeClient {
    public final InAppScreenDialog screen;

    public ChildWindowChromeClient(InAppScreenDialog screen) {
        this.screen = screen;
    }

    public static void closeChildWindow(InAppScreenDialog screen, WebView childWebView) {
        // Removing the child also guards against closing it twice: a child that was already closed
        // is no longer in the list, so it is not destroyed again.
        if (!screen.extraWebViews.remove(childWebView)) return;
        childWebView.stopLoading();
        childWebView.destroy();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
        // Returning false refuses the new window, so script can't open pop-ups without the user
        // acting.
        if (!isUserGesture) return false;

        WebView childWebView = new WebView(view.getContext());
        // The child must be listed before the delayed close is posted, because closeChildWindow
        // only acts on listed views.
        screen.extraWebViews.add(childWebView);
        childWebView.setWebViewClient(new ChildWindowWebViewClient(screen, childWebView));

        // Discard the child window if it is still open after 10 seconds.
        screen.mainHandler.postDelayed(() -> closeChildWindow(screen, childWebView), 10000L);

        ((WebView.WebViewTransport) message.obj).setWebView(childWebView);
        // sendToTarget hands the child WebView back to the opening WebView through the transport
        // object.
        message.sendToTarget();
        return true;
    }
}
