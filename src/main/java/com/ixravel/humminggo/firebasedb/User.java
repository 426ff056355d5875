package com.ixravel.humminggo.firebasedb;

/**
 * A user record as stored at users/<userID>. The field names are the stored keys.
 */
public class User {

    public String userID;
    public String email;
    public String name;
    public String phone;

    public User() {
    }
}
