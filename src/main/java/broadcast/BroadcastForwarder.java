/*
 * Adapts Android's broadcast callback to ReceiverRegistry: each received intent and its context go
 * straight to the owner's onBroadcast.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BroadcastForwarder extends BroadcastReceiver {
    final ReceiverRegistry owner;
    BroadcastForwarder(ReceiverRegistry o)
    {
        owner = o;
    }
    @Override
    public final void onReceive(Context c, Intent i) {
        owner.onBroadcast(c, i);
    }
}
