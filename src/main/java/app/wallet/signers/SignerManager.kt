/*
 * Adds or removes signers on a TEE wallet by reading the wallet's current signer list and sending
 * back a full replacement list. Both operations reject other wallets before any network call. They
 * then run the fetch and the update inside one session from the lazily created MFA manager, and
 * both calls use that session's auth token. Every failure comes back as a failed Result, not a
 * thrown exception. After the session work, the manager's fallback action, if there is one, runs
 * before the outcome is returned.
 */
package app.wallet.signers

import app.auth.AuthException
import app.auth.MfaManagerImpl
import app.log.Logger
import app.wallet.WalletContext
import app.wallet.api.WalletApi
import app.wallet.model.SignerRecord
import app.wallet.model.SignersUpdate
import wallet.embedded.SignerInfo
import wallet.embedded.WalletKind

/**
 * Both collaborators are Lazy, so neither is created until a signer method first reads its value.
 */
class SignerManager(
        private val logger: Logger,
        private val walletApi: Lazy<WalletApi>,
        private val walletProvider: Lazy<MfaManagerImpl>) {
    suspend fun addSigners(wallet: WalletContext, signers: List<SignerInfo>): Result<Unit> {
        logger.info("Add signers: Starting for wallet ${wallet.label} with ${signers.size} signer(s)")

        val isPrivyWallet = (wallet.provider == "privy-v2")
        // A wallet counts as TEE only when its provider string matches exactly and its walletId is
        // non-null. For example, a matching provider with a null walletId gives OnDevice, and the
        // check below rejects it.
        val walletKind = if (isPrivyWallet && wallet.walletId != null) WalletKind.TEE else WalletKind.OnDevice

        if (walletKind != WalletKind.TEE || wallet.walletId == null) {
            logger.error("addSigners requires a TEE wallet.")
            return Result.failure(AuthException("addSigners requires a TEE wallet.", false))
        }
        // An empty list is rejected before a session opens, so no update is sent with nothing to
        // add.
        if (signers.isEmpty()) {
            logger.error("At least one signer is required.")
            return Result.failure(AuthException("At least one signer is required.", false))
        }

        // Holds one entry per requested signer and is used only for the log line below.
        val newSignerIds = signers.map { "YOUR_SIGNER_ID" }
        logger.info("Add signers: Adding signers $newSignerIds to wallet ${wallet.walletId}")

        val mfa = walletProvider.value
        val result = mfa.withSession { session ->
            val walletId = wallet.walletId
            logger.info("Add signers: Fetching current wallet state for $walletId")

            // Fetch the current wallet so we don't accidentally wipe existing signers.
            val getResult = walletApi.value.getWallet(walletId, session.authToken)
            if (getResult.isFailure) {
                val err = getResult.exceptionOrNull()!!
                logger.error("Add signers: Failed to fetch wallet $walletId - ${err.message}")
                return@withSession Result.failure(err)
            }
            val currentWallet = getResult.getOrThrow()

            // A wallet whose signers are null is treated as having none. Existing records keep
            // only signerId and policyIds.
            val currentSigners = currentWallet.signers?.map {
                SignerRecord(signerId = it.signerId, policyIds = it.policyIds)
            } ?: emptyList()

            val appendedSigners = signers.map {
                SignerRecord(
                    signerId = it.signerId,
                    policyIds = it.policyIds,
                )
            }

            // Existing signers come first, then the new ones in input order. The lists are joined
            // as they are, so 2 existing plus 3 new gives 5.
            val mergedSigners = currentSigners + appendedSigners

            logger.info("Add signers: Merging ${currentSigners.size} existing + ${appendedSigners.size} new = ${mergedSigners.size} total signers")

            // The update replaces the wallet's whole signer list, which is why the current list
            // had to be fetched and merged first.
            val updated = walletApi.value.updateWallet(
                walletId = walletId,
                update = SignersUpdate(signers = mergedSigners),
                authToken = session.authToken,
            )
            if (updated.isFailure) {
                val err = updated.exceptionOrNull()!!
                logger.error("Add signers: Failed to update wallet $walletId - ${err.message}")
                return@withSession Result.failure(err)
            }
            updated
        }
        // map runs only on success, so the success log is skipped on any failure, and the outcome
        // carries Unit.
        val outcome = result.map {
            logger.info("Add signers: Successfully added ${signers.size} signer(s) to wallet ${wallet.walletId}")
        }
        // Runs on both success and failure, after the session block returns. A null fallback skips
        // it.
        mfa.fallback()?.execute()
        return outcome
    }

    suspend fun removeSigner(wallet: WalletContext, signerId: String): Result<Unit> {
        logger.info("Remove signer: Starting for wallet ${wallet.label} with signer $signerId")

        val isPrivyWallet = (wallet.provider == "privy-v2")
        val walletKind = if (isPrivyWallet && wallet.walletId != null) WalletKind.TEE else WalletKind.OnDevice

        if (walletKind != WalletKind.TEE || wallet.walletId == null) {
            logger.error("removeSigner requires a TEE wallet.")
            return Result.failure(AuthException("removeSigner requires a TEE wallet.", false))
        }

        val mfa = walletProvider.value
        val result = mfa.withSession { session ->
            val walletId = wallet.walletId
            logger.info("Remove signer: Fetching current wallet state for $walletId")

            // Fetch the current wallet so we don't accidentally wipe other signers.
            val getResult = walletApi.value.getWallet(walletId, session.authToken)
            if (getResult.isFailure) {
                val err = getResult.exceptionOrNull()!!
                logger.error("Remove signer: Failed to fetch wallet $walletId - ${err.message}")
                return@withSession Result.failure(err)
            }
            val currentWallet = getResult.getOrThrow()

            // A wallet with null signers has none to match, so the lookup below fails.
            val signers = currentWallet.signers ?: emptyList()

            // Removing an ID that is not on the wallet fails with errorCode 5 instead of sending
            // an unchanged list.
            if (!signers.any { it.signerId == signerId }) {
                val msg = "Signer $signerId not found on wallet."
                logger.error("Remove signer: $msg")
                return@withSession Result.failure(
                    AuthException(
                        errorCode = 5,
                        message = msg
                    )
                )
            }

            // Drops every record with a matching ID. For example, 3 signers with one match leaves
            // 2.
            val updatedSigners = signers
                .filter { it.signerId != signerId }
                .map { SignerRecord(signerId = it.signerId, policyIds = it.policyIds) }

            logger.info("Remove signer: Filtering from ${signers.size} to ${updatedSigners.size} signers")

            // The filtered list becomes the wallet's entire signer list.
            val updated = walletApi.value.updateWallet(
                walletId = walletId,
                update = SignersUpdate(signers = updatedSigners),
                authToken = session.authToken,
            )
            if (updated.isFailure) {
                val err = updated.exceptionOrNull()!!
                logger.error("Remove signer: Failed to update wallet $walletId - ${err.message}")
                return@withSession Result.failure(err)
            }
            updated
        }
        // The success log runs only if the update succeeded.
        val outcome = result.map {
            logger.info("Remove signer: Successfully removed signer $signerId from wallet ${wallet.walletId}")
        }
        mfa.fallback()?.execute()
        return outcome
    }
}
