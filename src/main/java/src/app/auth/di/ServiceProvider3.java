/*
 * Builds or looks up MFA verifiers, MFA token repositories and auth session managers for one
 * component, with the int index choosing which branch a() runs. Most branches ask the component's
 * DependencyContainer to resolve a string key and hand it a fresh provider. That provider is often
 * another ServiceProvider3 with a different index, so one request can chain into a branch here
 * that constructs the object. Branches 18, 24, 27, 28 and the default call constructors directly,
 * using the component's accessors. Every provider created here gets the same component and
 * context, so the whole chain shares one AppComponent and one o_2.
 */
package app.auth.di;

import H2.a_2;
import I2.i_2;
import I2.o_2;
import app.auth.session.AuthConfig;
import app.mfa.MfaTokenRepository;
import app.session.AuthSessionManager;
import app.verify.MfaVerifier;
import common.Joiner;
import inject.DependencyContainer;
import logging.Logger;
import storage.SecureStorage;
import t2.k_2;

// Supplies MFA and auth components; the index picks which one is resolved or built.
public final class ServiceProvider3 implements a_2 {
    /**
     * Selects the branch of a() and is fixed at construction. Any value outside 0 to 28, negatives
     * included, runs the default branch, which builds an MfaVerifier.
     */
    public final int index;
    /**
     * Source of the DependencyContainer and of the config, storage and logger accessors used by
     * the constructing branches. It is passed unchanged to every nested provider.
     */
    public final AppComponent component;
    /**
     * Forwarded to every nested provider. In the auth-manager branches it becomes the holder whose
     * field a InternalAuthManagerProvider3 returns.
     */
    public final o_2 context;

    /**
     * Only stores the three values, so the nested ServiceProvider3 instances created inside a() do
     * no work until their own a() is called.
     */
    public ServiceProvider3(AppComponent component, o_2 context, int index) {
        this.index = index;
        this.component = component;
        this.context = context;
    }

    @Override
    public final Object a() {
        // No index is validated. Every case returns, so control never falls through from one
        // branch into the next.
        switch (index) {
            case 0:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Case 0 traced: the key is resolved with a ServiceProvider3 at index 28. That
                    // branch builds an MfaVerifier from Joiner.logger(component) and two
                    // k_2-wrapped ServiceProvider instances with indices 1 and 12. The cast throws
                    // ClassCastException if the container hands back another type.
                    MfaVerifier verifier = (MfaVerifier) dependencyContainer.resolve("io.privy.auth.mfa.RealMfaManager", new ServiceProvider3(component, context, 28));
                    // The resolved verifier goes through i_2.e with the "$receiver" label before
                    // it is returned. The repository branches that use the RealMfaTokenRepository
                    // key do the same. The session-manager branches and cases 9 and 11 return the
                    // cast result directly.
                    i_2.e(verifier, "$receiver");
                    return verifier;
                }
            case 1:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    // The context is passed as the holder, so the manager comes from its field a
                    // when the provider runs. Index 26 reaches the same read as every other index
                    // of that class.
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 26));
                }
            case 2:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // The provider here is a ServiceFactory3 rather than a ServiceProvider3, so
                    // how the repository gets made rests on that class's index 19. Only the key
                    // and the cast are fixed here.
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory3(component, context, 19));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 3:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Case 3 traced: index 24 of this class builds an MfaTokenRepository directly,
                    // with a k_2-wrapped ServiceProvider at index 21 as its third argument.
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider3(component, context, 24));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 4:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Uses the same key as cases 2 and 3; only the factory class and its index,
                    // 11, differ. Branches sharing a key therefore hand the container different
                    // construction routes.
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory3(component, context, 11));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 5:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 9));
                }
            case 6:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    // Uses InternalAuthManagerProvider4 instead of InternalAuthManagerProvider3,
                    // still with the same context. Cases 6, 17 and 19 rely on that class for the
                    // manager.
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(context, 2));
                }
            case 7:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Case 7 resolves the verifier key as case 0 does, but offers ServiceFactory3
                    // index 5 instead of this class's index 28.
                    MfaVerifier verifier = (MfaVerifier) dependencyContainer.resolve("io.privy.auth.mfa.RealMfaManager", new ServiceFactory3(component, context, 5));
                    i_2.e(verifier, "$receiver");
                    return verifier;
                }
            case 8:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 29));
                }
            case 9:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Cases 9 and 11 use a repository key that differs from the other repository
                    // branches and skip i_2.e. A null from the container passes through the cast
                    // unchanged and is returned.
                    return (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceFactory3(component, context, 2));
                }
            case 10:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 13));
                }
            case 11:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    return (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceFactory3(component, context, 3));
                }
            case 12:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Cases 12, 13 and 14 differ only in the ServiceFactory3 index they offer with
                    // the repository key: 0, 1 and 9.
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory3(component, context, 0));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 13:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory3(component, context, 1));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 14:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory3(component, context, 9));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 15:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 17));
                }
            case 16:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 24));
                }
            case 17:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(context, 1));
                }
            case 18:
                {
                    AppComponent component = this.component;
                    // Case 18 builds the repository itself. Config, data store and secure storage
                    // come from the component accessors, and the third argument is a
                    // ServiceFactory3 at index 18 wrapped in k_2.
                    AuthConfig authConfig = component.authConfig();
                    k_2 dataStoreLazy = component.dataStoreLazy();
                    o_2 context = this.context;
                    ServiceFactory3 factory = new ServiceFactory3(component, context, 18);
                    k_2 factoryLazy = new k_2(factory);
                    SecureStorage secureStorage = component.secureStorage();
                    // Two separate loggers are passed in: a logging.Logger created new on each
                    // call and the component's diagnostics.Logger.
                    Logger logger = new Logger();
                    diagnostics.Logger otherLogger = component.logger();
                    return new MfaTokenRepository(authConfig, dataStoreLazy, factoryLazy, secureStorage, logger, otherLogger);
                }
            case 19:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(context, 0));
                }
            case 20:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 23));
                }
            case 21:
                {
                    DependencyContainer dependencyContainer = this.component.dependencyContainer;
                    o_2 context = this.context;
                    return (AuthSessionManager) dependencyContainer.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(context, 22));
                }
            case 22:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Case 22 offers a SwitchingProvider at index 18, and case 23 offers a
                    // ServiceProvider2 at index 24, both with the same repository key.
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new SwitchingProvider(component, context, 18));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 23:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider2(component, context, 24));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 24:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    k_2 dataStoreLazy = component.dataStoreLazy();
                    o_2 context = this.context;
                    // Mirrors case 18 except that the third argument is a ServiceProvider at index
                    // 21. This is the branch that case 3 hands to the container.
                    ServiceProvider provider = new ServiceProvider(component, context, 21);
                    k_2 providerLazy = new k_2(provider);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    diagnostics.Logger otherLogger = component.logger();
                    return new MfaTokenRepository(authConfig, dataStoreLazy, providerLazy, secureStorage, logger, otherLogger);
                }
            case 25:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    // Case 25 offers ProviderFactory index 10, and case 26 below offers
                    // ServiceProvider2 index 12.
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ProviderFactory(component, context, 10));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 26:
                {
                    AppComponent component = this.component;
                    DependencyContainer dependencyContainer = component.dependencyContainer;
                    o_2 context = this.context;
                    MfaTokenRepository tokenRepository = (MfaTokenRepository) dependencyContainer.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider2(component, context, 12));
                    i_2.e(tokenRepository, "$receiver");
                    return tokenRepository;
                }
            case 27:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    k_2 dataStoreLazy = component.dataStoreLazy();
                    o_2 context = this.context;
                    // Case 27 is the third direct repository build. It differs from 18 and 24 only
                    // by the SwitchingProvider at index 7 in the third slot.
                    SwitchingProvider switchingProvider = new SwitchingProvider(component, context, 7);
                    k_2 switchingLazy = new k_2(switchingProvider);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    diagnostics.Logger otherLogger = component.logger();
                    return new MfaTokenRepository(authConfig, dataStoreLazy, switchingLazy, secureStorage, logger, otherLogger);
                }
            case 28:
                {
                    AppComponent component = this.component;
                    // Case 28 is the branch case 0 hands to the container. Its logger comes from
                    // Joiner.logger rather than a fresh Logger, and both wrapped providers share
                    // this component and context.
                    Logger logger = Joiner.logger(component);
                    o_2 context = this.context;
                    ServiceProvider provider = new ServiceProvider(component, context, 1);
                    k_2 providerLazy = new k_2(provider);
                    ServiceProvider provider1 = new ServiceProvider(component, context, 12);
                    k_2 providerLazy1 = new k_2(provider1);
                    return new MfaVerifier(logger, providerLazy, providerLazy1);
                }
            default:
                {
                    AppComponent component = this.component;
                    // Reached for index 29 and any other unmatched value. It builds a verifier
                    // whose second and third arguments wrap ServiceFactory2 index 29 and
                    // ServiceProvider2 index 6.
                    Logger logger = Joiner.logger(component);
                    o_2 context = this.context;
                    ServiceFactory2 factory = new ServiceFactory2(component, context, 29);
                    k_2 factoryLazy = new k_2(factory);
                    ServiceProvider2 provider = new ServiceProvider2(component, context, 6);
                    k_2 providerLazy = new k_2(provider);
                    return new MfaVerifier(logger, factoryLazy, providerLazy);
                }
        }
    }
}
