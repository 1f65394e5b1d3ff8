/*
 * Forwards every received intent unchanged to the RefreshListener given at construction; which
 * broadcasts reach it depends on how it is registered.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the refresh broadcast on to its listener. */
public class HomeReceiver extends BroadcastReceiver {
    private final RefreshListener listener;

    public HomeReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onReceived(intent);
    }
}
