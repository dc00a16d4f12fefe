// Stand-in for the data binding runtime's ViewDataBinding: base of the generated binding classes; a rebind runs at once.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mBindingComponent = (DataBindingComponent) bindingComponent;
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected abstract void executeBindings();

    protected void requestRebind() {
        executeBindings();
    }

    /** No observable fields are bound in this app's layouts. */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /** Nothing observes a binding in this app. */
    public void notifyPropertyChanged(int fieldId) {
    }
}
