/*
 * Builds the auth, wallet, MFA, analytics and HTTP objects for AppComponent, one per integer code,
 * through a single switch in a(). Many codes do not construct anything themselves: they ask the
 * component's DependencyContainer to resolve a string key and hand it a new ServiceFactory whose
 * code builds the value behind that key. For example, code 16 resolves with code 6, code 6
 * resolves with code 15, and code 15 finally constructs the MfaTokenRepository. Every nested
 * factory reuses the same AppComponent, so all of them draw on one context, one container and one
 * iframe bridge.
 */
package app.auth.di;

import auth.AuthRefreshService;
import auth.Callback;
import auth.PrivateSendCallback;

import app.session.AuthSessionManager;
import app.session.SessionStateManager;

import http.AppIdProvider;
import http.AuthApi;
import http.EngineClient;

import app.auth.JsonCodec;
import app.auth.TransactionBuilder;
import app.auth.session.AuthConfig;
import app.auth.session.AuthSessionRepository;
import app.auth.session.ContextProvider;
import app.config.SessionManager;
import app.config.ValueFactory;
import app.mfa.MfaTokenRepository;
import app.verify.MfaVerifier;
import app.webview.IframeBridge;
import app.wallet.DismissAction;
import app.wallet.WalletConnectionManager;

import android.content.Context;

import mapping.Mapper;

import sdkconfig.ConfigProvider;

import bridge.WalletBridge;

import database.DatabaseHolder;

import container.DependencyContainer;

import storage.SecureStorage;

import api.ApiProvider;

import logging.Logger;

import util.Loggers;

import wallet.embedded.EmbeddedWalletSetup;
import wallet.migration.WalletMigration;

import analytics.ClientAnalyticsIdRepository;
import analytics.ClientAnalyticsService;

import analyticsstore.ClientAnalyticsIdDataStore;
import analyticsstore.ClientAnalyticsIdDataStoreHolder;

/** Builds one of the component's dependencies, chosen by {@code create}. */
public final class ServiceFactory implements H2.a_2 {
    /**
     * Selects the branch of a(). Codes 0 to 24 each have their own case; any other value,
     * including 25 and negatives, falls to default and yields new JsonCodec(1).
     */
    public final int create;
    public final AppComponent component;

    /**
     * Only stores the two values; nothing is built until a() runs, which is why a() can create
     * nested factories freely.
     */
    public ServiceFactory(AppComponent appComponent, int create) {
        this.create = create;
        this.component = appComponent;
    }

    /**
     * Construction cases return a new object on each call. Cases 1 and 22 hand back what the
     * component already holds or returns, and the resolve cases return whatever the container
     * yields for their key.
     */
    @Override
    public final Object a() {
        AppComponent appComponent = this.component;
        switch (this.create) {
            case 0:
                // Code 0 is the innermost step of a chain: 12 resolves with 13, 13 resolves with
                // 18, and 18 resolves with 0, so this is where the AuthConfig, JsonCodec(0) and
                // the component's secure storage meet.
                return new AuthSessionRepository(appComponent.authConfig(), new JsonCodec(0), appComponent.secureStorage(), new Logger(), appComponent.logger());
            case 1:
                return appComponent.iframeBridge;
            case 2:
                Context context = appComponent.context;
                // AuthConfig is built from the application context through ContextProvider variant
                // 0. Codes 8 and 24 follow the same shape with variants 1 and 2, differing only in
                // the Mapper callback and the PrivateSendCallback code.
                return new AuthConfig(M.d.a(new Mapper(2, new Callback(7)), new PrivateSendCallback(1, new ContextProvider(context, 0))));
            case 3:
                return new WalletBridge(appComponent.iframeBridge, new Logger(), appComponent.walletConnectionManager());
            case 4:
                // authApi() and prepare() are invoked on the component before the setup object is
                // created; their return values are not kept.
                appComponent.authApi();
                appComponent.prepare();
                return new EmbeddedWalletSetup();
            case 5:
                WalletConnectionManager walletConnectionManager = appComponent.walletConnectionManager();
                Logger logger = new Logger();
                Logger logger2 = new Logger();
                // TransactionBuilder gets its own Logger, separate from the one passed to
                // DismissAction, and a third Logger(0) is made after the two component calls.
                TransactionBuilder transactionBuilder = new TransactionBuilder(logger2);
                appComponent.authApi();
                appComponent.prepare();
                Logger logger3 = new Logger(0);
                IframeBridge iframeBridge = appComponent.iframeBridge;
                return new DismissAction(walletConnectionManager, iframeBridge, logger, transactionBuilder, logger3);
            case 6:
                // Code 16 reaches this case under another key, so both keys end at the same
                // construction in code 15.
                MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) appComponent.container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory(appComponent, 15));
                I2.i_2.e(mfaTokenRepository, "$receiver");
                return mfaTokenRepository;
            case 7:
                DependencyContainer dependencyContainer = appComponent.container;
                // The manager key is built by code 14, which produces an MfaVerifier; the cast
                // runs after the I2.i_2.e call on the result.
                Object resolve8 = dependencyContainer.resolve("io.privy.auth.mfa.RealMfaManager", new ServiceFactory(appComponent, 14));
                I2.i_2.e(resolve8, "$receiver");
                return (MfaVerifier) resolve8;
            case 8:
                Context context2 = appComponent.context;
                ContextProvider contextProvider = new ContextProvider(context2, 1);
                // Code 8 wraps its value in DatabaseHolder, while code 24 wraps the same shape of
                // value in ClientAnalyticsIdDataStoreHolder.
                return new DatabaseHolder(M.d.a(new Mapper(2, new Y0.c_2(5)), new PrivateSendCallback(8, contextProvider)));
            case 9:
                AppIdProvider appIdProvider = appComponent.appIdProvider;
                Logger logger4 = new Logger();
                String str = appComponent.appId;
                I2.t pluginBody = new I2.t(4, logger4);
                // The registration is named CustomLoggerPlugin and carries a body holding a fresh
                // Logger. It is installed further down with Callback(14), the same callback used
                // for b1.a_2.a.
                X0.c_2 pluginRegistration = v3.l_2.S("CustomLoggerPlugin", new ValueFactory(14), pluginBody);
                I2.i_2.e(Q0.h_2.a, "engineFactory");
                Q0.f_2 engineConfig = new Q0.f_2();
                engineConfig.g = true;
                engineConfig.a(W0.Y_2.b, new Callback(19));
                engineConfig.a(b1.a_2.a, new Callback(14));
                engineConfig.a(pluginRegistration, new Callback(14));
                // Installation order is W0.Y_2.b, then b1.a_2.a, then the logger plugin, then this
                // ApiProvider through an I2.t wrapper, then Y0.i_2.c.
                ApiProvider apiProvider = new ApiProvider(appIdProvider, 2, str);
                a4.b_2 sharedInstance = W0.i_2.a;
                engineConfig.a(W0.h_2.b, new I2.t(5, apiProvider));
                engineConfig.a(Y0.i_2.c, new Callback(20));
                // The block in engineConfig.d runs on jsonConfigBuilder after a = Callback(17) and
                // b = 10 are set, so whatever it changes is already in place when U0.f_2 is
                // constructed from the builder.
                Callback block = engineConfig.d;
                I2.i_2.e(block, "block");
                Object obj2 = U0.f_2.o;
                U0.b_2 jsonConfigBuilder = new U0.b_2();
                jsonConfigBuilder.a = new Callback(17);
                jsonConfigBuilder.b = 10;
                block.f(jsonConfigBuilder);
                U0.f_2 jsonConfig = new U0.f_2(jsonConfigBuilder);
                Q0.e_2 engine = new Q0.e_2(jsonConfig, engineConfig);
                // The job is cast to S2.b0_2 before it receives an I2.t tied to jsonConfig, so a
                // job of another type fails with ClassCastException before EngineClient is
                // created.
                x2.f_2 job = engine.f.D(S2.v_2.b);
                I2.i_2.b(job);
                ((S2.b0_2) job).w(new I2.t(2, jsonConfig));
                return new EngineClient(engine);
            case 10:
                DependencyContainer dependencyContainer2 = appComponent.container;
                Object resolve12 = dependencyContainer2.resolve("io.privy.analytics.persistence.RealClientAnalyticsIdDataStore", new ServiceFactory(appComponent, 17));
                I2.i_2.e(resolve12, "$receiver");
                // This is the chain 10 -> 17 -> 24: the repository wraps a data store resolved
                // with code 17, and code 17 in turn resolves its holder with code 24.
                return new ClientAnalyticsIdRepository((ClientAnalyticsIdDataStore) resolve12);
            case 11:
                AuthApi authApi = appComponent.authApi();
                Logger logger5 = new Logger();
                ClientAnalyticsIdRepository clientAnalyticsIdRepository = appComponent.clientAnalyticsIdRepository();
                I2.i_2.e(clientAnalyticsIdRepository, "clientAnalyticsIdRepository");
                X0.c_2 analyticsConfig = new X0.c_2();
                // The three fields of the X0.c_2 object carry the auth API, a fresh Logger and the
                // component's repository into ClientAnalyticsService.
                analyticsConfig.a_3 = authApi;
                analyticsConfig.b = logger5;
                analyticsConfig.c = clientAnalyticsIdRepository;
                return new ClientAnalyticsService(analyticsConfig);
            case 12:
                // holder.a is assigned only when the return expression completes, after the
                // AuthSessionManager constructor has returned. Anything reaching the holder from
                // inside that constructor therefore still finds it null.
                I2.o_2 holder = new I2.o_2();
                ConfigProvider configProvider = appComponent.configProvider();
                ServiceFactory serviceFactory = new ServiceFactory(appComponent, 13);
                DependencyContainer container = appComponent.container;
                // Code 13 itself resolves the session store through codes 18 and 0, so a single
                // resolve here can walk three levels of the container.
                SessionStateManager sessionStateManager = (SessionStateManager) container.resolve("io.privy.auth.`internal`.RealInternalAuthStateRepository", serviceFactory);
                I2.i_2.e(sessionStateManager, "real");
                Logger logger6 = new Logger();
                Mapper mapper = new Mapper(1);
                AuthRefreshService authRefreshService = (AuthRefreshService) container.resolve("io.privy.auth.RealAuthRefreshService", new ServiceFactory(appComponent, 20));
                I2.i_2.e(authRefreshService, "real");
                // The holder lets the wallet routes reach the manager once it is stored.
                return holder.a = new AuthSessionManager(configProvider, sessionStateManager, logger6, mapper, authRefreshService, appComponent.connectivity, new WalletMigration(appComponent.sessionManager(), new Logger(), appComponent.sessionStateManager(), appComponent.iframeBridge, appComponent.walletConnectionManager(), appComponent.logger()), appComponent.logger(), appComponent.logger, new WalletRouteFactory(appComponent, holder, 1));
            case 13:
                AuthSessionRepository authSessionRepository = (AuthSessionRepository) appComponent.container.resolve("io.privy.auth.persistence.AuthSessionDataStore", new ServiceFactory(appComponent, 18));
                return new SessionStateManager(authSessionRepository);
            case 14:
                // Unlike the other cases, the logger comes from Loggers.forComponent rather than a
                // new Logger.
                Logger logger7 = Loggers.forComponent(appComponent);
                ServiceFactory serviceFactory2 = new ServiceFactory(appComponent, 22);
                // Neither dependency is built here. Factory 22 (authScope()) and factory 16 (the
                // MFA token repository path) are passed wrapped in t2.k_2 objects.
                t2.k_2 lazy = new t2.k_2(serviceFactory2);
                ServiceFactory serviceFactory3 = new ServiceFactory(appComponent, 16);
                return new MfaVerifier(logger7, lazy, new t2.k_2(serviceFactory3));
            case 15:
                AuthConfig authConfig = appComponent.authConfig();
                t2.k_2 sessionLazy = appComponent.sessionLazy();
                ServiceFactory serviceFactory4 = new ServiceFactory(appComponent, 22);
                t2.k_2 lazy2 = new t2.k_2(serviceFactory4);
                // Receives the component's sessionLazy(), another t2.k_2 over code 22, and the
                // same secure storage accessor that code 0 uses.
                return new MfaTokenRepository(authConfig, sessionLazy, lazy2, appComponent.secureStorage(), new Logger(), appComponent.logger());
            case 16:
                DependencyContainer dependencyContainer3 = appComponent.container;
                ServiceFactory serviceFactory5 = new ServiceFactory(appComponent, 6);
                Object resolve19 = dependencyContainer3.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", serviceFactory5);
                // No I2.i_2.e call follows here, unlike codes 6, 7, 10 and 18, and in Java a null
                // from resolve passes through the cast unchanged.
                return (MfaTokenRepository) resolve19;
            case 17:
                ClientAnalyticsIdDataStoreHolder clientAnalyticsIdDataStoreHolder = (ClientAnalyticsIdDataStoreHolder) appComponent.container.resolve("io.privy.analytics.persistence.ClientAnalyticsIdDataStoreHolder", new ServiceFactory(appComponent, 24));
                return new ClientAnalyticsIdDataStore(clientAnalyticsIdDataStoreHolder);
            case 18:
                DependencyContainer dependencyContainer4 = appComponent.container;
                Object resolve22 = dependencyContainer4.resolve("io.privy.auth.persistence.RealAuthSessionDataStore", new ServiceFactory(appComponent, 0));
                I2.i_2.e(resolve22, "$receiver");
                return (AuthSessionRepository) resolve22;
            case 19:
                Context context3 = appComponent.context;
                return new SecureStorage(context3, new Logger());
            case 20:
                return new AuthRefreshService(appComponent.configProvider(), new Logger());
            case 21:
                IframeBridge iframeBridge2 = appComponent.iframeBridge;
                // Codes 3, 5 and 12 obtain their WalletConnectionManager through
                // walletConnectionManager() rather than through this code.
                return new WalletConnectionManager(iframeBridge2, new Logger(), appComponent.sessionStateManager());
            case 22:
                return appComponent.authScope();
            case 23:
                return new SessionManager(appComponent.authApi(), new Logger());
            case 24:
                Context context4 = appComponent.context;
                return new ClientAnalyticsIdDataStoreHolder(M.d.a(new Mapper(2, new Y0.c_2(16)), new PrivateSendCallback(10, new ContextProvider(context4, 2))));
            // Reached by every unlisted code. WalletRouteFactory wraps code 25, so that wrapper
            // yields JsonCodec(1), whereas code 0 uses JsonCodec(0).
            default:
                return new JsonCodec(1);
        }
    }
}
