/*
 * Builds a snapshot of the phone's hardware and network for the app, covering biometrics, cameras,
 * NFC, the print service, USB-OTG devices, bonded Bluetooth devices and site-local IPv4 addresses.
 * buildDeviceReport runs each probe in turn and adds every device it finds to one list. Each entry
 * is a map with uid, name, category, transport, endpoint and status keys. Every probe after
 * biometrics sits in its own try block, so a failure only drops that section.
 * onRequestPermissionsResult hands the outcome of request code 901 to the pending
 * permissionCallback once and then clears it, so a caller must set that field before it sends the
 * request.
 */
package com.prisarel.prisarel_app;

import activity.BaseActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import app.prompt.BiometricAuthCallback;
import app.prompt.BluetoothPrintTask;
import app.prompt.CancelClickListener;
import app.prompt.PromptConfig;
import app.prompt.PromptUtils;

import biometrics.BiometricStatus;

import channel.ResultCallback;

import collections.ArrayUtils;
import collections.PairMaps;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import runtime.AuthState;

import text.TextMatcher;

import tuples.KeyValue;
import tuples.KeyValues;

public final class MainActivity extends BaseActivity {
    /**
     * The well-known Bluetooth Serial Port Profile UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Pending listener for a permission request with code 901. onRequestPermissionsResult fires it
     * at most once and then sets it back to null.
     */
    public ResultCallback permissionCallback;

    /**
     * Returns a map with the device list, the non-empty local IPs and three flags:
     * usbHostSupported, bluetoothNeedsPermission and biometricReady. Sections are probed in a
     * fixed order, so devices always appear as biometrics, camera, NFC, print, USB and then
     * Bluetooth.
     */
    public final Map buildDeviceReport() {
        PackageManager packageManager = getPackageManager();
        ArrayList devices = new ArrayList();

        boolean hasFingerprintFeature = packageManager.hasSystemFeature("android.hardware.fingerprint");
        // Face and iris features are only queried on API 29 and up, so on older releases both stay
        // false.
        boolean hasFaceFeature = Build.VERSION.SDK_INT >= 29 && packageManager.hasSystemFeature("android.hardware.biometrics.face");
        boolean hasIrisFeature = Build.VERSION.SDK_INT >= 29 && packageManager.hasSystemFeature("android.hardware.biometrics.iris");

        String status = "Unavailable";
        boolean biometricReady = false;

        if (Build.VERSION.SDK_INT >= 30) { // Android 11+ (API 30)
            BiometricManager biometricManager = getSystemService(BiometricManager.class);
            // On API 30 and up the result code comes from BiometricStatus. A missing manager is
            // treated as BIOMETRIC_ERROR_NO_HARDWARE.
            int canAuth = biometricManager != null
                    ? BiometricStatus.canAuthenticate(biometricManager)
                    : BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;

            biometricReady = (canAuth == BiometricManager.BIOMETRIC_SUCCESS);
            // SUCCESS maps to Ready, NONE_ENROLLED to Not Enrolled and HW_UNAVAILABLE to Busy /
            // Unavailable. Every other code, including NO_HARDWARE, maps to Unavailable.
            status = canAuth == BiometricManager.BIOMETRIC_SUCCESS ? "Ready" :
                    (canAuth == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ? "Not Enrolled" :
                            (canAuth == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ? "Busy / Unavailable" : "Unavailable"));
        } else if (Build.VERSION.SDK_INT >= 29) { // Android 10+ (API 29)
            BiometricManager biometricManager = getSystemService(BiometricManager.class);
            int canAuth = biometricManager != null
                    ? biometricManager.canAuthenticate()
                    : BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;

            biometricReady = (canAuth == BiometricManager.BIOMETRIC_SUCCESS);
            // On API 29 the exact error code is not examined. Any failure reads as Not Enrolled
            // when a fingerprint or face feature is declared, and as Unavailable otherwise.
            status = biometricReady ? "Ready" : (hasFingerprintFeature || hasFaceFeature ? "Not Enrolled" : "Unavailable");
        } else { // Legacy Android 9 / Below
            if (hasFingerprintFeature) {
                Object fingerprintService = getSystemService("fingerprint");
                FingerprintManager fingerprintManager = fingerprintService instanceof FingerprintManager
                        ? (FingerprintManager) fingerprintService : null;
                biometricReady = fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
                // Available here means the fingerprint feature is declared but the hardware is not
                // detected or nothing is enrolled.
                status = biometricReady ? "Ready" : "Available";
            } else {
                status = "Unavailable";
            }
        }

        if (hasFingerprintFeature || hasFaceFeature || hasIrisFeature || biometricReady) {
            ArrayList modes = new ArrayList();
            // Fingerprint is listed when declared, and also as a fallback when neither face nor
            // iris is declared, so the modes list is never empty. For example, face only gives
            // "Face Unlock", while fingerprint plus face gives "Fingerprint / Face Unlock".
            if (hasFingerprintFeature || (!hasFaceFeature && !hasIrisFeature)) modes.add("Fingerprint");
            if (hasFaceFeature) modes.add("Face Unlock");
            if (hasIrisFeature) modes.add("Iris");

            String modesString = String.join(" / ", modes);
            devices.add(PairMaps.of(
                    new KeyValue("uid", "PHONE_BIO:INBUILT"),
                    new KeyValue("name", "Inbuilt Phone Biometrics (" + modesString + ")"),
                    new KeyValue("category", "FINGERPRINT_SCANNER"),
                    new KeyValue("transport", "INBUILT_PHONE_SENSOR"),
                    new KeyValue("endpoint", "android://biometric-prompt"),
                    new KeyValue("status", status),
                    new KeyValue("canAuthenticate", biometricReady)
            ));
        }

        try {
            // Any failure in the camera probe, such as a camera access error, skips the camera
            // entry but leaves the other sections running.
            Object cameraService = getSystemService("camera");
            if (cameraService instanceof CameraManager) {
                CameraManager camMgr = (CameraManager) cameraService;
                // No camera entry is added when the device reports no camera ids.
                if (camMgr.getCameraIdList().length != 0) {
                    int backCams = 0;
                    int frontCams = 0;
                    int externalCams = 0;
                    for (String id : camMgr.getCameraIdList()) {
                        CameraCharacteristics cam = camMgr.getCameraCharacteristics(id);
                        Integer facing = cam.get(CameraCharacteristics.LENS_FACING);
                        // A camera whose facing is null, or any other value, is counted in none of
                        // the three totals.
                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                            backCams++;
                        } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                            frontCams++;
                        } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                            externalCams++;
                        }
                    }
                    // With 2 rear, 1 front and 0 external cameras this gives "Phone Cameras (2
                    // Rear, 1 Front)". The External part is only added when the count is above
                    // zero.
                    String camDesc = "Phone Cameras (" + backCams + " Rear, " + frontCams + " Front" + 
                            (externalCams > 0 ? ", " + externalCams + " External" : "") + ")";
                    devices.add(PairMaps.of(
                            new KeyValue("uid", "PHONE_CAM:CAMERA2"),
                            new KeyValue("name", camDesc),
                            new KeyValue("category", "CAMERA_SCANNER"),
                            new KeyValue("transport", "INBUILT_CAMERA"),
                            new KeyValue("endpoint", "camera2://qr-barcode-id"),
                            new KeyValue("status", "Ready")
                    ));
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A null adapter means no NFC entry at all. Whether NFC is enabled only changes the status
        // text.
        if (nfcAdapter != null) {
            boolean isNfcEnabled = nfcAdapter.isEnabled();
            devices.add(PairMaps.of(
                    new KeyValue("uid", "PHONE_NFC:ADAPTER"),
                    new KeyValue("name", "Phone Inbuilt NFC Smartcard Reader"),
                    KeyValues.of("category", "NFC_READER"),
                    KeyValues.of("transport", "INBUILT_NFC"),
                    KeyValues.of("endpoint", "nfc://iso14443"),
                    KeyValues.of("status", isNfcEnabled ? "Ready" : "Disabled in Settings")
            ));
        }

        // The entry depends only on the declared print feature, and its status is always Ready.
        if (packageManager.hasSystemFeature("android.software.print")) {
            devices.add(PairMaps.of(
                    KeyValues.of("uid", "PHONE_PRINT:ANDROID_SPOOLER"),
                    KeyValues.of("name", "Android System Print Service (Wi-Fi / Mopria / PDF)"),
                    KeyValues.of("category", "REPORT_PRINTER"),
                    KeyValues.of("transport", "OS_SPOOLER"),
                    KeyValues.of("endpoint", "android://print-manager"),
                    KeyValues.of("status", "Ready")
            ));
        }

        // Starts from the declared host feature. Any attached device found below forces it to
        // true.
        boolean usbHostSupported = packageManager.hasSystemFeature("android.hardware.usb.host");
        try {
            Object usbService = getSystemService("usb");
            UsbManager usbManager = usbService instanceof UsbManager ? (UsbManager) usbService : null;
            Map usbDevices = usbManager != null ? usbManager.getDeviceList() : null;
            // An empty map is used when no manager or list is available, so the loop below needs
            // no null check.
            if (usbDevices == null) usbDevices = Collections.emptyMap();
            for (Object entryObj : usbDevices.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                // The map key is the device name. It becomes the endpoint and the last part of the
                // uid.
                String name = (String) entry.getKey();
                UsbDevice usbDevice = (UsbDevice) entry.getValue();
                // Any attached device proves host mode works
                usbHostSupported = true;
                // Ids are formatted as zero-padded lower-case hex, so vendor id 1155 becomes
                // "0483", which matches the lower-case id sets below.
                String vidHex = String.format("%04x", new Object[]{usbDevice.getVendorId()});
                String pidHex = String.format("%04x", new Object[]{usbDevice.getProductId()});
                String joinedName = String.join(" ", ArrayUtils.asList(new String[]{usbDevice.getManufacturerName(), usbDevice.getProductName()}));
                // Trim both Java whitespace and Unicode space characters
                int start = 0;
                int end = joinedName.length() - 1;
                boolean startFound = false;
                while (start <= end) {
                    char ch = joinedName.charAt(startFound ? end : start);
                    boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                    if (!startFound) {
                        if (!blank) {
                            startFound = true;
                        } else {
                            start++;
                        }
                    } else {
                        if (!blank) break;
                        end--;
                    }
                }
                // When the name is all blank or empty, start ends up at end + 1, so the substring
                // is empty and the generic name below is used instead.
                String trimmedName = joinedName.subSequence(start, end + 1).toString();
                // Lower-casing uses Locale.ROOT so keyword matching does not depend on the device
                // locale.
                String combinedLower = trimmedName.toLowerCase(Locale.ROOT);
                boolean isPrinter = usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER;
                boolean isScanner = usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_HID;
                // Printer or HID class on any single interface also sets the flags, not just the
                // device-level class.
                for (int ifaceIdx = 0; ifaceIdx < usbDevice.getInterfaceCount(); ifaceIdx++) {
                    UsbInterface iface = usbDevice.getInterface(ifaceIdx);
                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) isPrinter = true;
                    if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) isScanner = true;
                }
                // Checks run in priority order: fingerprint, then printer, then serial bridge,
                // then barcode scanner, then generic peripheral. A HID device whose name contains
                // "finger" is therefore filed as a fingerprint scanner, not a barcode scanner.
                // Keywords match as substrings of the lower-cased name.
                boolean fingerprintScanner = ArrayUtils.setOf(new String[]{"1b55", "05ba", "1162", "1491", "2c0f", "0a86", "138a", "08ff", "1c7a"}).contains(vidHex) || 
                        TextMatcher.containsIgnoreCase(combinedLower, "finger") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "biometric") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "zk");
                // The pair holds the category as its key and the transport as its value, and both
                // are unpacked just below.
                KeyValue categoryAndTransport = fingerprintScanner ? KeyValues.of("FINGERPRINT_SCANNER", "USB_OTG") :
                        (isPrinter || ArrayUtils.setOf(new String[]{"04b8", "0519", "1504", "0416", "0fe6"}).contains(vidHex) || 
                        TextMatcher.containsIgnoreCase(combinedLower, "printer") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "thermal") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "pos") ? 
                                KeyValues.of("RECEIPT_PRINTER", "USB_OTG_PRINTER") :
                        (ArrayUtils.setOf(new String[]{"1a86", "0403", "10c4", "067b", "2341"}).contains(vidHex) || 
                        TextMatcher.containsIgnoreCase(combinedLower, "uart") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "serial") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "ch340") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "cp210") ? 
                                KeyValues.of("SERIAL_BRIDGE", "USB_SERIAL_OTG") :
                        (ArrayUtils.setOf(new String[]{"0c2e", "05e0", "05f9", "1eab", "2dd6"}).contains(vidHex) || 
                        TextMatcher.containsIgnoreCase(combinedLower, "barcode") || 
                        TextMatcher.containsIgnoreCase(combinedLower, "scanner") || 
                        isScanner ? 
                                KeyValues.of("BARCODE_SCANNER", "USB_OTG_HID") :
                                KeyValues.of("USB_PERIPHERAL", "USB_OTG"))));
                String catId = (String) categoryAndTransport.key;
                String transport = (String) categoryAndTransport.value;
                // The uid joins vendor id, product id and device name, so two identical models on
                // different ports get distinct uids, for example "USB_OTG:0483:5740:" followed by
                // the name.
                devices.add(PairMaps.of(
                        KeyValues.of("uid", "USB_OTG:" + vidHex + ":" + pidHex + ":" + name),
                        KeyValues.of("name", trimmedName.length() > 0 ? trimmedName : ("USB-OTG Device (" + vidHex + ":" + pidHex + ")")),
                        KeyValues.of("category", catId),
                        KeyValues.of("transport", transport),
                        KeyValues.of("endpoint", name),
                        KeyValues.of("vendorProduct", vidHex + ":" + pidHex),
                        KeyValues.of("status", "Connected (USB-OTG)")
                ));
            }
        } catch (Exception e) {
            // Ignore
        }

        // Reported to the caller so it can ask for the Bluetooth connect permission.
        boolean bluetoothNeedsPermission = false;
        try {
            Object btService = getSystemService("bluetooth");
            BluetoothManager btManager = btService instanceof BluetoothManager ? (BluetoothManager) btService : null;
            BluetoothAdapter btAdapter = btManager != null ? btManager.getAdapter() : null;
            if (btAdapter != null) {
                // Before API 31 no runtime connect permission is needed. When the permission is
                // missing, no Bluetooth devices are listed and the flag is set.
                boolean connectPermitted = Build.VERSION.SDK_INT < 31 || checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
                bluetoothNeedsPermission = !connectPermitted;
                // A disabled adapter adds no entries and leaves the permission flag false.
                if (connectPermitted && btAdapter.isEnabled()) {
                    Set bondedDevices = btAdapter.getBondedDevices();
                    if (bondedDevices == null) bondedDevices = Collections.emptySet();
                    for (Object btDeviceObj : bondedDevices) {
                        BluetoothDevice btDevice = (BluetoothDevice) btDeviceObj;
                        String btDevName = btDevice.getName();
                        // getName can return null, in which case a generic label is used for both
                        // display and matching.
                        if (btDevName == null) btDevName = "Bluetooth Device";
                        String lowerBtName = btDevName.toLowerCase(Locale.ROOT);
                        // The printer test runs before the scanner test, so a name such as "POS
                        // Scanner" is filed as a receipt printer.
                        boolean isPrinter = TextMatcher.containsIgnoreCase(lowerBtName, "print") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "pos") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "mpt") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "rpp") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "xp-") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "tm-") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "bixolon") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "thermal") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "sunmi") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "zjiang");
                        boolean isScanner = TextMatcher.containsIgnoreCase(lowerBtName, "scan") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "bar") || 
                                TextMatcher.containsIgnoreCase(lowerBtName, "qr");
                        devices.add(PairMaps.of(
                                KeyValues.of("uid", "BT:" + btDevice.getAddress()),
                                KeyValues.of("name", btDevName),
                                KeyValues.of("category", isPrinter ? "RECEIPT_PRINTER" : (isScanner ? "BARCODE_SCANNER" : "BLUETOOTH_PERIPHERAL")),
                                KeyValues.of("transport", "BLUETOOTH_SPP"),
                                KeyValues.of("endpoint", btDevice.getAddress()),
                                KeyValues.of("vendorProduct", "BT-SPP"),
                                KeyValues.of("status", "Paired")
                        ));
                    }
                }
            }
        } catch (SecurityException e) {
            // A SecurityException sets the flag even when the earlier permission check passed, and
            // drops any Bluetooth entries not yet added.
            bluetoothNeedsPermission = true;
        } catch (Exception e) {
            // Ignore
        }

        // Collects only site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) from interfaces
        // that are up and not loopback.
        ArrayList localIps = new ArrayList();
        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = (NetworkInterface) networkInterfaces.nextElement();
                if (netInterface.isUp() && !netInterface.isLoopback()) {
                    Enumeration inetAddresses = netInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {
                            String addrString = inetAddress.getHostAddress();
                            // A null host address is stored as an empty string, and the next loop
                            // filters it out.
                            localIps.add(addrString != null ? addrString : "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        // Keeps only non-empty strings, so localIps never holds a blank entry.
        ArrayList validLocalIps = new ArrayList();
        for (Object ipObj : localIps) {
            if (((String) ipObj).length() > 0) validLocalIps.add(ipObj);
        }

        // The flags are returned alongside the list so the caller does not have to search the
        // devices for this state.
        return PairMaps.of(
                KeyValues.of("devices", devices),
                KeyValues.of("localIps", validLocalIps),
                KeyValues.of("usbHostSupported", usbHostSupported),
                KeyValues.of("bluetoothNeedsPermission", bluetoothNeedsPermission),
                KeyValues.of("biometricReady", biometricReady)
        );
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored, and any pending callback stays in place.
        if (requestCode != 901) return;
        ResultCallback callback = permissionCallback;
        if (callback != null) {
            // Only the first result is examined. An empty array, as on a cancelled request, counts
            // as denied.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            callback.onResult(granted);
            // Clearing the field after it fires means a later result with the same code cannot
            // invoke the same callback again.
            permissionCallback = null;
        }
    }

    /**
     * Asks for the Bluetooth connect permission; onRequestPermissionsResult answers the callback.
     */
    public final void requestBluetoothPermission(ResultCallback result) {
        permissionCallback = result;
        requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 901);
    }

    /**
     * Prints the bytes to the Bluetooth device on a background thread; the answer comes on the main
     * thread.
     */
    public final void printBluetooth(String address, byte[] data, ResultCallback result) {
        new Thread(new BluetoothPrintTask(this, address, new Handler(Looper.getMainLooper()), data, result)).start();
    }

    /**
     * Shows the biometric prompt with the given title; the first of cancel, error or success
     * answers the callback.
     */
    public final void authenticate(String title, ResultCallback result) {
        AuthState state = new AuthState();
        Executor executor = getMainExecutor();
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this).setTitle(title);
        PromptConfig.allowAllAuthenticators(builder);
        PromptUtils.withCancelButton(builder, executor, new CancelClickListener(state, result)).build()
                .authenticate(new CancellationSignal(), executor, new BiometricAuthCallback(state, result));
    }
}
