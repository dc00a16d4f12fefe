/*
 * Sets a SHA-256 digest as Global.Password, encodes a compressed and encrypted frame with a fresh
 * 16-byte IV, serialises it with ToString and parses it into a second Frame, which decodes it.
 * EncodeData and DecodeData each return the next IV of the chain. A second frame, compressed but
 * not encrypted, checks that its data is Base64 of GZIP.
 */
package pl.norvevia.Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

import pl.norvevia.Common.Global;

/**
 * A frame compressed (GZIP) and encrypted by one side is read back by the other, and both sides
 * move the IV chain to the same value.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void encodedFrameDecodesOnTheOtherSide() throws Exception {
        Global.Password = MessageDigest.getInstance("SHA-256").digest("secret".getBytes("UTF-8"));
        byte[] iv = new byte[16];
        // Polish letters, markup and CDATA check that text survives UTF-8, compression and
        // encryption; the payload is then doubled so it repeats.
        String payload = "<Login><![CDATA[jan]]></Login><Szczegoly><![CDATA[Punkt: Magazyn A<br>Zażółć gęślą jaźń]]></Szczegoly>";
        payload = payload + payload;

        Frame sent = new Frame();
        sent.setQuestionType(521);
        sent.setTicket(new byte[0]);
        sent.setData(payload);
        sent.setCompressed(true);
        sent.setEncrypted(true);
        byte[] senderIv = sent.EncodeData(iv);

        Frame received = new Frame();
        received.Parse(sent.ToString());
        byte[] receiverIv = received.DecodeData(iv);
        assertEquals(payload, received.getData());
        // Both sides must arrive at the same next IV, or the next frame in the chain could not be
        // read.
        assertArrayEquals(senderIv, receiverIv);

        Frame plain = new Frame();
        plain.setTicket(new byte[0]);
        plain.setData(payload);
        plain.setCompressed(true);
        // No encryption flag is set, so no IV is passed.
        plain.EncodeData(null);
        byte[] gzip = Base64.decode(plain.getData(), Base64.DEFAULT);
        // 0x1f and 0x8b are the two GZIP magic bytes.
        assertEquals(0x1f, gzip[0] & 0xff);
        assertEquals(0x8b, gzip[1] & 0xff);
        // Reset because the password is static.
        Global.Password = null;
    }
}
