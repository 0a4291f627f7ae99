/*
 * Hands out, through a(), the AuthSessionManager held in a shared I2.o_2 holder, whatever the
 * kind. ServiceFactory code 12 fills that holder by assigning the result of the AuthSessionManager
 * constructor, so a call to a() before that assignment completes finds holder.a null. In that case
 * the branch calls I2.i_2.h with the name internalAuthManager and ends in throw null, so a() never
 * returns null.
 */
package app.auth.di;

import app.session.AuthSessionManager;

/** Returns the internal auth manager stored in the holder, failing while it is still unset. */
public final class InternalAuthManagerProvider implements H2.a_2 {
    /**
     * Every value, 0 through 28 and anything else through default, runs the same read and check,
     * so kind has no effect on the result. Providers with kinds 3 and 40 on one holder return the
     * same object.
     */
    public final int kind;
    /**
     * Shared with the factories that received the same holder; this class reads holder.a but never
     * writes it.
     */
    public final I2.o_2 holder;

    /**
     * The holder may still be empty here; the check waits until a() is called.
     */
    public InternalAuthManagerProvider(I2.o_2 holder, int i) {
        this.kind = i;
        this.holder = holder;
    }

    /**
     * Reads holder.a afresh on every call, so a provider created before the manager exists starts
     * succeeding once the holder is filled, and it also sees any later reassignment.
     */
    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                // The cast runs before the null check. A null passes the cast and reaches the
                // check, while a non-null value of another type fails here with
                // ClassCastException.
                AuthSessionManager x3DHSessionRepository2 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository2 != null) {
                    return x3DHSessionRepository2;
                }
                I2.i_2.h("internalAuthManager");
                // If I2.i_2.h returns, throw null raises a NullPointerException, so the caller
                // never receives a null manager.
                throw null;
            case 1:
                AuthSessionManager x3DHSessionRepository3 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository3 != null) {
                    return x3DHSessionRepository3;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            // Kind 2 reads the same holder field as kinds 0 and 1. Changing one case alone would
            // make providers of different kinds disagree, so an edit here belongs in all thirty
            // branches.
            case 2:
                AuthSessionManager x3DHSessionRepository4 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository4 != null) {
                    return x3DHSessionRepository4;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 3:
                AuthSessionManager x3DHSessionRepository5 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository5 != null) {
                    return x3DHSessionRepository5;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 4:
                AuthSessionManager x3DHSessionRepository6 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository6 != null) {
                    return x3DHSessionRepository6;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 5:
                AuthSessionManager x3DHSessionRepository7 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository7 != null) {
                    return x3DHSessionRepository7;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            // Each case declares its own local variable because all cases of a Java switch share
            // one scope; x3DHSessionRepository8 cannot reuse an earlier case's name.
            case 6:
                AuthSessionManager x3DHSessionRepository8 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository8 != null) {
                    return x3DHSessionRepository8;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 7:
                AuthSessionManager x3DHSessionRepository9 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository9 != null) {
                    return x3DHSessionRepository9;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 8:
                AuthSessionManager x3DHSessionRepository10 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository10 != null) {
                    return x3DHSessionRepository10;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            // The stored object is returned as is, so every caller of a() on the same holder gets
            // the very instance that ServiceFactory code 12 assigned.
            case 9:
                AuthSessionManager x3DHSessionRepository11 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository11 != null) {
                    return x3DHSessionRepository11;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 10:
                AuthSessionManager x3DHSessionRepository12 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository12 != null) {
                    return x3DHSessionRepository12;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 11:
                AuthSessionManager x3DHSessionRepository13 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository13 != null) {
                    return x3DHSessionRepository13;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 12:
                AuthSessionManager x3DHSessionRepository14 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository14 != null) {
                    return x3DHSessionRepository14;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 13:
                AuthSessionManager x3DHSessionRepository15 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository15 != null) {
                    return x3DHSessionRepository15;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 14:
                AuthSessionManager x3DHSessionRepository16 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository16 != null) {
                    return x3DHSessionRepository16;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            // No case falls through, because each branch ends in return or throw. Removing a throw
            // null line would let control run on into the next case, which reads holder.a again
            // and hits the same check.
            case 15:
                AuthSessionManager x3DHSessionRepository17 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository17 != null) {
                    return x3DHSessionRepository17;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 16:
                AuthSessionManager x3DHSessionRepository18 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository18 != null) {
                    return x3DHSessionRepository18;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 17:
                AuthSessionManager x3DHSessionRepository19 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository19 != null) {
                    return x3DHSessionRepository19;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 18:
                AuthSessionManager x3DHSessionRepository20 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository20 != null) {
                    return x3DHSessionRepository20;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 19:
                AuthSessionManager x3DHSessionRepository21 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository21 != null) {
                    return x3DHSessionRepository21;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 20:
                AuthSessionManager x3DHSessionRepository22 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository22 != null) {
                    return x3DHSessionRepository22;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 21:
                AuthSessionManager x3DHSessionRepository23 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository23 != null) {
                    return x3DHSessionRepository23;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 22:
                AuthSessionManager x3DHSessionRepository24 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository24 != null) {
                    return x3DHSessionRepository24;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 23:
                AuthSessionManager x3DHSessionRepository25 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository25 != null) {
                    return x3DHSessionRepository25;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 24:
                AuthSessionManager x3DHSessionRepository26 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository26 != null) {
                    return x3DHSessionRepository26;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 25:
                AuthSessionManager x3DHSessionRepository27 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository27 != null) {
                    return x3DHSessionRepository27;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 26:
                AuthSessionManager x3DHSessionRepository28 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository28 != null) {
                    return x3DHSessionRepository28;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 27:
                AuthSessionManager x3DHSessionRepository29 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository29 != null) {
                    return x3DHSessionRepository29;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            case 28:
                AuthSessionManager x3DHSessionRepository30 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository30 != null) {
                    return x3DHSessionRepository30;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
            // Default covers kind 29 and above as well as negative kinds, with the same outcome as
            // the numbered cases.
            default:
                AuthSessionManager x3DHSessionRepository31 = (AuthSessionManager) this.holder.a;
                if (x3DHSessionRepository31 != null) {
                    return x3DHSessionRepository31;
                }
                I2.i_2.h("internalAuthManager");
                throw null;
        }
    }
}
