/*
 * Feeds a ListView from the incident and inspection entries of a QuestionBuffer, showing each
 * entry's type, state and description in a sending_data_item row. The row count is cached and
 * refreshed only in notifyDataSetChanged. getView reads entries from the buffer by position each
 * time it runs.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionBuffer.QuestionBuffer;

public class QuestionSendingAdapter extends BaseAdapter {
    private Context mContext;

    private final QuestionBuffer questionBuffer;
    // The buffer changes on the sending thread; the list counts on the size it was last told of
    private int count;

    QuestionSendingAdapter(QuestionBuffer questionBuffer, Context c) {
        mContext = c;
        this.questionBuffer = questionBuffer;
        count = questionBuffer.CountIncidentInspection();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        // The count is re-read here, before the base class tells the list to redraw, so the size
        // and the rows come from the same refresh.
        count = this.questionBuffer.CountIncidentInspection();
        super.notifyDataSetChanged();
    }

    @Override
    public Question getItem(int position) {
        return this.questionBuffer.GetIncidentInspection(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names whatever entry sits at that index now, not a
        // fixed question.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A recycled row is reused as it is. Both branches below set all three text fields, so
            // no text from its previous entry remains.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sending_data_item, parent, false);
        }

        TextView textViewType = convertView.findViewById(R.id.textViewType);
        TextView textViewDescription = convertView.findViewById(R.id.textViewDescription);
        TextView textViewState = convertView.findViewById(R.id.textViewState);

        Question questionSending = this.questionBuffer.GetIncidentInspection(position);
        if (questionSending != null) {
            textViewType.setText(questionSending.getQuestionTypeString(mContext));
            textViewState.setText(questionSending.getStateString());
            textViewDescription.setText(questionSending.getDescription(mContext));
        }
        else {
            textViewType.setText("");
            textViewState.setText("");
            textViewDescription.setText("");
        }
        return convertView;
    }
}
