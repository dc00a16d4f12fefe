package pl.norvevia.Common;

/**
 * One incident of the list shown by IncidentsButtonAdapter; Number is shown in the strip and sent
 * by the click.
 */
public class IncidentButton {
    public String ItemId;
    public String Label;
    public boolean Active;
    public int Color;
    public String ColorStr;
    public String Number = "";

    public IncidentButton(String itemId, String label, boolean active, int color, String colorStr) {
        ItemId = itemId;
        Label = label;
        Active = active;
        Color = color;
        ColorStr = colorStr != null ? colorStr : "";
    }
}
