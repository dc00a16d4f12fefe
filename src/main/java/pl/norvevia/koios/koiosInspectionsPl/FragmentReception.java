package pl.norvevia.koios.koiosInspectionsPl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentReception extends Fragment {
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public FragmentReception() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragment_reception, container, false);
    }
}
