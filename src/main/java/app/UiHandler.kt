package app

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.zenteren.play.MainActivity

/** Message 0 hides the system bars again (immersive mode). */
class UiHandler(private val activity: MainActivity) : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
        if (msg.what == 0) activity.hideSystemUi()
    }
}
