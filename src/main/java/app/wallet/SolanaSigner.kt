/*
 * Signs Solana messages and transactions for the current user's wallet. Both methods first connect
 * the wallet through the connection manager, then pass bytes and the wallet's address to the
 * bridge's sendRpc. A transaction is signed by sending only its extracted message, then rebuilding
 * the full transaction around the Base64-decoded reply. Failures come back as a failed Result
 * rather than being thrown.
 */
package app.wallet

import app.error.AuthException
import app.logging.Logger
import app.auth.TransactionBuilder
import app.webview.IframeBridge
import app.signing.WalletSigner
import app.rpc.RpcResponse
import app.rpc.SignedTransaction
import wallet.embedded.WalletRequest
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.coroutines.cancellation.CancellationException

/**
 * Solana-specific signing operations
 */
@OptIn(ExperimentalEncodingApi::class)
class SolanaSigner(
    private val webViewWalletConnector: WalletConnectionManager,
    private val rpcClient: IframeBridge,
    private val logger: Logger,
    private val transactionBuilder: TransactionBuilder,
    secondaryLogger: Logger,
    ) : WalletSigner {

    override suspend fun signMessage(
        appInfo: WalletRequest,
        appUserId: String,
        messageBytes: ByteArray
    ): Result<RpcResponse> {
        // Empty input fails here, before any wallet connection is attempted.
        if (messageBytes.isEmpty()) {
            return Result.failure(
                AuthException("Solana signMessage requires a non-empty message", false)
            )
        }

        // map gives a nested Result and getOrElse unwraps it. A connected wallet yields the RPC's
        // own success or failure, and a failed connection yields the connection error. The log
        // callbacks only observe the outcome and do not change it.
        return webViewWalletConnector.connectCurrentUserWallet()
            .map { wallet ->
                rpcClient.sendRpc(appInfo, wallet.address, messageBytes)
                    .onSuccess { response ->
                        logger.info("Solana sign message RPC response: ${response.value})")
                    }.onFailure {
                        logger.error("Error sending Solana sign message RPC request: ${it.message}")
                    }
            }
            .getOrElse { error -> return@signMessage Result.failure(error) }

    }

    override suspend fun signTransaction(
        appInfo: WalletRequest,
        appUserId: String,
        transactionBytes: ByteArray
    ): Result<SignedTransaction> {
        // The wallet is connected before the input is checked, so empty transaction bytes still
        // cause a connection attempt. A connection failure is returned as is, outside the try
        // below.
        val wallet = webViewWalletConnector.connectCurrentUserWallet()
            .getOrElse { error ->
                return@signTransaction Result.failure(error)
            }


        // Anything thrown inside other than cancellation, such as Base64 decoding of a malformed
        // reply, is caught and wrapped in an AuthException carrying the original message.
        try {
            // Validate transaction data
            if (transactionBytes.isEmpty()) {
                return Result.failure(AuthException("Invalid transaction: empty transaction data", false))
            }

            // Sign the transaction message using signMessage RPC
            val rpcResult: Result<RpcResponse> = TransactionBuilder.extractMessage(transactionBytes)
                .fold(
                    onSuccess = { message ->
                        logger.info("Signing transaction message (${message.size} bytes) with signMessage RPC")
                        rpcClient.sendRpc(appInfo, wallet.address, message)
                    },
                    onFailure = { error -> Result.failure(error) }
                )

            // Decode the signature and assemble the signed transaction
            val signedTransactionResult: Result<ByteArray> = rpcResult.fold(
                onSuccess = { response ->
                    val sig = Base64.Default.decode(response.value)
                    TransactionBuilder.extractMessage(transactionBytes).fold(
                        onSuccess = { message ->
                            transactionBuilder.buildSignedTransaction(sig, message, transactionBytes)
                        },
                        onFailure = { error -> Result.failure(error) }
                    )
                },
                onFailure = { error -> Result.failure(error) }
            )

            // The message has been extracted twice from the same bytes, once for the RPC and once
            // for rebuilding. A failure at either step or in the RPC passes through unchanged.
            return signedTransactionResult.map { signedTransactionBytes ->
                val signedTransactionBase64 = Base64.Default.encode(signedTransactionBytes)

                logger.info("Successfully built signed transaction (${signedTransactionBytes.size} bytes)")

                // The caller receives the whole signed transaction Base64-encoded, not just the
                // signature.
                SignedTransaction(signedTransactionBase64)
            }


        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("Unexpected error in signTransaction: ${e.message}")
            return Result.failure(AuthException("Failed to process transaction: ${e.message}"))
        }
    }

}
