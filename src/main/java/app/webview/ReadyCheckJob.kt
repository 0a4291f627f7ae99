/*
 * Calls awaitReady once and ignores its Result; IframeBridge starts it from init.
 */
package app.webview

internal class ReadyCheckJob(
    private val bridge: IframeBridge,
) {
    suspend fun run() {
        bridge.awaitReady()
    }
}
