/*
 * Returns the AuthSessionManager currently stored in a shared ObjectRef, reading its element at
 * the moment invoke runs rather than when the provider is built. The index is kept and switched
 * on, but all thirty branches do the same thing, so the result never depends on it. The ref must
 * be filled in before any invoke. A provider created early and invoked later sees whatever was
 * assigned in between.
 */
package app.auth.di;

import app.session.AuthSessionManager;
import I2.Intrinsics;
import I2.ObjectRef;
import H2.Function0;

/* Hands out the captured internal auth manager; fails if it was never assigned. */
public final class InternalAuthManagerProvider2 implements Function0 {

    /**
     * Any int is accepted: 0 to 28 match explicit cases, and everything else falls to default,
     * which behaves identically.
     */
    public final int index;

    /**
     * Held by reference and not read in the constructor, so assigning element after this object
     * exists still changes what invoke returns.
     */
    public final ObjectRef internalAuthManagerRef;

    /**
     * Only stores its two arguments. Nothing here checks the ref or its element, so a missing
     * manager shows up only when invoke runs.
     */
    public InternalAuthManagerProvider2(ObjectRef internalAuthManagerRef, int index) {
        this.index = index;
        this.internalAuthManagerRef = internalAuthManagerRef;
    }

    /**
     * Each call reads element afresh, so two calls separated by a reassignment of element return
     * different managers.
     */
    @Override
    public final Object invoke() {
        // Worked example: if element holds manager m, index 0, 17 or -5 all return m; if element
        // is null, every index takes the failure path instead.
        switch (this.index) {
            case 0:
                // The element is read once into a local, so the null test and the returned value
                // refer to the same object even if element is reassigned between them. A non-null
                // element of another type makes this cast throw ClassCastException.
                AuthSessionManager authSessionManager = (AuthSessionManager) this.internalAuthManagerRef.element;
                // Null passes the cast above, so this test is the only thing separating an
                // unassigned ref from a normal return.
                if (authSessionManager != null) {
                    return authSessionManager;
                }
                // Reached only when element is null; the property name internalAuthManager is
                // passed to Intrinsics.h.
                Intrinsics.h("internalAuthManager");
                // If control comes back from the previous call, throw null raises a
                // NullPointerException, so the null case never returns a value. The statement also
                // lets the compiler accept a case that has no return.
                throw null;
            case 1:
                AuthSessionManager authSessionManager2 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager2 != null) {
                    return authSessionManager2;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 2:
                AuthSessionManager authSessionManager3 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager3 != null) {
                    return authSessionManager3;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 3:
                AuthSessionManager authSessionManager4 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager4 != null) {
                    return authSessionManager4;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            // The same read, cast, test and failure sequence is written out in every case, so a
            // change to any step has to be made in all thirty branches to keep them identical.
            case 4:
                AuthSessionManager authSessionManager5 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager5 != null) {
                    return authSessionManager5;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 5:
                AuthSessionManager authSessionManager6 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager6 != null) {
                    return authSessionManager6;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 6:
                AuthSessionManager authSessionManager7 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager7 != null) {
                    return authSessionManager7;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 7:
                AuthSessionManager authSessionManager8 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager8 != null) {
                    return authSessionManager8;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 8:
                AuthSessionManager authSessionManager9 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager9 != null) {
                    return authSessionManager9;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            // Index 9 is the value ServiceProvider2 passes when it builds this provider for the
            // InternalAuthManager lookup; it behaves exactly like the other branches.
            case 9:
                AuthSessionManager authSessionManager10 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager10 != null) {
                    return authSessionManager10;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 10:
                AuthSessionManager authSessionManager11 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager11 != null) {
                    return authSessionManager11;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 11:
                AuthSessionManager authSessionManager12 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager12 != null) {
                    return authSessionManager12;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 12:
                AuthSessionManager authSessionManager13 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager13 != null) {
                    return authSessionManager13;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 13:
                AuthSessionManager authSessionManager14 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager14 != null) {
                    return authSessionManager14;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 14:
                AuthSessionManager authSessionManager15 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager15 != null) {
                    return authSessionManager15;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 15:
                AuthSessionManager authSessionManager16 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager16 != null) {
                    return authSessionManager16;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 16:
                AuthSessionManager authSessionManager17 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager17 != null) {
                    return authSessionManager17;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 17:
                AuthSessionManager authSessionManager18 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager18 != null) {
                    return authSessionManager18;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 18:
                AuthSessionManager authSessionManager19 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager19 != null) {
                    return authSessionManager19;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 19:
                AuthSessionManager authSessionManager20 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager20 != null) {
                    return authSessionManager20;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            // Adding or removing a case changes nothing that can be observed, because every branch
            // reads the same field and fails the same way.
            case 20:
                AuthSessionManager authSessionManager21 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager21 != null) {
                    return authSessionManager21;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 21:
                AuthSessionManager authSessionManager22 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager22 != null) {
                    return authSessionManager22;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 22:
                AuthSessionManager authSessionManager23 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager23 != null) {
                    return authSessionManager23;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 23:
                AuthSessionManager authSessionManager24 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager24 != null) {
                    return authSessionManager24;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 24:
                AuthSessionManager authSessionManager25 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager25 != null) {
                    return authSessionManager25;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 25:
                AuthSessionManager authSessionManager26 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager26 != null) {
                    return authSessionManager26;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 26:
                AuthSessionManager authSessionManager27 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager27 != null) {
                    return authSessionManager27;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            case 27:
                AuthSessionManager authSessionManager28 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager28 != null) {
                    return authSessionManager28;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            // Highest explicit label; index 29 and anything larger go to default.
            case 28:
                AuthSessionManager authSessionManager29 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager29 != null) {
                    return authSessionManager29;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
            // Covers 29 and every negative or larger index with the same read, so no index value
            // lets invoke skip the null handling.
            default:
                AuthSessionManager authSessionManager30 = (AuthSessionManager) this.internalAuthManagerRef.element;
                if (authSessionManager30 != null) {
                    return authSessionManager30;
                }
                Intrinsics.h("internalAuthManager");
                throw null;
        }
    }
}
