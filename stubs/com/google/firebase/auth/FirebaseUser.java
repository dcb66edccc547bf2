// Stand-in for Firebase Authentication's signed-in user (not served here): its ID token is a
// random value, made anew on a forced refresh.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private String token;

    FirebaseUser(String uid) { this.uid = uid; }

    public String getUid() { return uid; }

    /** Every user here signs in with an account. */
    public boolean isAnonymous() { return false; }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(new GetTokenResult(token));
    }
}
