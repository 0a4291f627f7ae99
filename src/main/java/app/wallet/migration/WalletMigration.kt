/*
 * Decides whether the signed-in user's wallets still need moving to TEE custody and, if so, asks
 * the web bridge to delegate them. migrateWallets reads the authenticated session and splits the
 * linked embedded wallets into imported and non-imported. It stops early when every relevant
 * wallet already reports TEE custody or the app config is in another mode. Otherwise it connects
 * and delegates the primary embedded wallet with all non-imported wallets in one request, then
 * each non-TEE imported wallet on its own. Every attempt yields a Result, and counting them picks
 * the outcome and telemetry event.
 */
package wallet.migration

import app.config.EmbeddedWalletMode
import app.config.SessionManager
import app.error.AppConfigException
import app.error.WalletMigrationException
import app.logging.Logger
import app.session.AuthState
import app.session.AuthStore
import app.session.EmbeddedWalletAccount
import app.telemetry.Telemetry
import app.wallet.IframeRequest
import app.wallet.IframeRequestType
import app.wallet.IframeResponse
import app.wallet.WalletConnectionManager
import app.wallet.model.WalletCustodyType
import app.wallet.util.custodyType
import app.wallet.util.isDisconnected
import app.wallet.util.primaryEmbeddedWallet
import app.wallet.util.toWalletAccount
import app.webview.IframeBridge
import java.util.Locale
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

/**
 * Migrates the user's embedded and imported wallets to TEE custody when the app
 * runs with user-controlled server wallets only.
 */
class WalletMigration(
    private val appConfigRepository: SessionManager,
    private val logger: Logger,
    private val authStore: AuthStore,
    private val iframeBridge: IframeBridge,
    private val webViewWalletConnector: WalletConnectionManager,
) {

    /**
     * Builds one DelegateWallets request naming rootWallet and the accounts to delegate, sends it
     * over the bridge and maps the reply to a Result; a bridge error becomes a failed Result
     * carrying its message rather than a thrown exception.
     */
    suspend fun delegateWallets(
        iframeKey: String,
        rootWallet: EmbeddedWalletAccount,
        wallets: List<EmbeddedWalletAccount>,
    ): Result<Unit> {
        val rootAccount = rootWallet.toWalletAccount(rootWallet)
        val accounts = wallets.map { it.toWalletAccount(rootWallet) }
        logger.info("WalletMigration: Delegating ${wallets.size} wallets (imported: ${rootWallet.isImported})")

        // A fresh lowercase random UUID gives each call its own request id.
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val requestType = IframeRequestType.DelegateWallets
        val request = IframeRequest(
            requestId,
            requestType,
            MigrationWalletUpdateRequest(
                iframeKey,
                MigrationRootWallet(rootAccount.address, rootAccount.chainType, rootAccount.isImported),
                accounts.map { MigrationWalletUpdateAccount(it.walletIndex, it.address, it.chainType) },
            ),
        )
        val timeout = 60.seconds

        // When the network monitor reports disconnected, no request is sent and an error response
        // is built locally, so the same error branch below handles it.
        val response: IframeResponse = if (iframeBridge.networkMonitor.currentState().isDisconnected()) {
            IframeResponse.Error("device_not_connected", "The device is not connected to the internet.")
        } else {
            val mfaVerifier = iframeBridge.mfaVerifier?.value
            if (mfaVerifier == null) {
                iframeBridge.logError("MFA manager not available for $requestType request")
                IframeResponse.Error(
                    "mfa_manager_not_available",
                    "MFA manager is not initialized. This should never happen.",
                )
            } else {
                // The request is sent through the MFA verifier so it can prompt for MFA when required
                mfaVerifier.runWithMfa(
                    { iframeBridge.sendRequest(request, timeout) },
                    { iframeBridge.onMfaRequired() },
                    { it.isMfaRequired() },
                )
            }
        }

        // Only Success yields success; any Error, whether built locally or returned by the bridge,
        // is logged and wrapped in WalletMigrationException.
        return when (response) {
            is IframeResponse.Success -> Result.success(Unit)
            is IframeResponse.Error -> {
                logger.error("WalletMigration: Failed to delegate wallets - ${response.message}")
                Result.failure(WalletMigrationException(response.message))
            }
        }
    }

    suspend fun connectAndDelegate(
        iframeKey: String,
        rootWallet: EmbeddedWalletAccount,
        wallets: List<EmbeddedWalletAccount>,
    ): Result<Unit> {
        // The wallet must be connected first; a connection failure is returned unchanged and
        // delegation is skipped.
        webViewWalletConnector.connectCurrentUserWallet().onFailure { return Result.failure(it) }
        return delegateWallets(iframeKey, rootWallet, wallets)
    }

    suspend fun migrateWallets(): MigrationResult {
        // The auth state is read once; any state other than Authenticated returns NotRequired, not
        // Failed.
        val authState = authStore.session.authState.value
        if (authState !is AuthState.Authenticated) {
            logger.error("WalletMigration: No authenticated user found")
            return MigrationResult.NotRequired
        }
        val session = authState.session
        // partition puts matching items first: linked wallets A (imported), B and C give
        // importedWallets [A] and embeddedWallets [B, C].
        val (importedWallets, embeddedWallets) = session.user.linkedAccounts
            .filterIsInstance<EmbeddedWalletAccount>()
            .partition { it.isImported }
        val primaryWallet = session.user.linkedAccounts.primaryEmbeddedWallet()
        // Having no primary embedded wallet counts as already on TEE, so only imported wallets can
        // then trigger migration.
        val embeddedOnTee = primaryWallet == null || primaryWallet.custodyType() == WalletCustodyType.TEE
        // all is true for an empty list, so a user with no imported wallets has importedOnTee
        // true.
        val importedOnTee = importedWallets.all { it.custodyType() == WalletCustodyType.TEE }
        if (embeddedOnTee && importedOnTee) {
            return MigrationResult.NotRequired
        }

        // The config is fetched only after the custody checks show work is needed; a load failure
        // returns Failed with an AppConfigException.
        val appConfig = appConfigRepository.getAppConfig().getOrElse { error ->
            logger.error("WalletMigration: Failed to load app config - ${error.message}")
            return MigrationResult.Failed(
                AppConfigException("Failed to load app config, unable to determine app's execution environment", false),
            )
        }
        // Only UserControlledServerWalletsOnly mode migrates; other modes return NotRequired even
        // when wallets are off TEE.
        if (appConfig.embeddedWallets.mode != EmbeddedWalletMode.UserControlledServerWalletsOnly) {
            return MigrationResult.NotRequired
        }

        Telemetry.instance.tracker().trackMigrationStarted()
        logger.info("WalletMigration: Starting migration for user ${session.user.id}")
        logger.info(
            "WalletMigration: Found ${embeddedWallets.size} embedded wallets and ${importedWallets.size}" +
                " imported wallets to migrate",
        )

        // Holds one entry for the whole embedded group plus one per non-TEE imported wallet.
        val results = ArrayList<Result<Unit>>()
        // The session token is passed as the iframeKey for every delegation.
        val token = session.token
        if (!embeddedOnTee && primaryWallet != null) {
            // The primary wallet is the root, and all non-imported embedded wallets travel in the
            // same request.
            results.add(connectAndDelegate(token, primaryWallet, embeddedWallets))
        }
        if (!importedOnTee) {
            // Only imported wallets not already on TEE are sent, each as its own root.
            results.addAll(
                migrateImportedWallets(token, importedWallets.filter { it.custodyType() != WalletCustodyType.TEE }),
            )
        }

        val successCount = results.count { it.isSuccess }
        val failureCount = results.count { it.isFailure }
        // Any failure changes the outcome: 2 successes and 1 failure give PartialSuccess; 0
        // successes and 2 failures give Failed.
        if (failureCount > 0) {
            val summary = "$successCount wallet(s) migrated to TEE, $failureCount failed"
            logger.error("WalletMigration: $summary")
            val error = WalletMigrationException(summary)
            val message = error.message ?: error.toString()
            Telemetry.instance.tracker().trackMigrationFailed(
                mapOf("error" to message, "success-count" to successCount.toString()),
            )
            return if (successCount == 0) MigrationResult.Failed(error) else MigrationResult.PartialSuccess(error)
        }
        Telemetry.instance.tracker().trackMigrationSucceeded()
        return MigrationResult.Success
    }

    /**
     * Connects and delegates each imported wallet in turn, the wallet being both root and sole
     * account; a connection error is stored as a failed Result and the loop goes on, so the list
     * has one entry per input wallet, in order.
     */
    suspend fun migrateImportedWallets(
        iframeKey: String,
        wallets: List<EmbeddedWalletAccount>,
    ): List<Result<Unit>> {
        val results = mutableListOf<Result<Unit>>()
        for (wallet in wallets) {
            val error = webViewWalletConnector.connectEmbeddedWallet(wallet).exceptionOrNull()
            if (error != null) {
                results.add(
                    Result.failure(WalletMigrationException("Failed to connect imported wallet: ${error.message}")),
                )
                continue
            }
            results.add(delegateWallets(iframeKey, wallet, listOf(wallet)))
        }
        return results
    }
}
