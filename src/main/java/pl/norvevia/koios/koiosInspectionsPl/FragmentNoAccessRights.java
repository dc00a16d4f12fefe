/*
 * Shows one fixed text saying the user has no access rights, tinted with the app-wide mobile
 * colours when they are set.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.norvevia.Common.Global;

public class FragmentNoAccessRights extends Fragment {

    public FragmentNoAccessRights() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_no_access_right, container, false);

        TextView txtNoAccess = (TextView) view.findViewById(R.id.txtNoAccess);
        txtNoAccess.setText(getString(R.string.txtNoAccessRights));

        // An empty style string leaves the layout's colours in place; otherwise Color.parseColor
        // reads the value and throws on a format it does not accept.
        if (!Global.styles.mobileColor.equals("")){
            txtNoAccess.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if (!Global.styles.mobileTextColor.equals("")){
            txtNoAccess.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
        }

        return view;
    }
}
