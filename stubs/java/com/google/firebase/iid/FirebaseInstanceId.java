// Stand-in for Firebase Instance ID: the real client needs Google Play services and Google's
// servers. It issues one token per app instance and answers it through a real Task; a test's own
// call to failRequests makes the requests fail instead.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();
    private boolean failing = false;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public void failRequests(boolean failing) {
        this.failing = failing;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (failing) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        // The Task is already complete; the real one completes later, after a server round trip.
        return Tasks.forResult((InstanceIdResult) () -> token);
    }
}
