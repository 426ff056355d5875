// Stand-in for Google Play services' OnFailureListener. Not the real SDK.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
