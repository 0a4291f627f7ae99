/*
 * Hands back the auth session manager stored in field a of a shared o_2 holder, reading it again
 * on every call to a(). All branches do the same work, so the index never changes the result. The
 * holder must be filled before a() runs, because a null there ends the call with an exception
 * instead of returning. ServiceProvider3 passes its own context as the holder, so all of its
 * InternalAuthManagerProvider3 branches read one object.
 */
package app.auth.di;

import I2.i_2;
import I2.o_2;
import app.session.AuthSessionManager;

// Returns the internal auth manager held by the shared reference; every index behaves the same.
public final class InternalAuthManagerProvider3 implements H2.a_2 {
    /**
     * Stored but never affects the result. Any int, including 29 or a negative, reaches a branch
     * identical to the rest.
     */
    public final int index;
    /**
     * Shared with the provider that created this one. It is read at call time rather than at
     * construction, so a manager stored into field a after construction is still returned.
     */
    public final o_2 holder;

    /**
     * Stores the holder without reading it. This object may therefore exist before the manager
     * does, as long as a() is not called until field a is set.
     */
    public InternalAuthManagerProvider3(o_2 holder, int index) {
        this.index = index;
        this.holder = holder;
    }

    @Override
    public final Object a() {
        // The switch dispatches on index, yet each branch reads holder.a, checks it and casts it
        // the same way.
        switch (this.index) {
            case 0:
                {
                    // holder.a is read once into a local, so the null check and the cast act on
                    // the same value even if the field is reassigned in between.
                    Object instance = holder.a;
                    if (instance == null) {
                        // i_2.h receives the name "internalAuthManager". If it returns normally,
                        // the throw null below raises a NullPointerException, so a null is never
                        // returned.
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    // The cast throws ClassCastException when holder.a holds something other than
                    // an AuthSessionManager. The declared return type stays Object.
                    return (AuthSessionManager) instance;
                }
            case 1:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 2:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 3:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 4:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 5:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 6:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 7:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 8:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 9:
                {
                    // Index 9 is the one ServiceProvider3 case 5 supplies, and it behaves exactly
                    // as case 0.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 10:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 11:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 12:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 13:
                {
                    // Index 13 is supplied by ServiceProvider3 case 10; the same read, check and
                    // cast apply.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 14:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 15:
                {
                    // Index 17 is supplied by ServiceProvider3 case 15.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 16:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 17:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 18:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 19:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 20:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 21:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 22:
                {
                    // Index 22 is supplied by ServiceProvider3 case 21.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 23:
                {
                    // Index 23 is supplied by ServiceProvider3 case 20.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 24:
                {
                    // Index 24 is supplied by ServiceProvider3 case 16.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 25:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 26:
                {
                    // Index 26 is supplied by ServiceProvider3 case 1.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 27:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            case 28:
                {
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
            default:
                {
                    // Also covers index 29, which ServiceProvider3 case 8 supplies. The same null
                    // check and cast apply here, so no index skips them.
                    Object instance = holder.a;
                    if (instance == null) {
                        i_2.h("internalAuthManager");
                        throw null;
                    }
                    return (AuthSessionManager) instance;
                }
        }
    }
}
