/*
 * Robolectric tests of MainActivity.printBluetooth with Bluetooth on and the connect permission
 * granted. Each print runs on a worker thread that posts its answer to the main looper, so
 * printAndWait joins every new thread and then idles the looper before reading the answers. A
 * success answers with the bytes sent, and a failure answers BT_PRINT_ERR with the message and
 * null details.
 */
package com.prisarel.prisarel_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void startWithBluetoothOn() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void printsEachBufferWholeAndAnswersOnce() throws Exception {
        for (String text : new String[]{"first receipt\n", "second, longer receipt\n"}) {
            // Created before printing, this is the socket the shadow device hands the activity, so
            // its output sink shows exactly what was printed.
            BluetoothSocket socket = socket();
            byte[] data = text.getBytes(StandardCharsets.US_ASCII);
            RecordingCallback callback = new RecordingCallback();

            printAndWait(PRINTER, data, callback);

            assertArrayEquals(data, shadowOf(socket).getOutputStreamSink().readAllBytes());
            assertEquals(Arrays.asList(data), callback.answers);
            ShadowBluetoothDevice.reset(); // the shadow device hands out one socket until reset
        }
    }

    @Test
    public void answersEachFailureOnceAsBtPrintErr() throws Exception {
        BluetoothSocket refused = socket();
        // The connect failure's message must come back unchanged as the error text.
        shadowOf(refused).setConnectException(new IOException("read failed, socket might closed"));
        refused.close(); // the shadow socket throws the connect exception once closed
        assertEquals(error("read failed, socket might closed"), printAndWait(PRINTER, new byte[]{1}, new RecordingCallback()));

        String invalidAddress;
        try {
            // The adapter's own message for an empty address is captured, because the activity's
            // error is expected to carry that same text.
            adapter.getRemoteDevice("");
            throw new AssertionError("\"\" taken as an address");
        } catch (IllegalArgumentException e) {
            invalidAddress = e.getMessage();
        }
        assertEquals(error(invalidAddress), printAndWait("", new byte[]{1}, new RecordingCallback()));

        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, the error carries a fixed message asking the user to turn it on.
        assertEquals(error("Turn on Bluetooth before printing."), printAndWait(PRINTER, new byte[]{1}, new RecordingCallback()));
    }

    private BluetoothSocket socket() throws IOException {
        return adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
    }

    /** Prints, waits for the worker thread to end, then runs what it posted to the main looper. */
    private Object printAndWait(String address, byte[] data, RecordingCallback callback) throws InterruptedException {
        // Snapshotting the live threads lets the loop below wait only for threads the print call
        // started, each for at most five seconds.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        activity.printBluetooth(address, data, callback);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(5000);
        }
        // Idling afterwards runs the answer the worker posted to the main looper; reading any
        // earlier could find no answer yet.
        shadowOf(Looper.getMainLooper()).idle();
        return callback.answers;
    }

    private static Object error(String message) {
        // Matches RecordingCallback's error form: a one-answer list of code, message and null
        // details.
        return Arrays.asList(Arrays.asList("BT_PRINT_ERR", message, null));
    }
}
