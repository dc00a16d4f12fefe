package pl.norvevia.Common;

import android.database.Cursor;

import java.util.ArrayList;

import pl.norvevia.Communication.MessageType;

public class FunctionButtonList extends ArrayList<FunctionButton> {

    /**
     * One button for each post id; beacon posts send message 13, the others 14.
     */
    public void fnPopulateByPoints(ArrayList<Integer> pointIds, ButtonType type) {
        for (int idPost : pointIds) {
            fnAddPointButton(idPost, type, type == ButtonType.BEACON ? MessageType.BUTTON_BEACON_CLICKED : MessageType.BUTTON_GPS_CLICKED);
        }
    }

    /**
     * Adds a button for a known post, labelled "object - post", whose click sends the post id.
     * Colour 0 leaves the adapter's default colour.
     */
    public void fnAddPointButton(int idPost, ButtonType type, int intMessageType) {
        Cursor cursor = Global.dataSource.get_posterunek(idPost);
        if (cursor.moveToFirst()) {
            String label = cursor.getString(cursor.getColumnIndex("obiekt")) + " - " + cursor.getString(cursor.getColumnIndex("nazwa"));
            FunctionButton button = new FunctionButton(String.valueOf(idPost), String.valueOf(idPost), label, true, 0, "");
            button.Type = type;
            button.IntMessageType = intMessageType;
            add(button);
        }
        if (!cursor.isClosed()) cursor.close();
    }
}
