/*
 * Feeds a ListView with one row per ObjectPoint, showing only its Posterunek text. The adapter
 * keeps the caller's list by reference, so later changes to that list appear after the ListView
 * redraws. Positions double as item ids.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.norvevia.koios.koiosInspectionsPl.R;

public class MapPointListViewAdapter extends BaseAdapter {

    private final ArrayList<ObjectPoint> points;
    private final Context mContext;
    private final LayoutInflater inflater;

    public MapPointListViewAdapter(Context context, ArrayList<ObjectPoint> p) {
        mContext = context;
        points = p;
        inflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return points.size();
    }

    public ObjectPoint getItem(int position) {
        return points.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A row is inflated only when the ListView offers no recycled view. A recycled view
        // already carries its ViewHolder in the tag, so the TextView lookup is skipped and only
        // the text below is rebound.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.pointlistview_item_single, parent, false);
            // Locate the TextView in pointlistview_item_single.xml
            holder.lblObiekt = (TextView) convertView.findViewById(R.id.lblObiekt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.lblObiekt.setText(points.get(position).Posterunek);

        return convertView;
    }

    public static class ViewHolder {
        TextView lblObiekt;
    }

}
