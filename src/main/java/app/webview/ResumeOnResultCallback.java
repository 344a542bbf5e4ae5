package app.webview;

import co.gartelor.link.api.InAppScreenResult;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

public final class ResumeOnResultCallback implements Function1<InAppScreenResult, Unit> {
    public final InAppScreenPresenter state;
    public final CancellableContinuation continuation;

    public ResumeOnResultCallback(InAppScreenPresenter state, CancellableContinuation continuation) {
        this.state = state;
        this.continuation = continuation;
    }

    @Override
    public Unit invoke(InAppScreenResult inAppScreenResult) {
        // The active handle is cleared so that the presenter delivers this result only once.
        state.activeHandle = null;
        // A continuation that is already cancelled or resumed is skipped, because resuming it
        // again would throw.
        // A success Result is the value itself on the JVM, so the result is passed as it is.
        if (continuation.isActive()) continuation.resumeWith(inAppScreenResult);
        return Unit.INSTANCE;
    }
}
