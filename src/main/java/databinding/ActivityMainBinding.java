/*
 * Inflates layout activity_main and looks up its five views by id once, so callers read them as
 * fields instead of calling findViewById.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

import com.zenteren.play.R;

/**
 * The view binding of layout activity_main, as the Android build generates it.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final View rootView;
    public final WebView webview;
    public final ImageView imageView2;
    public final Button playButton;
    public final EditText editText;
    public final View loadingView;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null when the layout lacks the id, and the field then stays null.
        this.webview = rootView.findViewById(R.id.webview);
        this.imageView2 = rootView.findViewById(R.id.imageView2);
        this.playButton = rootView.findViewById(R.id.playButton);
        this.editText = rootView.findViewById(R.id.editText);
        this.loadingView = rootView.findViewById(R.id.loadingView);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the layout's root unattached; the caller
        // must still place getRoot() in a window, for instance with setContentView.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
