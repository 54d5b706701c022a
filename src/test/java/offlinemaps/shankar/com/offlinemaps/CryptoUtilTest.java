/*
 * Pins down what the saved-locations list relies on from CryptoUtil. Map names encrypt to folder
 * names made only of letters and digits, in multiples of 16 characters, and they decrypt back.
 * Encrypting the same name twice gives the same result, and damaged input decrypts to the marker
 * string notdecrypted.
 */
package offlinemaps.shankar.com.offlinemaps;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class CryptoUtilTest {
    private final CryptoUtil cryptoUtil = new CryptoUtil();

    @Test
    public void mapNamesRoundTripAsFolderNamesThatTheSavedListAccepts() {
        for (String name : new String[]{"Europe - France", "North-America - Us - Texas"}) {
            String encrypted = cryptoUtil.encryptSafely(name);
            assertNotEquals(name, encrypted);
            // The saved list only decrypts folder names of 16-multiple length made of letters and digits.
            assertTrue(encrypted.length() % 16 == 0 && encrypted.matches("[a-zA-Z0-9]*"));
            assertEquals(name, cryptoUtil.decryptSafely(encrypted));
        }
        assertEquals(cryptoUtil.encryptSafely("Asia - India"), cryptoUtil.encryptSafely("Asia - India"));
    }

    @Test
    public void brokenInputDecryptsToNotDecrypted() {
        String encrypted = cryptoUtil.encryptSafely("Europe - France");
        // Three kinds of damage: cut to its first 16 characters, text the decoder rejects, and one
        // character short at the front.
        assertEquals("notdecrypted", cryptoUtil.decryptSafely(encrypted.substring(0, 16)));
        assertEquals("notdecrypted", cryptoUtil.decryptSafely("NOTHEXNOTHEXNOTH"));
        assertEquals("notdecrypted", cryptoUtil.decryptSafely(encrypted.substring(1)));
    }
}
