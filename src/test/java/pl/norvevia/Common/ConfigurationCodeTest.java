/*
 * Builds a configuration code by hand in the same three steps and checks that
 * CommonFunctions.loadConfig accepts it and writes each value into the default shared preferences.
 * The steps are compressing the JSON bytes with Compressor, encrypting with RijndaelCryptor using
 * Global's configuration key and IV, and encoding with Base64. Robolectric supplies the Context,
 * Base64 and preferences on the JVM. The assertions also pin down how keys and types are mapped on
 * the way in.
 */
package pl.norvevia.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A configuration code made as KoiosPreferenceFragment.shareConfiguration makes it (compressed
 * JSON, encrypted, Base64) is read back into the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationCodeTest {

    @Test
    public void sharedConfigurationIsLoaded() throws Exception {
        JSONObject json = new JSONObject();
        json.put("serverAddress", "http://127.0.0.1:8080/koios");
        // Stored under a different key; the assertion below reads it back as encryptionKey.
        json.put("encryptionPassword", "secret");
        // Given as a number but expected back as the string "2".
        json.put("btdevmode", 2);
        // Numeric settings like this one are expected back as ints, not strings.
        json.put("GPSDistance", 300);
        json.put("KronosNET_communication_server_port", 5000);
        // The JSON text is plain ASCII, so the platform's default charset gives the same bytes as
        // UTF-8.
        byte[] text = json.toString().getBytes();
        byte[] compressed = Compressor.Compress(text, 0, text.length);
        // NO_WRAP keeps the code on a single line with no line breaks.
        String code = Base64.encodeToString(
                new RijndaelCryptor(Global.CONFIGURATION_KEY, Global.CONFIGURATION_IV).Encrypt(compressed), Base64.NO_WRAP);

        Context context = RuntimeEnvironment.getApplication();
        // A false return would mean the code was rejected somewhere in decoding, decrypting,
        // decompressing or parsing.
        assertTrue(CommonFunctions.loadConfig(code, context, false));
        // The values are expected in the application's default preferences, read back with the
        // same Context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("http://127.0.0.1:8080/koios", prefs.getString("serverAddress", ""));
        assertEquals("secret", prefs.getString("encryptionKey", ""));
        assertEquals("2", prefs.getString("btdevmode", ""));
        assertEquals(300, prefs.getInt("GPSDistance", 0));
        assertEquals(5000, prefs.getInt("KronosNET_communication_server_port", 0));
    }
}
