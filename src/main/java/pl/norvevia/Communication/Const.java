/*
 * Holds the server base address as one shared constant.
 */
package pl.norvevia.Communication;

public class Const {

    public static final String BASEURL = "https://api-dev.service.example";
}
