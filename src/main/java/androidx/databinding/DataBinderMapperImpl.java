package androidx.databinding;

import android.view.View;

import com.zenteren.play.R;

import databinding.FragmentGameBinding;

/**
 * The mapper DataBindingUtil loads by this name, as the Android build generates it: layout
 * fragment_game binds to FragmentGameBinding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.fragment_game ? new FragmentGameBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
