/*
 * Plain holder for one event: Id, Name and Kolor, which EventBookEntries fills from XML.
 */
package pl.norvevia.Data;

public class EventBookEntry{
    public int Id;
    public String Name;
    public String Kolor;

    public EventBookEntry(int theId, String theName, String theColor)
    {
        Id=theId;
        Name=theName;
        Kolor=theColor;
    }
    public EventBookEntry()
    {

    }
}
