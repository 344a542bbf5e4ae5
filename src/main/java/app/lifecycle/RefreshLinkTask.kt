/*
 * Suspending task that asks the controller to sync link status.
 */
package app.lifecycle

internal suspend fun refreshLinkTask(manager: LinkController) {
    manager.syncStatusDuringWebView()
}
