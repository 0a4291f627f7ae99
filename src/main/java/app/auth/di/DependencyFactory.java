/*
 * Resolves one of 29 auth, MFA and wallet dependencies from a single factory whose integer index,
 * fixed at construction, picks a switch branch in create(). Some branches look up a shared entry
 * in the component's dependencies store by a string key and cast it to the expected type. For that
 * lookup they pass a nested factory, so the store can build the entry when needed. Other branches
 * construct a fresh MfaTokenRepository, MfaVerifier or SolanaWalletManager directly, wiring
 * sub-dependencies through LazyValue wrappers around further indexed factories. Every nested
 * factory receives the same container and scope, so the whole graph of lookups shares one
 * component and one holder.
 */
package app.auth.di;

import app.function.Factory;
import app.lazy.LazyValue;
import app.logging.Logger;
import app.mfa.MfaTokenRepository;
import app.provider.LazyPair;
import app.runtime.Holder;
import app.runtime.NullChecks;
import app.session.AuthSessionManager;
import app.verify.MfaVerifier;
import wallet.embedded.EmbeddedWalletRepository;
import wallet.embedded.SolanaWalletManager;

/**
 * One class serves many dependency slots, so no per-slot classes are needed. Callers choose the
 * slot only through the index argument; nothing here changes it afterwards.
 */
public final class DependencyFactory implements Factory {
    /**
     * Switch selector for create(). Values 0 to 28 have their own branch, and any other value,
     * including a negative one, falls to the default branch.
     */
    public final int index;
    /**
     * Component that supplies the dependencies store and the storage, API client, time source,
     * config, session and coroutine-scope accessors the branches call.
     */
    public final AppComponent container;
    /**
     * Handed unchanged to every nested factory and provider a branch creates, so lookups triggered
     * later run against the same holder.
     */
    public final Holder scope;

    /**
     * Keeps the references as given and does no null checks. A null container only fails later,
     * when create() reads its dependencies or calls its accessors.
     */
    public DependencyFactory(AppComponent container, Holder scope, int index) {
        this.index = index;
        this.container = container;
        this.scope = scope;
    }

    // Builds or looks up the dependency selected by index.
    @Override
    public final Object create() {
        // Each branch copies the fields into locals and builds only the objects that branch needs.
        // The result type is Object, so callers must cast to whatever type their index yields.
        switch (this.index) {
            case 0: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // The fallback is this same class at index 21, which constructs a new
                // MfaTokenRepository. So case 0 reaches case 21 only through getOrCreate, and the
                // result is cast, so an entry of another type under this key throws
                // ClassCastException.
                MfaTokenRepository repository = (MfaTokenRepository) component.dependencies.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new DependencyFactory(component, holder, 21));
                // A null lookup result fails here with the message "$receiver" instead of being
                // returned. Only the branches that cast to MfaTokenRepository under the
                // RealMfaTokenRepository key, or to MfaVerifier, run this check;
                // AuthSessionManager lookups return whatever the store gives.
                NullChecks.checkNotNull(repository, "$receiver");
                return repository;
            }
            case 1: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // The two LazyValue wrappers hold factories, not built objects, so indexes 14 and
                // 15 of ServiceFactory2 are only evaluated if the verifier reads them.
                return new MfaVerifier(Helpers.Joiner.createLogger(component), new LazyValue(new ServiceFactory2(component, holder, 14)), new LazyValue(new ServiceFactory2(component, holder, 15)));
            }
            case 2: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Same key as case 0 but a different fallback factory. Cases 0, 2, 6, 7, 18 and 25
                // all share this key and differ only in the factory they pass.
                MfaTokenRepository repository = (MfaTokenRepository) component.dependencies.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory2(component, holder, 11));
                NullChecks.checkNotNull(repository, "$receiver");
                return repository;
            }
            case 3: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Index 23 of this class builds a new MfaVerifier, so case 3 is the keyed, shared
                // way to reach what case 23 constructs directly.
                MfaVerifier verifier = (MfaVerifier) component.dependencies.getOrCreate("io.privy.auth.mfa.RealMfaManager", new DependencyFactory(component, holder, 23));
                NullChecks.checkNotNull(verifier, "$receiver");
                return verifier;
            }
            case 4: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // No null check is applied to this lookup. The result is cast to
                // AuthSessionManager and returned as Object.
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(holder, 11));
            }
            case 5: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Argument order is positional: logger, session state, session config, a lazy
                // pair, a lazy value, auth config, a second lazy pair, a repository looked up by
                // key, then the coroutine scope. The repository lookup runs immediately, while the
                // lazy pairs and values stay unevaluated.
                return new SolanaWalletManager(Helpers.Joiner.createLogger(component), component.sessionState(), component.sessionConfig(), new LazyPair(new LazyValue(new ServiceFactory(component, 5)), new LazyValue(new ServiceFactory2(component, holder, 21))), new LazyValue(new ServiceFactory2(component, holder, 22)), component.authConfig(), new LazyPair(new LazyValue(new ServiceFactory(component, 3)), new LazyValue(new ServiceFactory2(component, holder, 23))), (EmbeddedWalletRepository) component.dependencies.getOrCreate("io.privy.wallet.EmbeddedWalletRepository", new ServiceFactory(component, 4)), component.coroutineScope());
            }
            case 6: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                MfaTokenRepository repository = (MfaTokenRepository) component.dependencies.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory2(component, holder, 5));
                NullChecks.checkNotNull(repository, "$receiver");
                return repository;
            }
            case 7: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                MfaTokenRepository repository = (MfaTokenRepository) component.dependencies.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory2(component, holder, 17));
                NullChecks.checkNotNull(repository, "$receiver");
                return repository;
            }
            case 8: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(holder, 3));
            }
            case 9: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                MfaVerifier verifier = (MfaVerifier) component.dependencies.getOrCreate("io.privy.auth.mfa.RealMfaManager", new ServiceFactory2(component, holder, 13));
                NullChecks.checkNotNull(verifier, "$receiver");
                return verifier;
            }
            case 10: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // A new repository on every call, with no keyed sharing. Only the index inside the
                // LazyValue differs between cases 10, 11, 15, 16, 21, 24 and 26, and that index
                // selects which nested factory supplies the lazily read argument.
                return new MfaTokenRepository(component.storage(), component.lazyApiClient(), new LazyValue(new ServiceFactory2(component, holder, 1)), component.timeSource(), new Logger(), component.coroutineScope());
            }
            case 11: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return new MfaTokenRepository(component.storage(), component.lazyApiClient(), new LazyValue(new ServiceFactory2(component, holder, 26)), component.timeSource(), new Logger(), component.coroutineScope());
            }
            case 12: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Same shape as case 1, but the lazy arguments come from ServiceProvider2 indexes
                // 11 and 13 rather than ServiceFactory2.
                return new MfaVerifier(Helpers.Joiner.createLogger(component), new LazyValue(new ServiceProvider2(component, holder, 11)), new LazyValue(new ServiceProvider2(component, holder, 13)));
            }
            case 13: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Cases 4, 8, 13, 17, 19, 20, 28 and default all use this one key. They differ
                // only in the provider class and index passed as fallback.
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder, 10));
            }
            case 14: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Uses the MfaTokenRepository key, not the RealMfaTokenRepository key used
                // elsewhere, so this lookup reads a separate entry. It is returned without a null
                // check.
                return (MfaTokenRepository) component.dependencies.getOrCreate("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(component, holder, 12));
            }
            case 15: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return new MfaTokenRepository(component.storage(), component.lazyApiClient(), new LazyValue(new ServiceProvider3(component, holder, 17)), component.timeSource(), new Logger(), component.coroutineScope());
            }
            case 16: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return new MfaTokenRepository(component.storage(), component.lazyApiClient(), new LazyValue(new ServiceProvider2(component, holder, 10)), component.timeSource(), new Logger(), component.coroutineScope());
            }
            case 17: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(holder, 6));
            }
            case 18: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // The fallback comes from ServiceFactory3, unlike the other branches that use this
                // key.
                MfaTokenRepository repository = (MfaTokenRepository) component.dependencies.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory3(component, holder, 13));
                NullChecks.checkNotNull(repository, "$receiver");
                return repository;
            }
            case 19: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder, 13));
            }
            case 20: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder, 15));
            }
            case 21: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // This is the constructor reached from case 0 through getOrCreate. Its lazy
                // argument comes from ServiceProvider3 at index 1.
                return new MfaTokenRepository(component.storage(), component.lazyApiClient(), new LazyValue(new ServiceProvider3(component, holder, 1)), component.timeSource(), new Logger(), component.coroutineScope());
            }
            case 22: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return new MfaVerifier(Helpers.Joiner.createLogger(component), new LazyValue(new ServiceProvider2(component, holder, 15)), new LazyValue(new ServiceProvider2(component, holder, 16)));
            }
            case 23: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // This is the constructor reached from case 3 through getOrCreate. The verifier's
                // lazy arguments come from ServiceProvider3 at indexes 8 and 9.
                return new MfaVerifier(Helpers.Joiner.createLogger(component), new LazyValue(new ServiceProvider3(component, holder, 8)), new LazyValue(new ServiceProvider3(component, holder, 9)));
            }
            case 24: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return new MfaTokenRepository(component.storage(), component.lazyApiClient(), new LazyValue(new ServiceProvider2(component, holder, 23)), component.timeSource(), new Logger(), component.coroutineScope());
            }
            case 25: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Null-checked like cases 0, 2, 6, 7 and 18, with the fallback taken from
                // ServiceProvider3 at index 18.
                MfaTokenRepository repository = (MfaTokenRepository) component.dependencies.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider3(component, holder, 18));
                NullChecks.checkNotNull(repository, "$receiver");
                return repository;
            }
            case 26: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return new MfaTokenRepository(component.storage(), component.lazyApiClient(), new LazyValue(new ServiceProvider2(component, holder, 18)), component.timeSource(), new Logger(), component.coroutineScope());
            }
            case 27: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // A fresh verifier per call, like cases 1, 12, 22 and 23. Only the nested provider
                // indexes (19 and 20) differ.
                return new MfaVerifier(Helpers.Joiner.createLogger(component), new LazyValue(new ServiceProvider2(component, holder, 19)), new LazyValue(new ServiceProvider2(component, holder, 20)));
            }
            case 28: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(holder, 9));
            }
            default: {
                AppComponent component = this.container;
                Holder holder = this.scope;
                // Reached by index 29 or any other unlisted value, so an out-of-range index never
                // throws here. It silently yields this AuthSessionManager lookup instead.
                return (AuthSessionManager) component.dependencies.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder, 6));
            }
        }
    }
}
