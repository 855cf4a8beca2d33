/*
 * Checks LUPLockUpBridge against a simulated Bluetooth LE adapter. Tokens built by LockTestSupport
 * become permissions that the bridge lists by serial number. During a scan, advertised locks are
 * reported to a DeviceListener, and only a lock whose token is in date gets a GATT connection when
 * asked to open. Each test builds a fresh bridge on an enabled adapter that reports LE support.
 * The found list collects a copy of every serial list the listener receives, so assertions read
 * its last entry as the bridge's latest view.
 */
package com.dorbelor.lockuplibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import es.obnotix.stayWeex.TestSupport;

import static com.dorbelor.lockuplibrary.LockTestSupport.DAY;
import static com.dorbelor.lockuplibrary.LockTestSupport.advertise;
import static com.dorbelor.lockuplibrary.LockTestSupport.token;
import static com.dorbelor.lockuplibrary.LockTestSupport.validToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The LockUp bridge; its library is instrumented so that its clock follows the looper's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorbelor.lockuplibrary")
public class LUPLockUpBridgeTest {

    private BluetoothAdapter adapter;
    private LUPLockUpBridge bridge;
    /**
     * Copies of each list the listener got, in arrival order; the last entry is the most recent
     * report.
     */
    private final List<List<String>> found = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The LE feature is declared and the adapter enabled before the bridge is built, so the
        // bridge starts on a device that can scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bridge = new LUPLockUpBridge(app);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetPicasso();
    }

    /**
     * Sorted so that assertions can compare against lists in alphabetical order without relying on
     * the bridge's own order.
     */
    private List<String> serials() {
        List<String> list = bridge.getAllDeviceSerialNumber();
        Collections.sort(list);
        return list;
    }

    @Test
    public void tokensBecomePermissionsAndBadOnesAreRefused() throws Exception {
        bridge.addPermission(validToken("LOCK-A"));
        // A hex string that is not a token in the parser's format; the assertion below shows it is
        // refused while the two valid tokens around it are kept.
        bridge.addPermission("00ff00ff");
        bridge.addPermission(validToken("LOCK-B"));
        assertEquals(Arrays.asList("LOCK-A", "LOCK-B"), serials());

        // one bad token refuses its whole batch
        bridge.addPermissions(Arrays.asList(validToken("LOCK-C"), "zz"));
        assertEquals(Arrays.asList("LOCK-A", "LOCK-B"), serials());
        bridge.addPermissions(Arrays.asList(validToken("LOCK-C"), validToken("LOCK-D")));
        assertEquals(Arrays.asList("LOCK-A", "LOCK-B", "LOCK-C", "LOCK-D"), serials());

        bridge.deletePermissionWithSerialNumber("LOCK-A");
        bridge.deletePermissionsWithSerialNumbers(Arrays.asList("LOCK-B", "LOCK-C"));
        assertEquals(Collections.singletonList("LOCK-D"), serials());
        bridge.clearPermissions();
        assertTrue(bridge.getAllDeviceSerialNumber().isEmpty());
    }

    @Test
    public void foundPermittedLockOpensOnlyBetweenItsDates() throws Exception {
        // Taken once, so all three validity windows are measured from the same instant.
        long now = new Date().getTime();
        // Expired a day ago, while LOCK-SOON only starts tomorrow; both are stored permissions,
        // but neither is in date, so neither may be opened.
        bridge.addPermission(token("LOCK-OLD", 1, new Date(now - 3 * DAY), new Date(now - DAY)));
        bridge.addPermission(token("LOCK-SOON", 2, new Date(now + DAY), new Date(now + 3 * DAY)));
        bridge.addPermission(validToken("LOCK-NOW"));
        // The listener tries to open every serial it is told about, so only the bridge's own date
        // check decides which lock gets a connection.
        bridge.setDeviceListener(new LUPLockUpBridge.DeviceListener() {
            @Override
            public void onDiscoverDevicesWithSerialNumbers(List<String> serialNumbers) {
                found.add(new ArrayList<>(serialNumbers));
                for (String serial : serialNumbers) {
                    bridge.openDoorWithSerialNumber(serial);
                }
            }
        });
        BluetoothDevice old = advertise(adapter, "00:00:00:00:00:01", "LOCK-OLD");
        BluetoothDevice soon = advertise(adapter, "00:00:00:00:00:02", "LOCK-SOON");
        // No permission names this serial, so the listener's report below leaves it out.
        BluetoothDevice stranger = advertise(adapter, "00:00:00:00:00:03", "LOCK-STRANGER");
        bridge.startScan();
        assertTrue(bridge.isScanning());
        // The stranger is absent, but the out-of-date locks are still reported as found; being
        // listed is not the same as being allowed to open.
        List<String> listed = new ArrayList<>(found.get(found.size() - 1));
        Collections.sort(listed);
        assertEquals(Arrays.asList("LOCK-OLD", "LOCK-SOON"), listed);

        // Stopping and restarting makes the shadow scanner deliver its kept results again, now
        // including LOCK-NOW.
        bridge.stopScan();
        BluetoothDevice current = advertise(adapter, "00:00:00:00:00:04", "LOCK-NOW");
        bridge.startScan();
        // Exactly one connection attempt, to the in-date lock; the expired and future locks got
        // none even though the listener asked to open them.
        assertEquals(1, shadowOf(current).getBluetoothGatts().size());
        assertEquals(0, shadowOf(old).getBluetoothGatts().size() + shadowOf(soon).getBluetoothGatts().size()
                + shadowOf(stranger).getBluetoothGatts().size());
        assertTrue(found.get(found.size() - 1).contains("LOCK-NOW"));
    }

    @Test
    public void lockNotSeenFor30SecondsLeavesTheList() throws Exception {
        bridge.addPermission(validToken("LOCK-A"));
        bridge.setDeviceListener(new LUPLockUpBridge.DeviceListener() {
            @Override
            public void onDiscoverDevicesWithSerialNumbers(List<String> serialNumbers) {
                found.add(new ArrayList<>(serialNumbers));
            }
        });
        advertise(adapter, "00:00:00:00:00:01", "LOCK-A");
        bridge.startScan();
        assertEquals(Collections.singletonList(Collections.singletonList("LOCK-A")), found);

        // Twenty seconds after discovery the lock still counts as present, so no new report
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, found.size());
        // Forty-one seconds in all, past the 30-second limit, so the bridge reports an empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(Collections.emptyList(), found.get(found.size() - 1));
    }
}
