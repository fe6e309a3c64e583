/*
 * Supplies the data binding runtime with one constant, a minimum SDK level of 16, and declares no
 * methods.
 */
package android.databinding;

/**
 * The class the data binding compiler writes for each app; the runtime's ViewDataBinding reads
 * the app's minimum SDK from it. The app's bindings are created directly (GridItemBinding,
 * ListItemBinding), not through DataBindingUtil, so the layout lookups are left out.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
