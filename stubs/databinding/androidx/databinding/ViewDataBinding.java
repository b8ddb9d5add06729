// Stand-in for the data binding runtime's ViewDataBinding (not served by any registry here): the
// type that DataBinderMapper.getDataBinder returns.
package androidx.databinding;

public abstract class ViewDataBinding {
}
