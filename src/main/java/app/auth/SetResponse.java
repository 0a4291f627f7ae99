/*
 * UpdateResult variant that wraps a single AuthSessionResponseTokens bundle, of the kind
 * AuthSessionResponse holds as its sessionUpdateAction.
 */
package app.auth;

import I2.i_2;

public final class SetResponse implements UpdateResult {
    public final AuthSessionResponseTokens authSessionResponseTokens;

    public SetResponse(AuthSessionResponseTokens authSessionResponseTokens) {
        this.authSessionResponseTokens = authSessionResponseTokens;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SetResponse response)) {
            return false;
        }
        // Equality and the hash both delegate to the wrapped tokens, so two SetResponse objects
        // with equal token bundles are equal.
        return i_2.a(authSessionResponseTokens, response.authSessionResponseTokens);
    }

    @Override
    public final int hashCode() {
        return authSessionResponseTokens.hashCode();
    }

    @Override
    public final String toString() {
        return "Set(authSessionResponseTokens=" + authSessionResponseTokens + ")";
    }
}
