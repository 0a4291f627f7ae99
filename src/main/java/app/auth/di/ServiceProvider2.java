/*
 * Turns one integer index into one factory step for the auth and MFA wiring. invoke either asks
 * component.dependencies for an entry by string key, passing along another provider as the way to
 * build that entry, or constructs an MfaTokenRepository or MfaVerifier itself. Every provider
 * created here receives the same component and the same ObjectRef, so the whole chain shares one
 * internalAuthManagerRef. Branches point at each other by index: case 1, for example, hands
 * resolve a ServiceProvider2 with index 25, whose own invoke builds a repository.
 */
package app.auth.di;

import A.Helpers;
import app.mfa.MfaTokenRepository;
import app.session.AuthSessionManager;
import app.verify.MfaVerifier;
import H2.Function0;
import I2.Intrinsics;
import I2.ObjectRef;
import t2.k_2;

/* Resolves auth and MFA components from the component's container; the index picks which one. */
public final class ServiceProvider2 implements Function0 {

    /**
     * Fixed at construction and read only by invoke; values 0 to 28 select a matching case, and
     * any other int, negative or larger, runs the default branch.
     */
    public final int index;

    /**
     * Source of the dependencies container and of the authConfig, lazyService, secureStorage and
     * logger values used when a branch builds a repository itself.
     */
    public final AppComponent component;

    /**
     * Passed unchanged into every nested provider, so all of them hold the same ObjectRef instance
     * and see any later assignment to its element.
     */
    public final ObjectRef internalAuthManagerRef;

    public ServiceProvider2(AppComponent appComponent, ObjectRef internalAuthManagerRef, int index) {
        this.index = index;
        this.component = appComponent;
        this.internalAuthManagerRef = internalAuthManagerRef;
    }

    /**
     * Each call re-enters the switch. Branches that use new return a fresh object every time,
     * while branches that go through resolve return whatever the container gives back for that
     * key.
     */
    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                AppComponent appComponent = this.component;
                // A null from resolve passes the cast and is returned as is; a non-null object of
                // another type makes the cast throw ClassCastException before anything is
                // returned.
                return (AuthSessionManager) appComponent.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider(this.internalAuthManagerRef, 28));
            case 1:
                AppComponent appComponent2 = this.component;
                // Worked chain: with index 1 the provider given to resolve is ServiceProvider2
                // with index 25. If that provider is invoked, case 25 constructs an
                // MfaTokenRepository whose k_2 wraps ServiceProvider4 with index 14.
                MfaTokenRepository mfaTokenRepository = (MfaTokenRepository) appComponent2.dependencies.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider2(appComponent2, this.internalAuthManagerRef, 25));
                // Only the RealMfaTokenRepository and RealMfaManager lookups (cases 1, 3, 5, 7,
                // 22, 26 and 28) pass their result to Intrinsics.e with the label $receiver before
                // returning it; every other lookup returns the cast value directly.
                Intrinsics.e(mfaTokenRepository, "$receiver");
                return mfaTokenRepository;
            case 2:
                AppComponent appComponent3 = this.component;
                // The only branch whose provider is InternalAuthManagerProvider2. Its index 9
                // reaches a case there that returns the element of the same ref this object holds.
                return (AuthSessionManager) appComponent3.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider2(this.internalAuthManagerRef, 9));
            case 3:
                AppComponent appComponent4 = this.component;
                MfaTokenRepository mfaTokenRepository2 = (MfaTokenRepository) appComponent4.dependencies.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider4(appComponent4, this.internalAuthManagerRef, 17));
                Intrinsics.e(mfaTokenRepository2, "$receiver");
                return mfaTokenRepository2;
            case 4:
                AppComponent appComponent5 = this.component;
                // Builds a new MfaVerifier on every call from a logger got through
                // Helpers.loggerFor and two ServiceProvider4 instances, indices 15 and 16, each
                // wrapped in a k_2. Case 27 is the same with indices 6 and 7.
                return new MfaVerifier(Helpers.loggerFor(appComponent5), new k_2(new ServiceProvider4(appComponent5, this.internalAuthManagerRef, 15)), new k_2(new ServiceProvider4(appComponent5, this.internalAuthManagerRef, 16)));
            case 5:
                AppComponent appComponent6 = this.component;
                MfaTokenRepository mfaTokenRepository3 = (MfaTokenRepository) appComponent6.dependencies.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider4(appComponent6, this.internalAuthManagerRef, 12));
                Intrinsics.e(mfaTokenRepository3, "$receiver");
                return mfaTokenRepository3;
            case 6:
                AppComponent appComponent7 = this.component;
                // This case and cases 9, 13, 16 and 20 look up the MfaTokenRepository key rather
                // than RealMfaTokenRepository; they differ only in which nested provider class and
                // index they pass.
                return (MfaTokenRepository) appComponent7.dependencies.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider4(appComponent7, this.internalAuthManagerRef, 28));
            case 7:
                AppComponent appComponent8 = this.component;
                // The RealMfaManager entry is cast to MfaVerifier, so whatever the container holds
                // under that key must be an MfaVerifier or this cast throws.
                MfaVerifier mfaVerifier = (MfaVerifier) appComponent8.dependencies.resolve("io.privy.auth.mfa.RealMfaManager", new ServiceProvider3(appComponent8, this.internalAuthManagerRef, 29));
                Intrinsics.e(mfaVerifier, "$receiver");
                return mfaVerifier;
            case 8:
                AppComponent appComponent9 = this.component;
                return (AuthSessionManager) appComponent9.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 15));
            case 9:
                AppComponent appComponent10 = this.component;
                return (MfaTokenRepository) appComponent10.dependencies.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent10, this.internalAuthManagerRef, 25));
            case 10:
                AppComponent appComponent11 = this.component;
                return (AuthSessionManager) appComponent11.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 25));
            case 11:
                AppComponent appComponent12 = this.component;
                return (AuthSessionManager) appComponent12.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 21));
            case 12:
                AppComponent appComponent13 = this.component;
                // Builds a repository without the container, from these arguments in order:
                // authConfig, lazyService, a k_2 around ServiceProvider4 with index 24,
                // secureStorage, a new U1.Logger and the component logger. Cases 24 and 25 repeat
                // this with indices 23 and 14.
                return new MfaTokenRepository(appComponent13.authConfig(), appComponent13.lazyService(), new k_2(new ServiceProvider4(appComponent13, this.internalAuthManagerRef, 24)), appComponent13.secureStorage(), new U1.Logger(), appComponent13.logger());
            case 13:
                AppComponent appComponent14 = this.component;
                return (MfaTokenRepository) appComponent14.dependencies.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent14, this.internalAuthManagerRef, 23));
            case 14:
                AppComponent appComponent15 = this.component;
                return (AuthSessionManager) appComponent15.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 12));
            case 15:
                AppComponent appComponent16 = this.component;
                return (AuthSessionManager) appComponent16.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 16));
            case 16:
                AppComponent appComponent17 = this.component;
                return (MfaTokenRepository) appComponent17.dependencies.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent17, this.internalAuthManagerRef, 22));
            case 17:
                AppComponent appComponent18 = this.component;
                return (AuthSessionManager) appComponent18.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 20));
            case 18:
                AppComponent appComponent19 = this.component;
                return (AuthSessionManager) appComponent19.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 18));
            case 19:
                AppComponent appComponent20 = this.component;
                return (AuthSessionManager) appComponent20.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 28));
            case 20:
                AppComponent appComponent21 = this.component;
                return (MfaTokenRepository) appComponent21.dependencies.resolve("io.privy.auth.mfa.storage.MfaTokenRepository", new ServiceProvider3(appComponent21, this.internalAuthManagerRef, 26));
            case 21:
                AppComponent appComponent22 = this.component;
                return (AuthSessionManager) appComponent22.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 27));
            case 22:
                AppComponent appComponent23 = this.component;
                MfaTokenRepository mfaTokenRepository4 = (MfaTokenRepository) appComponent23.dependencies.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider4(appComponent23, this.internalAuthManagerRef, 10));
                Intrinsics.e(mfaTokenRepository4, "$receiver");
                return mfaTokenRepository4;
            case 23:
                AppComponent appComponent24 = this.component;
                return (AuthSessionManager) appComponent24.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider3(this.internalAuthManagerRef, 19));
            case 24:
                AppComponent appComponent25 = this.component;
                return new MfaTokenRepository(appComponent25.authConfig(), appComponent25.lazyService(), new k_2(new ServiceProvider4(appComponent25, this.internalAuthManagerRef, 23)), appComponent25.secureStorage(), new U1.Logger(), appComponent25.logger());
            case 25:
                AppComponent appComponent26 = this.component;
                // Reached through case 1, which passes ServiceProvider2 with index 25 as the
                // RealMfaTokenRepository provider; no other branch here creates a
                // ServiceProvider2.
                return new MfaTokenRepository(appComponent26.authConfig(), appComponent26.lazyService(), new k_2(new ServiceProvider4(appComponent26, this.internalAuthManagerRef, 14)), appComponent26.secureStorage(), new U1.Logger(), appComponent26.logger());
            case 26:
                AppComponent appComponent27 = this.component;
                MfaTokenRepository mfaTokenRepository5 = (MfaTokenRepository) appComponent27.dependencies.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider4(appComponent27, this.internalAuthManagerRef, 8));
                Intrinsics.e(mfaTokenRepository5, "$receiver");
                return mfaTokenRepository5;
            case 27:
                AppComponent appComponent28 = this.component;
                return new MfaVerifier(Helpers.loggerFor(appComponent28), new k_2(new ServiceProvider4(appComponent28, this.internalAuthManagerRef, 6)), new k_2(new ServiceProvider4(appComponent28, this.internalAuthManagerRef, 7)));
            case 28:
                AppComponent appComponent29 = this.component;
                MfaTokenRepository mfaTokenRepository6 = (MfaTokenRepository) appComponent29.dependencies.resolve("io.privy.auth.mfa.storage.RealMfaTokenRepository", new ServiceProvider3(appComponent29, this.internalAuthManagerRef, 27));
                Intrinsics.e(mfaTokenRepository6, "$receiver");
                return mfaTokenRepository6;
            // Catch-all branch: it looks up the InternalAuthManager key with an
            // InternalAuthManagerProvider4 at index 8, so an unexpected index still yields an
            // AuthSessionManager lookup rather than falling out of the switch.
            default:
                AppComponent appComponent30 = this.component;
                return (AuthSessionManager) appComponent30.dependencies.resolve("io.privy.auth.`internal`.InternalAuthManager", new InternalAuthManagerProvider4(this.internalAuthManagerRef, 8));
        }
    }
}
