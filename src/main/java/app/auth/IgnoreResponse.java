/*
 * UpdateResult variant carrying an access token, a refresh token and an identity token, any of
 * which may be null. It provides field-wise equality through i_2.a, a null-tolerant hash and a
 * string form. AuthSessionResponse holds an UpdateResult like this as its sessionUpdateAction.
 */
package app.auth;

import I2.i_2;

public final class IgnoreResponse implements UpdateResult {
    public final String accessToken;
    public final String refreshToken;
    public final String identityToken;

    public IgnoreResponse(String accessToken, String refreshToken, String identityToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.identityToken = identityToken;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof IgnoreResponse ignore)) {
            return false;
        }
        String other = ignore.accessToken;
        if (!i_2.a(accessToken, other)) {
            return false;
        }
        if (!i_2.a(refreshToken, ignore.refreshToken)) {
            return false;
        }
        if (!i_2.a(identityToken, ignore.identityToken)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each null field counts as 0, so an instance with all three fields null hashes to 0. The
        // multiplier 31 is applied after the first field and again after the second.
        int hash = (accessToken == null ? 0 : accessToken.hashCode()) * 31;
        int hash1 = (hash + (refreshToken == null ? 0 : refreshToken.hashCode())) * 31;
        String identity = identityToken;
        return hash1 + (identity != null ? identity.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return A.i_2.s(new StringBuilder("Ignore(accessToken=").append(accessToken).append(", refreshToken=").append(refreshToken).append(", identityToken="), identityToken, ")");
    }
}
