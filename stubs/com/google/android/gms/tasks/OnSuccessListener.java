// Stand-in for Google Play services tasks (a host program on the device, not here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
