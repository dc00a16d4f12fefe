/*
 * Request description whose setURL gives HTTPS to an address that has no scheme.
 */
package pl.norvevia.Communication;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlConnectionRequest {
    public String Body = "";
    public int Method = -1;
    public int Type = -1;
    public Boolean ShowConnectionErrror = true;

    private URL URL;
    public void setURL(String url) {
        try
        {
            if (url.indexOf("http://") > -1)
                this.URL = new URL(url);
            else if (url.indexOf("https://") == -1)
            {
                this.URL = new URL("https://" + url);
            }
            else
                this.URL = new URL(url);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    public URL getURL()
    {
        return this.URL;
    }
}
