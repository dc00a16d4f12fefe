/*
 * Named integer error codes. The values are not contiguous, with gaps after 4, 9 and 203, so
 * compare against the names rather than ranges.
 */
package pl.norvevia.Communication;

public class ErrorCode {
    public final static int InvalidTicket = 1;
    public final static int UserNotAuthenticated = 2;
    public final static int DecryptionOrDecompressionError = 3;
    public final static int UnencryptedCommunicationNotAllowed = 4;
    public final static int DatabaseNotFound = 8;
    public final static int AgencyKeyError = 9;
    public final static int PostNotFound = 200;
    public final static int SameControlExists = 201;
    public final static int PostNoTemplates = 202;
    public final static int SchemeNotFound = 203;
    public final static int PostNotAllowed = 205;
}
