/*
 * Stand-in for the Firebase Realtime Database client: why a listener was cancelled. The in-process
 * tree never cancels one.
 */
package com.google.firebase.database;

public class DatabaseError {
}
