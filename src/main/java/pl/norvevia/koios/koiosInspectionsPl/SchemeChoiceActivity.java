package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Common.SchemeList;
import pl.norvevia.Communication.MessageType;

/**
 * Chooses an inspection template of the post whose id arrives in ID_POINT (int), among the
 * templates the user may use. The choice goes back as SCHEME_ID and ID_POINT strings. With no
 * template the screen finishes at once with RESULT_CANCELED and COUNT "0"; with exactly one it
 * picks it with RESULT_OK and COUNT "1"; otherwise it shows one button per template.
 */
public class SchemeChoiceActivity extends KoiosActivity {

    private int idPunktu = 0;
    private SchemeList schemeList = new SchemeList();
    private final FunctionButtonList SchemeBtnList = new FunctionButtonList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_choice);

        Bundle extras = getIntent().getExtras();
        String pointName = "";
        if (extras != null) {
            idPunktu = extras.getInt("ID_POINT");
            pointName = extras.getString("POINT_NAME", "");
        }
        ((TextView) findViewById(R.id.textViewPointName)).setText(pointName);

        if (idPunktu > 0) {
            schemeList = Global.dataSource.getAll_posterunki_szablony(idPunktu, true);
        }

        if (schemeList.size() <= 0) {
            Intent intent = new Intent();
            intent.putExtra("ID_POINT", Integer.toString(idPunktu));
            intent.putExtra("COUNT", Integer.toString(0));
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        } else if (schemeList.size() == 1) {
            returnScheme(Integer.toString(schemeList.get(0).IdScheme));
            return;
        }

        ActivityHandler MessageInfo = new ActivityHandler(new ActivityHandler.ActivityHandlerCallbackInterface() {
            @Override
            public void OnReturnResult(String pIdSchemy) {
                returnScheme(pIdSchemy);
            }
        });
        schemeList.GetButtonList(SchemeBtnList);
        ListView listViewSchemeChoice = findViewById(R.id.listViewSchemeChoice);
        listViewSchemeChoice.setAdapter(new ButtonAdapter(SchemeBtnList, MessageInfo, false));
    }

    private void returnScheme(String pIdSchemy) {
        Intent intent = new Intent();
        intent.putExtra("SCHEME_ID", pIdSchemy);
        intent.putExtra("ID_POINT", Integer.toString(idPunktu));
        intent.putExtra("COUNT", Integer.toString(schemeList.size()));
        setResult(Activity.RESULT_OK, intent);
        finish();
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
            // SchemeList gives its buttons this message type; msg.obj is the scheme id as a String.
            if (msg.what == MessageType.BUTTON_INSP_CLICKED) {
                mCallback.OnReturnResult((String) msg.obj);
            }
        }
    }
}
