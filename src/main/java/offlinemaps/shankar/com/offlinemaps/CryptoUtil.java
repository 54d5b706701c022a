/*
 * Converts strings to uppercase hex AES ciphertext and back, using one key kept in a static field.
 * encryptString turns the text into bytes with the platform default charset, encrypts them and
 * hex-encodes the result. decryptString runs the same steps in reverse through hexToBytes. The two
 * instance methods wrap these static calls and turn any exception into a fixed return value, so
 * callers detect failure by comparing against those values.
 */
package offlinemaps.shankar.com.offlinemaps;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    /**
     * Both directions derive their key from this string, so text encrypted under one value decodes
     * only while that same value is kept.
     */
    private static String secretKey = "REPLACE_WITH_32_BYTE_SECRET_KEY!";

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHexByte(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";
        // Masking with 0xf0 before the shift keeps the sign bits of negative bytes out. For b = -1
        // (0xFF), msb = 15 and lsb = 15, giving "FF"; for 0x3C, msb = 3 and lsb = 12, giving "3C".
        int msb = (b & 0x00f0) >> 4;
        int lsb = (b & 0x000f);
        sb.append(HEX.charAt(msb));
        sb.append(HEX.charAt(lsb));
    }


    private static byte[] getKeyBytes() {
        // The key bytes come from the default-charset encoding of secretKey, and getEncoded
        // returns the same bytes. Their length sets the AES key size used by both encrypt and
        // decrypt.
        SecretKeySpec sks = new SecretKeySpec(secretKey.getBytes(), "AES");
        return sks.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String encryptString(String str)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] clear = str.getBytes();
        byte[] encrypted = encrypt(getKeyBytes(), clear);
        String result = toHex(encrypted);
        return result;
    }

    public static String decryptString(String hex)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] encrypted = hexToBytes(hex);
        byte[] decrypted = decrypt(getKeyBytes(), encrypted);
        String result = new String(decrypted);
        return result;
    }

    public static byte[] hexToBytes(String str) {
        // Two hex digits make one byte, and an odd trailing digit is ignored. "3CFF" gives two
        // bytes, 60 and -1, because parseInt returns 255 and the cast wraps it.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer
                    .parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Safely encrypts the given string.
     *
     * @param input String to encrypt
     * @return encrypted String
     */
    public String encryptSafely(String input) {
        try {
            return CryptoUtil.encryptString(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string is what callers receive when encryption throws.
        return "";
    }

    /**
     * Safely decrypts the given string.
     *
     * @param input to decrypt
     * @return decrypted String
     */
    public String decryptSafely(String input) {
        try {
            return CryptoUtil.decryptString(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as a NumberFormatException from non-hex input or a padding error from
        // a different key, returns this marker string instead of throwing.
        return "notdecrypted";
    }
}
