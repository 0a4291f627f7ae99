/*
 * Immutable value holding a signed-in user, the session update to apply and the login method, with
 * field-wise equality, hashing and a readable string form. The constructor passes loginMethod to
 * i_2.e, while user may be null, and equals and hashCode both allow for that. Equality compares
 * user and update through i_2.a but the login method by reference.
 */
package app.auth;

import app.session.LoginMethod;
import app.session.User;

import I2.i_2;

public final class AuthSessionResponse {
    public final User user;
    public final UpdateResult sessionUpdateAction;
    public final LoginMethod loginMethod;

    public AuthSessionResponse(User user, UpdateResult sessionUpdateAction, LoginMethod loginMethod) {
        i_2.e(loginMethod, "loginMethod");
        this.user = user;
        this.sessionUpdateAction = sessionUpdateAction;
        this.loginMethod = loginMethod;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AuthSessionResponse sessionResponse)) {
            return false;
        }
        User other = sessionResponse.user;
        if (!i_2.a(user, other)) {
            return false;
        }
        if (!i_2.a(sessionUpdateAction, sessionResponse.sessionUpdateAction)) {
            return false;
        }
        return loginMethod == sessionResponse.loginMethod;
    }

    @Override
    public final int hashCode() {
        User user = this.user;
        // Fields are folded in declaration order with multiplier 31, and a null user contributes
        // 0.
        int hash = (user == null ? 0 : user.hashCode()) * 31;
        int hash1 = (sessionUpdateAction.hashCode() + hash) * 31;
        return loginMethod.hashCode() + hash1;
    }

    @Override
    public final String toString() {
        return "AuthSessionResponse(user=" + user + ", sessionUpdateAction=" + sessionUpdateAction + ", loginMethod=" + loginMethod + ")";
    }
}
