/*
 * Keeps a broadcast receiver registered on a context only while the registry is enabled or holds
 * callbacks, and fans events out to those callbacks. setEnabled, dispatch and isRegistered all
 * take the instance lock. updateRegistration is called only from setEnabled, so registration
 * changes happen under that lock.
 */
package broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.activity.result.ActivityResultCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import support.ContextUtils;
import support.Host;

public abstract class ReceiverRegistry {
    private final IntentFilter filter;
    private final Context context;
    protected final Host host;
    protected final Set receivers = new HashSet();
    private BroadcastForwarder receiver = null;
    private volatile boolean enabled = false;
    protected ReceiverRegistry(Host h, IntentFilter f, Context c)
    {
        host = h;
        filter = f;
        context = ContextUtils.resolve(c);
    }
    private void updateRegistration()
    {
        // Registers lazily, and the null check keeps a second forwarder from being registered.
        if ((enabled || !receivers.isEmpty()) && receiver == null)
        {
            receiver = new BroadcastForwarder(this);
            context.registerReceiver(receiver, filter);
        }
        if (!enabled && receivers.isEmpty() && receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
    protected abstract void onBroadcast(Context c, Intent i);
    public final synchronized void setEnabled(boolean b)
    {
        enabled = b;
        updateRegistration();
    }
    public final synchronized void dispatch(Object event)
    {
        // Iterating a snapshot lets a callback add or remove entries during dispatch without
        // breaking the loop; every element must be an ActivityResultCallback or the cast throws.
        Set copy = new HashSet(receivers);
        Iterator i = copy.iterator();
        while (i.hasNext())
        {
            ((ActivityResultCallback) i.next()).onActivityResult(event);
        }
    }
    public final boolean isRegistered()
    {
        synchronized (this)
        {
            return receiver != null;
        }
    }
}
