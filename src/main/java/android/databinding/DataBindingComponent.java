package android.databinding;

/**
 * The binding component of this app, as the data-binding compiler makes it: the app has no
 * instance binding adapters, so it declares no getters.
 */
public interface DataBindingComponent {
}
