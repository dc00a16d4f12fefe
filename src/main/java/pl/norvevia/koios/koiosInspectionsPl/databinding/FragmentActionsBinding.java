/*
 * Declares the binding for the fragment_actions layout: the two buttons found in it and the
 * CustomResources variable whose strings label them. inflate goes through DataBindingUtil, which
 * returns the generated implementation. Callers then pass the strings through setCustomResources.
 */
package pl.norvevia.koios.koiosInspectionsPl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import pl.norvevia.koios.koiosInspectionsPl.CustomResources;
import pl.norvevia.koios.koiosInspectionsPl.R;

public abstract class FragmentActionsBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton btnNewIncident;

  @NonNull
  public final MaterialButton btnNewInspection;

  /**
   * Read by the implementation's executeBindings; null leaves both buttons without text.
   */
  @Bindable
  protected CustomResources mCustomResources;

  /**
   * The views come already looked up, so the fields never change after construction.
   */
  protected FragmentActionsBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialButton btnNewIncident, MaterialButton btnNewInspection) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnNewIncident = btnNewIncident;
    this.btnNewInspection = btnNewInspection;
  }

  public abstract void setCustomResources(@Nullable CustomResources custom_resources);

  @NonNull
  public static FragmentActionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // The layout id ties this binding to fragment_actions; DataBindingUtil picks the matching
    // implementation.
    return DataBindingUtil.inflate(inflater, R.layout.fragment_actions, root, attachToRoot);
  }
}
