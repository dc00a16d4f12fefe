/*
 * Keeps the mobile color and logo settings read from Global.dataSource, and makes sure a local
 * copy of the logo image exists. prLoadStyles fills the fields and has to run before refreshLogo.
 * Otherwise prCheckImage sees an empty mobileLogo, treats it as no logo and deletes the stored
 * local path. refreshLogo runs prCheckImage and then loadLogo; each may start a background thread
 * that downloads an image into a file from CommonFunctions.createImageFile. On success the thread
 * saves that path in mobileLocalLogo and in the setting of the same name, locking this instance
 * while it does so.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApplicationStyles
{
    /**
     * Color and logo values as stored in settings; all start as empty strings, and prCheckImage
     * treats an empty string as unset.
     */
    public String mobileColor;
    public String mobileTextColor;
    public String mobileLogo;
    public String mobileLocalLogo;
    
    public ApplicationStyles() {
        this.mobileColor = "";
        this.mobileTextColor = "";
        this.mobileLogo = "";
        this.mobileLocalLogo = "";
    }
    
    public void prLoadStyles() {
        this.mobileColor = Global.dataSource.getSetting("mobileColor");
        this.mobileTextColor = Global.dataSource.getSetting("mobileTextColor");
        this.mobileLogo = Global.dataSource.getSetting("mobileLogo");
        this.mobileLocalLogo = Global.dataSource.getSetting("mobileLocalLogo");
    }
    
    /**
     * Both steps return quickly because the downloads run on their own threads, so the callback
     * may fire after this returns, or never if the download fails.
     */
    public void refreshLogo(final Context context, final IApplicationStyles iApplicationStyles) {
        this.prCheckImage(context);
        this.loadLogo(context, iApplicationStyles);
    }
    
    private void loadLogo(final Context context, final IApplicationStyles iApplicationStyles) {
        // If createImageFile returns null, nothing is downloaded and the callback is never called.
        final File imageFile = CommonFunctions.createImageFile(context, Global.AppSettings.AgencyName + "_MOBILE_LOGO.png");
        if (imageFile != null) {
            final String sUri = this.changeAddress(Global.AppSettings.ConnectionAddress) + "/mobile_logos/" + Global.AppSettings.AgencyName + "_MOBILE_LOGO.png";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ApplicationStyles.downloadFileHTTPS(context, sUri, imageFile)) {
                            // The setting is deleted and then inserted to replace it; the lock
                            // keeps this pair from interleaving with the same update made by
                            // prCheckImage's thread.
                            synchronized (ApplicationStyles.this) {
                                ApplicationStyles.this.mobileLocalLogo = imageFile.getAbsolutePath();
                                Global.dataSource.prSettingDelete("mobileLocalLogo");
                                Global.dataSource.prInsertSetting("mobileLocalLogo", ApplicationStyles.this.mobileLocalLogo);
                            }
                            // Refresh runs on this worker thread, not on the thread that called
                            // refreshLogo.
                            iApplicationStyles.Refresh();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }
    
    /**
     * The connection type follows the URL scheme. The whole body is buffered by readAll before the
     * file is opened, so a failed read leaves the target file untouched. Any IOException,
     * including an HTTP error status raised by getInputStream, returns false.
     */
    private static boolean downloadFileHTTPS(final Context context, final String spec, final File file) {
        try {
            Log.e("FIELDAPP", "URL IMAGE: " + spec);
            final URL url = new URL(spec);
            final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            final DataInputStream in = new DataInputStream(connection.getInputStream());
            final byte[] buffer;
            try {
                buffer = readAll(in);
            }
            finally {
                in.close();
            }
            final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            try {
                out.write(buffer);
                out.flush();
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Same steps as downloadFileHTTPS, without the log line; prCheckImage uses it for its http
     * link.
     */
    private static boolean downloadFile(final Context context, final String spec, final File file) {
        try {
            final URL url = new URL(spec);
            final DataInputStream in = new DataInputStream(url.openConnection().getInputStream());
            final byte[] buffer;
            try {
                buffer = readAll(in);
            }
            finally {
                in.close();
            }
            final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            try {
                out.write(buffer);
                out.flush();
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Copies the stream in 8192-byte chunks until read returns -1 and returns every byte read; an
     * empty stream gives an empty array, and the whole content is held in memory.
     */
    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        int count;
        while ((count = in.read(chunk)) != -1) {
            out.write(chunk, 0, count);
        }
        return out.toByteArray();
    }
    
    // Maps known server addresses to their API host; otherwise keeps only the scheme (https when none is given) and host part.
    private String changeAddress(String s) {
        if (s.equals("203.0.113.10") || s.contains("production")) {
            s = "https://api.app.example";
        }
        else if (s.equals("203.0.113.11") || s.equals("172.31.30.106")) {
            s = "https://api.dev.app.example";
        }
        else {
            int schemeEnd = s.indexOf("://");
            if (schemeEnd == -1) {
                s = "https://" + s;
                schemeEnd = "https".length();
            }
            final int pathStart = s.indexOf("/", schemeEnd + "://".length());
            if (pathStart > -1) {
                s = s.substring(0, pathStart);
            }
        }
        return s;
    }
    
    /**
     * A stored local path whose file no longer exists is cleared first, so a download starts only
     * when there is no local copy or it has vanished.
     */
    public void prCheckImage(final Context context) {
        if (!this.mobileLogo.equals("")) {
            if (!this.mobileLocalLogo.equals("") && !new File(this.mobileLocalLogo).exists()) {
                this.mobileLocalLogo = "";
            }
            if (this.mobileLocalLogo.equals("")) {
                final File imageFile = CommonFunctions.createImageFile(context, this.mobileLogo);
                if (imageFile != null) {
                    final String link = "http://" + Global.AppSettings.ConnectionAddress.replaceFirst("^https?://", "") + "/public/images/agencies/" + this.mobileLogo;
                    final File file = new File(link);
                    if (file.exists()) {
                        file.delete();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Unlike loadLogo, success here updates the path but calls no
                                // callback.
                                if (downloadFile(context, link, imageFile)) {
                                    synchronized (ApplicationStyles.this) {
                                        ApplicationStyles.this.mobileLocalLogo = imageFile.getAbsolutePath();
                                        Global.dataSource.prSettingDelete("mobileLocalLogo");
                                        Global.dataSource.prInsertSetting("mobileLocalLogo", ApplicationStyles.this.mobileLocalLogo);
                                    }
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
        else {
            // No logo is configured, so the local path is dropped both in memory and in settings.
            this.mobileLocalLogo = "";
            Global.dataSource.prSettingDelete("mobileLocalLogo");
        }
    }
    
    /**
     * Callback notified after loadLogo has saved a new logo file.
     */
    public interface IApplicationStyles
    {
        void Refresh();
    }
}
