package app.prompt;

import util.Closeables;

import channel.ResultCallback;

import dispatch.ResultMessage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.prisarel.prisarel_app.MainActivity;

import java.io.OutputStream;

/**
 * Sends one byte buffer to a Bluetooth device over RFCOMM and reports the outcome through the
 * handler. Connecting blocks, so run this off the main thread.
 */
public final class BluetoothPrintTask implements Runnable {
    public final MainActivity activity;
    public final String deviceAddress;
    public final Handler handler;
    public final byte[] data;
    public final ResultCallback callback;

    public BluetoothPrintTask(MainActivity mainActivity, String str, Handler handler, byte[] bArr, ResultCallback resultCallback) {
        this.activity = mainActivity;
        this.deviceAddress = str;
        this.handler = handler;
        this.data = bArr;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        Context context = this.activity;
        String str = this.deviceAddress;
        Handler handler = this.handler;
        byte[] bArr = this.data;
        ResultCallback resultCallback = this.callback;

        try {
            // A missing manager or adapter throws, and the outer catch reports it, so callers
            // always get an answer.
            Object systemService = context.getSystemService("bluetooth");
            BluetoothManager bluetoothManager = systemService instanceof BluetoothManager ? (BluetoothManager) systemService : null;
            BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            if (adapter == null) {
                throw new IllegalStateException("Bluetooth adapter unavailable.");
            }
            if (!adapter.isEnabled()) {
                throw new IllegalStateException("Turn on Bluetooth before printing.");
            }
            BluetoothDevice remoteDevice = adapter.getRemoteDevice(str);
            try {
                // Discovery in progress slows the connection. A SecurityException is swallowed so
                // that missing scan permission does not abort the print.
                adapter.cancelDiscovery();
            } catch (SecurityException unused) {
            }
            BluetoothSocket bluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
            try {
                bluetoothSocket.connect();
            } catch (Exception e) {
                // A failed connect closes the socket before the outer catch reports the failure.
                Closeables.closeFinally(bluetoothSocket, e);
                throw e;
            }
            OutputStream outputStream = bluetoothSocket.getOutputStream();
            // On a write or flush failure the stream is closed and the error rethrown to the outer
            // catch.
            try {
                outputStream.write(bArr);
                outputStream.flush();
            } catch (Throwable th) {
                Closeables.closeFinally(outputStream, th);
                throw th;
            }
            // Success is posted only after the stream and socket close cleanly. A close failure is
            // reported as an error even though the bytes were already written.
            try {
                outputStream.close();
                bluetoothSocket.close();
                handler.post(new ResultMessage(resultCallback, bArr));
            } catch (Exception e) {
                handler.post(new ErrorReportTask(resultCallback, e));
            }
        } catch (Exception e2) {
            // Covers adapter checks, address lookup, connect and write failures, all reported as
            // BT_PRINT_ERR.
            handler.post(new ErrorReportTask(resultCallback, e2));
        }
    }
}
