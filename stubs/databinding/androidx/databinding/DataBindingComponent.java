// Stand-in for the data binding runtime's DataBindingComponent (not served by any registry here):
// the type that DataBinderMapper.getDataBinder takes.
package androidx.databinding;

public interface DataBindingComponent {
}
