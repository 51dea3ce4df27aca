package androidx.databinding;

/**
 * The binding component type, as the Android build generates it: this app has no binding adapters.
 */
public interface DataBindingComponent {
}
