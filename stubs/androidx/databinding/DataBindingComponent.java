// Stand-in for the data binding runtime's DataBindingComponent: the binding adapters' holder; this app's layouts need none.
package androidx.databinding;

public interface DataBindingComponent {
}
