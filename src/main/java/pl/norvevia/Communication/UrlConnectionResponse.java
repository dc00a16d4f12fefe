/*
 * Plain holder for a response's message, type, body and action.
 */
package pl.norvevia.Communication;

public class UrlConnectionResponse {
    public String Message;
    public int Type;
    public String Body;
    public String Action;
}
