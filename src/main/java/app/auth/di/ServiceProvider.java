/*
 * Builds or fetches the authentication and multi-factor services, picking what to produce from an
 * integer index fixed at construction. Each provide call dispatches on that index to one of three
 * shapes: build a fresh MfaVerifier, build a fresh MfaTokenRepository, or ask the component's
 * DependencyContainer for a keyed MfaTokenRepository, MfaVerifier or AuthSessionManager.
 * Collaborators are passed as sibling providers (ActionClick, ServiceFactory2, ServiceProvider2,
 * PickDecoder, InternalAuthManagerProvider variants), either wrapped in Lazy or given to the
 * container as builders, and all of them share this instance's component and Holder. No field
 * changes after construction, so repeated calls on one instance always take the same branch.
 */
package app.auth.di;

import app.auth.session.AuthConfig;
import deferred.Lazy;
import factory.Factory;
import helpers.Joiner;
import inject.DependencyContainer;
import logging.Logger;
import app.mfa.MfaTokenRepository;
import runtime.Holder;
import runtime.NullChecks;
import scope.RepositoryScope;
import app.session.AuthSessionManager;
import storage.SecureStorage;
import app.verify.MfaVerifier;

/**
 * Implements Factory so a container or a Lazy can call provide without knowing which service it
 * yields; the index is the only thing that separates one instance's output from another's, so
 * instances with equal component, context and index behave the same.
 */
public final class ServiceProvider implements Factory {
    /**
     * Selects the switch branch in provide; 0 to 28 have their own cases, and every other value,
     * negatives included, falls to the default MfaVerifier branch.
     */
    public final int index;
    /**
     * Source of shared dependencies: its container field serves the keyed lookups, and its
     * accessors authConfig, lazyDependency, secureStorage and repositoryScope feed the repository
     * builds; it is also handed to most sibling providers created here.
     */
    public final AppComponent component;
    /**
     * Passed unchanged to every sibling provider built in provide, so they all see the same Holder
     * as this instance.
     */
    public final Holder context;

    /**
     * Stores the arguments without validation; a null component only fails later, inside provide,
     * when a branch dereferences it.
     */
    public ServiceProvider(AppComponent component, Holder context, int index) {
        this.index = index;
        this.component = component;
        this.context = context;
    }

    // Builds or looks up the service selected by index.
    @Override
    public final Object provide() {
        // Building branches call new on every provide, so each call returns a distinct object,
        // while lookup branches leave reuse to the container and its key.
        switch (index) {
            case 0:
                {
                    AppComponent component = this.component;
                    // The verifier gets a logger from Joiner.createLogger bound to the component,
                    // unlike the repository branches, which each create a plain new Logger.
                    Logger logger = Joiner.createLogger(component);
                    Holder holder = context;
                    // The verifier's two collaborators arrive as ActionClick providers at 13 and
                    // 14 wrapped in Lazy, so the verifier receives providers rather than objects
                    // already built here.
                    ActionClick actionClick = new ActionClick(component, holder, 13);
                    Lazy lazy = new Lazy(actionClick);
                    ActionClick actionClick1 = new ActionClick(component, holder, 14);
                    Lazy lazy1 = new Lazy(actionClick1);
                    return new MfaVerifier(logger, lazy, lazy1);
                }
            // Asks the container for the session manager under the internal auth manager key and
            // supplies InternalAuthManagerProvider4 at 10 as its builder; the cast means a
            // different type stored under that key throws ClassCastException here. Cases 11, 21
            // and 27 use the same key with other builders.
            case 1:
                {
                    DependencyContainer container = this.component.container;
                    Holder holder = context;
                    return (AuthSessionManager) container.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(holder, 10));
                }
            // Cases 2 to 6 each build a new MfaTokenRepository from the same component parts and
            // differ only in the sibling provider behind the third argument: ServiceFactory2 at 12
            // here, then ServiceFactory2 at 25, ActionClick at 19 and 29, and ServiceProvider2 at
            // 0.
            case 2:
                {
                    AppComponent component = this.component;
                    // The config, the component's Lazy, storage and scope come from component
                    // accessors called on each provide, so whatever those accessors return at call
                    // time is used.
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 12);
                    Lazy lazy1 = new Lazy(serviceFactory2);
                    SecureStorage secureStorage = component.secureStorage();
                    // A new Logger per repository, so repositories built by different calls never
                    // share a logger instance.
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    // Argument order is config, the component's Lazy, the sibling Lazy, storage,
                    // logger, scope; swapping the two Lazy arguments would still compile because
                    // both are Lazy, so keep this order when editing any building case.
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            case 3:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 25);
                    Lazy lazy1 = new Lazy(serviceFactory2);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            case 4:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ActionClick actionClick = new ActionClick(component, holder, 19);
                    Lazy lazy1 = new Lazy(actionClick);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            case 5:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ActionClick actionClick = new ActionClick(component, holder, 29);
                    Lazy lazy1 = new Lazy(actionClick);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            case 6:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceProvider2 serviceProvider2 = new ServiceProvider2(component, holder, 0);
                    Lazy lazy1 = new Lazy(serviceProvider2);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            // Fetches the repository under the RealMfaTokenRepository key with ActionClick at 15
            // as the builder. Cases 9, 18, 20, 23 and 25 use the same key with other builders and
            // the same null check.
            case 7:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    // The builder object is constructed on every call, because Java evaluates
                    // arguments before getOrCreate runs; whether it is then used is up to the
                    // container.
                    MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ActionClick(component, holder, 15));
                    // The value is passed through NullChecks.checkNotNull before return; the
                    // string argument is only a label handed to that check.
                    NullChecks.checkNotNull(mfaTokenRepository, "$receiver");
                    return mfaTokenRepository;
                }
            // Same lookup shape for the verifier under the RealMfaManager key, builder
            // ServiceFactory2 at 27; cases 19 and 24 differ only in builder.
            case 8:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaVerifier mfaVerifier = (MfaVerifier) container.getOrCreate("io.privy.auth.mfa.RealMfaManager", new ServiceFactory2(component, holder, 27));
                    NullChecks.checkNotNull(mfaVerifier, "$receiver");
                    return mfaVerifier;
                }
            case 9:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory2(component, holder, 0));
                    NullChecks.checkNotNull(mfaTokenRepository, "$receiver");
                    return mfaTokenRepository;
                }
            // Matches case 0 and the default in shape: a component-bound logger plus two
            // Lazy-wrapped providers, here ServiceFactory2 at 19 and 20.
            case 10:
                {
                    AppComponent component = this.component;
                    Logger logger = Joiner.createLogger(component);
                    Holder holder = context;
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 19);
                    Lazy lazy = new Lazy(serviceFactory2);
                    ServiceFactory2 serviceFactory21 = new ServiceFactory2(component, holder, 20);
                    Lazy lazy1 = new Lazy(serviceFactory21);
                    return new MfaVerifier(logger, lazy, lazy1);
                }
            // Same key as case 1 but with InternalAuthManagerProvider at 27 instead of the 4
            // variant; like case 1 it returns the cast value without a NullChecks call.
            case 11:
                {
                    DependencyContainer container = this.component.container;
                    Holder holder = context;
                    return (AuthSessionManager) container.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(holder, 27));
                }
            // Cases 12, 13 and 28 look up the plain MfaTokenRepository key, a different string
            // from the RealMfaTokenRepository key in case 7, and return the cast value without a
            // NullChecks call.
            case 12:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    return (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.MfaTokenRepository", new PickDecoder(component, holder, 4));
                }
            // Builder here is ServiceProvider2 at 1.
            case 13:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    return (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider2(component, holder, 1));
                }
            // Cases 14 to 17 repeat the building shape of case 2, with ServiceFactory2 at 8, 24, 2
            // and 3 as the third argument.
            case 14:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 8);
                    Lazy lazy1 = new Lazy(serviceFactory2);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            case 15:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 24);
                    Lazy lazy1 = new Lazy(serviceFactory2);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            case 16:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 2);
                    Lazy lazy1 = new Lazy(serviceFactory2);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            case 17:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 3);
                    Lazy lazy1 = new Lazy(serviceFactory2);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            // Cases 18 and 20 use the RealMfaTokenRepository key with ActionClick builders at 24
            // and 16, and check the result like case 7.
            case 18:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ActionClick(component, holder, 24));
                    NullChecks.checkNotNull(mfaTokenRepository, "$receiver");
                    return mfaTokenRepository;
                }
            // Verifier lookup as in case 8, builder ActionClick at 12.
            case 19:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaVerifier mfaVerifier = (MfaVerifier) container.getOrCreate("io.privy.auth.mfa.RealMfaManager", new ActionClick(component, holder, 12));
                    NullChecks.checkNotNull(mfaVerifier, "$receiver");
                    return mfaVerifier;
                }
            case 20:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ActionClick(component, holder, 16));
                    NullChecks.checkNotNull(mfaTokenRepository, "$receiver");
                    return mfaTokenRepository;
                }
            // Same session-manager key and provider class as case 1, with index 12 instead of 10.
            case 21:
                {
                    DependencyContainer container = this.component.container;
                    Holder holder = context;
                    return (AuthSessionManager) container.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(holder, 12));
                }
            // Building shape as in case 6, with ServiceProvider2 at 2 behind the third argument.
            case 22:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ServiceProvider2 serviceProvider2 = new ServiceProvider2(component, holder, 2);
                    Lazy lazy1 = new Lazy(serviceProvider2);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            // Repository lookup as in case 7, builder ServiceFactory2 at 4.
            case 23:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory2(component, holder, 4));
                    NullChecks.checkNotNull(mfaTokenRepository, "$receiver");
                    return mfaTokenRepository;
                }
            // Verifier lookup with ActionClick at 27 as the builder.
            case 24:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaVerifier mfaVerifier = (MfaVerifier) container.getOrCreate("io.privy.auth.mfa.RealMfaManager", new ActionClick(component, holder, 27));
                    NullChecks.checkNotNull(mfaVerifier, "$receiver");
                    return mfaVerifier;
                }
            // Repository lookup with ServiceFactory2 at 16 as the builder.
            case 25:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceFactory2(component, holder, 16));
                    NullChecks.checkNotNull(mfaTokenRepository, "$receiver");
                    return mfaTokenRepository;
                }
            // Building shape with ActionClick at 20 behind the third argument.
            case 26:
                {
                    AppComponent component = this.component;
                    AuthConfig authConfig = component.authConfig();
                    Lazy lazy = component.lazyDependency();
                    Holder holder = context;
                    ActionClick actionClick = new ActionClick(component, holder, 20);
                    Lazy lazy1 = new Lazy(actionClick);
                    SecureStorage secureStorage = component.secureStorage();
                    Logger logger = new Logger();
                    RepositoryScope repositoryScope = component.repositoryScope();
                    return new MfaTokenRepository(authConfig, lazy, lazy1, secureStorage, logger, repositoryScope);
                }
            // Session-manager lookup with InternalAuthManagerProvider at 25, cast and returned
            // unchecked.
            case 27:
                {
                    DependencyContainer container = this.component.container;
                    Holder holder = context;
                    return (AuthSessionManager) container.getOrCreate("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(holder, 25));
                }
            // Plain MfaTokenRepository key again, builder ActionClick at 25, result returned
            // without a NullChecks call.
            case 28:
                {
                    AppComponent component = this.component;
                    DependencyContainer container = component.container;
                    Holder holder = context;
                    return (MfaTokenRepository) container.getOrCreate("io.privy.auth.mfa.storage.MfaTokenRepository", new ActionClick(component, holder, 25));
                }
            // Catches every index outside 0 to 28, so an out-of-range index still yields a newly
            // built MfaVerifier and no error; a new case needs a number callers actually pass, or
            // those callers will land here instead.
            default:
                {
                    AppComponent component = this.component;
                    Logger logger = Joiner.createLogger(component);
                    Holder holder = context;
                    // Lazy-wrapped ServiceFactory2 at 6 and 7 supply the verifier's two
                    // collaborators, the same shape as cases 0 and 10.
                    ServiceFactory2 serviceFactory2 = new ServiceFactory2(component, holder, 6);
                    Lazy lazy = new Lazy(serviceFactory2);
                    ServiceFactory2 serviceFactory21 = new ServiceFactory2(component, holder, 7);
                    Lazy lazy1 = new Lazy(serviceFactory21);
                    return new MfaVerifier(logger, lazy, lazy1);
                }
        }
    }
}
