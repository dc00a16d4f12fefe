/*
 * Turns a list of IncidentButton items into list rows, each with a colored number strip and a
 * MaterialButton. Tapping a button sends a Message whose type is IntMessageType and whose value is
 * the item's Number to the given Handler. Colors are chosen in order: inactive items get a
 * disabled stroke; otherwise ColorStr is parsed, then the Color resource id is used, and green is
 * the fallback.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.IncidentButton;
import pl.norvevia.Common.VerticalTextView;

public class IncidentsButtonAdapter extends BaseAdapter {

    /**
     * The caller's list itself is kept, so changes to it show after the adapter is refreshed.
     */
    private final ArrayList<IncidentButton> values;
    private final Handler EventHandler;

    private final int IntMessageType;
    IncidentsButtonAdapter(ArrayList<IncidentButton> values, Handler eventHandler, int IntMessageType) {
        this.values = values;
        this.EventHandler = eventHandler;
        this.IntMessageType = IntMessageType;
    }


    public int getCount() {
        return values.size();
    }

    /**
     * Returns the label rather than the IncidentButton item.
     */
    public Object getItem(int i) {
        return values.get(i).Label;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * A new Message is built for each tap; with no handler the tap is dropped.
     */
    private void SendConsoleStateToUI(int messageType, Object messageValue) {
        Message message = new Message();
        message.what = messageType;
        message.obj = messageValue;
        if (this.EventHandler != null) {
            this.EventHandler.sendMessage(message);
        }
    }

    public View getView(int i, View view, final ViewGroup viewGroup) {
        final IncidentButton item = values.get(i);

        // A recycled row is reused as-is, so the text, tag, enabled state and click listener are
        // all set again below.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.incident_button, viewGroup, false);
        }
        VerticalTextView vTextView = (VerticalTextView) view.findViewById(R.id.colorRectTxt);
        vTextView.setText(item.Number);
        LinearLayout layout = view.findViewById(R.id.linearLayoutRectTxt);
        GradientDrawable colorTxt = (GradientDrawable) layout.getBackground().mutate();
        MaterialButton button = ((MaterialButton) view.findViewById(R.id.listViewButton));
        button.setText(item.Label);

        // The tag carries Number, which is the value the click sends, not the label or row
        // position.
        button.setTag(item.Number);
        button.setEnabled(item.Active);
        if(!item.Active){
            button.setStrokeColor(ColorStateList.valueOf(viewGroup.getContext().getResources().getColor(R.color.button_background_disable_color)));
        } else {
            // A color string that Color.parseColor cannot read throws IllegalArgumentException,
            // and both the strip and the stroke then fall back to green.
            if(!item.ColorStr.equals("")) {
                try {
                    int colorDrov = Color.parseColor(item.ColorStr);
                    colorTxt.setColor(colorDrov);
                    button.setStrokeColor(ColorStateList.valueOf(colorDrov));
                } catch (IllegalArgumentException e) {
                    colorTxt.setColor(viewGroup.getContext().getResources().getColor(R.color.button_green_color));
                    button.setStrokeColor(ColorStateList.valueOf(viewGroup.getContext().getResources().getColor(R.color.button_green_color)));
                }
            } else {
                // Color is used as a color resource id; 0 or less means none was given, so green
                // is used.
                if (item.Color > 0) {
                    colorTxt.setColor(viewGroup.getContext().getResources().getColor(values.get(i).Color));
                    button.setStrokeColor(ColorStateList.valueOf(viewGroup.getContext().getResources().getColor(values.get(i).Color)));
                } else {
                    colorTxt.setColor(viewGroup.getContext().getResources().getColor(R.color.button_green_color));
                    button.setStrokeColor(ColorStateList.valueOf(viewGroup.getContext().getResources().getColor(R.color.button_green_color)));
                }
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(new ButtonAnimation());
                // Sends the tag set above, so the handler receives the item's Number.
                SendConsoleStateToUI(IntMessageType,v.getTag());
            }
        });
        return view;
    }
}
