// Stand-in for the Google Play services Tasks API (com.google.android.gms:play-services-tasks), which no registry serves to
// this build; the PAL stand-in answers with it. Written from the app's callers only.
package com.google.android.gms.tasks;

/** The result of some work, handed to the listeners once it is known. */
public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
