package app.webview;

import co.gartelor.link.api.InAppScreenResult;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class ResumeOnResultCallback implements Function1<InAppScreenResult, Unit> {
    public final InAppScreenPresenter state;
    public final CancellableContinuationImpl continuation;

    public ResumeOnResultCallback(InAppScreenPresenter state, CancellableContinuationImpl continuation) {
        this.state = state;
        this.continuation = continuation;
    }

    @Override
    public Unit invoke(InAppScreenResult inAppScreenResult) {
        // The listener is cleared so that the presenter delivers this result only once.
        state.screenListener = null;
        // A continuation that is already cancelled or resumed is skipped, because resuming it
        // again would throw.
        if (continuation.isActive()) continuation.resumeWith(Result.constructor_impl(inAppScreenResult));
        return Unit.INSTANCE;
    }
}
