// Stand-in for Firebase Realtime Database's DatabaseError: opaque; the in-process tree never cancels a read.
// Not the real SDK.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
