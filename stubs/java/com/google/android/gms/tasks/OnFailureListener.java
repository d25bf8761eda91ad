// Stand-in for the Play services tasks OnFailureListener interface.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
