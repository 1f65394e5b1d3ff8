package app.receiver;

import android.content.Intent;

/** Told when the app's refresh broadcast arrives. */
public interface RefreshListener {
    void onReceived(Intent intent);

    /** A screen asks for fresh content. */
    default void onRefreshRequested() {
    }
}
