/*
 * Connects a user's on-device embedded wallet through the webview bridge and caches the resulting
 * address per wallet id. The public entry points first get the authenticated session.
 * resolveAddress then returns a cached Connected address or calls connectLocked, which runs one
 * attempt at a time under a mutex. performConnect sends a Connect request through MFA
 * verification. If the bridge reports the wallet is not on the device, recoverWallet sends a
 * Recover request and connects once more with recovery disabled. Construction starts a background
 * coroutine that watches auth state for the manager's lifetime.
 */
package app.wallet

import app.errors.AuthException
import app.logging.Logger
import app.session.Authenticated
import app.session.Session
import app.session.SessionStateManager
import app.session.WalletInfo
import app.util.findEmbeddedWallet
import app.util.isOffline
import app.util.walletKindOf
import app.util.walletPayload
import wallet.embedded.WalletKind
import app.webview.ConnectRequest
import app.webview.IframeBridge
import app.webview.MfaKind
import app.webview.MfaRequest
import app.webview.ReadyCallback
import app.webview.RecoverMfaRequest
import app.webview.WalletRecoverRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap
import java.util.Locale
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class WalletConnectionManager(
    private val walletSdk: IframeBridge,
    private val logger: Logger,
    val authProvider: SessionStateManager
) {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope and its other
     * children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * State holder per wallet id. performConnect creates an entry on the first success; nothing
     * here removes entries or resets them to Disconnected.
     */
    private val walletStates = ConcurrentHashMap<String, MutableStateFlow<WalletState>>()
    private val mutex = Mutex()

    init {
        // Auth state is watched from construction until the scope is cancelled.
        scope.launch {
            InitWalletLambda(this@WalletConnectionManager)()
        }
    }

    suspend fun resolveAddress(session: Session, wallet: WalletInfo): Result<String> {
        // Only OnDevice wallets go through the webview; any other kind fails before the cache is
        // consulted.
        if (walletKindOf(wallet) != WalletKind.OnDevice) {
            return Result.failure(AuthException("Wallet type does not need to be connected via webview.", false))
        }

        // Fast path without the lock: a wallet already Connected returns its cached address.
        val cached = walletStates[wallet.id]?.value
        val state = cached as? Connected
        if (state != null) return Result.success(state.address)

        return connectLocked(session.accessToken, wallet)
    }

    suspend fun connectEmbeddedWallet(wallet: WalletInfo): Result<WalletConnection> {
        // When the user is not authenticated, getOrElse returns that failure before any wallet
        // work.
        val sessionResult = requireAuthenticatedUser()
        val session = sessionResult.getOrElse { return Result.failure(it) }

        val connectResult = resolveAddress(session, wallet)
        return connectResult.map { WalletConnection(session.accessToken, it) }
    }

    suspend fun connectCurrentUserWallet(): Result<WalletConnection> {
        val sessionResult = requireAuthenticatedUser()
        val session = sessionResult.getOrElse { return Result.failure(it) }
        // The wallet is looked up by the session's user id; if there is none, the call fails.
        val walletInfo = findEmbeddedWallet(session.user.id)
            ?: return Result.failure(AuthException("User doesn't have an embedded wallet.", false))

        val connectResult = resolveAddress(session, walletInfo)
        return connectResult.map { WalletConnection(session.accessToken, it) }
    }

    suspend fun connectLocked(accessToken: String, wallet: WalletInfo): Result<String> {
        val cached = walletStates[wallet.id]?.value
        val state = cached as? Connected
        if (state != null) return Result.success(state.address)
        // Only one connect attempt runs at a time.
        mutex.lock()
        try {
            // allowRecover is true here, so one recovery attempt may follow a wallet_not_on_device
            // error, still under this lock.
            return performConnect(accessToken, wallet, true)
        } finally {
            mutex.unlock()
        }
    }

    suspend fun performConnect(accessToken: String, wallet: WalletInfo, allowRecover: Boolean): Result<String> {
        // A caller that waited on the mutex finds the address stored by the attempt that held it,
        // and returns without sending another request.
        val cached = walletStates[wallet.id]?.value
        val state = cached as? Connected
        if (state != null) return Result.success(state.address)

        val payload = walletPayload(wallet, wallet)
        // Each bridge request gets a fresh lowercase UUID as its id.
        val request = BridgeRequest(UUID.randomUUID().toString().lowercase(Locale.ROOT), RequestType.Connect, ConnectRequest(accessToken, payload))

        walletSdk.log("Attempting to connect to wallet")

        val timeout = 30.toDuration(DurationUnit.SECONDS)
        // When offline, a synthetic error response is built without contacting the bridge, and it
        // follows the same error branch below.
        val response: WebViewResponse = if (isOffline(walletSdk.context.value())) {
            ErrorResponse("device_not_connected", "The device is not connected to the internet.")
        } else {
            // A missing MFA manager also becomes an error response instead of throwing.
            val mfaManager = walletSdk.mfaManagerHolder?.value
            if (mfaManager == null) {
                walletSdk.logInfo("MFA manager not available for ${RequestType.Connect} request")
                ErrorResponse("mfa_manager_not_available", "MFA manager is not initialized. This should never happen.")
            } else {
                // The request and the 30 second timeout go to the MFA manager, and its response
                // decides the outcome below.
                mfaManager.verifyMfa(
                    MfaRequest(request, walletSdk, timeout),
                    ReadyCallback(walletSdk, 1),
                    MfaKind.Connect
                )
            }
        }

        when (response) {
            is SuccessResponse -> {
                logger.info("Wallet '${wallet.id}' connected!")
                val address = (response.value as ConnectResponse).wallet.address
                // An existing flow for this wallet is reused so its collectors see the change;
                // otherwise a new one is created as Disconnected and set to Connected on the next
                // line.
                val stateHolder = walletStates[wallet.id] ?: run {
                    val newState = MutableStateFlow<WalletState>(Disconnected)
                    walletStates[wallet.id] = newState
                    newState
                }
                stateHolder.value = Connected(address)
                return Result.success(address)
            }

            is ErrorResponse -> {
                // Recovery is tried only for wallet_not_on_device and only when allowRecover is
                // true, so it happens at most once per connectLocked call. Every other code,
                // including the offline and missing MFA cases, becomes a failure.
                if (response.code == "wallet_not_on_device" && allowRecover) {
                    return recoverWallet(accessToken, wallet)
                }
                logger.warn("Error connecting wallet: ${response.message}")
                return Result.failure(AuthException(5, response.message))
            }
        }
    }

    suspend fun recoverWallet(accessToken: String, wallet: WalletInfo): Result<String> {
        val connectPayload = walletPayload(wallet, wallet)
        // The recovery id and key come from the same payload the connect request uses.
        val recoverPayload = WalletRecoverRequest(accessToken, connectPayload.recovery.id, connectPayload.recovery.key)
        val request = BridgeRequest(UUID.randomUUID().toString().lowercase(Locale.ROOT), RequestType.Recover, recoverPayload)

        walletSdk.log("Attempting to recover wallet")

        val timeout = 30.toDuration(DurationUnit.SECONDS)
        // The offline and MFA gating match performConnect, using the Recover request type and its
        // own MFA request.
        val response: WebViewResponse = if (isOffline(walletSdk.context.value())) {
            ErrorResponse("device_not_connected", "The device is not connected to the internet.")
        } else {
            val mfaManager = walletSdk.mfaManagerHolder?.value
            if (mfaManager == null) {
                walletSdk.logInfo("MFA manager not available for ${RequestType.Recover} request")
                ErrorResponse("mfa_manager_not_available", "MFA manager is not initialized. This should never happen.")
            } else {
                mfaManager.verifyMfa(
                    RecoverMfaRequest(request, walletSdk, timeout),
                    ReadyCallback(walletSdk, 6),
                    MfaKind.Recover
                )
            }
        }

        when (response) {
            is SuccessResponse -> {
                // After recovery, the wallet is connected again with allowRecover false, so a
                // second wallet_not_on_device error fails instead of looping.
                return performConnect(accessToken, wallet, false)
            }

            is ErrorResponse -> {
                logger.warn("Error recovering wallet: ${response.message}")
                return Result.failure(AuthException(5, response.message))
            }
        }
    }

    fun requireAuthenticatedUser(): Result<Session> {
        // Reads the current auth snapshot once and does not wait for a login still in progress.
        val authState = authProvider.stateFlow.value
        return if (authState is Authenticated) {
            Result.success(authState.session)
        } else {
            Result.failure(AuthException("User is not authenticated.", false))
        }
    }

    /**
     * True when a user is authenticated and has an embedded wallet. It does not check
     * walletStates, so it can be true before any connect has succeeded.
     */
    fun isWalletConnected(): Boolean {
        val authState = authProvider.stateFlow.value
        return authState is Authenticated && findEmbeddedWallet(authState.session.user.id) != null
    }
}
