package pl.norvevia.koios.koiosInspectionsPl.db;

/**
 * Row of the KronosSignals table: the signal's id and its XML.
 */
public class DBKronosSignal {
    private int id;
    private String signalId;
    private String signal;

    public void setId(int id) {
        this.id = id;
    }

    public String getSignalId() {
        return signalId;
    }

    public void setSignalId(String signalId) {
        this.signalId = signalId;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }
}
