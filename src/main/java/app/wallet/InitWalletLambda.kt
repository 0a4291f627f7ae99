/*
 * Feeds every auth state into an AuthStateCollector, cancelling the handling of a state as soon as
 * a newer one arrives.
 */
package app.wallet

import kotlinx.coroutines.flow.collectLatest

class InitWalletLambda(private val manager: WalletConnectionManager) {
    suspend operator fun invoke() {
        manager.authProvider.stateFlow.collectLatest(AuthStateCollector(manager))
    }
}
