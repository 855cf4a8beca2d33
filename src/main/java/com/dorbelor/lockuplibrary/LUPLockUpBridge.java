package com.dorbelor.lockuplibrary;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * bridge que recibe las peticiones desde el cliente.
 * la entrada de encendido o apagado del escaneo se controla desde aqui.
 * puede modificar los permisos de la APP, lo cual influye directamente sobre el escaneo.
 * descarta periodicamente los dispositivos que no se han visto recientemente
 */
public class LUPLockUpBridge {
    /**
     * Created on the constructing thread, so cleanup and callbacks posted here run on that
     * thread's looper; it must have one.
     */
    private Handler handler = new Handler();
    private Context context;
    private BluetoothScanner scanner;
    private KeyTokenParser parser;
    private Map<String, AccessKey> permissions;
    /** dispositivos encontrados **/
    private List<Device> devices;
    private DeviceListener deviceListener;
    private OpenDoorListener openDoorListener;
    /**
     * Drops devices not seen for more than 30 s, checked every 10 s, so a device can stay listed
     * up to about 40 s after its last sighting.
     */
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            boolean removed = false;
            // Iterates a copy so removing from devices inside the loop does not throw
            // ConcurrentModificationException.
            List<Device> devicesCopy = new ArrayList<>();
            devicesCopy.addAll(devices);
            for (Device device : devicesCopy) {
                if (System.currentTimeMillis() - device.getLastSeenMillis() > 30 * 1000) {
                    devices.remove(device);
                    removed = true;
                }
            }
            // Listeners are notified only when something was removed, with the full remaining list
            // of serial numbers.
            if (removed && deviceListener != null) {
                deviceListener.onDiscoverDevicesWithSerialNumbers(collectSerialNumbers());
            }
            // Reschedules itself; the loop ends only when stopScan clears the handler.
            handler.postDelayed(this, 10 * 1000);
        }
    };

    public LUPLockUpBridge(Context context) {
        this.context = context;
        parser = new KeyTokenParser();
        // When context is null, scanner stays null and startScan, stopScan and isScanning throw
        // NullPointerException.
        initialize();
    }

    private void initialize() {
        permissions = new HashMap<>();
        devices = new ArrayList<>();
        if (context != null) {
            // create returns null when there is no adapter or no BLE support, leaving scanner null
            // as well.
            scanner = BluetoothScanner.create(context, new ScanListener() {
                @Override
                public void onDeviceFound(Device dispositivo) {
                    // Devices are matched by serial number, not identity, so a rediscovered device
                    // only refreshes its timestamp.
                    boolean contains = false;
                    //Comprobar si el dispositivo ya lo tenemos como encontrado
                    for (Device cada : devices) {
                        if (cada.getSerialNumber().equals(dispositivo.getSerialNumber())) {
                            cada.updateLastSeen(System.currentTimeMillis());
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        // Only devices with a loaded permission are listed; others are ignored
                        // until a token for their serial is added and they are seen again.
                        boolean permisos = permissions.keySet().contains(dispositivo.getSerialNumber());
                        if (permisos) {
                            //Si tenemos permisos, añadir a la lista de dispositivos encontrados
                            devices.add(dispositivo);
                            if (deviceListener != null) {
                                deviceListener.onDiscoverDevicesWithSerialNumbers(collectSerialNumbers());
                            }
                        }
                    }
                }

                @Override
                public void onDeviceLost(Device dispositivo) {
                    boolean contains = false;
                    for (Device cada : devices) {
                        if (cada.getSerialNumber().equals(dispositivo.getSerialNumber())) {
                            contains = true;
                            break;
                        }
                    }
                    // Removal runs only when a listed device shares the serial number, and remove
                    // relies on Device equality with the listed entry.
                    if (contains) {
                        boolean permisos = permissions.keySet().contains(dispositivo.getSerialNumber());
                        if (permisos) {
                            //Si tenemos permisos, quitar de la lista de dispositivos encontrados
                            devices.remove(dispositivo);
                            if (deviceListener != null) {
                                deviceListener.onDiscoverDevicesWithSerialNumbers(collectSerialNumbers());
                            }
                        }
                    }
                }

                @Override
                public void onDeviceConnectionChanged(Device device, boolean connected) {
                }

                @Override
                public void onConnectionStateChanged(String serialNumber, ConnectionState state) {
                }

                @Override
                public void onOpenDoor(Device device) {
                    if (openDoorListener != null) {
                        openDoorListener.onOpenDoor(device.getSerialNumber());
                    }
                }
            });
        }
    }

    public void setOpenDoorListener(OpenDoorListener openDoorListener) {
        this.openDoorListener = openDoorListener;
    }

    /**
     * intentar abrir una puerta determinada
     * @param device dispositivo con el que intentaremos hacer la conexion
     */
    private void tryOpenDoor(Device device) {
        //comprobar si disponemos del permiso de apertura
        final AccessKey llave = permissions.get(device.getSerialNumber());
        if (llave != null) {
            Date dateNow = new Date();
            // Both bounds are exclusive: a key is usable only strictly after its start date and
            // strictly before its end date.
            if (llave.getEndDate().after(dateNow) && llave.getStartDate().before(dateNow)) {
                //intentar conectar con el dispositivo encontrado
                scanner.connect(device);
            }
        }
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public void startScan() {
        // The cleanup task is posted after startScan, so repeated calls queue extra cleanup loops
        // that stopScan removes together.
        scanner.startScan();
        // start the background task now
        handler.postDelayed(cleanupRunnable, 10 * 1000);
    }

    public void stopScan() {
        scanner.stopScan();
        // stop the background task
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isScanning() {
        return scanner.isScanning();
    }

    /**
     * cargar los permisos
     */
    private void loadPermissions(List<String> tokens) {
        try {
            // One invalid token makes parseTokens throw, so none of the batch is stored; the error
            // is only logged.
            List<AccessKey> llaves = parser.parseTokens(tokens);
            for (AccessKey llave : llaves) {
                // Keys are stored by serial number, so a later token for the same serial replaces
                // the earlier one.
                permissions.put(llave.getSerialNumber(), llave);
            }
        } catch (final InvalidTokenException e) {
            Log.e(LUPLockUpBridge.class.getSimpleName(), e.getMessage());
        }
    }

    private List<String> collectSerialNumbers() {
        List<String> list = new ArrayList<>();
        for (Device dispositivo : devices) {
            list.add(dispositivo.getSerialNumber());
        }
        return list;
    }

    public void addPermission(String permission) {
        try {
            AccessKey accessKey = parser.parseToken(permission);
            // A failed parse leaves existing permissions unchanged and the caller is not told.
            permissions.put(accessKey.getSerialNumber(), accessKey);
        } catch (final InvalidTokenException e) {
            Log.e(LUPLockUpBridge.class.getSimpleName(), e.getMessage());
        }
    }

    public void addPermissions(List<String> newTokens) {
        loadPermissions(newTokens);
    }

    /**
     * Listeners are not notified when the device list is emptied here or in the deletion methods.
     */
    public void clearPermissions() {
        permissions.clear();
        devices.clear();
    }

    public void deletePermissionWithSerialNumber(String serialNumberToRemove) {
        permissions.remove(serialNumberToRemove);
        // Breaking right after the remove avoids iterating a modified list; only the first
        // matching device is dropped.
        for (Device dispositivo : devices) {
            if (dispositivo.getSerialNumber().equals(serialNumberToRemove)) {
                devices.remove(dispositivo);
                break;
            }
        }
    }

    public void deletePermissionsWithSerialNumbers(List<String> serialNumbersToRemove) {
        for (String serialNumberToRemove : serialNumbersToRemove) {
            deletePermissionWithSerialNumber(serialNumberToRemove);
        }
    }

    public List<String> getAllDeviceSerialNumber() {
        List<String> list = new ArrayList<>();
        // Returns serial numbers with permissions, whether or not those devices are currently
        // found.
        list.addAll(permissions.keySet());
        return list;
    }

    /**
     * ordenar abrir puerta a los dispositivos que se quieran abrir
     * @param serialNumber numero de serie del dispositivo
     */
    public void openDoorWithSerialNumber(String serialNumber) {
        //comprobar que tengamos permiso para ese dispositivo
        if (permissions.containsKey(serialNumber)) {
            // Does nothing unless scanning is active, Bluetooth is on and the device is in the
            // found list; the caller gets no result.
            if (isScanning() && BluetoothUtil.isBluetoothEnabled(context)) {
                //si estamos escuchando, comenzaremos a abrir la puerta del dispositivo encontrado
                for (Device cada : devices) {
                    if (cada.getSerialNumber().equals(serialNumber)) {
                        tryOpenDoor(cada);
                        return;
                    }
                }
            }
        }
    }

    public interface DeviceListener {
        void onDiscoverDevicesWithSerialNumbers(List<String> serialNumbers);
    }

    public interface OpenDoorListener {
        void onOpenDoor(String serialNumber);
    }
}
