/*
 * Two integer codes naming a sync payload format, JSON or XML.
 */
package pl.norvevia.Communication;

public class SyncFormat {
    public final static int JSON = 1;
    public final static int XML = 2;
}
