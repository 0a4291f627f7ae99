/*
 * When the current auth state holds a session whose user has an embedded wallet, asks the manager
 * to resolve that wallet's address and discards the Result; in any other state it does nothing.
 */
package app.wallet

import app.session.Authenticated
import app.util.findEmbeddedWallet
import kotlinx.coroutines.CoroutineScope

class ConnectOnLoginLambda(private val manager: WalletConnectionManager) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val authState = manager.authProvider.stateFlow.value
        if (authState is Authenticated) {
            val walletInfo = findEmbeddedWallet(authState.session.user.id)
            if (walletInfo != null) {
                manager.resolveAddress(authState.session, walletInfo)
            }
        }
    }
}
