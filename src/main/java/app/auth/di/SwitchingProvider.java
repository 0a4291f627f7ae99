/*
 * Builds or looks up one object of the auth, MFA and wallet graph, chosen by the integer id fixed
 * at construction, and returns it from get() as Object. Each branch does one of two things. It
 * either wires an object graph by hand (the MFA manager with its flows, the wallet API and its
 * wrappers, the token repository, the verifier), or it hands a string key plus a nested factory to
 * the component's DependencyContainer through resolve. Every nested factory, including new
 * instances of this class, gets the same AppComponent and the same Holder. That way everything
 * built along one path reads the same holder. No result is kept between calls, so any sharing of
 * instances comes only from the container or the component's accessors.
 */
package app.auth.di;

import app.analytics.ClientAnalyticsIdRepository;
import app.auth.JsonCodec;
import app.auth.api.AppIdProvider;
import app.auth.api.AuthApi;
import app.auth.session.AuthConfig;
import app.config.ConfigProvider;
import app.di.DependencyContainer;
import app.di.Factory;
import app.helpers.Helpers;
import app.logging.Logger;
import app.mfa.MfaTokenRepository;
import app.mfa.flow.MfaFlow;
import app.mfa.impl.MfaManagerImpl;
import app.plugin.PluginRegistration;
import app.session.AuthSessionManager;
import app.session.AuthStore;
import app.storage.SecureStorage;
import app.util.Holder;
import app.util.Intrinsics;
import app.util.Lazy;
import app.util.Strings;
import app.verify.MfaVerifier;
import app.wallet.WalletApi;
import app.wallet.WalletController;
import app.wallet.WalletProvider;

// Builds one dependency of the auth, MFA and wallet graph, chosen by factoryId.
public final class SwitchingProvider implements Factory {
  /**
   * Picks the branch of get(). Ids 0 through 28 each have a case. Any other value, such as the 29
   * that case 2 passes or any negative number, falls into the default branch and yields the
   * verifier resolved under the RealMfaManager key.
   */
  public final int factoryId;
  /**
   * Supplies the component-level pieces (auth API, store, config provider, loggers, storage) and
   * the container used for every keyed lookup. It is passed on unchanged to every nested factory.
   */
  public final AppComponent appComponent;
  /**
   * Shared holder whose context is read as the internal AuthSessionManager in cases 17, 23 and 24.
   * The same reference goes to every nested factory this class creates, so all of them observe one
   * value.
   */
  public final Holder keepSageListenersWider;

  /**
   * Stores providerId as factoryId without any range check. An unknown id is not rejected here; it
   * only selects the default branch when get() runs.
   */
  public SwitchingProvider(AppComponent appComponent, Holder keepSageListenersWider,
      int providerId) {
    this.factoryId = providerId;
    this.appComponent = appComponent;
    this.keepSageListenersWider = keepSageListenersWider;
  }

  /**
   * Runs the branch for factoryId and returns its result untyped; callers must cast to the type
   * that id produces. Everything not obtained from the container or the component is newly built
   * on each call. Two get() calls on one provider therefore return distinct MfaManagerImpl,
   * WalletApi or MfaVerifier objects in the hand-built cases.
   */
  @Override
  public final Object get() {
    switch (factoryId) {
        // Builds a WalletProvider. It assembles an MfaManagerImpl, resolves a verifier, joins both
        // into a wallet ConfigProvider, wraps that in a WalletApi and returns the provider around
        // it. Cases 2 and 23 follow the same chain and differ in the nested factories they use and
        // in what they return.
        case 0: {
          // The auth API and the first plugin registration are fetched up front but only consumed
          // at the end, by WalletApi and the wallet ConfigProvider.
          AuthApi authApi = appComponent.authApi();
          PluginRegistration walletPluginRegistration = appComponent.pluginRegistration();
          AuthStore authStore = appComponent.authStore();
          Holder managerRef = keepSageListenersWider;
          // Each need for the internal auth manager in this case goes through the container under
          // one key, but with a new InternalAuthManagerProvider carrying a different id: 8 here,
          // then 10 through 16 below. The id only matters if the container actually calls the
          // provider.
          InternalAuthManagerProvider managerProvider = new InternalAuthManagerProvider(managerRef, 8);
          DependencyContainer container = appComponent.container;
          AuthSessionManager authManager = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", managerProvider);
          ClientAnalyticsIdRepository analyticsIdRepository = appComponent.analyticsIdRepository();
          Logger logger = new Logger();
          // DependencyFactory id 2 backs the first token repository lookup; a second lookup under
          // the same key later in this case uses id 0.
          DependencyFactory tokenRepositoryFactory = new DependencyFactory(appComponent, managerRef, 2);
          MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", tokenRepositoryFactory);
          appComponent.configProvider();
          AuthSessionManager authManager2 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 10));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager2, "internalAuthManager");
          MfaFlow flow23 = new MfaFlow(23);
          ConfigProvider config3 = appComponent.configProvider();
          AuthSessionManager authManager3 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 11));
          Logger logger3 = new Logger();
          // Combines the config provider, an auth manager and a fresh logger into the
          // ConfigProvider that MfaManagerImpl receives as its seventh argument.
          ConfigProvider managerConfig = new ConfigProvider(config3, authManager3, logger3);
          AuthSessionManager authManager4 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 12));
          // loggerFour is an MfaFlow field on the component; it is paired with an auth manager to
          // form the flow passed as the eighth argument.
          MfaFlow loggerFour = appComponent.loggerFour;
          MfaFlow managerFlow = new MfaFlow(authManager4, loggerFour);
          appComponent.configProvider();
          AuthSessionManager authManager5 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 13));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager5, "internalAuthManager");
          MfaFlow flow20 = new MfaFlow(20);
          appComponent.configProvider();
          AuthSessionManager authManager6 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 14));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager6, "internalAuthManager");
          MfaFlow flow21 = new MfaFlow(21);
          ConfigProvider config7 = appComponent.configProvider();
          AuthSessionManager authManager7 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 15));
          Logger logger7 = new Logger();
          Logger loggerOne = appComponent.loggerOne;
          Logger loggerTwo = appComponent.loggerTwo;
          // Combines the component's loggerOne and loggerTwo with a config, an auth manager and a
          // fresh logger into the flow passed as the eleventh argument.
          MfaFlow loggerFlow = new MfaFlow(loggerOne, loggerTwo, config7, authManager7, logger7);
          ConfigProvider config8 = appComponent.configProvider();
          AuthSessionManager authManager8 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 16));
          Logger logger8 = new Logger();
          // Factory id 3 is wrapped in a Lazy instead of being invoked here. Whatever it builds is
          // not created while this graph is assembled.
          DependencyFactory lazyFactory = new DependencyFactory(appComponent, managerRef, 3);
          Lazy lazy = new Lazy(lazyFactory);
          // Same MfaTokenRepository key as the first lookup in this case, but with
          // DependencyFactory id 0. Whether both lookups return one instance is up to the
          // container.
          MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new DependencyFactory(appComponent, managerRef, 0));
          Logger loggerD = appComponent.loggerD;
          // tokenFlow is the only flow that takes the Lazy and the second token repository, along
          // with the component's loggerD and a fresh logger.
          MfaFlow tokenFlow = new MfaFlow(config8, authManager8, loggerD, logger8, lazy, tokenRepository2);
          // A second call to pluginRegistration(). Whether it returns the same object used for the
          // wallet config depends on the component.
          PluginRegistration pluginRegistration = appComponent.pluginRegistration();
          // Argument order must match MfaManagerImpl's constructor: store, auth manager, analytics
          // id repository, logger, token repository, then the seven flows and configs in the order
          // built above, then the plugin registration. Five of those arguments are MfaFlow, so
          // swapping two of them would still compile.
          MfaManagerImpl mfaManager = new MfaManagerImpl(authStore, authManager, analyticsIdRepository, logger, tokenRepository, flow23, managerConfig, managerFlow, flow20, flow21, loggerFlow, tokenFlow, pluginRegistration);
          // The verifier comes from the container under the RealMfaManager key, with
          // DependencyFactory id 1 as the provider.
          MfaVerifier verifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", new DependencyFactory(appComponent, managerRef, 1));
          Intrinsics.checkNotNullParameter(verifier, "$receiver");
          Logger walletLogger = new Logger();
          // The wallet config needs both the finished MfaManagerImpl and the verifier. That is why
          // both are produced before this line. It also takes the plugin registration fetched at
          // the start of this case.
          ConfigProvider walletConfig = new ConfigProvider(walletPluginRegistration, mfaManager, verifier, walletLogger, 12);
          JsonCodec jsonCodec = new JsonCodec(1);
          AppIdProvider appIdProvider = appComponent.appIdProvider;
          // WalletApi receives the auth API, the wallet config, a literal app id string, the
          // component's appIdProvider and a new JsonCodec.
          WalletApi walletApi = new WalletApi(authApi, walletConfig, "<APP_ID>", appIdProvider, jsonCodec);
          WalletProvider walletProvider = new WalletProvider(walletApi);
          return walletProvider;
        }
        // Repeats case 0's MfaManagerImpl assembly and returns the manager itself, with no wallet
        // objects. The nested ids differ: InternalAuthManagerProvider 17 through 24, and
        // DependencyFactory 7, 9 and 6 for the token repository, the Lazy and the second token
        // repository.
        case 1: {
          AuthStore authStore = appComponent.authStore();
          Holder managerRef = keepSageListenersWider;
          // Id 17 for the auth manager that becomes MfaManagerImpl's second argument; later
          // lookups use 18 through 24.
          InternalAuthManagerProvider managerProvider = new InternalAuthManagerProvider(managerRef, 17);
          DependencyContainer container = appComponent.container;
          AuthSessionManager authManager = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", managerProvider);
          ClientAnalyticsIdRepository analyticsIdRepository = appComponent.analyticsIdRepository();
          Logger logger = new Logger();
          // DependencyFactory id 7 backs the first token repository, the fifth constructor
          // argument.
          DependencyFactory tokenRepositoryFactory = new DependencyFactory(appComponent, managerRef, 7);
          MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", tokenRepositoryFactory);
          appComponent.configProvider();
          AuthSessionManager authManager2 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 18));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager2, "internalAuthManager");
          MfaFlow flow23 = new MfaFlow(23);
          ConfigProvider config3 = appComponent.configProvider();
          AuthSessionManager authManager3 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 19));
          Logger logger3 = new Logger();
          ConfigProvider managerConfig = new ConfigProvider(config3, authManager3, logger3);
          AuthSessionManager authManager4 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 20));
          MfaFlow loggerFour = appComponent.loggerFour;
          MfaFlow managerFlow = new MfaFlow(authManager4, loggerFour);
          appComponent.configProvider();
          AuthSessionManager authManager5 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 21));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager5, "internalAuthManager");
          MfaFlow flow20 = new MfaFlow(20);
          appComponent.configProvider();
          AuthSessionManager authManager6 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 22));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager6, "internalAuthManager");
          MfaFlow flow21 = new MfaFlow(21);
          ConfigProvider config7 = appComponent.configProvider();
          AuthSessionManager authManager7 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 23));
          Logger logger7 = new Logger();
          Logger loggerOne = appComponent.loggerOne;
          Logger loggerTwo = appComponent.loggerTwo;
          MfaFlow loggerFlow = new MfaFlow(loggerOne, loggerTwo, config7, authManager7, logger7);
          ConfigProvider config8 = appComponent.configProvider();
          AuthSessionManager authManager8 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 24));
          Logger logger8 = new Logger();
          // DependencyFactory id 9 is deferred inside a Lazy that only tokenFlow receives.
          DependencyFactory lazyFactory = new DependencyFactory(appComponent, managerRef, 9);
          Lazy lazy = new Lazy(lazyFactory);
          MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new DependencyFactory(appComponent, managerRef, 6));
          Logger loggerD = appComponent.loggerD;
          MfaFlow tokenFlow = new MfaFlow(config8, authManager8, loggerD, logger8, lazy, tokenRepository2);
          PluginRegistration pluginRegistration = appComponent.pluginRegistration();
          // Same thirteen-argument order as in case 0; the result is returned directly.
          MfaManagerImpl mfaManager = new MfaManagerImpl(authStore, authManager, analyticsIdRepository, logger, tokenRepository, flow23, managerConfig, managerFlow, flow20, flow21, loggerFlow, tokenFlow, pluginRegistration);
          return mfaManager;
        }
        // Same wallet chain as case 0, but the result is a WalletController built around the
        // WalletApi with its own logger. The token repository, Lazy and verifier factories here
        // are new SwitchingProvider instances of this class, using ids 28, 29, 25 and 26.
        case 2: {
          AuthApi authApi = appComponent.authApi();
          PluginRegistration walletPluginRegistration = appComponent.pluginRegistration();
          AuthStore authStore = appComponent.authStore();
          Holder managerRef = keepSageListenersWider;
          // Auth manager lookups in this case use InternalAuthManagerProvider ids 0 through 7.
          InternalAuthManagerProvider managerProvider = new InternalAuthManagerProvider(managerRef, 0);
          DependencyContainer container = appComponent.container;
          AuthSessionManager authManager = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", managerProvider);
          ClientAnalyticsIdRepository analyticsIdRepository = appComponent.analyticsIdRepository();
          Logger logger = new Logger();
          // Calls back into this class. Id 28 resolves the RealMfaTokenRepository key through
          // DependencyFactory 26, even though this lookup is made under the MfaTokenRepository
          // key.
          SwitchingProvider tokenRepositoryFactory = new SwitchingProvider(appComponent, managerRef, 28);
          MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", tokenRepositoryFactory);
          appComponent.configProvider();
          AuthSessionManager authManager2 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 1));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager2, "internalAuthManager");
          MfaFlow flow23 = new MfaFlow(23);
          ConfigProvider config3 = appComponent.configProvider();
          AuthSessionManager authManager3 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 2));
          Logger logger3 = new Logger();
          ConfigProvider managerConfig = new ConfigProvider(config3, authManager3, logger3);
          AuthSessionManager authManager4 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 3));
          MfaFlow loggerFour = appComponent.loggerFour;
          MfaFlow managerFlow = new MfaFlow(authManager4, loggerFour);
          appComponent.configProvider();
          AuthSessionManager authManager5 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 4));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager5, "internalAuthManager");
          MfaFlow flow20 = new MfaFlow(20);
          appComponent.configProvider();
          AuthSessionManager authManager6 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 5));
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          Intrinsics.checkNotNullParameter(authManager6, "internalAuthManager");
          MfaFlow flow21 = new MfaFlow(21);
          ConfigProvider config7 = appComponent.configProvider();
          AuthSessionManager authManager7 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 6));
          Logger logger7 = new Logger();
          Logger loggerOne = appComponent.loggerOne;
          Logger loggerTwo = appComponent.loggerTwo;
          MfaFlow loggerFlow = new MfaFlow(loggerOne, loggerTwo, config7, authManager7, logger7);
          ConfigProvider config8 = appComponent.configProvider();
          AuthSessionManager authManager8 = (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(managerRef, 7));
          Logger logger8 = new Logger();
          // Id 29 has no case of its own. If this Lazy calls get(), it lands in the default branch
          // and yields the verifier resolved under the RealMfaManager key, not a token repository.
          SwitchingProvider lazyFactory = new SwitchingProvider(appComponent, managerRef, 29);
          Lazy lazy = new Lazy(lazyFactory);
          // Id 25 routes to the case that resolves the RealMfaTokenRepository key through
          // MfaFactory 28.
          MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new SwitchingProvider(appComponent, managerRef, 25));
          Logger loggerD = appComponent.loggerD;
          MfaFlow tokenFlow = new MfaFlow(config8, authManager8, loggerD, logger8, lazy, tokenRepository2);
          PluginRegistration pluginRegistration = appComponent.pluginRegistration();
          MfaManagerImpl mfaManager = new MfaManagerImpl(authStore, authManager, analyticsIdRepository, logger, tokenRepository, flow23, managerConfig, managerFlow, flow20, flow21, loggerFlow, tokenFlow, pluginRegistration);
          // Id 26 routes to the case that constructs a new MfaVerifier from a logger and two
          // MfaFactory Lazies. Here the container is handed a provider that builds rather than
          // resolves.
          MfaVerifier verifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", new SwitchingProvider(appComponent, managerRef, 26));
          Intrinsics.checkNotNullParameter(verifier, "$receiver");
          Logger walletLogger = new Logger();
          ConfigProvider walletConfig = new ConfigProvider(walletPluginRegistration, mfaManager, verifier, walletLogger, 12);
          JsonCodec jsonCodec = new JsonCodec(1);
          AppIdProvider appIdProvider = appComponent.appIdProvider;
          WalletApi walletApi = new WalletApi(authApi, walletConfig, "<APP_ID>", appIdProvider, jsonCodec);
          Logger controllerLogger = new Logger();
          // The controller wraps the same WalletApi that cases 0 and 23 return or wrap. It gets a
          // logger of its own, separate from the wallet config's logger.
          WalletController walletController = new WalletController(walletApi, controllerLogger);
          return walletController;
        }
        // Cases 3 to 6, 8 to 13, 15, 19, 21, 25 and 28 share this shape. Each resolves the
        // RealMfaTokenRepository key with one nested factory, passes the result to
        // checkNotNullParameter labelled $receiver, and returns it. They differ only in the
        // factory class and id; this one uses AuthFactory 17. Note the key is
        // RealMfaTokenRepository, not the MfaTokenRepository key used inside the manager
        // assemblies.
        case 3: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 17));
          // The result goes through checkNotNullParameter before being returned, so a failed
          // lookup surfaces inside this provider rather than at the caller's cast.
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses AuthFactory id 2.
        case 4: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 2));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses AuthFactory id 5.
        case 5: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 5));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses AuthFactory id 22.
        case 6: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 22));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // The only branch that returns the internal auth manager itself. It resolves through
        // AuthManagerProvider id 5, not the InternalAuthManagerProvider used elsewhere, and it
        // returns without the $receiver check the other resolve branches apply.
        case 7: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          return (AuthSessionManager) container.resolve("io.privy.auth.`internal`.InternalAuthManager", new AuthManagerProvider(managerRef, 5));
        }
        // Uses DependencyFactory id 11 rather than an AuthFactory.
        case 8: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new DependencyFactory(appComponent, managerRef, 11));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses AuthFactory id 16.
        case 9: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 16));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses AuthFactory id 4.
        case 10: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 4));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses AuthFactory id 14.
        case 11: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 14));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses AuthFactory id 6.
        case 12: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 6));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Uses DependencyFactory id 10.
        case 13: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new DependencyFactory(appComponent, managerRef, 10));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Resolves the verifier under the RealMfaManager key through AuthFactory id 0. Case 20 and
        // the default branch do the same with other factories.
        case 14: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaVerifier verifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", new AuthFactory(appComponent, managerRef, 0));
          Intrinsics.checkNotNullParameter(verifier, "$receiver");
          return verifier;
        }
        // Uses AuthFactory id 3.
        case 15: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 3));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Constructs a new MfaVerifier instead of resolving one. It takes a logger from
        // Helpers.createLogger and two AuthFactory instances (ids 11 and 13), each wrapped in a
        // Lazy, so neither dependency is built during this call. Cases 22 and 26 repeat this with
        // AuthFactory 27 and 28, and MfaFactory 9 and 10.
        case 16: {
          Logger logger = Helpers.createLogger(appComponent);
          Holder managerRef = keepSageListenersWider;
          AuthFactory firstFactory = new AuthFactory(appComponent, managerRef, 11);
          Lazy firstLazy = new Lazy(firstFactory);
          AuthFactory secondFactory = new AuthFactory(appComponent, managerRef, 13);
          Lazy secondLazy = new Lazy(secondFactory);
          return new MfaVerifier(logger, firstLazy, secondLazy);
        }
        // Builds an MfaManagerImpl like case 1, but takes every auth manager straight from the
        // holder's context instead of from the container. It needs no provider ids for them, and
        // it depends entirely on the holder having been filled. Token repositories use AuthFactory
        // 23 and 25; the Lazy wraps AuthFactory 24.
        case 17: {
          AuthStore authStore = appComponent.authStore();
          Holder managerRef = keepSageListenersWider;
          // The internal auth manager is set later; reading it before that fails.
          Object value = managerRef.context;
          if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            // Ends this path with a NullPointerException even if the call above were to return, so
            // the cast below only ever sees a non-null value.
            throw null;
          }
          AuthSessionManager authManager = (AuthSessionManager) value;
          ClientAnalyticsIdRepository analyticsIdRepository = appComponent.analyticsIdRepository();
          Logger logger = new Logger();
          AuthFactory tokenRepositoryFactory = new AuthFactory(appComponent, managerRef, 23);
          DependencyContainer container = appComponent.container;
          MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", tokenRepositoryFactory);
          appComponent.configProvider();
          // The holder is read again instead of reusing the first value. Each consumer gets
          // whatever the context holds at that moment, and each read has its own null guard.
          Object value2 = managerRef.context;
          if (value2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager2 = (AuthSessionManager) value2;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow23 = new MfaFlow(23);
          ConfigProvider config3 = appComponent.configProvider();
          Object value3 = managerRef.context;
          if (value3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager3 = (AuthSessionManager) value3;
          Logger logger3 = new Logger();
          ConfigProvider managerConfig = new ConfigProvider(config3, authManager3, logger3);
          Object value4 = managerRef.context;
          if (value4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager4 = (AuthSessionManager) value4;
          MfaFlow loggerFour = appComponent.loggerFour;
          MfaFlow managerFlow = new MfaFlow(authManager4, loggerFour);
          appComponent.configProvider();
          Object value5 = managerRef.context;
          if (value5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager5 = (AuthSessionManager) value5;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow20 = new MfaFlow(20);
          appComponent.configProvider();
          Object value6 = managerRef.context;
          if (value6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager6 = (AuthSessionManager) value6;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow21 = new MfaFlow(21);
          ConfigProvider config7 = appComponent.configProvider();
          Object value7 = managerRef.context;
          if (value7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager7 = (AuthSessionManager) value7;
          Logger logger7 = new Logger();
          Logger loggerOne = appComponent.loggerOne;
          Logger loggerTwo = appComponent.loggerTwo;
          MfaFlow loggerFlow = new MfaFlow(loggerOne, loggerTwo, config7, authManager7, logger7);
          ConfigProvider config8 = appComponent.configProvider();
          Object value8 = managerRef.context;
          if (value8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager8 = (AuthSessionManager) value8;
          Logger logger8 = new Logger();
          AuthFactory lazyFactory = new AuthFactory(appComponent, managerRef, 24);
          Lazy lazy = new Lazy(lazyFactory);
          // Same MfaTokenRepository key as the first repository in this case, with AuthFactory id
          // 25 as the provider.
          MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new AuthFactory(appComponent, managerRef, 25));
          Logger loggerD = appComponent.loggerD;
          MfaFlow tokenFlow = new MfaFlow(config8, authManager8, loggerD, logger8, lazy, tokenRepository2);
          PluginRegistration pluginRegistration = appComponent.pluginRegistration();
          // Thirteen arguments in the same order as the other manager assemblies. The auth manager
          // passed second is the first value read from the holder.
          return new MfaManagerImpl(authStore, authManager, analyticsIdRepository, logger, tokenRepository, flow23, managerConfig, managerFlow, flow20, flow21, loggerFlow, tokenFlow, pluginRegistration);
        }
        // Constructs the token repository directly from secure storage, the component's data-store
        // Lazy, a Lazy over StorageFactory id 26, the auth config, a fresh logger and the
        // component's MfaFlow. With no container lookup, every call yields a new instance. Case 27
        // is identical except for StorageFactory id 25.
        case 18: {
          SecureStorage secureStorage = appComponent.secureStorage();
          Lazy dataStores = appComponent.dataStores();
          Holder managerRef = keepSageListenersWider;
          StorageFactory storageFactory = new StorageFactory(appComponent, managerRef, 26);
          Lazy storageLazy = new Lazy(storageFactory);
          AuthConfig authConfig = appComponent.authConfig();
          Logger logger = new Logger();
          MfaFlow mfaFlow = appComponent.mfaFlow();
          MfaTokenRepository repository = new MfaTokenRepository(secureStorage, dataStores, storageLazy, authConfig, logger, mfaFlow);
          return repository;
        }
        // Uses AuthFactory id 15.
        case 19: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 15));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Resolves the verifier under the RealMfaManager key through AuthFactory id 29.
        case 20: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaVerifier verifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", new AuthFactory(appComponent, managerRef, 29));
          Intrinsics.checkNotNullParameter(verifier, "$receiver");
          return verifier;
        }
        // Uses AuthFactory id 26.
        case 21: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new AuthFactory(appComponent, managerRef, 26));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Constructs a new MfaVerifier from a created logger and Lazies over AuthFactory ids 27
        // and 28; neither is invoked here.
        case 22: {
          Logger logger = Helpers.createLogger(appComponent);
          Holder managerRef = keepSageListenersWider;
          AuthFactory firstFactory = new AuthFactory(appComponent, managerRef, 27);
          Lazy firstLazy = new Lazy(firstFactory);
          AuthFactory secondFactory = new AuthFactory(appComponent, managerRef, 28);
          Lazy secondLazy = new Lazy(secondFactory);
          return new MfaVerifier(logger, firstLazy, secondLazy);
        }
        // Returns the WalletApi itself, the inner part of the chains in cases 0 and 2. It reads
        // auth managers from the holder as case 17 does. It uses AuthFactory ids 7 and 9 for the
        // token repositories, 8 for the Lazy and 10 for the verifier.
        case 23: {
          AuthApi authApi = appComponent.authApi();
          PluginRegistration walletPluginRegistration = appComponent.pluginRegistration();
          AuthStore authStore = appComponent.authStore();
          Holder managerRef = keepSageListenersWider;
          // The first holder read feeds MfaManagerImpl's auth manager argument, so this branch
          // fails before any wallet object is built if the context is empty.
          Object value = managerRef.context;
          if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager = (AuthSessionManager) value;
          ClientAnalyticsIdRepository analyticsIdRepository = appComponent.analyticsIdRepository();
          Logger logger = new Logger();
          AuthFactory tokenRepositoryFactory = new AuthFactory(appComponent, managerRef, 7);
          DependencyContainer container = appComponent.container;
          MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", tokenRepositoryFactory);
          appComponent.configProvider();
          Object value2 = managerRef.context;
          if (value2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager2 = (AuthSessionManager) value2;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow23 = new MfaFlow(23);
          ConfigProvider config3 = appComponent.configProvider();
          Object value3 = managerRef.context;
          if (value3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager3 = (AuthSessionManager) value3;
          Logger logger3 = new Logger();
          ConfigProvider managerConfig = new ConfigProvider(config3, authManager3, logger3);
          Object value4 = managerRef.context;
          if (value4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager4 = (AuthSessionManager) value4;
          MfaFlow loggerFour = appComponent.loggerFour;
          MfaFlow managerFlow = new MfaFlow(authManager4, loggerFour);
          appComponent.configProvider();
          Object value5 = managerRef.context;
          if (value5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager5 = (AuthSessionManager) value5;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow20 = new MfaFlow(20);
          appComponent.configProvider();
          Object value6 = managerRef.context;
          if (value6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager6 = (AuthSessionManager) value6;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow21 = new MfaFlow(21);
          ConfigProvider config7 = appComponent.configProvider();
          Object value7 = managerRef.context;
          if (value7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager7 = (AuthSessionManager) value7;
          Logger logger7 = new Logger();
          Logger loggerOne = appComponent.loggerOne;
          Logger loggerTwo = appComponent.loggerTwo;
          MfaFlow loggerFlow = new MfaFlow(loggerOne, loggerTwo, config7, authManager7, logger7);
          ConfigProvider config8 = appComponent.configProvider();
          Object value8 = managerRef.context;
          if (value8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager8 = (AuthSessionManager) value8;
          Logger logger8 = new Logger();
          AuthFactory lazyFactory = new AuthFactory(appComponent, managerRef, 8);
          Lazy lazy = new Lazy(lazyFactory);
          MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new AuthFactory(appComponent, managerRef, 9));
          Logger loggerD = appComponent.loggerD;
          MfaFlow tokenFlow = new MfaFlow(config8, authManager8, loggerD, logger8, lazy, tokenRepository2);
          PluginRegistration pluginRegistration = appComponent.pluginRegistration();
          MfaManagerImpl mfaManager = new MfaManagerImpl(authStore, authManager, analyticsIdRepository, logger, tokenRepository, flow23, managerConfig, managerFlow, flow20, flow21, loggerFlow, tokenFlow, pluginRegistration);
          // The verifier is resolved only after the manager exists, because the wallet config
          // below needs both together.
          MfaVerifier verifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", new AuthFactory(appComponent, managerRef, 10));
          Intrinsics.checkNotNullParameter(verifier, "$receiver");
          Logger walletLogger = new Logger();
          // Joins the plugin registration from the start of this case, the new manager, the
          // verifier and a fresh logger. The same trailing 12 appears in cases 0 and 2.
          ConfigProvider walletConfig = new ConfigProvider(walletPluginRegistration, mfaManager, verifier, walletLogger, 12);
          JsonCodec jsonCodec = new JsonCodec(1);
          AppIdProvider appIdProvider = appComponent.appIdProvider;
          return new WalletApi(authApi, walletConfig, "<APP_ID>", appIdProvider, jsonCodec);
        }
        // Builds and returns an MfaManagerImpl with auth managers read from the holder, like case
        // 17. Token repositories use AuthFactory ids 18 and 20, and the Lazy wraps AuthFactory 19.
        case 24: {
          AuthStore authStore = appComponent.authStore();
          Holder managerRef = keepSageListenersWider;
          Object value = managerRef.context;
          if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager = (AuthSessionManager) value;
          ClientAnalyticsIdRepository analyticsIdRepository = appComponent.analyticsIdRepository();
          Logger logger = new Logger();
          AuthFactory tokenRepositoryFactory = new AuthFactory(appComponent, managerRef, 18);
          DependencyContainer container = appComponent.container;
          MfaTokenRepository tokenRepository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", tokenRepositoryFactory);
          appComponent.configProvider();
          Object value2 = managerRef.context;
          if (value2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager2 = (AuthSessionManager) value2;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow23 = new MfaFlow(23);
          ConfigProvider config3 = appComponent.configProvider();
          Object value3 = managerRef.context;
          if (value3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager3 = (AuthSessionManager) value3;
          Logger logger3 = new Logger();
          ConfigProvider managerConfig = new ConfigProvider(config3, authManager3, logger3);
          Object value4 = managerRef.context;
          if (value4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager4 = (AuthSessionManager) value4;
          MfaFlow loggerFour = appComponent.loggerFour;
          MfaFlow managerFlow = new MfaFlow(authManager4, loggerFour);
          appComponent.configProvider();
          Object value5 = managerRef.context;
          if (value5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager5 = (AuthSessionManager) value5;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow20 = new MfaFlow(20);
          appComponent.configProvider();
          Object value6 = managerRef.context;
          if (value6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager6 = (AuthSessionManager) value6;
          Strings.asList(new String[]{"<LISTED_APP_ID_1>", "<LISTED_APP_ID_2>"}).contains("<APP_ID>");
          MfaFlow flow21 = new MfaFlow(21);
          ConfigProvider config7 = appComponent.configProvider();
          Object value7 = managerRef.context;
          if (value7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager7 = (AuthSessionManager) value7;
          Logger logger7 = new Logger();
          Logger loggerOne = appComponent.loggerOne;
          Logger loggerTwo = appComponent.loggerTwo;
          MfaFlow loggerFlow = new MfaFlow(loggerOne, loggerTwo, config7, authManager7, logger7);
          ConfigProvider config8 = appComponent.configProvider();
          Object value8 = managerRef.context;
          if (value8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("internalAuthManager");
            throw null;
          }
          AuthSessionManager authManager8 = (AuthSessionManager) value8;
          Logger logger8 = new Logger();
          AuthFactory lazyFactory = new AuthFactory(appComponent, managerRef, 19);
          Lazy lazy = new Lazy(lazyFactory);
          // Second token repository under the MfaTokenRepository key, through AuthFactory id 20.
          // It goes only into tokenFlow.
          MfaTokenRepository tokenRepository2 = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new AuthFactory(appComponent, managerRef, 20));
          Logger loggerD = appComponent.loggerD;
          MfaFlow tokenFlow = new MfaFlow(config8, authManager8, loggerD, logger8, lazy, tokenRepository2);
          PluginRegistration pluginRegistration = appComponent.pluginRegistration();
          return new MfaManagerImpl(authStore, authManager, analyticsIdRepository, logger, tokenRepository, flow23, managerConfig, managerFlow, flow20, flow21, loggerFlow, tokenFlow, pluginRegistration);
        }
        // Reached from case 2 through id 25. Resolves the RealMfaTokenRepository key with
        // MfaFactory id 28.
        case 25: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new MfaFactory(appComponent, managerRef, 28));
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Reached from case 2 through id 26. Constructs a new MfaVerifier with Lazies over
        // MfaFactory ids 9 and 10 instead of looking one up.
        case 26: {
          Logger logger = Helpers.createLogger(appComponent);
          Holder managerRef = keepSageListenersWider;
          MfaFactory firstFactory = new MfaFactory(appComponent, managerRef, 9);
          Lazy firstLazy = new Lazy(firstFactory);
          MfaFactory secondFactory = new MfaFactory(appComponent, managerRef, 10);
          Lazy secondLazy = new Lazy(secondFactory);
          return new MfaVerifier(logger, firstLazy, secondLazy);
        }
        // Same construction as case 18, but the storage Lazy wraps StorageFactory id 25.
        case 27: {
          SecureStorage secureStorage = appComponent.secureStorage();
          Lazy dataStores = appComponent.dataStores();
          Holder managerRef = keepSageListenersWider;
          StorageFactory storageFactory = new StorageFactory(appComponent, managerRef, 25);
          Lazy storageLazy = new Lazy(storageFactory);
          AuthConfig authConfig = appComponent.authConfig();
          Logger logger = new Logger();
          MfaFlow mfaFlow = appComponent.mfaFlow();
          return new MfaTokenRepository(secureStorage, dataStores, storageLazy, authConfig, logger, mfaFlow);
        }
        // Reached from case 2 through id 28. Resolves the RealMfaTokenRepository key with
        // DependencyFactory id 26.
        case 28: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          DependencyFactory dependencyFactory = new DependencyFactory(appComponent, managerRef, 26);
          MfaTokenRepository repository = (MfaTokenRepository) container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", dependencyFactory);
          Intrinsics.checkNotNullParameter(repository, "$receiver");
          return repository;
        }
        // Handles id 29, passed as the Lazy in case 2, and every other id outside 0 to 28,
        // including negatives. It resolves the verifier under the RealMfaManager key through
        // DependencyFactory id 22. Because this is the default, a mistyped id returns a verifier
        // instead of failing.
        default: {
          DependencyContainer container = appComponent.container;
          Holder managerRef = keepSageListenersWider;
          DependencyFactory dependencyFactory = new DependencyFactory(appComponent, managerRef, 22);
          MfaVerifier verifier = (MfaVerifier) container.resolve("io.privy.auth.mfa.RealMfaManager", dependencyFactory);
          Intrinsics.checkNotNullParameter(verifier, "$receiver");
          return verifier;
        }
      }
  }
}
