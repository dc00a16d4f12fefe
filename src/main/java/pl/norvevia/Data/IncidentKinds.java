/*
 * A list of IncidentKind items, filled from the database for one point or from XML, and turned
 * into function buttons. The database path keeps only rows whose IdSzablonu appears in
 * getAll_szablony, skips repeats of the same KindId and IdSzablonu pair, and filters new kinds
 * through canAddIncidentKind. The XML path also reads idPosterunku and idObiektu. Both loaders
 * clear the list first and end by sorting by name with IncidentsKindComparator.
 * getIncidentKindFromIdPoint searches the same database rows for one kind and leaves the list
 * unchanged.
 */
package pl.norvevia.Data;

import android.database.Cursor;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.FunctionButton;
import pl.norvevia.Common.FunctionButtonList;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.SchemeList;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.koios.koiosInspectionsPl.R;

public class IncidentKinds extends ArrayList<IncidentKind> {
    /**
     * The caller's list is emptied first and then holds exactly one active button per kind, in the
     * current sorted order, with KindId as text and BUTTON_CLICKED as the message type.
     */
    public void GetButtonList(FunctionButtonList functionButtonList){
        functionButtonList.clear();

        IncidentKind entry;
        for(int i = 0; i< this.size(); i++){
            entry = this.get(i);
            FunctionButton button = new FunctionButton(String.valueOf(entry.KindId),String.valueOf(entry.KindId),entry.Name, true, R.color.button_green_color, entry.Kolor);
            button.Active = true;
            button.IntMessageType = MessageType.BUTTON_CLICKED;
            functionButtonList.add(button);
        }
    }

    /**
     * Both ids are set only by prLoadXml, which resets them to 0 first; they stay 0 when the XML
     * lacks the element or its text is empty.
     */
    public int idObiektu = 0;
    public int idPosterunku = 0;



    /**
     * Needs Global.dataSource to be set. For each row it builds the kind, checks for a repeat,
     * asks canAddIncidentKind about new kinds, and adds the kind only if a scheme with the same
     * IdScheme exists.
     */
    public void prLoadFromDbForPoint(int theIdPoint){
        this.clear();

        SchemeList schemeList = Global.dataSource.getAll_szablony();

        final Cursor cursor = Global.dataSource.get_incydenty_rodzaje(theIdPoint);
        IncidentKind kind;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                kind = new IncidentKind();
                kind.Id = cursor.getInt(cursor.getColumnIndex("id"));
                kind.KindId = cursor.getInt(cursor.getColumnIndex("id_rodzaju"));
                kind.Name = cursor.getString(cursor.getColumnIndex("nazwa"));
                kind.Kolor = cursor.getString(cursor.getColumnIndex("kolor"));
                // Typ is not read on this path, so kinds loaded from the database keep a null Typ.
                kind.IdSzablonu = cursor.getInt(cursor.getColumnIndex("id_szablonu"));

                // check if id_szablonu exists
                // and check if this incident doesn't repeat in this.list
                boolean exists = false;
                // A repeat needs both KindId and IdSzablonu to match, so the same KindId under
                // another IdSzablonu is a separate entry. Only kinds already added count, so a row
                // rejected for lacking a scheme does not block a later row with the same pair.
                for (IncidentKind ik : this) {
                    if (ik.KindId == kind.KindId && ik.IdSzablonu == kind.IdSzablonu)
                        exists = true;
                }

                // canAddIncidentKind is asked only about rows that are not repeats, since a repeat
                // is skipped anyway.
                boolean addingAllowed = true;
                if (!exists)
                    addingAllowed = canAddIncidentKind(kind);

                if (!exists && addingAllowed) {
                    // The kind is added at most once, at the first scheme whose IdScheme matches.
                    for (int i = 0; i < schemeList.size(); i++) {
                        if (schemeList.get(i).IdScheme == kind.IdSzablonu) {
                            this.add(kind);
                            break;
                        }
                    }
                }

                cursor.moveToNext();
            }
        }
        // The cursor is closed after the loop whether or not any row was found.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Sorting after all rows are read leaves the list ordered by Name, whatever order the
        // database returned.
        Collections.sort(this, new IncidentsKindComparator());
    }

    /**
     * Returns true when enable_checking_user_activity is off, when Global.User.idPosterunku is 0,
     * or when the kind, by Name or KindId text, matches no name in
     * checking_user_activity_incidents_name_generate and does not match
     * checking_user_activity_incident_name_generate_logout. For example, with checking on,
     * idPosterunku 5 and a kind matching the logout name, it returns false.
     */
    private boolean canAddIncidentKind(final IncidentKind theIncidentKind) {
        boolean nameOrIdExistsInConst = false;
        for (String kindName : UserActivity.checking_user_activity_incidents_name_generate)
            if (theIncidentKind.nameOrIdIsOk(kindName)) {
                nameOrIdExistsInConst = true;
                break;
            }

        // && binds tighter than ||, so the last line is one term: not in the list and not the
        // logout name.
        boolean whenUserActivatedThenEnableThisPoint =
                !UserActivity.enable_checking_user_activity // uaua is deactivated
                || Global.User.idPosterunku == 0            // user is not activated
                || !nameOrIdExistsInConst && !theIncidentKind.nameOrIdIsOk(UserActivity.checking_user_activity_incident_name_generate_logout); // uaua is not deactivating point

        return  whenUserActivatedThenEnableThisPoint;
    }

    /**
     * Reads the same rows as prLoadFromDbForPoint, but returns a new IncidentKind for the first
     * row whose IdSzablonu has a scheme and whose Name or KindId matches theNameOrId, or null if
     * none does. It makes no repeat or canAddIncidentKind check, does not set Id or Typ, and
     * leaves this list unchanged.
     */
    public IncidentKind getIncidentKindFromIdPoint(int theIdPoint, String theNameOrId){
        SchemeList schemeList = Global.dataSource.getAll_szablony();

        IncidentKind kind;
        final Cursor cursor = Global.dataSource.get_incydenty_rodzaje(theIdPoint);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                kind = new IncidentKind();
                kind.KindId= cursor.getInt(cursor.getColumnIndex("id_rodzaju"));
                kind.Name= cursor.getString(cursor.getColumnIndex("nazwa"));
                kind.Kolor= cursor.getString(cursor.getColumnIndex("kolor"));
                kind.IdSzablonu = cursor.getInt(cursor.getColumnIndex("id_szablonu"));

                for(int i=0;i<schemeList.size();i++){
                    if(schemeList.get(i).IdScheme==kind.IdSzablonu){

                        // A row whose scheme exists but whose name and id do not match breaks out
                        // of the scheme loop and moves on to the next row.
                        if (kind.nameOrIdIsOk(theNameOrId)) {

                            // Closed here because the early return skips the close after the loop.
                            if (!cursor.isClosed()){
                                cursor.close();
                            }
                            return kind;
                        }
                        break;
                    }
                }

                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()){
            cursor.close();
        }
        return null;
    }


    /**
     * Clears the list and both ids first, so null or empty input leaves an empty list with
     * idPosterunku and idObiektu at 0. A parse exception, such as non-numeric text in a numeric
     * element, stops reading quietly; kinds read before it stay, and the list is still sorted.
     */
    public void prLoadXml(String theXML){
        this.clear();
        idPosterunku = 0;
        idObiektu = 0;

        if (theXML != null && theXML.length() > 0) {
            XmlDomParser pXmlDomParser = new XmlDomParser("");
            try {
                if (pXmlDomParser.ReadFromString(theXML)){

                    NodeList pNode = pXmlDomParser.getXmlDoc().getDocumentElement().getChildNodes();
                    if (pNode != null) {
                        for (int i=0;i < pNode.getLength(); ++i) {
                            Node element = pNode.item(i);
                            String tag = element.getNodeName();

                            // Empty text keeps the id at 0, while non-numeric text throws into the
                            // catch below and ends all parsing.
                            if (tag.equalsIgnoreCase("idPosterunku")) {
                                if(!element.getTextContent().equals(""))
                                    idPosterunku = Integer.parseInt(element.getTextContent());
                            }else if (tag.equalsIgnoreCase("idObiektu")) {
                                if(!element.getTextContent().equals(""))
                                    idObiektu = Integer.parseInt(element.getTextContent());
                            }else if (tag.equalsIgnoreCase("Kinds")) {
                                NodeList pNodeChild = element.getChildNodes();
                                for (int l=0;l < pNodeChild.getLength(); ++l) {
                                    Node element2 = pNodeChild.item(l);
                                    String tag2 = element2.getNodeName();
                                    if (tag2.equalsIgnoreCase("Kind")) {
                                        NodeList pNodeChild2 = element2.getChildNodes();

                                        int id = 0;
                                        int kindId = 0;
                                        String text = "";
                                        String colorKolor = "";
                                        String typ = "";
                                        int idSzablonu = 0;

                                        for (int m=0;m < pNodeChild2.getLength(); ++m) {
                                            Node element3 = pNodeChild2.item(m);
                                            String tag3 = element3.getNodeName();

                                            // Within one Kind a repeated child overwrites the
                                            // earlier one; id and typ may be absent and stay 0 and
                                            // "".
                                            if(tag3.equalsIgnoreCase("id")){
                                                id =  Integer.parseInt(element3.getTextContent());
                                            } else if(tag3.equalsIgnoreCase("id_rodzaju")){
                                                kindId =  Integer.parseInt(element3.getTextContent());
                                            } else if (tag3.equalsIgnoreCase("name")) {
                                                text = element3.getTextContent();
                                            } else  if (tag3.equalsIgnoreCase("kolor")) {
                                                colorKolor = element3.getTextContent();
                                                if (!colorKolor.equals("")) {
                                                    try {
                                                        // validates the color, invalid ones are dropped
                                                        Color.parseColor(colorKolor);
                                                    } catch (IllegalArgumentException iae) {
                                                        colorKolor = "";
                                                    }
                                                }
                                            }else if (tag3.equalsIgnoreCase("typ")) {
                                                typ = element3.getTextContent();
                                            } else if (tag3.equalsIgnoreCase("idSzablonu")) {
                                                idSzablonu =  Integer.parseInt(element3.getTextContent());
                                            }
                                        }
                                        // For example, id_rodzaju 4, name "Alarm" and idSzablonu 0
                                        // is dropped, while id 0 is accepted. Unlike the database
                                        // path, repeats are kept and neither schemes nor
                                        // canAddIncidentKind are checked.
                                        if(kindId>0 && !text.isEmpty() && idSzablonu>0){
                                            this.add(new IncidentKind(id, kindId, text, colorKolor, idSzablonu, typ));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
            }
        }

        // Runs after a parse failure and after empty input too.
        Collections.sort(this, new IncidentsKindComparator());
    }

}
