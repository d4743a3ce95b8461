// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), written from the app's calls
// FirebaseInstanceId.getInstance().getToken(). No Firebase service: the token is a random value made
// once per process and returned unchanged afterwards.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mToken;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        mToken = token.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /**
     * Never null, unlike Firebase, where getToken may return null.
     */
    public String getToken() {
        return mToken;
    }
}
