/*
 * Drives a two-stage picker. Stage 0 shows one row per idObiektu, grouped under Klient header
 * rows. Tapping such a row switches to stage 1, which lists the Posterunek rows of that idObiektu.
 * Tapping one of those returns both ids to the activity as an OK result and finishes it. The
 * source list is only read; arraylist is rebuilt from it for display. arraylistObj and
 * arraylistPoints keep each stage's unfiltered rows for the text filter.
 */
package pl.norvevia.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.norvevia.koios.koiosInspectionsPl.R;

public class PointListViewAdapter extends BaseAdapter {

    private final Activity FActivity;
    private final List<ObjectPoint> ObjectPointlist;
    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * Rows currently shown; getCount, getItem and getView read only this list.
     */
    private final ArrayList<ObjectPoint> arraylist;
    /**
     * One entry per distinct idObiektu, with no headers; the filter source in stage 0.
     */
    private final ArrayList<ObjectPoint> arraylistObj;
    /**
     * Rows of the chosen idObiektu; the filter source in stage 1.
     */
    private final ArrayList<ObjectPoint> arraylistPoints;
    public EditText editsearch;
    /**
     * Last text passed to filter(String), lowercased. It is null until that first call, and
     * filter() passes it back in, so filter(String) must run first.
     */
    private String filter;
    private int ObjectId = 0;
    private int ChoiceType = 0;

    public PointListViewAdapter(Context context, Activity activity, List<ObjectPoint> p) {
        mContext = context;
        FActivity = activity;
        ObjectPointlist = p;
        inflater = LayoutInflater.from(mContext);
        arraylist = new ArrayList<ObjectPoint>();
        arraylistObj = new ArrayList<ObjectPoint>();
        arraylistPoints = new ArrayList<ObjectPoint>();
        prLoadObjects();
    }

    public int getCount() {
        return arraylist.size();
    }

    public ObjectPoint getItem(int position) {
        return arraylist.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ObjectPoint item = arraylist.get(position);

        // convertView is ignored. Each call inflates the header or item layout that fits the row,
        // so a recycled view of the other kind never appears.
        ViewHolder holder = new ViewHolder();
        View v;
        if (item.isHeader()) {
            v = inflater.inflate(R.layout.pointlistview_header_single, parent, false);
        } else {
            v = inflater.inflate(R.layout.pointlistview_item_single, parent, false);
        }
        holder.lblObiekt = (TextView) v.findViewById(R.id.lblObiekt);
        v.setTag(holder);
        if (ChoiceType == 0) {
            if (item.isHeader()) {
                holder.lblObiekt.setText(item.Klient);
            } else {
                holder.lblObiekt.setText(item.Obiekt);
            }
        } else if (ChoiceType == 1) {
            holder.lblObiekt.setText(item.Posterunek);
        }
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reads the row again at click time, so it matches the current list. Header rows
                // have idObiektu -1 and ignore clicks.
                final ObjectPoint item = arraylist.get(position);
                if (item.idObiektu != -1) {
                    view.startAnimation(new ButtonAnimation());
                    if (ChoiceType == 1) {
                        Intent i = new Intent();
                        i.putExtra("OBJECT_ID", Integer.toString(item.idObiektu));
                        i.putExtra("POINT_ID", Integer.toString(item.idPosterunku));
                        FActivity.setResult(Activity.RESULT_OK, i);
                        FActivity.finish();
                    } else {
                        if (ChoiceType == 0) {
                            ObjectId = item.idObiektu;
                            ChoiceType = 1;
                            if (editsearch != null) {
                                editsearch.setText("");
                            }
                            prLoadPoints(ObjectId);
                        }
                    }
                }
            }
        });
        return v;
    }

    public void clearFilter() {
        filter("");
    }

    public boolean isPoints() {
        return ChoiceType == 1;
    }

    public void backToObjectList() {
        // Only switches the stage. Call clearFilter or filter afterwards to rebuild arraylist,
        // which still holds the points until then.
        ChoiceType = 0;
    }

    private void prLoadObjects() {
        arraylist.clear();
        arraylistObj.clear();
        for (int i = 0; i < ObjectPointlist.size(); i++) {
            boolean AddObject = true;
            final ObjectPoint item = ObjectPointlist.get(i);
            // Keeps the first source entry for each idObiektu, so an idObiektu with three points
            // appears once.
            for (int ii = 0; ii < arraylist.size(); ii++) {
                final ObjectPoint itemObj = arraylist.get(ii);
                if (item.idObiektu == itemObj.idObiektu) {
                    AddObject = false;
                    break;
                }
            }
            if (AddObject) {
                arraylistObj.add(item);
                arraylist.add(item);
            }
        }
        Collections.sort(arraylist, new ObjectPointComparator());
        if (ChoiceType == 0) {
            ArrayList<ObjectPoint> itemHeaders = new ArrayList<ObjectPoint>();
            String prebKlient = "";
            for (int i = 0; i < arraylist.size(); i++) {
                final ObjectPoint itemObj = arraylist.get(i);
                // Inserts a header holding only Klient whenever Klient differs from the previous
                // row, ignoring case. For Klient values A, A, B the result is header A, A, A,
                // header B, B.
                if (itemObj.Klient.equalsIgnoreCase(prebKlient) == false) {
                    itemHeaders.add(new ObjectPoint(itemObj.Klient));
                    prebKlient = itemObj.Klient;
                }
                itemHeaders.add(itemObj);

            }
            arraylist.clear();
            arraylist.addAll(itemHeaders);

        }

        notifyDataSetChanged();
    }

    private void prLoadPoints(int idObiektu) {
        arraylist.clear();
        arraylistPoints.clear();
        for (int i = 0; i < ObjectPointlist.size(); i++) {
            final ObjectPoint item = ObjectPointlist.get(i);
            if (item.idObiektu == idObiektu) {
                arraylist.add(item);
                arraylistPoints.add(item);
            }
        }
        // Sorts by Posterunek, case-sensitively; points have no headers.
        Collections.sort(arraylist, new ObjectPointComparatorPoint());
        notifyDataSetChanged();
    }

    public void filter() {
        filter(filter);
    }

    public void filter(String charText) {
        // Lowercases both sides in the default locale, so matching ignores case. Empty text
        // reloads the whole stage, with headers in stage 0. Non-empty text in stage 0 matches
        // Obiekt or Klient and shows matches in source order with no headers. In stage 1 it
        // matches Posterunek.
        charText = charText.toLowerCase(Locale.getDefault());
        filter = charText;
        arraylist.clear();
        if (charText.length() == 0) {
            if (ChoiceType == 0) {
                prLoadObjects();
            } else {
                if (ChoiceType == 1) {
                    prLoadPoints(ObjectId);
                }
            }
        } else {
            if (ChoiceType == 0) {
                for (ObjectPoint wp : arraylistObj) {
                    if (wp.Obiekt.toLowerCase(Locale.getDefault()).contains(charText) || wp.Klient.toLowerCase(Locale.getDefault()).contains(charText)) {
                        arraylist.add(wp);
                    }
                }
            } else {
                if (ChoiceType == 1) {
                    for (ObjectPoint wp : arraylistPoints) {
                        if (wp.Posterunek.toLowerCase(Locale.getDefault()).contains(charText)) {
                            arraylist.add(wp);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        TextView lblObiekt;
    }

    public static class ObjectPointComparatorPoint implements Comparator<ObjectPoint> {
        public int compare(ObjectPoint left, ObjectPoint right) {
            return left.Posterunek.compareTo(right.Posterunek);
        }
    }

    public static class ObjectPointComparator implements Comparator<ObjectPoint> {
        public int compare(ObjectPoint left, ObjectPoint right) {
            int strCompare = left.Klient.compareTo(right.Klient);
            if (strCompare == 0) {
                strCompare = left.Obiekt.compareTo(right.Obiekt);
            }
            return strCompare;
        }
    }
}
