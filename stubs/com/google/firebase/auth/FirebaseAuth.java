// Stand-in for Firebase Authentication, a sign-in service that is not served here: it keeps one
// signed-in user in memory, with only what the app calls plus signIn and signOut for a test's own
// call. Nobody is signed in when the app starts.
package com.google.firebase.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener { void onAuthStateChanged(FirebaseAuth auth); }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return user; }

    public void addAuthStateListener(AuthStateListener listener) { listeners.add(listener); }

    /** Signs in the account with this uid; listeners hear the change. */
    public void signIn(String uid) { change(new FirebaseUser(uid)); }

    public void signOut() { change(null); }

    private void change(FirebaseUser next) {
        user = next;
        for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
    }
}
