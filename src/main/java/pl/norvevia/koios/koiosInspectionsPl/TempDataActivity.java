/*
 * Turns the rows of Global.dataSource.get_temp_data into buttons and waits for a choice. Each row
 * becomes a FunctionButton that carries TEMP_DATA_CHOICE as its message type. A click reaches
 * ActivityHandler as a message, and the handler passes msg.obj to the callback, which finishes
 * with RESULT_OK and the id.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import java.util.Date;

import pl.norvevia.Common.FunctionButton;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Communication.MessageType;

/**
 * Lists the user's drafts of the last 24 hours, one button each (incidents and inspections in
 * their own colours), and returns the chosen draft's tempdata id as a String in ID.
 */
public class TempDataActivity extends KoiosActivity {

    /**
     * Filled once in onCreate and handed to ButtonAdapter as the list's contents.
     */
    private final FunctionButtonList TempDataBtnList = new FunctionButtonList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_data);

        Cursor cursor = Global.dataSource.get_temp_data();
        // An empty cursor leaves the list empty; the screen then shows no buttons and is left only
        // with Back.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // The id is passed as both the button's ids, so the click message carries it back.
                String id = cursor.getString(cursor.getColumnIndex("id"));
                // rodzaj 0 = incident, 1 = inspection
                int color = cursor.getInt(cursor.getColumnIndex("rodzaj")) == 0 ? R.color.button_inc_color : R.color.button_green_color;
                // The data column holds seconds, multiplied into the milliseconds Date expects;
                // for example, a stored 90 becomes 90000.
                String label = Global.dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("data")) * 1000))
                        + "\n" + cursor.getString(cursor.getColumnIndex("opis"));
                FunctionButton oButton = new FunctionButton(id, id, label, true, color, "");
                // Without this type the handler's check would not match and the click would be
                // ignored.
                oButton.IntMessageType = MessageType.TEMP_DATA_CHOICE;
                TempDataBtnList.add(oButton);
                // Each pass advances the cursor; the loop ends when it is past the last row.
                cursor.moveToNext();
            }
        }
        // The cursor is closed before the list is shown, because every value needed has been
        // copied into the buttons.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        ActivityHandler MessageInfo = new ActivityHandler(new ActivityHandler.ActivityHandlerCallbackInterface() {
            @Override
            public void OnReturnResult(String pId) {
                Intent intent = new Intent();
                intent.putExtra("ID", pId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        ListView listViewTempData = findViewById(R.id.listViewTempData);
        listViewTempData.setAdapter(new ButtonAdapter(TempDataBtnList, MessageInfo, false));
    }

    private static class ActivityHandler extends Handler {
        interface ActivityHandlerCallbackInterface {
            void OnReturnResult(String Input);
        }

        private final ActivityHandlerCallbackInterface mCallback;

        ActivityHandler(ActivityHandlerCallbackInterface callback) {
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the button's ItemId, the tempdata id as a String.
            if (msg.what == MessageType.TEMP_DATA_CHOICE) {
                // The cast relies on the button having been built with a String id.
                mCallback.OnReturnResult((String) msg.obj);
            }
        }
    }
}
