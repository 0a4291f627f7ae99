/*
 * Hosts one hidden WebView and exchanges JSON messages with the page inside it for RPC calls and
 * MFA token updates. awaitReady loads the view on the main thread if it is missing and the device
 * is online. It then waits, behind a mutex, up to 15 seconds for a ping, unless the ready flag is
 * already set. Each outgoing request gets a fresh lowercase UUID and must pass a connectivity
 * check and an MFA-manager check. It then goes to AwaitResponse, which suspends on a channel
 * stored in pendingRequests under that id until the page answers.
 */
package app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.WebView
import app.auth.AuthException
import app.analytics.ClientAnalyticsIdRepository
import app.config.AppIdProvider
import app.network.Connectivity
import app.network.RetryPolicy
import app.network.createJson
import app.network.isOffline
import app.session.AuthSessionManager
import app.session.Authenticated
import app.util.Wrapper
import app.verify.MfaVerifier
import app.verify.RetryableErrors
import app.wallet.BridgeRequest
import app.wallet.ByteEncoder
import app.wallet.ByteSource
import app.wallet.ClearMfaPayload
import app.wallet.ConfirmClick2
import app.wallet.ErrorResponse
import app.wallet.MfaTokenRequest
import app.wallet.MigrationResult
import app.wallet.RequestType
import app.wallet.RpcPayload
import app.wallet.RpcResponse
import app.wallet.RpcValue
import app.wallet.SuccessResponse
import wallet.embedded.WalletRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * appIdProvider is used only to pick baseUrl and is not kept.
 */
class IframeBridge(
    private val context: Context,
    appIdProvider: AppIdProvider,
    private val networkStateManager: Connectivity,
) {
    /**
     * Volatile so a view assigned by obtainWebView is seen by awaitReady running on IO threads;
     * the private setter means only obtainWebView assigns it.
     */
    @Volatile
    var webView: WebView? = null
        private set

    /**
     * Maps a request id to the channel that its AwaitResponse is suspended on, so the reply can be
     * routed back to it.
     */
    internal val pendingRequests = mutableMapOf<String, Channel<String>>()

    /**
     * Only Staging selects the staging host; every other provider value falls through to the
     * production host.
     */
    internal val baseUrl =
        if (appIdProvider == AppIdProvider.Staging) {
            "https://auth.staging.privy.io"
        } else {
            "https://auth.privy.io"
        }

    /**
     * Assigned from outside after construction; while it is unset or resolves to null,
     * syncMfaToken returns without sending anything.
     */
    var iframeHolder: Lazy<AuthSessionManager?>? = null

    /**
     * Without a verifier here, every bridged request returns mfa_manager_not_available.
     */
    var mfaManagerHolder: Lazy<MfaVerifier?>? = null

    /**
     * If unset or its token is null, sendTokenToWebView sends an empty string.
     */
    var tokenProviderHolder: Lazy<ClientAnalyticsIdRepository?>? = null

    /**
     * SupervisorJob keeps one failed launched job, such as the proxy grant, from cancelling the
     * readiness check or other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val readyFlag = AtomicBoolean(false)
    /**
     * The mutex makes concurrent awaitReady callers check readyFlag one at a time, so pings are
     * never awaited in parallel.
     */
    private val readyGate = Mutex()
    /**
     * Gates logError and logInfo; logDebug also requires verboseLogging.
     */
    private val logEnabled = false

    // Internal logging and WebView debugging are only enabled for the listed app ids
    private val verboseLogging = listOf("YOUR_APP_ID").contains("YOUR_DEBUG_APP_ID")

    /**
     * Encodes outgoing BridgeRequests here and decodes replies in AwaitResponse.
     */
    internal val json =
        createJson(
            RetryPolicy(maxRetries = 1),
        )

    init {
        if (verboseLogging) {
            // This switch is process-wide, so it affects every WebView in the app, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The readiness check starts at construction, on IO; awaitReady moves to the main thread
        // itself when it has to load the view.
        scope.launch {
            ReadyCheckJob(this@IframeBridge).run()
        }
    }

    /**
     * Returns success at once when already ready; otherwise returns the ping result. When offline
     * with no view, nothing is loaded, but the ping wait still runs and is bounded by the 15 s
     * timeout.
     */
    suspend fun awaitReady(): Result<Unit> {
        if (webView == null) {
            // Avoid loading the webview if we're offline, and let the network pick-up determine
            // when to start it back up.
            if (isOffline(networkStateManager.currentState())) {
                logDebug("No network, not loading webview until network is restored.")
            } else {
                // Main.immediate runs inline when the caller is already on the main thread, which
                // WebView creation requires.
                withContext(Dispatchers.Main.immediate) {
                    LoadWebViewJob(this@IframeBridge).run()
                }
            }
        }

        return readyGate.withLock {
            if (!readyFlag.get()) {
                val result = awaitPing(15.seconds)

                if (result.isSuccess) {
                    readyFlag.set(true)
                    logInfo("Webview is ready.")
                } else {
                    logInfo("Webview ready check failed: ${result.exceptionOrNull()?.message}")
                }
                result
            } else {
                Result.success(Unit)
            }
        }
    }

    /**
     * withTimeout throws TimeoutCancellationException, a CancellationException subtype, so a
     * timeout comes back as Result.failure instead of being thrown.
     */
    private suspend fun awaitPing(timeout: Duration): Result<Unit> {
        return try {
            withTimeout(timeout) {
                WaitForPingJob(this@IframeBridge).run()
            }
        } catch (exception: TimeoutCancellationException) {
            logInfo("Ping ready cancelled with exception: ${exception.message}")
            Result.failure(exception)
        }
    }

    /**
     * Must run on the main thread because it may construct a WebView; the proxy job is launched
     * only when a new view is created, not when the cached one is returned.
     */
    fun obtainWebView(): WebView {
        webView?.let {
            return it
        }

        val newView = createWebView()
        webView = newView

        scope.launch {
            GrantAndroidProxyJob(this@IframeBridge, newView).run()
        }

        return newView
    }

    /**
     * Only an ErrorResponse whose code is listed in RetryableErrors.codes is retried; success
     * results never are.
     */
    private fun isRetryableError(result: MigrationResult): Boolean {
        val errorResponse = result as? ErrorResponse ?: return false
        return errorResponse.code in RetryableErrors.codes
    }

    suspend fun sendTokenToWebView(webView: WebView) {
        val token = tokenProviderHolder?.value?.getToken() ?: ""

        // WebView calls must run on the main thread
        withContext(Dispatchers.Main) {
            SendTokenJob(webView, this@IframeBridge, token).run()
        }
    }

    /**
     * Returns silently when there is no manager, the state is not Authenticated, or there is no
     * session. Errors are logged and swallowed, never thrown.
     */
    suspend fun syncMfaToken(newToken: String?) {
        try {
            logDebug("Attempting to sync MFA token to iFrame")
            val iframeManager = iframeHolder?.value ?: return
            val authState = iframeManager.authStore.state.value as? Authenticated ?: return
            val session = authState.session ?: return

            // With no MFA methods, a null newToken sends nothing; with methods, a null newToken is
            // replaced by the placeholder, so a token is always sent.
            val token: String =
                if (session.user.mfaMethods.isEmpty()) {
                    newToken ?: return
                } else {
                    newToken ?: "stub-mfa-token"
                }

            sendSetMfaToken(
                request =
                    MfaTokenRequest(
                        accessToken = session.accessToken,
                        mfaToken = token,
                    ),
            )
            logDebug("Successfully synced MFA token to iFrame")
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            logError("Failed to sync MFA token to iframe: ${e.message}")
        }
    }

    /**
     * Each verification attempt gets its own 30 s timeout.
     */
    suspend fun requestClearMfa(request: ClearMfaPayload): MigrationResult {
        val bridgeRequest =
            BridgeRequest(
                type = RequestType.ClearMfa,
                requestId = UUID.randomUUID().toString().lowercase(),
                payload = request,
            )
        return sendRequestWithMfaCheck(bridgeRequest, 30.seconds, ResponseParser.ClearMfa)
    }

    private suspend fun sendSetMfaToken(request: MfaTokenRequest): MigrationResult {
        val bridgeRequest =
            BridgeRequest<MfaTokenRequest, MigrationResult>(
                type = RequestType.SetMfaToken,
                requestId = UUID.randomUUID().toString().lowercase(),
                payload = request,
            )
        return sendRequestWithMfaCheck(bridgeRequest, 30.seconds, ResponseParser.SetMfaToken)
    }

    /**
     * The raw params bytes are wrapped in ByteEncoder(ByteSource(...)) before serialization.
     */
    suspend fun sendRpc(
        walletId: WalletRequest,
        method: String,
        params: ByteArray,
    ): Result<RpcResponse> {
        val bridgeRequest =
            BridgeRequest(
                type = RequestType.Rpc,
                requestId = UUID.randomUUID().toString().lowercase(),
                payload =
                    RpcPayload(
                        method,
                        walletId,
                        ByteEncoder(ByteSource(params)),
                    ),
            )

        return when (val result = sendRequestWithMfaCheck(bridgeRequest, 30.seconds, ResponseParser.Rpc)) {
            is SuccessResponse -> {
                // The casts rely on ResponseParser.Rpc producing a ConfirmClick2 whose body
                // payload is an RpcValue; any other shape throws here.
                val value = (result.result as ConfirmClick2).response.body.payload as RpcValue
                Result.success(
                    RpcResponse(
                        value.value,
                    ),
                )
            }

            is ErrorResponse ->
                Result.failure(
                    AuthException(
                        message = result.message,
                    ),
                )
        }
    }

    /**
     * Inline with reified types so encodeToString can resolve the serializer for
     * BridgeRequest<TPayload, TResponse>. The offline check comes first, then the MFA check, then
     * verifyMfa runs the attempt lambda. A retried attempt reuses the same request, so its new
     * channel replaces the old one under the same id.
     */
    private suspend inline fun <reified TPayload, reified TResponse> sendRequestWithMfaCheck(
        request: BridgeRequest<TPayload, TResponse>,
        timeout: Duration,
        responseParser: ResponseParser,
    ): MigrationResult {
        if (isOffline(networkStateManager.currentState())) {
            return ErrorResponse("device_not_connected", "The device is not connected to the internet.")
        }

        val mfaManager =
            mfaManagerHolder?.value ?: run {
                logError("MFA manager not available for ${request.type} request")
                // This return leaves sendRequestWithMfaCheck itself, since run is inlined.
                return ErrorResponse(
                    "mfa_manager_not_available",
                    "MFA manager is not initialized. This should never happen.",
                )
            }

        return mfaManager.verifyMfa(
            {
                withTimeout(timeout) {
                    AwaitResponse(this@IframeBridge, request, json.encodeToString(request)).await()
                }
            },
            { result -> isRetryableError(result) },
            responseParser,
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // Registered before any page loads, because a JavaScript interface only becomes visible to
        // pages loaded after it is added.
        webView.addJavascriptInterface(MessageBridge(Wrapper(this)), "AndroidProxy")

        webView.webViewClient =
            VerifyCallback(this, webView)

        return webView
    }

    internal fun logError(message: String) {
        if (logEnabled) {
            Log.e("PrivyWebView", message)
        }
    }

    internal fun logDebug(message: String) {
        // Debug messages need both flags set.
        if (!verboseLogging || !logEnabled) return

        Log.d("PrivyWebView", "(Internal) $message")
    }

    internal fun logInfo(message: String) {
        if (logEnabled) {
            Log.i("PrivyWebView", message)
        }
    }
}
