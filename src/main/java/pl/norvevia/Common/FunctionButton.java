package pl.norvevia.Common;

import pl.norvevia.Communication.MessageType;

/**
 * One button of the lists shown by ButtonAdapter. ItemId is sent as the click's message object;
 * Color is a colour resource, used when ColorStr is empty.
 */
public class FunctionButton {
    public String ItemId;
    /** Identification number of a template, "-1" when it has none. */
    public String Code;
    public String Label;
    public boolean Active;
    public int Color;
    public String ColorStr;
    public ButtonType Type = ButtonType.NORMAL;
    public int IntMessageType = MessageType.BUTTON_CLICKED;
    public boolean hasLeftBtn = false;

    public FunctionButton(String itemId, String code, String label, boolean active, int color, String colorStr) {
        ItemId = itemId;
        Code = code;
        Label = label;
        Active = active;
        Color = color;
        ColorStr = colorStr != null ? colorStr : "";
    }

    public FunctionButton(int idScheme, int identificationNumber, String label, boolean active, int color, String colorStr) {
        this(String.valueOf(idScheme), String.valueOf(identificationNumber), label, active, color, colorStr);
    }

    /**
     * Same rule as Scheme.nameOrIdIsOk: the label ignoring case, or the code, or the id when the
     * code is -1.
     */
    public boolean nameOrIdIsOk(String value) {
        String id = Code.equals("-1") ? ItemId : Code;
        return Label.equalsIgnoreCase(value) || id.equalsIgnoreCase(value);
    }
}
