/*
 * Drives DigitalKeyModule through a WXSDKInstance the way a page's JavaScript would: module
 * methods are called by name with a trailing callback, and the test reads what the callback
 * received. initializeWithStayData picks the provider from a JSON config and binds the stay's
 * binary code and establishment. Later calls are answered by that provider, here the LockUp
 * manager, working with a simulated LE adapter, automatic time and, in some tests, a lock
 * advertising LOCK-101. The manager keeps its bridge in a static field, so setUp clears it and
 * each test gets a bridge on its own adapter.
 */
package com.solrebex.digitalkey;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.dorbelor.lockuplibrary.LockTestSupport;
import com.solrebex.digitalkey.Providers.DigitalKeyLockUpManager;
import com.solrebex.digitalkey.Values.ValuesKey;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.SimpleJSCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import es.obnotix.stayWeex.TestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The digital key module as the page calls it, with the LockUp provider and a lock nearby. */
@RunWith(RobolectricTestRunner.class)
public class DigitalKeyModuleTest {

    /**
     * Config that selects the LockUp manager; an unknown name, or text that is not JSON, makes
     * initialization answer -1.
     */
    private static final String LOCKUP = "{\"provider\":\"LOCKUP\"}";

    private Application app;
    private BluetoothAdapter adapter;
    private WXSDKInstance instance;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Automatic time starts on, because activation answers ERROR_AUTO_TIME when it is off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        DigitalKeyLockUpManager.bridge = null; // the manager keeps its bridge for the process
        instance = new WXSDKInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetPicasso();
    }

    /**
     * Appends a new callback as the last argument and invokes the method by the module's
     * registered name; the callback is returned so the test can read what it was answered.
     */
    private SimpleJSCallback call(String method, Object... args) {
        SimpleJSCallback cb = new SimpleJSCallback();
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = cb;
        instance.callModuleMethod("digitalKeyModule", method, all);
        return cb;
    }

    /**
     * Stay data as the page sends it; the establishment name is also the preference key under
     * which the email is stored.
     */
    private static String stay(String binary) throws Exception {
        return new JSONObject().put("binary", binary).put("selectedEstablishment", "Hotel Mar").toString();
    }

    private DigitalKeyModule module() {
        return (DigitalKeyModule) instance.getModule("digitalKeyModule");
    }

    @Test
    public void initializeChoosesTheProviderByNameAndReusesIt() throws Exception {
        // The first initialization answers exactly once, with 1.
        assertEquals(Collections.singletonList(1), call("initializeWithStayData", stay(""), LOCKUP).answers);
        DigitalKeyProviderInputProtocol first = module().provider;
        assertEquals(1, call("initializeWithStayData", stay(""), LOCKUP).last());
        // Initializing again with the same provider name keeps the same provider object.
        assertSame(first, module().provider);

        // After these two failures, a valid call builds a new provider instead of reusing the
        // first.
        assertEquals(-1, call("initializeWithStayData", stay(""), "{\"provider\":\"ACME\"}").last());
        assertEquals(-1, call("initializeWithStayData", stay(""), "not json").last());
        assertEquals(1, call("initializeWithStayData", stay(""), LOCKUP).last());
        assertNotSame(first, module().provider);
    }

    @Test
    public void queriesAnswerAsTheLockUpManagerSays() throws Exception {
        call("initializeWithStayData", stay(""), LOCKUP);
        assertEquals(1, call("needsEmailRegistration").last());
        assertEquals(1, call("needsPermissionLocation").last());
        assertEquals(1, call("isDeviceAbleToManageKeys").last());
        for (String query : new String[]{"needsSMSConfirmation", "needsMobilePhoneRegistration",
                "hasMobilePhoneStored", "needsBlockButtonDesactive", "isUserRegistered"}) {
            // The query name is passed as the assertion message, so a failure shows which query
            // answered wrong.
            assertEquals(query, 0, call(query).last());
        }
        assertEquals(1, call("startProcessWithCallback").last());
    }

    @Test
    public void setEmailKeepsItUnderTheEstablishmentAndRegisters() throws Exception {
        call("initializeWithStayData", stay(""), LOCKUP);
        // The email is stored in the STAY_EMAIL_LOCKUP_SAVE preferences under the establishment's
        // name, and that entry is what makes isUserRegistered answer 1.
        assertEquals(1, call("setEmail", "guest@example.com").last());
        assertEquals("guest@example.com", app.getSharedPreferences(DigitalKeyLockUpManager.STAY_EMAIL_LOCKUP_SAVE,
                Context.MODE_PRIVATE).getString("Hotel Mar", null));
        assertEquals(1, call("isUserRegistered").last());

        // A stay without selectedEstablishment has no key to look up: the user counts as
        // unregistered and setEmail answers 0, once. The stored email survives, so returning to
        // Hotel Mar finds the user registered again.
        call("initializeWithStayData", "{\"binary\":\"\"}", LOCKUP);
        assertEquals(0, call("isUserRegistered").last());
        assertEquals(Collections.singletonList(0), call("setEmail", "other@example.com").answers);
        call("initializeWithStayData", stay(""), LOCKUP);
        assertEquals(1, call("isUserRegistered").last());
    }

    @Test
    public void getKeysAnswersTheKeysOfTheBinaryCode() throws Exception {
        call("initializeWithStayData", stay(LockTestSupport.validToken("LOCK-101")), LOCKUP);
        // Keys arrive as a JSON array in text form, one object per key, carrying the token's
        // serial and the stay's establishment.
        JSONArray keys = new JSONArray((String) call("getKeysWithCallback").last());
        assertEquals(1, keys.length());
        assertEquals("LOCK-101", keys.getJSONObject(0).getString("serialNumber"));
        assertEquals("Hotel Mar", keys.getJSONObject(0).getString("selectedEstablishment"));

        // A binary that is not a valid token answers 0, once, instead of an array.
        call("initializeWithStayData", stay("0badc0de"), LOCKUP);
        assertEquals(Collections.singletonList(0), call("getKeysWithCallback").answers);
        // a stay without a binary code has no keys, not the previous stay's
        call("initializeWithStayData", stay(LockTestSupport.validToken("LOCK-101")), LOCKUP);
        call("initializeWithStayData", "{\"selectedEstablishment\":\"Hotel Mar\"}", LOCKUP);
        assertEquals(Collections.singletonList(0), call("getKeysWithCallback").answers);
    }

    @Test
    public void bluetoothAndClockErrorsAndBluetoothState() throws Exception {
        call("initializeWithStayData", stay(LockTestSupport.validToken("LOCK-101")), LOCKUP);
        // With Bluetooth off, both activation and deactivation answer ERROR_BLUETOOTH_GENERIC;
        // setbluetoothAtive then turns the adapter on, as the next isBluetoothEnabled shows.
        shadowOf(adapter).setEnabled(false);
        assertEquals(ValuesKey.ERROR_BLUETOOTH_GENERIC, call("activateKeyWithIndex", 0).last());
        assertEquals(ValuesKey.ERROR_BLUETOOTH_GENERIC, call("deactivateKeyWithIndex", 0).last());
        assertEquals(0, call("isBluetoothEnabled").last());
        assertEquals(1, call("setbluetoothAtive").last());
        assertEquals(1, call("isBluetoothEnabled").last());

        // With Bluetooth now on, turning automatic time off makes activation answer
        // ERROR_AUTO_TIME instead.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals(ValuesKey.ERROR_AUTO_TIME, call("activateKeyWithIndex", 0).last());
    }

    @Test
    public void activateKeyOpensTheLockAndDeactivateStopsTheScan() throws Exception {
        // Advertised before initialization, so the scan that activation starts finds it.
        BluetoothDevice lock = LockTestSupport.advertise(adapter, "00:11:22:33:44:55", "LOCK-101");
        call("initializeWithStayData", stay(LockTestSupport.validToken("LOCK-101")), LOCKUP);

        SimpleJSCallback cb = call("activateKeyWithIndex", 0);
        // Activation has scanned, matched LOCK-101 to an in-date permission and opened one GATT
        // connection; the callback has no answer yet.
        assertEquals(1, shadowOf(lock).getBluetoothGatts().size());
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        // A primary service with one writable characteristic, under the UUIDs where the test
        // expects the open command; service discovery after the connection notice returns them.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(lock.getAddress());
        // the open command is written from the scanner's own thread
        for (int i = 0; i < 200 && cb.answers.isEmpty(); i++) {
            // Each round runs pending main-looper tasks and then waits 10 ms, for at most 200
            // rounds (about 2 s), until the callback has an answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList(1), cb.answers);
        // 1 is answered only once the bytes of OPEN have reached the characteristic.
        assertArrayEquals("OPEN".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        // the lock drops the link once open: the scan resumes, then the page stops it
        shadowOf(gatt).notifyDisconnection(lock.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        // After the disconnection the bridge scans again, so one scan callback is registered;
        // deactivation answers 1 and removes it.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals(1, call("deactivateKeyWithIndex", 0).last());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aLockLostOnTheWayIsConnectedAnewOnTheNextActivation() throws Exception {
        BluetoothDevice lock = LockTestSupport.advertise(adapter, "00:11:22:33:44:55", "LOCK-101");
        call("initializeWithStayData", stay(LockTestSupport.validToken("LOCK-101")), LOCKUP);
        call("activateKeyWithIndex", 0);
        BluetoothGatt gatt = shadowOf(lock).getBluetoothGatts().get(0);
        // the link times out while connecting
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        call("activateKeyWithIndex", 0);
        // The second activation opens a new connection rather than reusing the dead one, so the
        // lock now has two.
        assertEquals(2, shadowOf(lock).getBluetoothGatts().size());

        // the lock drops the link while its services are being discovered, then the discovery fails
        gatt = shadowOf(lock).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection(lock.getAddress());
        shadowOf(gatt).notifyDisconnection(lock.getAddress());
        // A discovery failure that arrives after the link has already dropped does not stop the
        // next activation from connecting anew.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        shadowOf(Looper.getMainLooper()).idle();
        call("activateKeyWithIndex", 0);
        assertEquals(3, shadowOf(lock).getBluetoothGatts().size());
    }
}
