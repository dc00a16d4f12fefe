/*
 * Orders schemes by name in natural order. Names are lowercased, and at each step spaces and '0'
 * characters are skipped. Where both sides stand on a digit, compareRight compares the digit runs
 * as numbers; other characters are compared one by one. charAt returns '\0' past each end, and
 * both methods treat it as the stop signal.
 */
package pl.norvevia.Common;

import java.util.Comparator;

public class SchemeComparator implements  Comparator<Scheme>
    {
        @Override
        public int compare(Scheme obj1, Scheme obj2) {

            String s1 = obj1.Name.toLowerCase();
            String s2 = obj2.Name.toLowerCase();

            int thisMarker = 0;
            int thatMarker = 0;

            // Each pass compares one position, and a difference that compareRight finds between
            // digit runs decides the result. For "room 9" against "room 10", '9' meets '1'.
            // compareRight notes 9 > 1, but the first run ends first, so it returns -1 and "room
            // 9" sorts first.
            while (true) {
                char thisChar = charAt(s1, thisMarker);
                char thatChar = charAt(s2, thatMarker);

                // skip spaces and leading zeros, counting the zeros
                int thisZeros = 0;
                for (; Character.isSpaceChar(thisChar) || thisChar == '0'; thisChar = charAt(s1, thisMarker)) {
                    if (thisChar == '0') {
                        thisZeros++;
                    } else {
                        thisZeros = 0;
                    }
                    thisMarker++;
                }

                int thatZeros = 0;
                for (; Character.isSpaceChar(thatChar) || thatChar == '0'; thatChar = charAt(s2, thatMarker)) {
                    if (thatChar == '0') {
                        thatZeros++;
                    } else {
                        thatZeros = 0;
                    }
                    thatMarker++;
                }

                // both sides start a number: compare them numerically
                if (Character.isDigit(thisChar) && Character.isDigit(thatChar)) {
                    int result = compareRight(s1.substring(thisMarker), s2.substring(thatMarker));
                    if (result != 0) {
                        return result;
                    }
                }

                // Both names ended with no difference found; the zero counts come only from the
                // last skip, so names that differ only in spaces compare as 0.
                if (thisChar == '\0' && thatChar == '\0') {
                    return thisZeros - thatZeros;
                }

                if (thisChar < thatChar) {
                    return -1;
                }
                if (thisChar > thatChar) {
                    return 1;
                }

                thisMarker++;
                thatMarker++;
            }
        }

        // returns '\0' past the end of the string
        static char charAt(String s, int index) {
            if (index >= s.length()) {
                return '\0';
            }
            return s.charAt(index);
        }

        // longer run of digits wins; on equal length the first differing digit decides
        int compareRight(String thisPart, String thatPart) {
            int thisMarker = 0;
            int thatMarker = 0;
            // bias keeps the first differing digit while both runs are scanned in step, and it is
            // returned only if the runs end together, because a longer run always wins.
            int bias = 0;

            while (true) {
                char thisChar = charAt(thisPart, thisMarker);
                char thatChar = charAt(thatPart, thatMarker);

                if (!Character.isDigit(thisChar) && !Character.isDigit(thatChar)) {
                    return bias;
                }
                if (!Character.isDigit(thisChar)) {
                    return -1;
                }
                if (!Character.isDigit(thatChar)) {
                    return 1;
                }

                if (thisChar < thatChar) {
                    if (bias == 0) {
                        bias = -1;
                    }
                } else if (thisChar > thatChar) {
                    if (bias == 0) {
                        bias = 1;
                    }
                } else if (thisChar == '\0' && thatChar == '\0') {
                    return bias;
                }

                thisMarker++;
                thatMarker++;
            }
        }
    }
