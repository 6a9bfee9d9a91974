/*
 * Checks the CryptText cipher, which every test initialises with the same 16-character IV and key:
 * string and byte round trips, PlatformFunc.decryptNumber on sealed text, and HttpTools.decrypt
 * guarded by a check code. tearDown clears the check code so that it does not carry over into
 * other tests.
 */
package klib.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import klib.PlatformFunc;
import klib.http.HttpTools;

import org.axmol.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptTextTest {
    private static final String IV = "0123456789abcdef", KEY = "fedcba9876543210";

    @Before
    public void setUp() {
        CryptText.init(IV, KEY);
    }

    @After
    public void tearDown() {
        HttpTools.setCheckCode("");
    }

    @Test
    public void roundTrips() {
        CryptText crypt = new CryptText();
        String hex = crypt.encrypt("7 of hearts");
        // Eleven characters come out as 32 hex digits, which is 16 bytes.
        assertEquals(32, hex.length());
        // the padding of whole blocks is trimmed again
        assertEquals("7 of hearts", crypt.decrypt(hex));
        byte[] data = {1, 2, 3, 0, 4};
        // A zero byte in the middle of the data survives the byte round trip.
        assertArrayEquals(data, crypt.decrypt(crypt.encrypt(data)));
        // Input too short to be a block decrypts to null.
        assertEquals(null, crypt.decrypt("00ff"));
    }

    @Test
    public void decryptNumberReadsTheHexPrefix() {
        Robolectric.buildActivity(AppActivity.class).setup();
        String sealed = new CryptText().encrypt("1f_score");
        // The hex prefix before the underscore is read as a number, so "1f" gives 31; a non-hex
        // prefix, a wrong key and empty input each give 0.
        assertEquals(31, PlatformFunc.decryptNumber(IV, KEY, sealed));
        assertEquals(0, PlatformFunc.decryptNumber(IV, KEY, new CryptText().encrypt("zz_score")));
        assertEquals(0, PlatformFunc.decryptNumber(IV, "another key 0123", sealed));
        assertEquals(0, PlatformFunc.decryptNumber(IV, KEY, ""));
    }

    @Test
    public void httpDecryptChecksTheCheckCode() {
        // the first commit leaves the token format and separator blank: each character is a token
        String sealed = Base64.encodeToString(new CryptText().encrypt("xyz".getBytes()), Base64.NO_WRAP);
        HttpTools.setCheckCode("z");
        // With check code "z", decryption yields "y"; a code that does not match yields an empty
        // string, and encrypt under that code also gives an empty string.
        assertEquals("y", HttpTools.decrypt(sealed));
        HttpTools.setCheckCode("q");
        assertEquals("", HttpTools.decrypt(sealed));
        assertEquals("", HttpTools.encrypt("y"));
    }
}
