/*
 * Produces the MFA-related objects requested by a numeric id, either by constructing an
 * MfaTokenRepository or MfaVerifier directly, or by asking the component's container to resolve
 * one under a string key. Every nested factory receives the same component and holder3, so all
 * objects built through one ServiceFactory3 share that Holder. No branch calls create on the
 * factories it builds. They are only handed to Lazy, MfaVerifier or the container. For example, id
 * 5 builds an MfaVerifier whose Lazy wraps ServiceFactory3 with id 27, which in turn resolves
 * through InternalAuthManagerProvider4 with id 4.
 */
package app.auth.di;

import app.functions.Factory;
import app.helpers.Joiner;
import app.lazy.Lazy;
import app.logging.Logger;
import app.mfa.MfaTokenRepository;
import app.runtime.Holder;
import app.runtime.Intrinsics;
import app.session.AuthSessionManager;
import app.verify.MfaVerifier;

// Builds the auth dependency selected by id.
public final class ServiceFactory3 implements Factory {
  /**
   * Selects one of the numbered branches 0 to 28 in create; any other value, negative ones
   * included, takes the default branch.
   */
  public final int id;

  /**
   * Supplies the config, stores, loggers and container used by every branch, and is passed
   * unchanged to each nested factory.
   */
  public final AppComponent component;

  /**
   * Shared with every nested factory and provider built here, so all of them see whatever value
   * the Holder holds when they run.
   */
  public final Holder holder3;

  /**
   * Only stores the arguments; no dependency is built until create is called.
   */
  public ServiceFactory3(
      AppComponent component,
      Holder holder3,
      int id) {
    this.id = id;

    this.component = component;

    this.holder3 = holder3;
  }

  @Override
  public final Object create() {
    // The class keeps no result, so each call builds or resolves again; two calls with id 0
    // construct two separate MfaTokenRepository objects.
    switch (this.id) {
      case 0: {
        // A fresh Logger is created on every call and passed alongside the component's own logger;
        // the Lazy wraps DependencyFactory with id 4 instead of a built object.
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new DependencyFactory(this.component,this.holder3,4)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 1: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new ServiceProvider3(this.component,this.holder3,5)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 2: {
        // The key and a factory go to the container together, and the result is cast to
        // MfaTokenRepository, so a value of another type fails with ClassCastException; the cast
        // result then goes through checkNotNullParameter before it is returned.
        MfaTokenRepository repository = (MfaTokenRepository) this.component.container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository",new SwitchingProvider(this.component,this.holder3,27));
        Intrinsics.checkNotNullParameter(repository, "$receiver");
        return (Object) repository;
      }

      case 3: {
        MfaTokenRepository repository = (MfaTokenRepository) this.component.container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository",new ProviderFactory(this.component,this.holder3,15));
        Intrinsics.checkNotNullParameter(repository, "$receiver");
        return (Object) repository;
      }

      case 4: {
        MfaTokenRepository repository = (MfaTokenRepository) this.component.container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository",new ProviderFactory(this.component,this.holder3,1));
        Intrinsics.checkNotNullParameter(repository, "$receiver");
        return (Object) repository;
      }

      case 5: {
        // Trace: the first Lazy wraps this class with id 27, which resolves an AuthSessionManager
        // through InternalAuthManagerProvider4 with id 4, so the verifier's session manager
        // depends on holder3 being filled by the time that factory runs.
        return (Object) new MfaVerifier(Joiner.createLogger(this.component),new Lazy(new ServiceFactory3(this.component,this.holder3,27)),new Lazy(new ProviderFactory(this.component,this.holder3,0)));
      }

      case 6: {
        // Id 24 has no case in InternalAuthManagerProvider4 and lands in its default branch, which
        // returns holder3's value just as every numbered branch does.
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,24)));
      }

      case 7: {
        // Uses a different key from cases 2 to 4 and, unlike them, returns the cast result without
        // the checkNotNullParameter step; case 16 does the same.
        return (Object) ((MfaTokenRepository) this.component.container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository",new DependencyFactory(this.component,this.holder3,18)));
      }

      case 8: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new DependencyFactory(this.component,this.holder3,28)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 9: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new ServiceProvider2(this.component,this.holder3,17)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 10: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new ServiceFactory2(this.component,this.holder3,18)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 11: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new DependencyFactory(this.component,this.holder3,8)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 12: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new ServiceProvider2(this.component,this.holder3,29)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 13: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new ProviderFactory(this.component,this.holder3,5)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 14: {
        // Cases 14 and 15 pass InternalAuthManagerProvider, not InternalAuthManagerProvider4, with
        // ids 9 and 26.
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider(this.holder3,9)));
      }

      case 15: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider(this.holder3,26)));
      }

      case 16: {
        return (Object) ((MfaTokenRepository) this.component.container.resolve("io.privy.auth.mfa.storage.MfaTokenRepository",new ProviderFactory(this.component,this.holder3,9)));
      }

      case 17: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new DependencyFactory(this.component,this.holder3,17)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 18: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,5)));
      }

      case 19: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new ServiceProvider3(this.component,this.holder3,6)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 20: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,18)));
      }

      case 21: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,16)));
      }

      case 22: {
        return (Object) new MfaTokenRepository(this.component.authConfig(),this.component.lazyStore(),new Lazy(new ProviderFactory(this.component,this.holder3,4)),this.component.secureStorage(),new Logger(),this.component.logger());
      }

      case 23: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,15)));
      }

      case 24: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,17)));
      }

      case 25: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,14)));
      }

      case 26: {
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,13)));
      }

      case 27: {
        // This is the branch that case 5's Lazy reaches, so it is built through MfaVerifier as
        // well as by direct calls with id 27.
        return (Object) ((AuthSessionManager) this.component.container.resolve("io.privy.auth.`internal`.InternalAuthManager",new InternalAuthManagerProvider4(this.holder3,4)));
      }

      case 28: {
        MfaTokenRepository repository = (MfaTokenRepository) this.component.container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository",new ProviderFactory(this.component,this.holder3,2));
        Intrinsics.checkNotNullParameter(repository, "$receiver");
        return (Object) repository;
      }

      default: {
        // Catches every id not listed, including 29 and negative values, and resolves like case 28
        // but with ProviderFactory id 3.
        MfaTokenRepository repository = (MfaTokenRepository) this.component.container.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository",new ProviderFactory(this.component,this.holder3,3));
        Intrinsics.checkNotNullParameter(repository, "$receiver");
        return (Object) repository;
      }
    }
  }
}
