/*
 * Sorts incident records by Incident_Date in that field's natural ascending order.
 */
package pl.norvevia.Common.PointControlsBuffer;

import java.util.Comparator;

/*
comparator klasy incydentów
*/
class IncidentsComparator implements Comparator<IncidentData> {
    @Override
    public int compare(IncidentData p1, IncidentData p2) {
       return p1.Incident_Date.compareTo(p2.Incident_Date );
    }

}
