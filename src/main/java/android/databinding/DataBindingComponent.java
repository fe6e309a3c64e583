package android.databinding;

/**
 * The interface the data binding compiler writes for each app, listing the binding adapters
 * that need an instance. This app's bindings (GridItemBinding, ListItemBinding) use none, so it
 * is empty, as the compiler writes it then.
 */
public interface DataBindingComponent {
}
