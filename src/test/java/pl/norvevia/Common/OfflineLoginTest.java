/*
 * Each test fills a fresh DBHelper through parseSyncXml with one pracownicy row, then calls
 * UserClass.prLoadFromDb in one of two forms and checks its boolean result. One form takes the
 * login and password; the other takes a single hex string and fills the user's fields from the
 * matching row.
 */
package pl.norvevia.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.norvevia.koios.koiosInspectionsPl.db.DBHelper;

/**
 * Offline login against the downloaded employees: the password is checked by its SHA-256 (lower
 * case hex, as the server sends haslo), a badge by the hex of the NFC tag id.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Global.dataSource is static, so it is replaced before each test; the XML has the shape
        // of a sync answer, with one TABLE whose count of 1 matches its single r row.
        Global.dataSource = new DBHelper(context);
        // haslo = SHA-256("abc")
        Global.dataSource.parseSyncXml("<d><TABLE name=\"pracownicy\" count=\"1\"><r><id>7</id><imie>Jan</imie>"
                + "<nazwisko>Kowalski</nazwisko><login>jan</login>"
                + "<haslo>ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad</haslo>"
                + "<nfc>04A1B2C3D4</nfc><access>[\"56\"]</access><szablony_inspekcji>9</szablony_inspekcji>"
                + "<positionName>Inspector</positionName></r></TABLE></d>");
    }

    @Test
    public void passwordIsCheckedByItsHash() {
        assertTrue(new UserClass().prLoadFromDb("jan", "abc", context));
        // The row's login still matches, so only the digest of "abd" differing from the stored
        // haslo can turn the result false.
        assertFalse(new UserClass().prLoadFromDb("jan", "abd", context));
    }

    @Test
    public void badgeIsFoundByTheHexOfTheTagId() {
        UserClass user = new UserClass();
        // Bin2Hex turns the five bytes into a hex string, and the lookup is expected to find the
        // row whose nfc is 04A1B2C3D4.
        assertTrue(user.prLoadFromDb(CommonFunctions.Bin2Hex(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}), context));
        // A successful badge lookup also loads the row, so IdEmployee is the id 7 from the parsed
        // XML.
        assertEquals(7, user.IdEmployee);
    }
}
