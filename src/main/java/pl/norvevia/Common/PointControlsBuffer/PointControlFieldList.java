/*
 * A list of form fields, filled either from XML "Field" nodes or from rows of the
 * kontrola_szablon_pola table read through Global.dataSource. prLoadNode and prLoadSchemeFields
 * replace the whole contents, while fnAddField appends to what is already there. Both database
 * methods map a row the same way: parameters are split on "<!>", config is Base64-decoded by
 * setConfig, and required and not_applicable fall back to -1 when they can't be read.
 */
package pl.norvevia.Common.PointControlsBuffer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.Global;

public class PointControlFieldList extends ArrayList<PointControlField> {

    /**
     * Only nodes named "Field", in any letter case, become entries, kept in node order, and
     * PointControlField.prLoadFromNode fills each one.
     */
    public void prLoadNode(NodeList nods ) {
        clear();
         for (int j=0; j<nods.getLength(); j++)
            {
                 Node xmlNode = nods.item(j);
                 if (xmlNode.getNodeName().equalsIgnoreCase("Field")){
                     PointControlField ctrl = new PointControlField();
                     ctrl.prLoadFromNode(xmlNode);
                     add( ctrl);
                 }
            }
    }

    /**
     * Appends one field per matching row and returns the last one built, which is also in this
     * list. Returns null when no row has this id. The int id is joined straight into the SQL text.
     */
    public PointControlField fnAddField(int IdField)
    {
        SQLiteDatabase sqlReadable = Global.dataSource.getReadableDatabase();
        String sql = "select * from kontrola_szablon_pola where" +
                " (id = "+String.valueOf(IdField)+") ";
        Cursor dspControl = sqlReadable.rawQuery(sql, null);
        PointControlField cont = null;
        if (dspControl.moveToFirst()) {
            while (!dspControl.isAfterLast()) {
                String questPattern = dspControl.getString(dspControl.getColumnIndex("parametry_pytania"));
                // A leading separator gives an empty first entry, while trailing empties are
                // dropped; "a<!>b" gives [a, b], and an empty column gives one empty entry.
                ArrayList<String> parString = new ArrayList<String>(Arrays.asList(questPattern.split("<!>")));
                cont = new PointControlField();
                cont.setIdTemplate(dspControl.getString(dspControl.getColumnIndex("id_szablonu")));
                // setConfig ignores a null column and keeps the empty default.
                cont.setConfig(dspControl.getString(dspControl.getColumnIndex("config")));
                cont.setQuestion(dspControl.getString(dspControl.getColumnIndex("pytanie")));
                cont.setQuestionType(dspControl.getInt(dspControl.getColumnIndex("typ_pytania")));
                cont.setQuestionParameters(parString);
                cont.setMinimum(dspControl.getInt(dspControl.getColumnIndex("minimum")));
                cont.setIdTemplateFieldId(dspControl.getString(dspControl.getColumnIndex("id")));

                try {
                    // A missing or unreadable column lands in the catch and stores -1, the unset
                    // value that makes isRequired use Minimum.
                    cont.setRequired(dspControl.getInt(dspControl.getColumnIndex("required")));
                }
                catch (Exception e)
                {
                    cont.setRequired(-1);
                }

                try {
                    // Likewise falls back to -1, which hides the skip button.
                    cont.setNotApplicableParam(dspControl.getInt(dspControl.getColumnIndex("not_applicable")));
                }
                catch (Exception e)
                {
                    cont.setNotApplicableParam(-1);
                }

               add( cont);
                dspControl.moveToNext();
            }
        }
        if (!dspControl.isClosed()) dspControl.close();
        return cont;
    }



    /**
     * Replaces the contents with every field of one template, ordered by the seq column, mapped
     * the same way as in fnAddField.
     */
    public void prLoadSchemeFields(int aPointControlSchemeId)
    {
        clear();
        SQLiteDatabase sqlReadable = Global.dataSource.getReadableDatabase();

        String sql = "select * from kontrola_szablon_pola where" +
                " (id_szablonu = "+String.valueOf(aPointControlSchemeId)+") order by seq ";
        Cursor dspControl = sqlReadable.rawQuery(sql, null);
        if (dspControl.moveToFirst()) {
              while (!dspControl.isAfterLast()) {
                  String questPattern = dspControl.getString(dspControl.getColumnIndex("parametry_pytania"));
                  ArrayList<String> parString = new ArrayList<String>(Arrays.asList(questPattern.split("<!>")));
                  PointControlField cont = new PointControlField();
                  cont.setIdTemplate(dspControl.getString(dspControl.getColumnIndex("id_szablonu")));
                  cont.setConfig(dspControl.getString(dspControl.getColumnIndex("config")));
                  cont.setQuestion(dspControl.getString(dspControl.getColumnIndex("pytanie")));
                  cont.setQuestionType(dspControl.getInt(dspControl.getColumnIndex("typ_pytania")));
                  cont.setQuestionParameters(parString);
                  cont.setMinimum(dspControl.getInt(dspControl.getColumnIndex("minimum")));
                  cont.setIdTemplateFieldId(dspControl.getString(dspControl.getColumnIndex("id")));

                  try {
                      cont.setRequired(dspControl.getInt(dspControl.getColumnIndex("required")));
                  }
                  catch (Exception e)
                  {
                      cont.setRequired(-1);
                  }

                  try {
                      cont.setNotApplicableParam(dspControl.getInt(dspControl.getColumnIndex("not_applicable")));
                  }
                  catch (Exception e)
                  {
                      cont.setNotApplicableParam(-1);
                  }

                  add( cont);
                  dspControl.moveToNext();
            }
        }
        // The cursor is closed once every row has been read, so the fields stay valid after it
        // closes.
        if (!dspControl.isClosed()) dspControl.close();
   }
}
