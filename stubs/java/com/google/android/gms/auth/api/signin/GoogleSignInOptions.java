// Stand-in for the Play services GoogleSignInOptions class: what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Records what a sign-in asks for in package fields, which GoogleSignInAccount reads to decide
 * which of its fields to fill.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().requestProfile().build();
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().requestScopes(new Scope("https://www.googleapis.com/auth/games_lite")).build();

    final ArrayList<Scope> scopes;
    final boolean email;
    final boolean id;
    final boolean profile;
    final String idTokenClientId;
    final String serverAuthCodeClientId;

    private GoogleSignInOptions(Builder builder) {
        scopes = new ArrayList<Scope>(builder.scopes);
        email = builder.email;
        id = builder.id;
        profile = builder.profile;
        idTokenClientId = builder.idTokenClientId;
        serverAuthCodeClientId = builder.serverAuthCodeClientId;
    }

    public static final class Builder {
        private final ArrayList<Scope> scopes = new ArrayList<Scope>();
        private boolean email;
        private boolean id;
        private boolean profile;
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        /**
         * Package-private here, unlike Play services, where the no-argument Builder is public, so
         * outside code must start from DEFAULT_SIGN_IN with the copy constructor.
         */
        Builder() {
        }

        public Builder(GoogleSignInOptions googleSignInOptions) {
            scopes.addAll(googleSignInOptions.scopes);
            email = googleSignInOptions.email;
            id = googleSignInOptions.id;
            profile = googleSignInOptions.profile;
            idTokenClientId = googleSignInOptions.idTokenClientId;
            serverAuthCodeClientId = googleSignInOptions.serverAuthCodeClientId;
        }

        /**
         * Keeps the last id given without checks, unlike Play services, which rejects an empty id
         * or a second, different one.
         */
        public GoogleSignInOptions.Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions.Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions.Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions.Builder requestId() {
            id = true;
            return this;
        }

        public GoogleSignInOptions.Builder requestProfile() {
            profile = true;
            return this;
        }

        public GoogleSignInOptions.Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
