// Stand-in for the Google Play services Tasks API (com.google.android.gms:play-services-tasks), which no registry serves to
// this build; the PAL stand-in answers with it. Written from the app's callers only.
package com.google.android.gms.tasks;

/** Called with the exception of a task that failed. */
public interface OnFailureListener {

    void onFailure(Exception e);
}
