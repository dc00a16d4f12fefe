/*
 * Holds one scheme's id, name, colour and optional identification number, and matches a typed
 * value against its name or number.
 */
package pl.norvevia.Common;

    public class Scheme
    {
        public int IdScheme=0;
        public String Name="";
        public String Color="";
        public int identification_number = -1;

        public  Scheme (int IdScheme, String Name, String Color, int identification_number)
        {
            this.IdScheme = IdScheme;
            this.Name = Name;
            this.Color = Color;
            this.identification_number = identification_number;
        }

        public boolean nameOrIdIsOk(String value)
        {
            // -1 means no identification number, so IdScheme is used: IdScheme 7 with -1 accepts
            // "7", but with 12 it accepts "12" instead; a null value matches nothing.
            if (identification_number==-1) {
                return Name.equalsIgnoreCase(value) || String.valueOf(IdScheme).equalsIgnoreCase(value);
            } else {
                return Name.equalsIgnoreCase(value) || String.valueOf(identification_number).equalsIgnoreCase(value);
            }
        }
    }
