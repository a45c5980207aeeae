// Stand-in for Firebase Realtime Database: a refused read. The local tree has no access rules,
// so the stand-in never raises one.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
