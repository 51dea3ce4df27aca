/*
 * Base activity that keeps the system bars hidden by reapplying one set of fullscreen flags on
 * create, on resume, shortly after the window regains focus, and on a once-per-second main-looper
 * loop.
 */
package ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import base.BaseActivity;

public abstract class ImmersiveActivity extends BaseActivity {

    // Handles the "persistent" immersive mode
    private final Handler hideHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            hideSystemUi();
        }
    };

    private void scheduleHide(long delay)
    {
        // Dropping any pending message first leaves only one hide queued, due the given delay
        // after the latest call, however often focus returns.
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, delay);
    }

    public final void hideSystemUi()
    {
        View decor = this.getWindow().getDecorView();
        // The ORed mask replaces the view's whole visibility value, so any flag not listed here is
        // cleared.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
        );
    }

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        hideSystemUi();
        // Re-applies the flags every 1000 ms on the main looper until the activity is destroyed, so
        // the flags return even after the system shows its bars.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The check comes before hideSystemUi, so no flags are set on a destroyed
                // activity's window.
                if (isDestroyed()) return;
                hideSystemUi();
                handler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        hideSystemUi();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            scheduleHide(300L);
        }
        else
        {
            // Losing focus cancels a pending hide so it does not fire while the window is
            // unfocused.
            hideHandler.removeMessages(0);
        }
    }
}
