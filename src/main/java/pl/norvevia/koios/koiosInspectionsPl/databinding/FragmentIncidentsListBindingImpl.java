/*
 * Writes the incident list header from CustomResources.incidentList on a rebind. Bit 0x1 marks a
 * new CustomResources and bit 0x2 a full invalidation. setCustomResources and invalidateAll set a
 * bit and request a rebind, and executeBindings takes and clears the flags under a lock before
 * setting the text.
 */
package pl.norvevia.koios.koiosInspectionsPl.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import pl.norvevia.koios.koiosInspectionsPl.BR;
import pl.norvevia.koios.koiosInspectionsPl.CustomResources;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class FragmentIncidentsListBindingImpl extends FragmentIncidentsListBinding {
  /**
   * All bits start set, so bindings count as pending until the constructor narrows them to 0x2.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public FragmentIncidentsListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0, root.findViewById(R.id.txtHeaderInc));
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Overwrites any pending flags with 0x2; the header is rewritten either way.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Other variable ids return false because this layout binds only custom_resources.
    if (BR.custom_resources == variableId) {
      setCustomResources((CustomResources) variable);
      return true;
    }
    return false;
  }

  public void setCustomResources(@Nullable CustomResources CustomResources) {
    this.mCustomResources = CustomResources;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.custom_resources);
    // Only schedules the rebind; the text changes in executeBindings.
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Taking and clearing under the lock keeps a concurrent set from being dropped.
      mDirtyFlags = 0;
    }
    CustomResources customResources = mCustomResources;
    String customResourcesIncidentList = null;

    // Mask 0x3 covers both bits, so either a new variable or an invalidation rewrites the header.
    if ((dirtyFlags & 0x3L) != 0) {
      if (customResources != null) {
        // Null resources leave the string null, and setText(null) shows empty text.
        customResourcesIncidentList = customResources.incidentList;
      }
      this.txtHeaderInc.setText(customResourcesIncidentList);
    }
  }
}
