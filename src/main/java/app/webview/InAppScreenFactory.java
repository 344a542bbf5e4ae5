/*
 * Builds in-app screens, each as a new InAppScreenDialog. screenFactory binds a logger once, so
 * later callers supply only the per-screen arguments.
 */
package app.webview;

import android.app.Activity;

import co.gartelor.link.api.GartelorLogger;
import co.gartelor.link.api.InAppScreenType;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Creates [InAppScreen] instances.
 */
public final class InAppScreenFactory {

    /**
     * Builds an [InAppScreenDialog] for the given activity and screen type.
     */
    public static InAppScreen createScreen(
            GartelorLogger logger,
            Activity activity,
            InAppScreenType screenType,
            String url,
            Map headers,
            Function0 onSync,
            Function1 onResult
    ) {
        return new InAppScreenDialog(
                logger,
                activity,
                screenType,
                url,
                headers,
                onSync,
                onResult
        );
    }

    /**
     * Returns an InAppScreenCreator lambda that passes its six arguments unchanged to createScreen
     * together with the captured logger.
     */
    public static InAppScreenCreator screenFactory(GartelorLogger logger) {
        return (activity, screenType, url, headers, onSync, onResult) ->
                createScreen(logger, activity, screenType, url, headers, onSync, onResult);
    }
}
