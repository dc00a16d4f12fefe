/*
 * Orders incident kinds by Name, ignoring case, in natural order: digit runs compare by value, so
 * "kind 2" sorts before "kind 10". compare walks both lowercased names with separate cursors,
 * skips spaces and '0' characters before each comparison, and hands runs of digits to
 * compareRight. charAt returns '\0' past the end, which serves as the end marker.
 */
package pl.norvevia.Data;

import java.util.Comparator;

class IncidentsKindComparator implements Comparator<IncidentKind> {
    @Override
    public int compare(IncidentKind a, IncidentKind b) {
        // Both Names must be non-null, and lowercasing means case alone never changes the order.
        String x = a.Name.toLowerCase();
        String y = b.Name.toLowerCase();

        int thisMarker = 0;
        int thatMarker = 0;
        while (true) {
            char thisCh = charAt(x, thisMarker);
            char thatCh = charAt(y, thatMarker);

            // skip spaces and leading zeros, counting the zeros
            int thisZeros = 0;
            // The zero count restarts at each space, so only zeros after the last skipped space
            // count; for "a 007" the count is 2 before the '7'.
            while (Character.isSpaceChar(thisCh) || thisCh == '0') {
                if (thisCh == '0') {
                    thisZeros++;
                } else {
                    thisZeros = 0;
                }
                thisMarker++;
                thisCh = charAt(x, thisMarker);
            }

            int thatZeros = 0;
            while (Character.isSpaceChar(thatCh) || thatCh == '0') {
                if (thatCh == '0') {
                    thatZeros++;
                } else {
                    thatZeros = 0;
                }
                thatMarker++;
                thatCh = charAt(y, thatMarker);
            }

            // When both sides are at a digit, compareRight decides by digit-run length and then by
            // the first differing digit. On a tie the loop goes on one character at a time.
            if (Character.isDigit(thisCh) && Character.isDigit(thatCh)) {
                int result = compareRight(x.substring(thisMarker), y.substring(thatMarker));
                if (result != 0)
                    return result;
            }

            // Both names ended with no difference, so the side with fewer trailing zeros sorts
            // first: "a" against "a0" gives 0 - 1 = -1.
            if (thisCh == 0 && thatCh == 0) {
                return thisZeros - thatZeros;
            }

            // Otherwise plain char order, so a name that has ended ('\0') sorts before a longer
            // one that shares its prefix.
            if (thisCh < thatCh) {
                return -1;
            } else if (thisCh > thatCh) {
                return 1;
            }

            thisMarker++;
            thatMarker++;
        }
    }

    private static char charAt(String s, int i) {
        if (i >= s.length()) {
            return '\0';
        }
        return s.charAt(i);
    }

    /**
     * The shorter digit run is smaller. For equal lengths, bias holds the sign of the first
     * differing digit. For example, "12" against "13" gives -1, and "9" against "10" gives -1
     * because "9" runs out of digits first, even though bias was 1.
     */
    private int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        while (true) {
            char ca = charAt(a, ia);
            char cb = charAt(b, ib);

            if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                return bias;
            } else if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return 1;
            } else if (ca < cb) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0)
                    bias = 1;
            } else if (ca == 0 && cb == 0) {
                return bias;
            }

            ia++;
            ib++;
        }
    }
}
