/*
 * Posts one bridge message to the WebView and suspends until a reply string arrives, then decodes
 * it into an ErrorResponse or SuccessResponse. The reply channel is registered under the request
 * id before the post, so an immediate reply has somewhere to land.
 */
package app.webview

import app.wallet.BridgeRequest
import app.wallet.ErrorEnvelope
import app.wallet.ErrorResponse
import app.wallet.MigrationResult
import app.wallet.SuccessResponse
import app.wallet.WalletResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

/**
 * The requestId argument carries the JSON-encoded request from IframeBridge, which is what gets
 * posted; the map key comes from request.requestId.
 */
class AwaitResponse
    internal constructor(
        private val outerBridge: IframeBridge,
        private val request: BridgeRequest<*, *>,
        private val requestId: String,
    ) {
        suspend fun await(): MigrationResult {
            // A rendezvous channel with no timeout of its own; the caller's withTimeout bounds the
            // wait.
            val resultChannel = Channel<String>()

            outerBridge.pendingRequests[request.requestId] = resultChannel

            withContext(Dispatchers.Main) {
                PostMessageJob(outerBridge, requestId).run()
            }

            val response = resultChannel.receive()
            outerBridge.logInfo("Received webview result! $response")

            return try {
                // Only a reply with a top-level "error" key takes the error branch.
                return if (outerBridge.json.parseToJsonElement(response).jsonObject.containsKey("error")) {
                    val errorResponse = outerBridge.json.decodeFromString(ErrorEnvelope.serializer(), response)
                    outerBridge.logError("Error received in post message! $errorResponse")
                    ErrorResponse(errorResponse.error.code, errorResponse.error.message)
                } else {
                    val success = outerBridge.json.decodeFromString(WalletResult.serializer(), response)
                    outerBridge.logInfo("Success received in post message! $success")
                    SuccessResponse(success)
                }
            } catch (e: Exception) {
                outerBridge.logError(
                    "We don't support the response type structure in the received message! Message: $response.\nError: ${e.message}",
                )
                ErrorResponse("response_not_deserializable", "The iFrame response couldn't be deserialized")
            }
        }
    }
