/*
 * Turns one argument into a wallet route object through f(), with kind picking the branch. Kind 1
 * takes the AuthSessionManager and assembles a FallbackResult whose Mapper wraps a kind 2 factory.
 * Kind 2, which has no case, runs default: it builds a WalletContext for a WalletRequest and
 * embeds a kind 0 factory. Kind 0 turns a WalletRequest into a WalletRequestHandler. All branches
 * share the AppComponent and the I2.o_2 holder and pass the holder on to the ProviderFactory,
 * SwitchingProvider and ActionClick objects they create.
 */
package app.auth.di;

import auth.FallbackResult;

import app.session.AuthSessionManager;

import logging.Logger;

import mapping.Mapper;

import container.DependencyContainer;

import handlers.WalletContext;
import handlers.WalletRequestHandler;

import wallet.embedded.SolanaWalletManager;
import wallet.embedded.WalletRequest;
import wallet.migration.WalletMigration;

import app.wallet.signers.SignerManager;

/** Builds the wallet routes that need the internal auth manager from the holder. */
public final class WalletRouteFactory implements H2.l_2 {
    public final int kind;
    public final AppComponent component;
    /**
     * This is the I2.o_2 holder that ServiceFactory code 12 fills with the AuthSessionManager; it
     * is forwarded unchanged to every nested factory.
     */
    public final I2.o_2 walletContext;

    /**
     * Stores the holder without reading it, so the factory can exist before the holder is filled,
     * as it does in ServiceFactory code 12.
     */
    public WalletRouteFactory(AppComponent appComponent, I2.o_2 holder, int i) {
        this.kind = i;
        this.component = appComponent;
        this.walletContext = holder;
    }

    /**
     * obj must match the kind: a WalletRequest for kind 0 and default, an AuthSessionManager for
     * kind 1. Any other type fails at the cast with ClassCastException.
     */
    @Override
    public final Object f(Object obj) {
        AppComponent appComponent = this.component;
        switch (this.kind) {
            case 0:
                WalletRequest request = (WalletRequest) obj;
                I2.i_2.e(request, "arg0__");
                I2.o_2 walletContext = this.walletContext;
                AppComponent appComponent2 = this.component;
                DependencyContainer dependencyContainer = appComponent.container;
                // Resolves the same key as kind 1 but supplies ActionClick code 5 as the builder,
                // where kind 1 supplies ProviderFactory code 11.
                Object resolve = dependencyContainer.resolve("io.privy.wallet.EmbeddedWalletManager", new ActionClick(appComponent2, walletContext, 5));
                return new WalletRequestHandler(request, (SolanaWalletManager) resolve, new Logger());
            case 1:
                AuthSessionManager authSessionManager = (AuthSessionManager) obj;
                I2.i_2.e(authSessionManager, "arg0");
                Logger logger = new Logger(0);
                I2.o_2 holder = this.walletContext;
                // Kind 2 has no case of its own, so this factory runs the default branch when
                // invoked.
                WalletRouteFactory walletRouteFactory = new WalletRouteFactory(appComponent, holder, 2);
                Mapper mapper = new Mapper(12, walletRouteFactory);
                ProviderFactory providerFactory = new ProviderFactory(appComponent, holder, 11);
                Object resolve2 = appComponent.container.resolve("io.privy.wallet.EmbeddedWalletManager", providerFactory);
                SolanaWalletManager solanaWalletManager = (SolanaWalletManager) resolve2;
                WalletMigration walletMigration = new WalletMigration(appComponent.sessionManager(), new Logger(), appComponent.sessionStateManager(), appComponent.iframeBridge, appComponent.walletConnectionManager(), appComponent.logger());
                Logger logger2 = new Logger();
                t2.k_2 lazy = new t2.k_2(new ProviderFactory(appComponent, holder, 12));
                t2.k_2 lazy2 = new t2.k_2(new ProviderFactory(appComponent, holder, 13));
                // ServiceFactory has no case 25, so this wrapper's factory produces new
                // JsonCodec(1).
                t2.k_2 lazy3 = new t2.k_2(new ServiceFactory(appComponent, 25));
                t2.k_2 lazy4 = new t2.k_2(new ProviderFactory(appComponent, holder, 14));
                return new FallbackResult(authSessionManager, logger, mapper, solanaWalletManager, walletMigration, logger2, lazy, lazy2, lazy3, lazy4);
            default:
                WalletRequest request2 = (WalletRequest) obj;
                I2.i_2.e(request2, "arg0_");
                I2.o_2 holder2 = this.walletContext;
                // Kind 0 means the WalletContext carries a factory that turns requests into
                // WalletRequestHandler objects.
                WalletRouteFactory factory = new WalletRouteFactory(appComponent, holder2, 0);
                SwitchingProvider switchingProvider = new SwitchingProvider(appComponent, holder2, 23);
                t2.k_2 lazy5 = new t2.k_2(switchingProvider);
                SwitchingProvider switchingProvider2 = new SwitchingProvider(appComponent, holder2, 24);
                t2.k_2 lazy6 = new t2.k_2(switchingProvider2);
                // Both SwitchingProvider codes, 23 and 24, share the holder and are wrapped in
                // t2.k_2 rather than built here.
                SignerManager signerManager = new SignerManager(new Logger(), lazy5, lazy6);
                // The result of this membership check is not used.
                u2.i_2.b0(new String[]{"PLACEHOLDER_APP_ID_1", "PLACEHOLDER_APP_ID_2"}).contains("PLACEHOLDER_APP_ID");
                Logger logger3 = new Logger(0);
                appComponent.logger();
                u2.i_2.b0(new String[]{"PLACEHOLDER_APP_ID_1", "PLACEHOLDER_APP_ID_2"}).contains("PLACEHOLDER_APP_ID");
                Logger logger4 = new Logger(0);
                // The two Logger(0) objects are separate instances; the logger() call made between
                // the two membership checks has its result discarded.
                return new WalletContext(request2, factory, signerManager, logger3, logger4);
        }
    }
}
