/*
 * Declares the binding for the fragment_incidents_list layout: the header TextView and the
 * CustomResources variable that supplies its text. inflate goes through DataBindingUtil, which
 * returns the generated implementation, and callers then set the variable.
 */
package pl.norvevia.koios.koiosInspectionsPl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import pl.norvevia.koios.koiosInspectionsPl.CustomResources;
import pl.norvevia.koios.koiosInspectionsPl.R;

public abstract class FragmentIncidentsListBinding extends ViewDataBinding {
  @NonNull
  public final TextView txtHeaderInc;

  /**
   * Read by the implementation's executeBindings; null leaves the header empty.
   */
  @Bindable
  protected CustomResources mCustomResources;

  /**
   * The header arrives already looked up and stays fixed for the binding's life.
   */
  protected FragmentIncidentsListBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView txtHeaderInc) {
    super(_bindingComponent, _root, _localFieldCount);
    this.txtHeaderInc = txtHeaderInc;
  }

  public abstract void setCustomResources(@Nullable CustomResources custom_resources);

  @NonNull
  public static FragmentIncidentsListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // The layout id selects fragment_incidents_list and its matching implementation.
    return DataBindingUtil.inflate(inflater, R.layout.fragment_incidents_list, root, attachToRoot);
  }
}
