/*
 * Builds authentication, MFA and wallet objects for dependency wiring, choosing the branch by an
 * integer kind that is set once at construction. Each call to create either builds a fresh object
 * graph from the AppComponent's services or asks the component's DependencyContainer to resolve a
 * string key, handing it a nested factory that shares the same AppComponent and holder. Several
 * branches wrap a new ProviderFactory, SwitchingProvider, RepositoryFactory or ServiceFactory in a
 * Lazy, so one branch can lead into another only when that Lazy is used. The shared Ref.ObjectRef
 * holder must hold an AuthSessionManager before any branch that reads it runs; otherwise create
 * fails at the first read.
 */
package app.auth.di;

import analytics.ClientAnalyticsIdRepository;
import api.AppIdProvider;
import api.AuthApi;
import app.auth.JsonCodec;
import app.auth.session.AuthConfig;
import app.config.SessionManager;
import app.mfa.MfaTokenRepository;
import app.session.AuthSessionManager;
import app.session.SessionStateManager;
import app.verify.MfaVerifier;
import app.wallet.WalletConnectionManager;
import config.ConfigProvider;
import events.EventLogger;
import inject.DependencyContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import lazy.Lazy;
import log.Logger;
import mfa.Callback;
import mfa.MfaManagerImpl;
import pairs.LazyPair;
import plugin.PluginRegistration;
import provider.Factory;
import response.ResponseKt;
import storage.SecureStorage;
import support.Helpers;
import util.Strings;
import wallet.embedded.EmbeddedWalletRepository;
import wallet.embedded.SolanaWalletManager;
import wallet.remote.WalletApi;

/**
 * Creates one of the auth, MFA and wallet objects; {@code kind} selects which one.
 */
public final class ProviderFactory
implements Factory {
    /**
     * Source of every shared service, logger and the DependencyContainer used below; the same
     * instance is passed to each nested factory, so all of them draw on one component.
     */
    public final AppComponent component;
    /**
     * Shared mutable cell whose element is read as the AuthSessionManager. The reference is passed
     * unchanged to nested factories and providers, so they all see the same element once it is
     * assigned elsewhere. Branches 12, 13 and 14 read it and fail while it is still null. Branches
     * 4 to 8 only pass the holder along.
     */
    public final Ref.ObjectRef context;
    /**
     * Branch selector for create. Values 0 to 14 have their own cases, and any other value,
     * including negatives, falls to the default branch that builds an MfaTokenRepository.
     */
    public final int kind;

    /**
     * Stores the three values as given, with no checks. A null appComponent or holder only shows
     * up later, when create dereferences it.
     */
    public ProviderFactory(AppComponent appComponent, Ref.ObjectRef holder, int n) {
        this.kind = n;
        this.component = appComponent;
        this.context = holder;
    }

    @Override
    public final Object create() {
        switch (this.kind) {
            // Builds the same MFA manager graph as case 13, using SwitchingProvider kinds 17, 19,
            // 20, 21 and 22 in place of 13 to 16. It then combines the result with the auth API
            // and a JsonCodec into a WalletApi, and finally returns a new EventLogger(0). Every
            // holder read below repeats the same null check, so a missing auth manager fails at
            // the first read, before any MFA object exists.
            case 14: {
                AppComponent appComponent = this.component;
                // Fetched first and checked against null only at the end of this branch, so a null
                // session manager fails after all other construction has run.
                SessionManager sessionManager = appComponent.sessionManager();
                Ref.ObjectRef holder = this.context;
                SwitchingProvider switchingProvider = new SwitchingProvider(appComponent, holder, 17);
                new Lazy(switchingProvider);
                AuthApi authApi = appComponent.authApi();
                PluginRegistration pluginRegistration = appComponent.pluginRegistration();
                SessionStateManager sessionStateManager = appComponent.sessionStateManager();
                // internalAuthManager is assigned later; reading it while still unset fails
                Object value = holder.element;
                // Intrinsics.throwUninitializedPropertyAccessException always throws, so the throw
                // null after it is never reached. It only ends the branch for Java's flow
                // analysis, which lets the cast below be seen as reached only with a non-null
                // value.
                if (value == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager = (AuthSessionManager) value;
                ClientAnalyticsIdRepository clientAnalyticsIdRepository = appComponent.clientAnalyticsIdRepository();
                EventLogger eventLogger = new EventLogger();
                SwitchingProvider switchingProvider2 = new SwitchingProvider(appComponent, holder, 19);
                DependencyContainer container = appComponent.container;
                // The token repository comes from the container under its interface key, with
                // SwitchingProvider kind 19 as the provider. It is the fifth argument of
                // MfaManagerImpl.
                MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", switchingProvider2);
                appComponent.configProvider();
                Object value2 = holder.element;
                if (value2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager2 = (AuthSessionManager) value2;
                Strings.setOf(new String[]{"LISTED_APP_ID_PLACEHOLDER_1", "LISTED_APP_ID_PLACEHOLDER_2"})
                        .contains("APP_ID_PLACEHOLDER");
                Logger logger23 = new Logger(23);
                ConfigProvider configProvider = appComponent.configProvider();
                Object value3 = holder.element;
                if (value3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager3 = (AuthSessionManager) value3;
                EventLogger eventLogger2 = new EventLogger();
                // Three-argument ConfigProvider that joins the component's config, the auth
                // manager and a fresh EventLogger. It goes into MfaManagerImpl as its seventh
                // argument.
                ConfigProvider managerConfigProvider = new ConfigProvider(configProvider, authSessionManager3, eventLogger2);
                Object value4 = holder.element;
                if (value4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager4 = (AuthSessionManager) value4;
                Logger appLogger = appComponent.appLogger;
                // Combines the current auth manager with the component's app logger. It is the
                // eighth MfaManagerImpl argument.
                Logger managerLogger = new Logger(authSessionManager4, appLogger);
                appComponent.configProvider();
                Object value5 = holder.element;
                if (value5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager5 = (AuthSessionManager) value5;
                Strings.setOf(new String[]{"LISTED_APP_ID_PLACEHOLDER_1", "LISTED_APP_ID_PLACEHOLDER_2"})
                        .contains("APP_ID_PLACEHOLDER");
                Logger logger20 = new Logger(20);
                appComponent.configProvider();
                Object value6 = holder.element;
                if (value6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager6 = (AuthSessionManager) value6;
                Strings.setOf(new String[]{"LISTED_APP_ID_PLACEHOLDER_1", "LISTED_APP_ID_PLACEHOLDER_2"})
                        .contains("APP_ID_PLACEHOLDER");
                Logger logger21 = new Logger(21);
                ConfigProvider configProvider2 = appComponent.configProvider();
                Object value7 = holder.element;
                if (value7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager7 = (AuthSessionManager) value7;
                EventLogger eventLogger3 = new EventLogger();
                EventLogger sessionLogger = appComponent.sessionLogger;
                EventLogger authLogger = appComponent.authLogger;
                // Joins the component's session and auth EventLoggers with config, the auth
                // manager and a fresh EventLogger. It is passed as the eleventh MfaManagerImpl
                // argument.
                Logger sessionAuthLogger = new Logger(sessionLogger, authLogger, configProvider2, authSessionManager7, eventLogger3);
                ConfigProvider configProvider3 = appComponent.configProvider();
                Object value8 = holder.element;
                if (value8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager8 = (AuthSessionManager) value8;
                EventLogger eventLogger4 = new EventLogger();
                SwitchingProvider switchingProvider3 = new SwitchingProvider(appComponent, holder, 20);
                // SwitchingProvider kind 20, wrapped in a Lazy and passed into repositoryLogger
                // rather than created here.
                Lazy lazy = new Lazy(switchingProvider3);
                // A second resolve of the same token repository key, this time with provider kind
                // 21. It feeds repositoryLogger, not the MfaManagerImpl argument resolved earlier.
                MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 21));
                EventLogger fallbackLogger = appComponent.fallbackLogger;
                Logger repositoryLogger = new Logger(configProvider3, authSessionManager8, fallbackLogger, eventLogger4, lazy, tokenRepository2);
                PluginRegistration pluginRegistration2 = appComponent.pluginRegistration();
                // Thirteen positional arguments: the state manager, auth manager, analytics id
                // repository, event logger and token repository come first, then the loggers and
                // config providers built above, then a fresh plugin registration lookup. Several
                // have the same static type, so reordering them still compiles.
                MfaManagerImpl mfaManager = new MfaManagerImpl(sessionStateManager, authSessionManager, clientAnalyticsIdRepository, eventLogger, tokenRepository, logger23, managerConfigProvider, managerLogger, logger20, logger21, sessionAuthLogger, repositoryLogger, pluginRegistration2);
                // The verifier is resolved under its own key with provider kind 22.
                // checkNotNullParameter makes a null result fail here instead of inside
                // ConfigProvider.
                MfaVerifier mfaVerifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", new SwitchingProvider(appComponent, holder, 22));
                Intrinsics.checkNotNullParameter(mfaVerifier, "$receiver");
                EventLogger eventLogger5 = new EventLogger();
                // Five-argument ConfigProvider joining the plugin registration from the start of
                // the branch, the new MFA manager and the verifier. Case 13 returns the same kind
                // of object.
                ConfigProvider mfaConfigProvider = new ConfigProvider(pluginRegistration, mfaManager, mfaVerifier, eventLogger5, 12);
                JsonCodec jsonCodec = new JsonCodec(1);
                AppIdProvider appIdProvider = appComponent.appIdProvider;
                // WalletApi gets the auth API, the MFA config provider, a literal app id, the
                // component's AppIdProvider and a JsonCodec(1). It is not stored.
                new WalletApi(authApi, mfaConfigProvider, "APP_ID_PLACEHOLDER", appIdProvider, jsonCodec);
                appComponent.logger();
                new EventLogger();
                Intrinsics.checkNotNullParameter(sessionManager, "appConfigRepository");
                // The value handed to the caller is this new EventLogger(0), not the WalletApi or
                // the MFA objects built above.
                return new EventLogger(0);
            }
            // Builds the MFA manager graph and returns it as a ConfigProvider. The nested
            // providers are SwitchingProvider kinds 13 for the first token repository, 14 as a
            // Lazy, 15 for the second token repository and 16 for the verifier.
            case 13: {
                AppComponent appComponent = this.component;
                PluginRegistration pluginRegistration = appComponent.pluginRegistration();
                SessionStateManager sessionStateManager = appComponent.sessionStateManager();
                Ref.ObjectRef holder = this.context;
                // internalAuthManager is assigned later; reading it while still unset fails
                Object value = holder.element;
                if (value == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager = (AuthSessionManager) value;
                ClientAnalyticsIdRepository clientAnalyticsIdRepository = appComponent.clientAnalyticsIdRepository();
                EventLogger eventLogger = new EventLogger();
                // This kind 13 selects a SwitchingProvider, a separate class, so the number does
                // not point back to this ProviderFactory branch.
                SwitchingProvider switchingProvider = new SwitchingProvider(appComponent, holder, 13);
                DependencyContainer container = appComponent.container;
                // Container lookup under the token repository key. The result is the fifth
                // MfaManagerImpl argument.
                MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", switchingProvider);
                appComponent.configProvider();
                Object value2 = holder.element;
                if (value2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager2 = (AuthSessionManager) value2;
                Strings.setOf(new String[]{"LISTED_APP_ID_PLACEHOLDER_1", "LISTED_APP_ID_PLACEHOLDER_2"})
                        .contains("APP_ID_PLACEHOLDER");
                Logger logger23 = new Logger(23);
                ConfigProvider configProvider = appComponent.configProvider();
                Object value3 = holder.element;
                if (value3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager3 = (AuthSessionManager) value3;
                EventLogger eventLogger2 = new EventLogger();
                ConfigProvider managerConfigProvider = new ConfigProvider(configProvider, authSessionManager3, eventLogger2);
                Object value4 = holder.element;
                if (value4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager4 = (AuthSessionManager) value4;
                Logger appLogger = appComponent.appLogger;
                Logger managerLogger = new Logger(authSessionManager4, appLogger);
                appComponent.configProvider();
                Object value5 = holder.element;
                if (value5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager5 = (AuthSessionManager) value5;
                Strings.setOf(new String[]{"LISTED_APP_ID_PLACEHOLDER_1", "LISTED_APP_ID_PLACEHOLDER_2"})
                        .contains("APP_ID_PLACEHOLDER");
                Logger logger20 = new Logger(20);
                appComponent.configProvider();
                Object value6 = holder.element;
                if (value6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager6 = (AuthSessionManager) value6;
                Strings.setOf(new String[]{"LISTED_APP_ID_PLACEHOLDER_1", "LISTED_APP_ID_PLACEHOLDER_2"})
                        .contains("APP_ID_PLACEHOLDER");
                Logger logger21 = new Logger(21);
                ConfigProvider configProvider2 = appComponent.configProvider();
                Object value7 = holder.element;
                if (value7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager7 = (AuthSessionManager) value7;
                EventLogger eventLogger3 = new EventLogger();
                EventLogger sessionLogger = appComponent.sessionLogger;
                EventLogger authLogger = appComponent.authLogger;
                Logger sessionAuthLogger = new Logger(sessionLogger, authLogger, configProvider2, authSessionManager7, eventLogger3);
                ConfigProvider configProvider3 = appComponent.configProvider();
                Object value8 = holder.element;
                if (value8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager8 = (AuthSessionManager) value8;
                EventLogger eventLogger4 = new EventLogger();
                SwitchingProvider switchingProvider2 = new SwitchingProvider(appComponent, holder, 14);
                // Lazy over SwitchingProvider kind 14, given to repositoryLogger together with a
                // token repository resolved through kind 15.
                Lazy lazy = new Lazy(switchingProvider2);
                MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 15));
                EventLogger fallbackLogger = appComponent.fallbackLogger;
                Logger repositoryLogger = new Logger(configProvider3, authSessionManager8, fallbackLogger, eventLogger4, lazy, tokenRepository2);
                PluginRegistration pluginRegistration2 = appComponent.pluginRegistration();
                // Same argument order as in case 14. A change to MfaManagerImpl's constructor must
                // be mirrored in both branches.
                MfaManagerImpl mfaManager = new MfaManagerImpl(sessionStateManager, authSessionManager, clientAnalyticsIdRepository, eventLogger, tokenRepository, logger23, managerConfigProvider, managerLogger, logger20, logger21, sessionAuthLogger, repositoryLogger, pluginRegistration2);
                // Resolved after the manager is built, so a failure in the manager graph stops the
                // branch before the verifier lookup runs.
                MfaVerifier mfaVerifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", new SwitchingProvider(appComponent, holder, 16));
                Intrinsics.checkNotNullParameter(mfaVerifier, "$receiver");
                EventLogger eventLogger5 = new EventLogger();
                // Returns the combination of the first plugin registration, the manager and the
                // verifier, each with its own fresh EventLogger.
                return new ConfigProvider(pluginRegistration, mfaManager, mfaVerifier, eventLogger5, 12);
            }
            // Repeats one pattern nine times: read and null-check the holder, touch authApi,
            // resolve the token repository key through a new SwitchingProvider, call prepare, then
            // check the result against null. The SwitchingProvider kinds are 3, 8, 9, 10, 11, 12,
            // 4, 5 and 6, in that order. The branch returns a new Logger(8).
            case 12: {
                Ref.ObjectRef holder = this.context;
                Object value = holder.element;
                if (value == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager = (AuthSessionManager) value;
                AppComponent appComponent = this.component;
                appComponent.authApi();
                // Kind 3 is used for the first lookup. Each later lookup builds its own
                // SwitchingProvider with a different kind, so the container receives nine distinct
                // provider objects for the same key.
                SwitchingProvider switchingProvider = new SwitchingProvider(appComponent, holder, 3);
                DependencyContainer container = appComponent.container;
                MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", switchingProvider);
                appComponent.pluginRegistration();
                // Runs after the resolve and before the null check, so it takes place even when
                // the lookup returned null.
                appComponent.prepare();
                // A null repository fails here with the parameter name mfaTokenRepository, before
                // the holder is read again.
                Intrinsics.checkNotNullParameter(tokenRepository, "mfaTokenRepository");
                Object value2 = holder.element;
                if (value2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager2 = (AuthSessionManager) value2;
                appComponent.authApi();
                MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 8));
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository2, "mfaTokenRepository");
                Object value3 = holder.element;
                if (value3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager3 = (AuthSessionManager) value3;
                appComponent.authApi();
                MfaTokenRepository tokenRepository3 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 9));
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository3, "mfaTokenRepository");
                Object value4 = holder.element;
                if (value4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager4 = (AuthSessionManager) value4;
                appComponent.authApi();
                MfaTokenRepository tokenRepository4 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 10));
                appComponent.pluginRegistration();
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository4, "mfaTokenRepository");
                Object value5 = holder.element;
                if (value5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager5 = (AuthSessionManager) value5;
                appComponent.authApi();
                MfaTokenRepository tokenRepository5 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 11));
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository5, "mfaTokenRepository");
                Object value6 = holder.element;
                if (value6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager6 = (AuthSessionManager) value6;
                appComponent.authApi();
                MfaTokenRepository tokenRepository6 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 12));
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository6, "mfaTokenRepository");
                Object value7 = holder.element;
                if (value7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager7 = (AuthSessionManager) value7;
                appComponent.authApi();
                MfaTokenRepository tokenRepository7 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 4));
                appComponent.pluginRegistration();
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository7, "mfaTokenRepository");
                Object value8 = holder.element;
                if (value8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager8 = (AuthSessionManager) value8;
                appComponent.authApi();
                MfaTokenRepository tokenRepository8 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 5));
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository8, "mfaTokenRepository");
                // Dispatched once, after the eighth lookup and before the ninth. If any earlier
                // check fails, it never runs.
                ResponseKt.dispatch(new Callback(5));
                Object value9 = holder.element;
                if (value9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
                    throw null;
                }
                AuthSessionManager authSessionManager9 = (AuthSessionManager) value9;
                appComponent.authApi();
                MfaTokenRepository tokenRepository9 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, holder, 6));
                appComponent.prepare();
                Intrinsics.checkNotNullParameter(tokenRepository9, "mfaTokenRepository");
                // The resolved repositories and auth manager reads are not part of the result.
                // Callers get only this Logger(8).
                return new Logger(8);
            }
            // Assembles a SolanaWalletManager from component services and from lazily wrapped
            // factories. Neither this class nor the holder is read directly in this branch.
            case 11: {
                AppComponent appComponent = this.component;
                EventLogger eventLogger = Helpers.createLogger(appComponent);
                SessionStateManager sessionStateManager = appComponent.sessionStateManager();
                WalletConnectionManager walletConnectionManager = appComponent.walletConnectionManager();
                ServiceFactory serviceFactory = new ServiceFactory(appComponent, 5);
                // ServiceFactory kind 5 and SwitchingProvider kind 0, each wrapped in a Lazy, are
                // grouped into the first LazyPair.
                Lazy lazy = new Lazy(serviceFactory);
                Ref.ObjectRef holder = this.context;
                SwitchingProvider switchingProvider = new SwitchingProvider(appComponent, holder, 0);
                Lazy lazy2 = new Lazy(switchingProvider);
                LazyPair lazyPair = new LazyPair(lazy, lazy2);
                SwitchingProvider switchingProvider2 = new SwitchingProvider(appComponent, holder, 1);
                // A lone Lazy over SwitchingProvider kind 1, passed as the fifth constructor
                // argument.
                Lazy lazy3 = new Lazy(switchingProvider2);
                SessionManager sessionManager = appComponent.sessionManager();
                ServiceFactory serviceFactory2 = new ServiceFactory(appComponent, 3);
                Lazy lazy4 = new Lazy(serviceFactory2);
                SwitchingProvider switchingProvider3 = new SwitchingProvider(appComponent, holder, 2);
                Lazy lazy5 = new Lazy(switchingProvider3);
                // Second LazyPair, made from ServiceFactory kind 3 and SwitchingProvider kind 2.
                // It is the seventh constructor argument.
                LazyPair lazyPair2 = new LazyPair(lazy4, lazy5);
                ServiceFactory serviceFactory3 = new ServiceFactory(appComponent, 4);
                // The embedded wallet repository is resolved under its key with ServiceFactory
                // kind 4 as the provider.
                EmbeddedWalletRepository walletRepository = (EmbeddedWalletRepository) appComponent.container.resolve("io.privy.wallet.EmbeddedWalletRepository", serviceFactory3);
                Logger logger = appComponent.logger();
                // Arguments follow the order of their creation above, with the component logger
                // last. The two LazyPair values share a type, so swapping them would still
                // compile.
                return new SolanaWalletManager(eventLogger, sessionStateManager, walletConnectionManager, lazyPair, lazy3, sessionManager, lazyPair2, walletRepository, logger);
            }
            // Builds a token repository directly rather than through the container. The third
            // argument is a Lazy over RepositoryFactory kind 20, sharing the same holder.
            case 10: {
                AppComponent appComponent = this.component;
                AuthConfig authConfig = appComponent.authConfig();
                Lazy dataStore = appComponent.dataStoreLazy();
                Ref.ObjectRef holder = this.context;
                RepositoryFactory repositoryFactory = new RepositoryFactory(appComponent, holder, 20);
                Lazy lazy = new Lazy(repositoryFactory);
                SecureStorage secureStorage = appComponent.secureStorage();
                EventLogger eventLogger = new EventLogger();
                Logger logger = appComponent.logger();
                // Same six-argument form as cases 1 to 3 and default; only the factory inside the
                // Lazy differs.
                return new MfaTokenRepository(authConfig, dataStore, lazy, secureStorage, eventLogger, logger);
            }
            // Resolves under the concrete repository key, not the interface key used elsewhere,
            // with RepositoryFactory kind 22 as the provider.
            case 9: {
                AppComponent appComponent = this.component;
                DependencyContainer container = appComponent.container;
                Ref.ObjectRef holder = this.context;
                MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new RepositoryFactory(appComponent, holder, 22));
                // A null result from the container fails here instead of being handed to the
                // caller.
                Intrinsics.checkNotNullParameter(tokenRepository, "$receiver");
                return tokenRepository;
            }
            // Cases 4 to 8 each resolve the internal auth manager key with an
            // InternalAuthManagerProvider over the shared holder, differing only in the provider
            // kind (23, 21, 22, 20 or 19). They never read holder.element themselves, so they do
            // not fail with the uninitialized-property error here.
            case 8: {
                DependencyContainer container = this.component.container;
                Ref.ObjectRef holder = this.context;
                return (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(holder, 23));
            }
            case 7: {
                DependencyContainer container = this.component.container;
                Ref.ObjectRef holder = this.context;
                // Case 7 is reached through the Lazy built in case 3, so a repository from kind 3
                // gets its auth manager through provider kind 21.
                return (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(holder, 21));
            }
            case 6: {
                DependencyContainer container = this.component.container;
                Ref.ObjectRef holder = this.context;
                return (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(holder, 22));
            }
            case 5: {
                DependencyContainer container = this.component.container;
                Ref.ObjectRef holder = this.context;
                return (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(holder, 20));
            }
            case 4: {
                DependencyContainer container = this.component.container;
                Ref.ObjectRef holder = this.context;
                return (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(holder, 19));
            }
            // Cases 1, 2 and 3 build a token repository whose Lazy wraps a new ProviderFactory of
            // kind 8, 6 or 7, all on the same holder. For example, kind 3 leads to
            // Lazy(ProviderFactory kind 7), and using that Lazy runs case 7, which resolves the
            // internal auth manager key with InternalAuthManagerProvider(holder, 21).
            case 3: {
                AppComponent appComponent = this.component;
                AuthConfig authConfig = appComponent.authConfig();
                Lazy dataStore = appComponent.dataStoreLazy();
                Ref.ObjectRef holder = this.context;
                ProviderFactory providerFactory = new ProviderFactory(appComponent, holder, 7);
                Lazy lazy = new Lazy(providerFactory);
                SecureStorage secureStorage = appComponent.secureStorage();
                EventLogger eventLogger = new EventLogger();
                Logger logger = appComponent.logger();
                return new MfaTokenRepository(authConfig, dataStore, lazy, secureStorage, eventLogger, logger);
            }
            case 2: {
                AppComponent appComponent = this.component;
                AuthConfig authConfig = appComponent.authConfig();
                Lazy dataStore = appComponent.dataStoreLazy();
                Ref.ObjectRef holder = this.context;
                // Kind 6 maps to case 6, so this repository's Lazy leads to provider kind 22.
                ProviderFactory providerFactory = new ProviderFactory(appComponent, holder, 6);
                Lazy lazy = new Lazy(providerFactory);
                SecureStorage secureStorage = appComponent.secureStorage();
                EventLogger eventLogger = new EventLogger();
                Logger logger = appComponent.logger();
                return new MfaTokenRepository(authConfig, dataStore, lazy, secureStorage, eventLogger, logger);
            }
            case 1: {
                AppComponent appComponent = this.component;
                AuthConfig authConfig = appComponent.authConfig();
                Lazy dataStore = appComponent.dataStoreLazy();
                Ref.ObjectRef holder = this.context;
                // Kind 8 maps to case 8, so this repository's Lazy leads to provider kind 23.
                ProviderFactory providerFactory = new ProviderFactory(appComponent, holder, 8);
                Lazy lazy = new Lazy(providerFactory);
                SecureStorage secureStorage = appComponent.secureStorage();
                EventLogger eventLogger = new EventLogger();
                Logger logger = appComponent.logger();
                return new MfaTokenRepository(authConfig, dataStore, lazy, secureStorage, eventLogger, logger);
            }
            // Resolves the token repository interface key with RepositoryFactory kind 29, and
            // hands back whatever the container returns without a null check.
            case 0: {
                AppComponent appComponent = this.component;
                DependencyContainer container = appComponent.container;
                Ref.ObjectRef holder = this.context;
                return (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new RepositoryFactory(appComponent, holder, 29));
            }
            // Reached for any kind not listed, such as 15 or -1. It builds a token repository
            // whose Lazy wraps RepositoryFactory kind 21, so a mistyped kind silently yields a
            // repository instead of failing.
            default: {
                AppComponent appComponent = this.component;
                AuthConfig authConfig = appComponent.authConfig();
                Lazy dataStore = appComponent.dataStoreLazy();
                Ref.ObjectRef holder = this.context;
                RepositoryFactory repositoryFactory = new RepositoryFactory(appComponent, holder, 21);
                Lazy lazy = new Lazy(repositoryFactory);
                SecureStorage secureStorage = appComponent.secureStorage();
                EventLogger eventLogger = new EventLogger();
                Logger logger = appComponent.logger();
                // Each call creates a new repository and a new EventLogger. The config, data store
                // lazy, secure storage and logger come from the component as in the other
                // repository branches.
                return new MfaTokenRepository(authConfig, dataStore, lazy, secureStorage, eventLogger, logger);
            }
        }
    }
}
