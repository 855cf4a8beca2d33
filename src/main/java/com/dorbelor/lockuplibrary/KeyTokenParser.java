/*
 * Turns digital key strings into AccessKey objects. Hex text is read as bytes and AES-decrypted
 * with a key string rebuilt from encryptedKey. The result is stripped of spaces, tabs and
 * newlines, parsed as a JWT, and its dateIn, dateOut, serialNumber and idPermission claims are
 * copied out. Any exception along that path becomes an InvalidTokenException, and parseTokens
 * stops at the first bad string without returning a partial list.
 */
package com.dorbelor.lockuplibrary;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class KeyTokenParser {

    /**
     * Hex text whose digit pairs hexToText turns into the characters of the AES key string used by
     * parseToken.
     */
    private String encryptedKey = "646b4e6d345f64336b416f54332d4672";
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static byte[] decryptAes(byte[] keySpec, byte[] encoded) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec secretKeySpec = new SecretKeySpec(keySpec, "AES");
        // ECB with no padding decrypts block by block, so the input must be a whole number of
        // 16-byte blocks, else doFinal throws IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

        return cipher.doFinal(encoded);

    }

    private String hexToText(String key) {

        StringBuilder output = new StringBuilder();
        char[] chars = key.toCharArray();
        // Each pair of hex digits becomes one char, e.g. "4142" gives "AB", and a trailing odd
        // digit is dropped by the length - 1 bound.
        for (int i = 0; i < chars.length - 1; i += 2) {
            int decimal = Character.digit(chars[i], 16) * 16 + Character.digit(chars[i + 1], 16);
            output.append((char) decimal);
        }

        return output.toString();
    }

    private byte[] hexToBytes(String digitalKey) {

        int hexStrLen = digitalKey.length();
        byte[] s = new byte[hexStrLen / 2];

        // lee la clave hexadecimal de 2 caracteres
        for (int i = 0; i < hexStrLen; i+=2) {

            // The high digit shifted four bits plus the low digit: "ff" gives 255, stored as byte
            // -1. An odd-length string makes charAt(i + 1) throw, which parseToken reports as an
            // invalid token.
            byte b = (byte) ((Character.digit(digitalKey.charAt(i), 16) << 4)
                    + Character.digit(digitalKey.charAt(i + 1), 16));
            s[i / 2] = b;
        }

        return s;
    }

    AccessKey parseToken(String digitalKey) throws InvalidTokenException {

        JWT jwt;

        try {

            String aesKey = hexToText(encryptedKey);

            byte[] encryptedToken= hexToBytes(digitalKey);

            byte[] decrypted = decryptAes(aesKey.getBytes("UTF-8"), encryptedToken);
            String word = new String(decrypted);

            String token = word.replace(" ", "");

            token = token.replace("\t", "");
            token = token.replace("\n", "");

            jwt = new JWT(token);

            Claim claimDateIn = jwt.getClaim("dateIn");
            Claim claimDateOut = jwt.getClaim("dateOut");
            Claim claimSerialNumber = jwt.getClaim("serialNumber");
            Claim claimIdPermission = jwt.getClaim("idPermission");

            // If a date claim is absent its asString is null and parse throws, which the catch
            // reports as an invalid token; dates must match the yyyy-MM-dd HH:mm:ss pattern.
            return new AccessKey(claimIdPermission.asInt(), claimSerialNumber.asString(), dateFormat.parse(claimDateIn.asString()), dateFormat.parse(claimDateOut.asString()));


        } catch (Exception e) {
            throw new InvalidTokenException();
        }

    }

    List<AccessKey> parseTokens(List<String> digitalKeys) throws InvalidTokenException {
        List<AccessKey> keys = new ArrayList<>();

        for(String digitalKey : digitalKeys ) {
            keys.add(parseToken(digitalKey));
        }

        return keys;
    }

}
