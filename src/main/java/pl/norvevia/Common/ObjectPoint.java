/*
 * Plain row record. Both constructors set both ids to -1, and isHeader treats idObiektu -1 as a
 * header row that carries only Klient.
 */
package pl.norvevia.Common;

import com.google.android.gms.maps.model.LatLng;

public class ObjectPoint {
    public int idObiektu;
    public int idPosterunku;
    public String Posterunek;
    public String Obiekt;
    public String Nazwa;
    public String Klient;
    public LatLng Position;
    public ObjectPoint(String klient) {
        Klient = klient;
        idObiektu = -1;
        idPosterunku = -1;
    }
    public ObjectPoint() {
        idObiektu = -1;
        idPosterunku = -1;
    }

    public boolean isHeader() {
        return idObiektu == -1;
    }
}
