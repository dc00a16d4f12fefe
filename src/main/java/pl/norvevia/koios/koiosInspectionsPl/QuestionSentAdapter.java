/*
 * Feeds a ListView from a QuestionSentBuffer, showing each sent entry's type, text and time in a
 * sending_data_item row. The count is cached and refreshed only in notifyDataSetChanged, and
 * getView reads entries by position.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.norvevia.Communication.QuestionBuffer.QuestionSent;
import pl.norvevia.Communication.QuestionBuffer.QuestionSentBuffer;

public class QuestionSentAdapter extends BaseAdapter {

    private final QuestionSentBuffer questionBuffer;
    // The buffer changes on the sending thread; the list counts on the size it was last told of
    private int count;

    QuestionSentAdapter(QuestionSentBuffer questionBuffer) {
        this.questionBuffer = questionBuffer;
        count = questionBuffer.Count();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshing the count before super.notifyDataSetChanged means the list asks for rows
        // against the new size.
        count = this.questionBuffer.Count();
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return this.questionBuffer.Get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow the index, not a fixed entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sending_data_item, parent, false);
        }

        TextView textViewType = convertView.findViewById(R.id.textViewType);
        TextView textViewDescription = convertView.findViewById(R.id.textViewDescription);
        TextView textViewState = convertView.findViewById(R.id.textViewState);

        // The pattern puts the date and the time on separate lines in the state field.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.getDefault());


        QuestionSent inspectionSending = this.questionBuffer.Get(position);
        if (inspectionSending != null) {
            textViewType.setText(inspectionSending.getType());
            // getTime is scaled by 1000 because format takes milliseconds, so a value of 90
            // becomes 90000.
            textViewState.setText(sdf.format(inspectionSending.getTime() * 1000L));
            textViewDescription.setText(inspectionSending.getText());
        }
        else {
            // The row is blanked when Get returns null, so a recycled view keeps no text from an
            // earlier entry.
            textViewType.setText("");
            textViewState.setText("");
            textViewDescription.setText("");
        }
        return convertView;
    }
}
