/*
 * Sends a byte payload to a Bluetooth device over an RFCOMM socket on whatever thread runs this
 * Runnable, then reports back through the Handler. Success posts a ResultMessage carrying the
 * callback and the sent bytes. Failures along the way post an ErrorReportTask in its Bluetooth
 * mode, so the callback is answered on the Handler's thread, not on the worker.
 */
package app.prompt;

import util.Closeables;

import channel.ResultCallback;

import dispatch.ResultMessage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.prisarel.prisarel_app.MainActivity;

import java.io.OutputStream;

public final class BluetoothPrintTask implements Runnable {
    public final MainActivity activity;
    public final String deviceAddress;
    public final Handler handler;
    public final byte[] data;
    public final ResultCallback callback;

    public BluetoothPrintTask(MainActivity mainActivity, String deviceAddress, Handler handler, byte[] data, ResultCallback resultCallback) {
        this.activity = mainActivity;
        this.deviceAddress = deviceAddress;
        this.handler = handler;
        this.data = data;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        try {
            // A missing service and a missing adapter end in the same exception, whose message
            // reaches the caller as the error text.
            Object systemService = activity.getSystemService("bluetooth");
            BluetoothManager bluetoothManager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
            BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            if (adapter == null) {
                throw new IllegalStateException("Bluetooth adapter unavailable.");
            }
            if (!adapter.isEnabled()) {
                throw new IllegalStateException("Turn on Bluetooth before printing.");
            }
            // An address the platform rejects throws here and is reported by the outer catch.
            BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceAddress);
            // Discovery is stopped before connecting because an active scan slows the connection.
            // Lacking permission to stop it is ignored rather than aborting the print.
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException unused) {
            }
            // The socket targets the serial-port service UUID that MainActivity defines.
            BluetoothSocket bluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
            try {
                bluetoothSocket.connect();
            } catch (Exception e) {
                // A failed connect closes the socket before the outer catch reports the failure.
                Closeables.closeFinally(bluetoothSocket, e);
                throw e;
            }
            OutputStream outputStream = bluetoothSocket.getOutputStream();
            // A failed write or flush closes the stream before rethrowing, and the outer catch
            // then posts the error.
            try {
                outputStream.write(data);
                outputStream.flush();
            } catch (Throwable th) {
                Closeables.closeFinally(outputStream, th);
                throw th;
            }
            // Stream and socket are closed before success is posted, so a close failure is
            // reported as an error instead of a result.
            try {
                outputStream.close();
                bluetoothSocket.close();
                handler.post(new ResultMessage(callback, data));
            } catch (Exception e) {
                handler.post(new ErrorReportTask(callback, e));
            }
        } catch (Exception e2) {
            handler.post(new ErrorReportTask(callback, e2));
        }
    }
}
