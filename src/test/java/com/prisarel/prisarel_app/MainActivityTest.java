/*
 * Robolectric tests of MainActivity's device report and its Bluetooth permission request. Helpers
 * register fake hardware through shadows (system features, cameras, NFC, USB devices, bonded
 * Bluetooth devices) before buildDeviceReport runs. The tests then check the report's key order,
 * each entry's uid, name, status and category, and how USB and Bluetooth devices are classified.
 * The permission tests call onRequestPermissionsResult directly and check that the stored callback
 * answers once and is then cleared.
 */
package com.prisarel.prisarel_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void startFromManifest() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsFromTheManifestAndReportsTheHardwareInOrder() throws Exception {
        // Pins the target SDK level read from the manifest, so the runtime-permission checks below
        // run under it.
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.fingerprint", true);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.biometrics.face", true);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.print", true);
        // Two rear cameras and one front camera give the name "Phone Cameras (2 Rear, 1 Front)"
        // checked below.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK);
        enableNfc(true);
        // Its uid is USB_OTG, then the vendor and product ids as four hex digits, then the device
        // path.
        addUsbDevice("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, "ACME", "Widget");
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // The first bonded device gets index 0 in bondDevices, so its BT uid ends in :00.
        bondDevices("Headset");

        Map report = activity.buildDeviceReport();
        System.out.println("buildDeviceReport(): " + report);

        // The report's keys come in a fixed order, and devices are listed as biometrics, cameras,
        // NFC, print spooler, USB, then Bluetooth.
        assertEquals(Arrays.asList("devices", "localIps", "usbHostSupported", "bluetoothNeedsPermission", "biometricReady"),
                new ArrayList<>(report.keySet()));
        List<Map> devices = (List<Map>) report.get("devices");
        assertEquals(Arrays.asList("PHONE_BIO:INBUILT", "PHONE_CAM:CAMERA2", "PHONE_NFC:ADAPTER", "PHONE_PRINT:ANDROID_SPOOLER",
                "USB_OTG:0483:5740:/dev/bus/usb/001/002", "BT:00:11:22:33:44:00"), field(devices, "uid"));
        // With both the fingerprint and face features present, the biometric name holds both
        // words.
        assertEquals("Inbuilt Phone Biometrics (Fingerprint / Face Unlock)", devices.get(0).get("name"));
        assertEquals("Ready", devices.get(0).get("status"));
        assertEquals("Phone Cameras (2 Rear, 1 Front)", devices.get(1).get("name"));
        assertEquals("Ready", devices.get(2).get("status"));
        assertEquals(true, report.get("usbHostSupported"));
        assertEquals(false, report.get("bluetoothNeedsPermission"));
        assertEquals(true, report.get("biometricReady"));
        // Only site-local addresses are accepted, since the actual values come from the machine
        // running the test.
        for (Object ip : (List) report.get("localIps")) {
            assertTrue(ip + " is site-local", InetAddress.getByName((String) ip).isSiteLocalAddress());
        }
    }

    @Test
    public void reportsNfcDisabledAndSkipsWhatIsMissing() {
        enableNfc(false);

        // No fingerprint or face feature is set here, yet the biometric entry still appears, named
        // for fingerprint only.
        List<Map> devices = (List<Map>) activity.buildDeviceReport().get("devices");

        // No camera, print feature, USB or Bluetooth device: only the biometric and NFC entries.
        assertEquals(Arrays.asList("PHONE_BIO:INBUILT", "PHONE_NFC:ADAPTER"), field(devices, "uid"));
        assertEquals("Inbuilt Phone Biometrics (Fingerprint)", devices.get(0).get("name"));
        // NFC hardware that is present but switched off gives the status "Disabled in Settings"
        // instead of dropping the entry.
        assertEquals("Disabled in Settings", devices.get(1).get("status"));
    }

    @Test
    public void classifiesUsbDevicesInPriorityOrder() {
        // Reads false before any device is attached and true afterwards, with no host feature set
        // in between.
        assertEquals(false, activity.buildDeviceReport().get("usbHostSupported"));
        // The HID devices differ only in product id and name, yet are classed FINGERPRINT_SCANNER
        // and BARCODE_SCANNER below.
        addUsbDevice("/dev/hid", 0x1234, 0x0001, UsbConstants.USB_CLASS_HID, "Acme", "Finger Reader");
        addUsbDevice("/dev/printer", 0x1234, 0x0002, UsbConstants.USB_CLASS_PRINTER, "Acme", "Model 9");
        addUsbDevice("/dev/hid2", 0x1234, 0x0003, UsbConstants.USB_CLASS_HID, "Acme", "Keypad");
        // Class 0 with these vendor and product ids is classed SERIAL_BRIDGE, so the ids also
        // drive the category.
        addUsbDevice("/dev/serial", 0x0403, 0x6001, 0, "Acme", "Cable");
        // With no manufacturer or product name, the entry falls back to "USB-OTG Device
        // (vvvv:pppp)" and category USB_PERIPHERAL.
        addUsbDevice("/dev/bare", 0x0abc, 0x0004, 0, null, null);

        Map report = activity.buildDeviceReport();
        // Entries are keyed by their endpoint, the USB device path, so each one can be checked.
        Map<Object, Map> byEndpoint = byKey((List<Map>) report.get("devices"), "endpoint");

        assertEquals("FINGERPRINT_SCANNER", byEndpoint.get("/dev/hid").get("category"));
        assertEquals("USB_OTG", byEndpoint.get("/dev/hid").get("transport"));
        assertEquals("RECEIPT_PRINTER", byEndpoint.get("/dev/printer").get("category"));
        assertEquals("BARCODE_SCANNER", byEndpoint.get("/dev/hid2").get("category"));
        assertEquals("SERIAL_BRIDGE", byEndpoint.get("/dev/serial").get("category"));
        assertEquals("USB-OTG Device (0abc:0004)", byEndpoint.get("/dev/bare").get("name"));
        assertEquals("USB_PERIPHERAL", byEndpoint.get("/dev/bare").get("category"));
        assertEquals("0abc:0004", byEndpoint.get("/dev/bare").get("vendorProduct"));
        assertEquals(true, report.get("usbHostSupported"));
    }

    @Test
    public void listsBondedBluetoothDevicesOnlyWithConnectPermission() {
        // With BLUETOOTH_CONNECT denied, bonded devices are left out and bluetoothNeedsPermission
        // is true.
        shadowOf(activity.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        // A null name exercises the fallback name "Bluetooth Device".
        bondDevices("POS Scanner", "QR Gun", "Headset", null);

        Map denied = activity.buildDeviceReport();
        assertEquals(true, denied.get("bluetoothNeedsPermission"));
        // Bluetooth entries carry transport BLUETOOTH_SPP, so finding none means none were listed.
        assertTrue(byKey((List<Map>) denied.get("devices"), "transport").get("BLUETOOTH_SPP") == null);

        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        Map granted = activity.buildDeviceReport();
        Map<Object, Map> byName = byKey((List<Map>) granted.get("devices"), "name");
        assertEquals(false, granted.get("bluetoothNeedsPermission"));
        // The name "POS Scanner" still maps to RECEIPT_PRINTER, not BARCODE_SCANNER; any change to
        // name matching must keep this.
        assertEquals("RECEIPT_PRINTER", byName.get("POS Scanner").get("category"));
        assertEquals("BARCODE_SCANNER", byName.get("QR Gun").get("category"));
        assertEquals("BLUETOOTH_PERIPHERAL", byName.get("Headset").get("category"));
        assertEquals("BLUETOOTH_PERIPHERAL", byName.get("Bluetooth Device").get("category"));
        assertEquals("Paired", byName.get("Headset").get("status"));
    }

    @Test
    public void requestsBluetoothConnectAndAnswersOnce() {
        RecordingCallback callback = new RecordingCallback();
        // The request stores the callback in permissionCallback until a matching result arrives.
        activity.requestBluetoothPermission(callback);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 901 is the request code the activity uses; results under other codes are ignored.
        assertEquals(901, request.requestCode);
        assertEquals(Arrays.asList("android.permission.BLUETOOTH_CONNECT"), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(901, request.requestedPermissions, new int[]{0});
        // A second result for the same code must not answer again, because the callback was
        // cleared after the first.
        activity.onRequestPermissionsResult(901, request.requestedPermissions, new int[]{0});

        assertEquals(Arrays.asList(true), callback.answers);
        assertNull(activity.permissionCallback);
    }

    @Test
    public void permissionResultIgnoresOtherCodesAndTakesCancelAsDenied() {
        RecordingCallback callback = new RecordingCallback();
        activity.requestBluetoothPermission(callback);
        String[] permissions = {"android.permission.BLUETOOTH_CONNECT"};

        activity.onRequestPermissionsResult(902, permissions, new int[]{0});
        assertEquals(Arrays.asList(), callback.answers);
        assertSame(callback, activity.permissionCallback);

        // Empty arrays, as when the dialog is cancelled, count as denied.
        activity.onRequestPermissionsResult(901, new String[0], new int[0]);
        assertEquals(Arrays.asList(false), callback.answers);
    }

    /**
     * Marks NFC hardware present and sets the default adapter on or off.
     */
    private void enableNfc(boolean enabled) {
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(enabled);
    }

    private void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    private void addUsbDevice(String name, int vendorId, int productId, int deviceClass, String manufacturer, String product) {
        // Builds a UsbDevice through its builder with no configurations, then registers it as
        // attached with permission granted.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /** Turns Bluetooth on with devices of these names bonded. */
    private void bondDevices(String... names) {
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            // Addresses are numbered by position, so this yields valid addresses only for up to
            // ten devices.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(devices);
    }

    /**
     * Collects one key from each entry, keeping the report's order.
     */
    private static List<Object> field(List<Map> devices, String key) {
        List<Object> values = new ArrayList<>();
        for (Map device : devices) values.add(device.get(key));
        return values;
    }

    /**
     * Indexes entries by a key; entries sharing a value keep only the last, and entries missing
     * the key land under null.
     */
    private static Map<Object, Map> byKey(List<Map> devices, String key) {
        Map<Object, Map> map = new HashMap<>();
        for (Map device : devices) map.put(device.get(key), device);
        return map;
    }
}
