/*
 * Builds what a real lock and its backend would provide. token produces the hex text of an
 * AES-encrypted JWT whose claims carry a serial number, a permission id and validity dates.
 * advertise registers a scan result whose record names the lock by its serial. Tokens are
 * encrypted with the key read from KeyTokenParser itself, so they match whatever that parser
 * decrypts with.
 */
package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/** Test side of a lock: access tokens in KeyTokenParser's format, and a lock's advertising. */
public class LockTestSupport {

    public static final long DAY = 24L * 3600 * 1000;

    /** A JWT with the lock's claims, AES-encrypted with the parser's own key, as hex. */
    public static String token(String serialNumber, int idPermission, Date in, Date out) throws Exception {
        // Dates are formatted with second precision in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String claims = "{\"dateIn\":\"" + format.format(in) + "\",\"dateOut\":\"" + format.format(out)
                + "\",\"serialNumber\":\"" + serialNumber + "\",\"idPermission\":" + idPermission + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Header and claims are base64url-encoded without padding; the third segment is a fixed
        // string rather than a signature computed from the other two.
        StringBuilder jwt = new StringBuilder(b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes())
                + "." + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2lnbg");
        // AES with NoPadding needs whole 16-byte blocks, so spaces are appended; e.g. 70 ASCII
        // characters become 80.
        while (jwt.length() % 16 != 0) {
            jwt.append(' ');
        }
        // The parser's key is a private field holding hex text, read through reflection from a new
        // instance.
        Field keyField = KeyTokenParser.class.getDeclaredField("encryptedKey");
        keyField.setAccessible(true);
        String hexKey = (String) keyField.get(new KeyTokenParser());
        // In ECB mode each 16-byte block is encrypted independently and no IV is involved.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(hexKey), "AES"));
        StringBuilder hexText = new StringBuilder();
        for (byte b : cipher.doFinal(jwt.toString().getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, so the token is twice as long as the
            // ciphertext.
            hexText.append(String.format("%02x", b));
        }
        return hexText.toString();
    }

    /** A token valid from yesterday to tomorrow. */
    public static String validToken(String serialNumber) throws Exception {
        long now = new Date().getTime();
        return token(serialNumber, 7, new Date(now - DAY), new Date(now + DAY));
    }

    /** A lock advertising its serial number, kept by the LE scanner for the next scan. */
    public static BluetoothDevice advertise(BluetoothAdapter adapter, String address, String serialNumber) {
        BluetoothDevice lock = adapter.getRemoteDevice(address);
        byte[] name = serialNumber.getBytes(StandardCharsets.UTF_8);
        // One advertising data structure: a length byte that counts the type byte plus the name,
        // then the type, then the name; e.g. LOCK-A gives a length of 7.
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        // The shadow scanner keeps this result for scans started later, so a lock must be
        // advertised before startScan to be found by it.
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(lock, ScanRecord.parseFromBytes(record), -60, 0));
        return lock;
    }

    /**
     * Two hex digits per byte; an odd trailing digit is ignored.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
