/*
 * Immutable bundle of an access token, a refresh token and an optional identity token, which
 * SetResponse wraps as its payload. The constructor passes token and refreshToken to i_2.e, while
 * identityToken may be null. Equality compares all three fields through i_2.a.
 */
package app.auth;

import I2.i_2;

public final class AuthSessionResponseTokens {
    public final String token;
    public final String refreshToken;
    public final String identityToken;

    public AuthSessionResponseTokens(String token, String refreshToken, String identityToken) {
        i_2.e(token, "token");
        i_2.e(refreshToken, "refreshToken");
        this.token = token;
        this.refreshToken = refreshToken;
        this.identityToken = identityToken;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AuthSessionResponseTokens tokens)) {
            return false;
        }
        String other = tokens.token;
        if (!i_2.a(token, other)) {
            return false;
        }
        if (!i_2.a(refreshToken, tokens.refreshToken)) {
            return false;
        }
        if (!i_2.a(identityToken, tokens.identityToken)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // b4.b_2.b receives the token hash already multiplied by 31, then 31 and the refresh
        // token. The identity hash is added last with no further multiply, and a null identity
        // token counts as 0.
        int hash = b4.b_2.b(token.hashCode() * 31, 31, refreshToken);
        String identity = identityToken;
        return hash + (identity == null ? 0 : identity.hashCode());
    }

    @Override
    public final String toString() {
        return A.i_2.s(new StringBuilder("AuthSessionResponseTokens(token=").append(token).append(", refreshToken=").append(refreshToken).append(", identityToken="), identityToken, ")");
    }
}
