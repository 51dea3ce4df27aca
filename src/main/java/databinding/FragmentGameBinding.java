/*
 * Binds layout fragment_game. The constructor looks up the web view, splash image, play button and
 * text field once. setViewModel and setFragment only store their values and trigger no binding.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenteren.play.R;
import com.zenteren.play.ui.GameFragment;

import im.delight.android.webview.AdvancedWebView;
import ui.BillingViewModel;

/**
 * The data binding of layout fragment_game, as the Android build generates it. The layout binds
 * no expressions, so there is nothing to execute.
 */
public final class FragmentGameBinding extends ViewDataBinding {
    public final AdvancedWebView webview;
    public final ImageView imageView2;
    public final Button playButton;
    public final EditText editText;
    private BillingViewModel viewModel;
    private GameFragment fragment;

    public FragmentGameBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 is the count of observable local fields, matching onFieldChange, which reports no
        // change for any field.
        super(bindingComponent, root, 0);
        this.webview = root.findViewById(R.id.webview);
        this.imageView2 = root.findViewById(R.id.imageView2);
        this.playButton = root.findViewById(R.id.playButton);
        this.editText = root.findViewById(R.id.editText);
        // Tags the root with this binding so DataBindingUtil can find it again from the view.
        setRootTag(root);
    }

    public void setViewModel(BillingViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setFragment(GameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // False reports that no variable id is accepted, so values arrive only through the typed
        // setters.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
