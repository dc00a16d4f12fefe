/*
 * Integer codes for the kinds of question, numbered 1 to 13 in sequence, with Header set apart at
 * 99.
 */
package pl.norvevia.Common;

/**
 * Questiontypes constants
 *
 */
public class QuestionTypes
{
    public static final int Stars = 1;
    public static final int Photo = 2;
    public static final int Text = 3;
    public static final int CheckBox = 4;
    public static final int Percent = 5;
    public static final int Options = 6;
    public static final int YesNo = 7;
    public static final int QRCode = 8;
    public static final int Value = 9;
    public static final int Signature = 10;
    public static final int DateField = 11;
    public static final int TimeField = 12;
    public static final int InfoField = 13;
    /**
     * Header is 99, outside the consecutive 1 to 13 run, so a range check of 1 to 13 excludes it.
     */
    public static final int Header = 99;
}
