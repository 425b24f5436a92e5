// Stand-in for Google Play services' GoogleSignInApi (sign-in can't be had here): reads the
// answer of the sign-in screen. Only an answer that carries EXTRA_ACCOUNT (put there by a test
// playing the sign-in screen) signs in; anything else is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null)
            return new GoogleSignInResult(null, new Status(12501, null));
        // Grants only the games scope, whatever the options asked for; the SDK grants the scopes
        // that were requested and approved.
        GoogleSignInAccount account = new GoogleSignInAccount(email,
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray());
        GoogleSignIn.lastAccount = account;
        return new GoogleSignInResult(account, new Status(0, null));
    }
}
