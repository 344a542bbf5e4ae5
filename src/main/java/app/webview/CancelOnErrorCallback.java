package app.webview;

import co.gartelor.link.api.InAppScreenResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * On failure, this drops the presenter's active handle and dismisses the screen as Cancelled on the
 * main thread.
 */
public final class CancelOnErrorCallback implements Function1<Throwable, Unit> {
    public final InAppScreenPresenter state;
    public final InAppScreen screen;

    public CancelOnErrorCallback(InAppScreenPresenter state, InAppScreen screen) {
        this.state = state;
        this.screen = screen;
    }

    @Override
    public Unit invoke(Throwable throwable) {
        // The active handle is cleared before dismissing, so the presenter holds none once this
        // runs.
        state.activeHandle = null;
        ((InAppScreenDialog) screen).dismissOnMainThread(InAppScreenResult.Cancelled.INSTANCE);
        return Unit.INSTANCE;
    }
}
