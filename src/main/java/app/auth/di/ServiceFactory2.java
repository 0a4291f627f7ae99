/*
 * Builds authentication, MFA and wallet objects on demand, choosing the recipe from the integer id
 * fixed when the factory is created. Each get() call reads shared services from the AppComponent
 * and passes the same Holder into every nested provider it creates, so one factory instance always
 * stands for exactly one recipe. Recipes take a few shapes. Some construct a new
 * MfaTokenRepository or MfaManagerImpl directly. Some resolve an AuthSessionManager or
 * MfaTokenRepository from the component's DependencyContainer by string key. The largest assemble
 * an AuthCoordinator from a dozen collaborators and, for two ids, wrap it into a WalletApi for a
 * wallet service or sync object. Several dependencies are handed over inside Lazy wrappers around
 * further providers instead of being built during the call.
 */
package app.auth.di;

import app.api.AuthApi;
import app.auth.session.AuthConfig;
import app.auth.AuthCoordinator;
import app.auth.JsonCodec;
import app.analytics.ClientAnalyticsIdRepository;
import app.config.ConfigProvider;
import app.di.DependencyContainer;
import app.di.Factory;
import app.di.Holder;
import app.di.Lazy;
import app.log.Logger;
import app.log.LoggingManager;
import app.mfa.impl.MfaManagerImpl;
import app.mfa.MfaTokenRepository;
import app.plugin.PluginRegistration;
import app.session.AuthSessionManager;
import app.session.SessionStateManager;
import app.util.Joiner;
import app.wallet.WalletApi;
import app.wallet.WalletService;
import app.wallet.WalletSync;

/**
 * Implements Factory through a single get(). The three fields are final and assigned only in the
 * constructor, so a given instance always runs the same switch branch on every call.
 */
public final class ServiceFactory2 implements Factory {
    /**
     * Shared component that supplies configuration, loggers, storage and the DependencyContainer
     * used by every branch of get().
     */
    public final AppComponent container;
    /**
     * Passed unchanged into every nested provider and Lazy this factory creates, so all objects
     * built through them receive the same Holder.
     */
    public final Holder context;
    /**
     * Selects the branch in get(). Values 0 to 28 each have their own case, and any other value,
     * including negative ones, falls to the default branch.
     */
    public final int id;

    /**
     * Stores the arguments without checking them. A null component is not caught here; it fails
     * later with a NullPointerException, because every branch of get() dereferences the container
     * first.
     */
    public ServiceFactory2(AppComponent appComponent, Holder holder, int i) {
        this.id = i;
        this.container = appComponent;
        this.context = holder;
    }

    /**
     * Builds or looks up the object for this id on every call, with no caching in this class. The
     * branches that call new return a fresh object each time, while the resolve branches return
     * whatever the container hands back for the key.
     */
    @Override
    public final Object get() {
        // Holds the result of container lookups only. The branches that construct objects return
        // their local variable directly instead.
        Object obj;
        // Every case copies the fields into locals and returns from inside the case, so there is
        // no fall-through between cases and no break statements are needed.
        switch (this.id) {
            // Builds a new MfaTokenRepository from the auth config, the data-store Lazy, secure
            // storage, a fresh Logger and the component's logger. The third argument is a Lazy
            // over ServiceProvider2 with id 14 rather than an already built object.
            case 0:
                AppComponent appComponent = this.container;
                AuthConfig authConfig = appComponent.authConfig();
                Lazy dataStoreLazy = appComponent.dataStoreLazy();
                Holder holder = this.context;
                // The component's logger() method is used here as the sixth argument, while the
                // fifth is a new Logger created per call.
                MfaTokenRepository mfaTokenRepository = new MfaTokenRepository(authConfig, dataStoreLazy, new Lazy(new ServiceProvider2(appComponent, holder, 14)), appComponent.secureStorage(), new Logger(), appComponent.logger());
                return mfaTokenRepository;
            // Looks up an AuthSessionManager under the internal auth manager key, passing
            // InternalAuthManagerProvider2 with id 14 along with the key. The cast throws
            // ClassCastException if the container returns an object of another type.
            case 1:
                AppComponent appComponent2 = this.container;
                DependencyContainer dependencyContainer = appComponent2.dependencies;
                Holder holder2 = this.context;
                // Every AuthSessionManager lookup in this class uses this same key text, backticks
                // included. Only the provider argument changes between branches.
                obj = (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder2, 14));
                return obj;
            // Same lookup as case 1 with provider id 7. Cases 3, 8, 14, 24, 25 and 26 differ only
            // in this id (11, 8, 16, 26, 25 and 12), while cases 6, 9, 12, 18 and 19 switch to
            // InternalAuthManagerProvider3.
            case 2:
                AppComponent appComponent3 = this.container;
                DependencyContainer dependencyContainer2 = appComponent3.dependencies;
                Holder holder3 = this.context;
                obj = (AuthSessionManager) dependencyContainer2.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder3, 7));
                return obj;
            case 3:
                AppComponent appComponent4 = this.container;
                DependencyContainer dependencyContainer3 = appComponent4.dependencies;
                Holder holder4 = this.context;
                obj = (AuthSessionManager) dependencyContainer3.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder4, 11));
                return obj;
            // Same MfaTokenRepository construction as case 0, except that the Lazy wraps
            // ServiceProvider3 with id 15.
            case 4:
                AppComponent appComponent5 = this.container;
                AuthConfig authConfig2 = appComponent5.authConfig();
                Lazy dataStoreLazy2 = appComponent5.dataStoreLazy();
                Holder holder5 = this.context;
                MfaTokenRepository mfaTokenRepository2 = new MfaTokenRepository(authConfig2, dataStoreLazy2, new Lazy(new ServiceProvider3(appComponent5, holder5, 15)), appComponent5.secureStorage(), new Logger(), appComponent5.logger());
                return mfaTokenRepository2;
            // Same construction as case 0, with the Lazy over ServiceProvider2 id 21 instead of
            // 14.
            case 5:
                AppComponent appComponent6 = this.container;
                AuthConfig authConfig3 = appComponent6.authConfig();
                Lazy dataStoreLazy3 = appComponent6.dataStoreLazy();
                Holder holder6 = this.context;
                MfaTokenRepository mfaTokenRepository3 = new MfaTokenRepository(authConfig3, dataStoreLazy3, new Lazy(new ServiceProvider2(appComponent6, holder6, 21)), appComponent6.secureStorage(), new Logger(), appComponent6.logger());
                return mfaTokenRepository3;
            // AuthSessionManager lookup through InternalAuthManagerProvider3 with id 11. The key
            // is unchanged; only the provider class differs from cases 1 to 3.
            case 6:
                AppComponent appComponent7 = this.container;
                DependencyContainer dependencyContainer4 = appComponent7.dependencies;
                Holder holder7 = this.context;
                obj = (AuthSessionManager) dependencyContainer4.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder7, 11));
                return obj;
            // Looks up an MfaTokenRepository under its own key rather than constructing one,
            // handing over ServiceProvider2 with id 22. Cases 10, 15 and 20 do the same with
            // ServiceProvider3 ids 14, 13 and 2.
            case 7:
                AppComponent appComponent8 = this.container;
                DependencyContainer dependencyContainer5 = appComponent8.dependencies;
                Holder holder8 = this.context;
                // The cast to MfaTokenRepository throws ClassCastException if something of another
                // type is stored under this key.
                obj = (MfaTokenRepository) dependencyContainer5.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider2(appComponent8, holder8, 22));
                return obj;
            case 8:
                AppComponent appComponent9 = this.container;
                DependencyContainer dependencyContainer6 = appComponent9.dependencies;
                Holder holder9 = this.context;
                obj = (AuthSessionManager) dependencyContainer6.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder9, 8));
                return obj;
            case 9:
                AppComponent appComponent10 = this.container;
                DependencyContainer dependencyContainer7 = appComponent10.dependencies;
                Holder holder10 = this.context;
                obj = (AuthSessionManager) dependencyContainer7.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder10, 10));
                return obj;
            case 10:
                AppComponent appComponent11 = this.container;
                DependencyContainer dependencyContainer8 = appComponent11.dependencies;
                Holder holder11 = this.context;
                obj = (MfaTokenRepository) dependencyContainer8.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent11, holder11, 14));
                return obj;
            // Same construction as case 0, with the Lazy over ServiceProvider3 id 16.
            case 11:
                AppComponent appComponent12 = this.container;
                AuthConfig authConfig4 = appComponent12.authConfig();
                Lazy dataStoreLazy4 = appComponent12.dataStoreLazy();
                Holder holder12 = this.context;
                MfaTokenRepository mfaTokenRepository4 = new MfaTokenRepository(authConfig4, dataStoreLazy4, new Lazy(new ServiceProvider3(appComponent12, holder12, 16)), appComponent12.secureStorage(), new Logger(), appComponent12.logger());
                return mfaTokenRepository4;
            case 12:
                AppComponent appComponent13 = this.container;
                DependencyContainer dependencyContainer9 = appComponent13.dependencies;
                Holder holder13 = this.context;
                obj = (AuthSessionManager) dependencyContainer9.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder13, 7));
                return obj;
            // Builds a new MfaManagerImpl from the logger produced by Joiner.provideLogger and two
            // Lazy wrappers over ServiceProvider3 ids 10 and 11. Case 27 repeats this with
            // ServiceProvider2 ids 8 and 9.
            case 13:
                AppComponent appComponent14 = this.container;
                // Joiner.provideLogger receives the whole component, unlike the branches that
                // create a Logger with new.
                Logger joinerLogger = Joiner.provideLogger(appComponent14);
                Holder holder14 = this.context;
                MfaManagerImpl mfaManager = new MfaManagerImpl(joinerLogger, new Lazy(new ServiceProvider3(appComponent14, holder14, 10)), new Lazy(new ServiceProvider3(appComponent14, holder14, 11)));
                return mfaManager;
            case 14:
                AppComponent appComponent15 = this.container;
                DependencyContainer dependencyContainer10 = appComponent15.dependencies;
                Holder holder15 = this.context;
                obj = (AuthSessionManager) dependencyContainer10.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder15, 16));
                return obj;
            case 15:
                AppComponent appComponent16 = this.container;
                DependencyContainer dependencyContainer11 = appComponent16.dependencies;
                Holder holder16 = this.context;
                obj = (MfaTokenRepository) dependencyContainer11.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent16, holder16, 13));
                return obj;
            // Same construction as case 0, with the Lazy over ServiceProvider3 id 19. Case 17 uses
            // id 21 of the same class.
            case 16:
                AppComponent appComponent17 = this.container;
                AuthConfig authConfig5 = appComponent17.authConfig();
                Lazy dataStoreLazy5 = appComponent17.dataStoreLazy();
                Holder holder17 = this.context;
                MfaTokenRepository mfaTokenRepository5 = new MfaTokenRepository(authConfig5, dataStoreLazy5, new Lazy(new ServiceProvider3(appComponent17, holder17, 19)), appComponent17.secureStorage(), new Logger(), appComponent17.logger());
                return mfaTokenRepository5;
            case 17:
                AppComponent appComponent18 = this.container;
                AuthConfig authConfig6 = appComponent18.authConfig();
                Lazy dataStoreLazy6 = appComponent18.dataStoreLazy();
                Holder holder18 = this.context;
                MfaTokenRepository mfaTokenRepository6 = new MfaTokenRepository(authConfig6, dataStoreLazy6, new Lazy(new ServiceProvider3(appComponent18, holder18, 21)), appComponent18.secureStorage(), new Logger(), appComponent18.logger());
                return mfaTokenRepository6;
            case 18:
                AppComponent appComponent19 = this.container;
                DependencyContainer dependencyContainer12 = appComponent19.dependencies;
                Holder holder19 = this.context;
                obj = (AuthSessionManager) dependencyContainer12.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder19, 14));
                return obj;
            case 19:
                AppComponent appComponent20 = this.container;
                DependencyContainer dependencyContainer13 = appComponent20.dependencies;
                Holder holder20 = this.context;
                obj = (AuthSessionManager) dependencyContainer13.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder20, 8));
                return obj;
            case 20:
                AppComponent appComponent21 = this.container;
                DependencyContainer dependencyContainer14 = appComponent21.dependencies;
                Holder holder21 = this.context;
                obj = (MfaTokenRepository) dependencyContainer14.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent21, holder21, 2));
                return obj;
            // Assembles an AuthCoordinator inline and then wraps it for wallet use. The
            // coordinator, the plugin registration and the container's RealMfaManager go into a
            // ConfigProvider. That ConfigProvider, with the auth API, the app id string, the app
            // id provider and a JsonCodec(1), forms a WalletApi, which is returned inside a
            // WalletService.
            case 21:
                AppComponent appComponent22 = this.container;
                // Read at the start but used only at the end, for the WalletApi and the outer
                // ConfigProvider.
                AuthApi authApi = appComponent22.authApi();
                PluginRegistration pluginRegistration = appComponent22.pluginRegistration();
                SessionStateManager sessionStateManager = appComponent22.sessionStateManager();
                Holder holder22 = this.context;
                DependencyContainer dependencyContainer19 = appComponent22.dependencies;
                // First of eight AuthSessionManager lookups in this case, each with its own
                // InternalAuthManagerProvider2 id: 29 here, then 0 through 6 further down. This
                // one becomes the coordinator's second argument.
                AuthSessionManager authSessionManager = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider1(holder22, 29));
                ClientAnalyticsIdRepository clientAnalyticsIdRepository = appComponent22.clientAnalyticsIdRepository();
                // This Logger becomes the coordinator's fourth argument.
                Logger logger = new Logger();
                // Token repository passed as the coordinator's fifth argument. A second one is
                // looked up further down with ServiceProvider2 id 3 for the last LoggingManager.
                MfaTokenRepository mfaTokenRepository9 = (MfaTokenRepository) dependencyContainer19.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider2(appComponent22, holder22, 5));
                appComponent22.configProvider();
                AuthSessionManager authSessionManager2 = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder22, 0));
                // The result of this app id check is not used.
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                // Constructed from a bare integer. The values 23, 20 and 21 appear at the same
                // steps in cases 22 and 23, so the three assemblies stay parallel.
                LoggingManager loggingManager = new LoggingManager(23);
                ConfigProvider configProvider = appComponent22.configProvider();
                AuthSessionManager authSessionManager3 = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder22, 1));
                // Wraps the component's ConfigProvider together with a looked-up session manager
                // and a new Logger. This wrapper, not the component's own provider, is the
                // coordinator's seventh argument.
                ConfigProvider configProvider2 = new ConfigProvider(configProvider, authSessionManager3, new Logger());
                AuthSessionManager authSessionManager4 = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder22, 2));
                // Reads the component's logger field directly, not the logger() method used in the
                // MfaTokenRepository cases.
                LoggingManager loggingManager2 = new LoggingManager(authSessionManager4, appComponent22.logger);
                appComponent22.configProvider();
                AuthSessionManager authSessionManager5 = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder22, 3));
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager3 = new LoggingManager(20);
                appComponent22.configProvider();
                AuthSessionManager authSessionManager6 = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder22, 4));
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager4 = new LoggingManager(21);
                ConfigProvider configProvider3 = appComponent22.configProvider();
                AuthSessionManager authSessionManager7 = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder22, 5));
                // Combines the component's UI and network loggers with a fresh configProvider()
                // read, the session manager looked up with id 5 and a new Logger.
                LoggingManager loggingManager5 = new LoggingManager(appComponent22.uiLogger, appComponent22.networkLogger, configProvider3, authSessionManager7, new Logger());
                ConfigProvider configProvider4 = appComponent22.configProvider();
                AuthSessionManager authSessionManager8 = (AuthSessionManager) dependencyContainer19.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder22, 6));
                Logger logger2 = new Logger();
                // Handed over as a Lazy over ServiceProvider2 id 7 rather than as an already
                // resolved object.
                Lazy lazy = new Lazy(new ServiceProvider2(appComponent22, holder22, 7));
                MfaTokenRepository mfaTokenRepository10 = (MfaTokenRepository) dependencyContainer19.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider2(appComponent22, holder22, 3));
                // The last LoggingManager takes six arguments, among them the component's cache
                // logger, the Lazy above and the second token repository.
                LoggingManager loggingManager6 = new LoggingManager(configProvider4, authSessionManager8, appComponent22.cacheLogger, logger2, lazy, mfaTokenRepository10);
                // Arguments are positional, and six of them are LoggingManager instances. Swapping
                // two would still compile but wire the wrong one into the coordinator, so keep
                // this order in step with cases 22 and 23.
                AuthCoordinator authCoordinator = new AuthCoordinator(sessionStateManager, authSessionManager, clientAnalyticsIdRepository, logger, mfaTokenRepository9, loggingManager, configProvider2, loggingManager2, loggingManager3, loggingManager4, loggingManager5, loggingManager6, appComponent22.pluginRegistration());
                // The MFA manager is resolved under its own key with ServiceProvider2 id 4; the
                // cast fails with ClassCastException on any other type.
                MfaManagerImpl realMfaManager = (MfaManagerImpl) dependencyContainer19.resolve("io.privy.auth.mfa.RealMfaManager", new ServiceProvider2(appComponent22, holder22, 4));
                // This five-argument ConfigProvider differs from the three-argument one used for
                // the coordinator. The trailing 12 is passed as given.
                ConfigProvider configProvider5 = new ConfigProvider(pluginRegistration, authCoordinator, realMfaManager, new Logger(), 12);
                // The WalletApi gets both the app id literal and the component's appIdProvider,
                // plus a new JsonCodec built with 1.
                WalletApi walletApi = new WalletApi(authApi, configProvider5, "YOUR_APP_ID", appComponent22.appIdProvider, new JsonCodec(1));
                // Returns a WalletService over this WalletApi. Case 23 ends instead with a
                // WalletSync after the same assembly.
                return new WalletService(walletApi);
            // Builds the same AuthCoordinator as case 21 and returns it directly, without wallet
            // wrapping. Session lookups use InternalAuthManagerProvider2 ids 27 to 29, then
            // InternalAuthManagerProvider3 ids 0 to 4. The token lookups and the Lazy switch to
            // ServiceProvider3 ids 4, 3 and 7.
            case 22:
                AppComponent appComponent23 = this.container;
                SessionStateManager sessionStateManager2 = appComponent23.sessionStateManager();
                Holder holder23 = this.context;
                DependencyContainer dependencyContainer20 = appComponent23.dependencies;
                AuthSessionManager authSessionManager9 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder23, 27));
                ClientAnalyticsIdRepository clientAnalyticsIdRepository2 = appComponent23.clientAnalyticsIdRepository();
                Logger logger3 = new Logger();
                MfaTokenRepository mfaTokenRepository11 = (MfaTokenRepository) dependencyContainer20.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent23, holder23, 4));
                appComponent23.configProvider();
                AuthSessionManager authSessionManager10 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder23, 28));
                // The result of this app id check is not used.
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager7 = new LoggingManager(23);
                ConfigProvider configProvider6 = appComponent23.configProvider();
                AuthSessionManager authSessionManager11 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder23, 29));
                ConfigProvider configProvider7 = new ConfigProvider(configProvider6, authSessionManager11, new Logger());
                // From this lookup on, the provider class changes to InternalAuthManagerProvider3,
                // starting again at id 0.
                AuthSessionManager authSessionManager12 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder23, 0));
                LoggingManager loggingManager8 = new LoggingManager(authSessionManager12, appComponent23.logger);
                appComponent23.configProvider();
                AuthSessionManager authSessionManager13 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder23, 1));
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager9 = new LoggingManager(20);
                appComponent23.configProvider();
                AuthSessionManager authSessionManager14 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder23, 2));
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager10 = new LoggingManager(21);
                ConfigProvider configProvider8 = appComponent23.configProvider();
                AuthSessionManager authSessionManager15 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder23, 3));
                LoggingManager loggingManager11 = new LoggingManager(appComponent23.uiLogger, appComponent23.networkLogger, configProvider8, authSessionManager15, new Logger());
                ConfigProvider configProvider9 = appComponent23.configProvider();
                AuthSessionManager authSessionManager16 = (AuthSessionManager) dependencyContainer20.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(holder23, 4));
                Logger logger4 = new Logger();
                Lazy lazy2 = new Lazy(new ServiceProvider3(appComponent23, holder23, 7));
                MfaTokenRepository mfaTokenRepository12 = (MfaTokenRepository) dependencyContainer20.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent23, holder23, 3));
                LoggingManager loggingManager12 = new LoggingManager(configProvider9, authSessionManager16, appComponent23.cacheLogger, logger4, lazy2, mfaTokenRepository12);
                // Constructor arguments follow the same positional order as in case 21.
                return new AuthCoordinator(sessionStateManager2, authSessionManager9, clientAnalyticsIdRepository2, logger3, mfaTokenRepository11, loggingManager7, configProvider7, loggingManager8, loggingManager9, loggingManager10, loggingManager11, loggingManager12, appComponent23.pluginRegistration());
            // Same assembly as case 21, with InternalAuthManagerProvider2 ids 17 to 24,
            // ServiceProvider2 ids 28, 26 and 27, and a Lazy over ServiceProvider3 id 0. The
            // resulting WalletApi ends up in a WalletSync.
            case 23:
                AppComponent appComponent24 = this.container;
                AuthApi authApi2 = appComponent24.authApi();
                PluginRegistration pluginRegistration2 = appComponent24.pluginRegistration();
                SessionStateManager sessionStateManager3 = appComponent24.sessionStateManager();
                Holder holder24 = this.context;
                DependencyContainer dependencyContainer21 = appComponent24.dependencies;
                AuthSessionManager authSessionManager17 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 17));
                ClientAnalyticsIdRepository clientAnalyticsIdRepository3 = appComponent24.clientAnalyticsIdRepository();
                Logger logger5 = new Logger();
                MfaTokenRepository mfaTokenRepository13 = (MfaTokenRepository) dependencyContainer21.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider2(appComponent24, holder24, 28));
                appComponent24.configProvider();
                AuthSessionManager authSessionManager18 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 18));
                // The result of this app id check is not used.
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager13 = new LoggingManager(23);
                ConfigProvider configProvider10 = appComponent24.configProvider();
                AuthSessionManager authSessionManager19 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 19));
                ConfigProvider configProvider11 = new ConfigProvider(configProvider10, authSessionManager19, new Logger());
                AuthSessionManager authSessionManager20 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 20));
                LoggingManager loggingManager14 = new LoggingManager(authSessionManager20, appComponent24.logger);
                appComponent24.configProvider();
                AuthSessionManager authSessionManager21 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 21));
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager15 = new LoggingManager(20);
                appComponent24.configProvider();
                AuthSessionManager authSessionManager22 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 22));
                u2.i_2.b0(new String[]{"OTHER_APP_ID_1", "OTHER_APP_ID_2"}).contains("YOUR_APP_ID");
                LoggingManager loggingManager16 = new LoggingManager(21);
                ConfigProvider configProvider12 = appComponent24.configProvider();
                AuthSessionManager authSessionManager23 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 23));
                LoggingManager loggingManager17 = new LoggingManager(appComponent24.uiLogger, appComponent24.networkLogger, configProvider12, authSessionManager23, new Logger());
                ConfigProvider configProvider13 = appComponent24.configProvider();
                AuthSessionManager authSessionManager24 = (AuthSessionManager) dependencyContainer21.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder24, 24));
                Logger logger6 = new Logger();
                // Unlike cases 21 and 22, this Lazy mixes provider classes: ServiceProvider3 here,
                // while the token lookups in this case use ServiceProvider2.
                Lazy lazy3 = new Lazy(new ServiceProvider3(appComponent24, holder24, 0));
                MfaTokenRepository mfaTokenRepository14 = (MfaTokenRepository) dependencyContainer21.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider2(appComponent24, holder24, 26));
                LoggingManager loggingManager18 = new LoggingManager(configProvider13, authSessionManager24, appComponent24.cacheLogger, logger6, lazy3, mfaTokenRepository14);
                AuthCoordinator authCoordinator2 = new AuthCoordinator(sessionStateManager3, authSessionManager17, clientAnalyticsIdRepository3, logger5, mfaTokenRepository13, loggingManager13, configProvider11, loggingManager14, loggingManager15, loggingManager16, loggingManager17, loggingManager18, appComponent24.pluginRegistration());
                // RealMfaManager lookup handing over ServiceProvider2 id 27.
                MfaManagerImpl realMfaManager2 = (MfaManagerImpl) dependencyContainer21.resolve("io.privy.auth.mfa.RealMfaManager", new ServiceProvider2(appComponent24, holder24, 27));
                ConfigProvider configProvider14 = new ConfigProvider(pluginRegistration2, authCoordinator2, realMfaManager2, new Logger(), 12);
                WalletApi walletApi2 = new WalletApi(authApi2, configProvider14, "YOUR_APP_ID", appComponent24.appIdProvider, new JsonCodec(1));
                // WalletSync receives the WalletApi plus its own new Logger, which WalletService
                // in case 21 does not take.
                return new WalletSync(walletApi2, new Logger());
            case 24:
                AppComponent appComponent25 = this.container;
                DependencyContainer dependencyContainer15 = appComponent25.dependencies;
                Holder holder25 = this.context;
                obj = (AuthSessionManager) dependencyContainer15.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder25, 26));
                return obj;
            case 25:
                AppComponent appComponent26 = this.container;
                DependencyContainer dependencyContainer16 = appComponent26.dependencies;
                Holder holder26 = this.context;
                obj = (AuthSessionManager) dependencyContainer16.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder26, 25));
                return obj;
            case 26:
                AppComponent appComponent27 = this.container;
                DependencyContainer dependencyContainer17 = appComponent27.dependencies;
                Holder holder27 = this.context;
                obj = (AuthSessionManager) dependencyContainer17.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(holder27, 12));
                return obj;
            // Same MfaManagerImpl construction as case 13, with Lazy wrappers over
            // ServiceProvider2 ids 8 and 9.
            case 27:
                AppComponent appComponent28 = this.container;
                Logger joinerLogger2 = Joiner.provideLogger(appComponent28);
                Holder holder28 = this.context;
                MfaManagerImpl mfaManager2 = new MfaManagerImpl(joinerLogger2, new Lazy(new ServiceProvider2(appComponent28, holder28, 8)), new Lazy(new ServiceProvider2(appComponent28, holder28, 9)));
                return mfaManager2;
            // Same MfaTokenRepository construction as case 0, with the Lazy over ServiceProvider3
            // id 20.
            case 28:
                AppComponent appComponent29 = this.container;
                AuthConfig authConfig8 = appComponent29.authConfig();
                Lazy dataStoreLazy8 = appComponent29.dataStoreLazy();
                Holder holder29 = this.context;
                MfaTokenRepository mfaTokenRepository8 = new MfaTokenRepository(authConfig8, dataStoreLazy8, new Lazy(new ServiceProvider3(appComponent29, holder29, 20)), appComponent29.secureStorage(), new Logger(), appComponent29.logger());
                return mfaTokenRepository8;
            // Catches every id outside 0 to 28, so an out-of-range id is not rejected. Instead it
            // gets an AuthSessionManager lookup through InternalAuthManagerProvider4 with id 7,
            // the only branch using that provider class.
            default:
                AppComponent appComponent30 = this.container;
                DependencyContainer dependencyContainer18 = appComponent30.dependencies;
                Holder holder30 = this.context;
                obj = (AuthSessionManager) dependencyContainer18.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(holder30, 7));
                return obj;
        }
    }
}
