/*
 * Names the read modes as strings; "nfc_qr" counts as both NFC and QR, matching is exact and
 * case-sensitive, and a null type throws.
 */
package pl.norvevia.Common;

public final class ReadTypeList
{
    public static final String NFC = "nfc";
    public static final String NFC_QR = "nfc_qr";
    public static final String QR = "qr";

    private ReadTypeList()
    {

    }

    public static boolean isNFC(String type)
    {
        return type.equals(NFC) || type.equals(NFC_QR);
    }

    public static boolean isQR(String type)
    {
        return type.equals(QR) || type.equals(NFC_QR);
    }
}
