/*
 * Plain holder for one incident kind loaded from the database or from XML, plus a matcher that
 * accepts either its name or its KindId as text.
 */
package pl.norvevia.Data;

public class IncidentKind{
    public int Id;
    public int KindId;

    public String Name;
    public String Kolor;
    public int IdSzablonu;
    public String Typ;

    public IncidentKind(int theId, int theKindId, String theName, String theColor, int theIdSzablonu, String theTyp)
    {
        Id=theId;
        KindId=theKindId;
        Name=theName;
        Kolor=theColor;
        IdSzablonu = theIdSzablonu;
        Typ = theTyp;
    }
    public IncidentKind()
    {
    }

    /**
     * Case-insensitive match against Name or the decimal KindId, so for KindId 12 both "12" and
     * the name match; Name must not be null, because equalsIgnoreCase is called on it.
     */
    public boolean nameOrIdIsOk(String nameOrId) {
        return Name.equalsIgnoreCase(nameOrId) || String.valueOf(KindId).equalsIgnoreCase(nameOrId);
    }
}
