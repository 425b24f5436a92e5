// Stand-in for Google Play services' GoogleSignIn (sign-in can't be had here): nobody is signed
// in until the sign-in screen answers with an account (see GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Ignores the options and the activity; the SDK's client signs in with the scopes and
        // settings the options ask for.
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null)
            return false;
        for (Scope s : scopes)
            if (!account.getGrantedScopes().contains(s))
                return false;
        return true;
    }

    /** The account the sign-in screen answered with, or a failed task (see GoogleSignInApi). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        return result.isSuccess() ? Tasks.forResult(result.getSignInAccount())
                : Tasks.forException(new IllegalStateException("Sign-in failed"));
    }
}
