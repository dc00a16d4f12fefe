/*
 * Turns a layout resource ID and the tag on a layout's root view into the matching binding object
 * for three layouts: the actions fragment, the incidents list fragment and a single incident. A
 * layout ID is first translated through INTERNAL_LAYOUT_ID_LOOKUP into a small local constant. The
 * root view's tag string is then checked before the binding is built. The inner lookups answer the
 * reverse questions: which layout belongs to a tag, and which variable name belongs to a numeric
 * binding ID.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.norvevia.koios.koiosInspectionsPl.databinding.FragmentActionsBindingImpl;
import pl.norvevia.koios.koiosInspectionsPl.databinding.FragmentIncidentsListBindingImpl;
import pl.norvevia.koios.koiosInspectionsPl.databinding.IncidentBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGMENTACTIONS = 1;

  private static final int LAYOUT_FRAGMENTINCIDENTSLIST = 2;

  private static final int LAYOUT_INCIDENT = 3;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and a result
   * of 0 means this mapper does not handle the layout.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_actions, LAYOUT_FRAGMENTACTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_incidents_list, LAYOUT_FRAGMENTINCIDENTSLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.incident, LAYOUT_INCIDENT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Any layout not registered here falls through to return null, which tells the caller this
    // mapper does not handle it.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTACTIONS: {
          // The root tag must equal the exact "layout/<name>_0" string. A view inflated from
          // anything else gets an IllegalArgumentException, not a wrong binding.
          if ("layout/fragment_actions_0".equals(tag)) {
            return new FragmentActionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_actions is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTINCIDENTSLIST: {
          if ("layout/fragment_incidents_list_0".equals(tag)) {
            return new FragmentIncidentsListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_incidents_list is invalid. Received: " + tag);
        }
        case  LAYOUT_INCIDENT: {
          if ("layout/incident_0".equals(tag)) {
            return new IncidentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for incident is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // This overload takes layouts with several root views. A null or empty array yields null
    // before any lookup, and the switch has no cases, so registered layouts also end at null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Reverse lookup from a root tag to its layout ID. A null or unknown tag gives 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an ID that is not listed.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Mappers from the base adapters library and the signature pad library, returned so their
    // layouts can be resolved alongside these.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.github.gcacace.signaturepad.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      // Binding variable IDs: 0 stands for all properties and 1 for the custom_resources variable.
      sKeys.put(0, "_all");
      sKeys.put(1, "custom_resources");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/fragment_actions_0", R.layout.fragment_actions);
      sKeys.put("layout/fragment_incidents_list_0", R.layout.fragment_incidents_list);
      sKeys.put("layout/incident_0", R.layout.incident);
    }
  }
}
