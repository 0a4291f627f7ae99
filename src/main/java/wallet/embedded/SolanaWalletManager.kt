/*
 * Creates a Solana embedded wallet for the signed-in user and signs messages and transactions with
 * it, returning every outcome as a Result. Wallet creation reads the app config first to choose a
 * factory from its embedded wallet settings, then runs inside a session obtained from the lazily
 * built MfaManagerImpl. Signing resolves a signer from the request, then fetches the session to
 * get the user id. Failures are passed back unchanged and also lead to Telemetry.events() calls.
 */
package wallet.embedded

import analytics.Telemetry
import app.config.SessionManager
import app.session.SessionStateManager
import auth.AuthException
import auth.MfaManagerImpl
import app.wallet.WalletConnectionManager
import logging.Logger
import provider.WalletProvider
import rpc.RpcRequestLogger
import util.embeddedWalletsOf
import util.findLinkedWallet
import util.findWallet
import util.toDelayedTask

/**
 * walletService is Lazy, so its MfaManagerImpl is only built on the first connect or sign call.
 */
internal class SolanaWalletManager(
    private val logger: Logger,
    private val storage: SessionStateManager,
    private val webViewWalletConnector: WalletConnectionManager,
    private val rpcClient: WalletProvider,
    private val walletService: Lazy<MfaManagerImpl>,
    private val appConfigRepository: SessionManager,
    private val walletRepository: WalletProvider,
    embeddedWalletRepository: EmbeddedWalletRepository,
    rpcRequestLogger: RpcRequestLogger,
) {
    /**
     * A config failure returns at once; otherwise the factory chosen by embeddedWalletConfig
     * creates the wallet at the given index, using the delayed task.
     */
    private suspend fun createWallet(userId: String, index: Int, task: ActivityDelayedTask): Result<String> {
        val config = appConfigRepository.getConfig().getOrElse { return Result.failure(it) }
        val factory = walletRepository.factoryFor(config.embeddedWalletConfig)
        return factory.createWallet(userId, index, task)
    }

    /**
     * The address may be null; it is forwarded to the factory unchanged.
     */
    private suspend fun createEmbeddedWallet(userId: String, address: String?): Result<String> {
        val config = appConfigRepository.getConfig().getOrElse { return Result.failure(it) }
        val factory = walletRepository.factoryFor(config.embeddedWalletConfig)
        return factory.create(userId, address)
    }

    suspend fun connectSolana(): Result<String> {
        // Event properties are built here but not passed on
        Telemetry.events()
        mapOf("chain-type" to "solana")
        val result = walletService.value.runWithSession { session ->
            val userId = session.userId
            val wallets = session.user.wallets
            // The new wallet's index is the count of embedded wallets the user already has, so the
            // first one gets 0.
            val index = embeddedWalletsOf(wallets).size
            // With one existing embedded wallet the index is 1, so this returns a failed
            // AuthException and logs a warning.
            if (index > 0) {
                val msg = "User already has an embedded wallet. To create an additional wallet, set allowAdditional to true."
                logger.warn(msg)
                Result.failure(AuthException(msg, false))
            } else {
                val existingWallet = wallets.findWallet()
                // Reached only with an index of 0, so control goes to createEmbeddedWallet with a
                // linked wallet's address, or null if none is found.
                if (index != 0 && existingWallet != null) {
                    createWallet(userId, index, existingWallet.toDelayedTask())
                } else {
                    createEmbeddedWallet(userId, wallets.findLinkedWallet()?.address)
                }
            }
        }
        if (result.isSuccess) {
            Telemetry.events()
            mapOf("chain-type" to "solana")
        }
        result.exceptionOrNull()?.let { ex ->
            val errMsg = ex.message ?: ex.toString()
            Telemetry.events()
            mapOf("chain-type" to "solana", "error" to errMsg)
        }
        return result
    }

    suspend fun signMessage(request: WalletRequest, message: ByteArray): Result<ByteArray> {
        // The signer is resolved before the session is fetched, so resolution runs even when the
        // session fetch fails.
        val resolved = rpcClient.resolveSigner(request)
        // A session failure is returned unchanged, and otherwise the signer signs with the
        // session's user id.
        val result = walletService.value.fetchSession().fold(
            onSuccess = { session -> resolved.signMessage(request, session.userId, message) },
            onFailure = { Result.failure(it) },
        )
        result.exceptionOrNull()?.let { ex ->
            val errMsg = ex.message ?: ex.toString()
            // Event properties are built here but not passed on
            Telemetry.events()
            mapOf("operation" to "solanaSignMessageRpc", "error-message" to errMsg)
        }
        return result
    }

    /**
     * Works like signMessage but signs transaction bytes.
     */
    suspend fun signTransaction(request: WalletRequest, transaction: ByteArray): Result<ByteArray> {
        val resolved = rpcClient.resolveSigner(request)
        val result = walletService.value.fetchSession().fold(
            onSuccess = { session -> resolved.signTransaction(request, session.userId, transaction) },
            onFailure = { Result.failure(it) },
        )
        result.exceptionOrNull()?.let { ex ->
            val errMsg = ex.message ?: ex.toString()
            // Event properties are built here but not passed on
            Telemetry.events()
            mapOf("operation" to "solanaSignTransactionRpc", "error-message" to errMsg)
        }
        return result
    }
}
