/*
 * Exercises SeldalioBluetoothPlugin's actions end to end under Robolectric. Setup bonds two named
 * devices and creates an RFCOMM socket on the one named "CORSA-1". boxSends feeds what the plugin
 * reads, and boxReceives collects what it writes. Each action runs through CordovaHost with a
 * Recorder that queues the plugin's results, so tests read them in order with next or poll. Thread
 * checks take a snapshot of live threads before connecting and count new ThreadEx instances as the
 * link's threads, which must end once the link is dropped. Every test ends with bleDisconnect.
 */
package com.seldalio.corsabluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.seldalio.driver.CordovaHost;
import com.seldalio.driver.CordovaHost.Recorder;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The plugin as the app calls it, with Robolectric's paired device playing the CORSA box. */
@RunWith(RobolectricTestRunner.class)
public class SeldalioBluetoothPluginTest {
    /**
     * This is the standard Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private SeldalioBluetoothPlugin plugin;
    private BluetoothSocket socket;
    private OutputStream boxSends;
    private InputStream boxReceives;

    @Before
    public void pairTheBox() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(phone).setName("Phone");
        BluetoothDevice box = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(box).setName("CORSA-1");
        // A LinkedHashSet lists the phone first, so the box is not simply the first bonded device.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(phone);
        bonded.add(box);
        shadowOf(adapter).setBondedDevices(bonded);

        // Creating the socket here gives the test its shadow streams: bytes written to the feeder
        // become readable on the socket, and the sink holds what is written to it.
        socket = box.createRfcommSocketToServiceRecord(SPP_UUID);
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        boxSends = shadowSocket.getInputStreamFeeder();
        boxReceives = shadowSocket.getOutputStreamSink();

        plugin = CordovaHost.plugin(CordovaHost.start().get(), "SeldalioBluetoothPlugin");
    }

    @After
    public void disconnect() throws Exception {
        call("bleDisconnect", "[]");
    }

    /**
     * Fails the test if execute rejects the action. The returned Recorder keeps collecting results
     * the plugin sends later on the same callback.
     */
    private Recorder call(String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        assertTrue(plugin.execute(action, new JSONArray(args), recorder));
        return recorder;
    }

    /**
     * The Recorder is returned because bleConnect keeps its callback, and the later onDisconnect
     * result arrives on it.
     */
    private Recorder connect() throws Exception {
        Recorder connecting = call("bleConnect", "[]");
        PluginResult connected = connecting.next();
        assertEquals(PluginResult.Status.OK.ordinal(), connected.getStatus());
        assertEquals("{\"callbackMethod\":\"onConnect\",\"result\":\"connected\"}", connected.getMessage());
        return connecting;
    }

    /** The link's threads started since the given snapshot. */
    private static Set<Thread> linkThreads(Set<Thread> before) {
        Set<Thread> linkThreads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only ThreadEx instances absent from the snapshot count, so unrelated threads and
            // those left from earlier tests are ignored.
            if (thread instanceof ThreadEx && !before.contains(thread)) linkThreads.add(thread);
        }
        return linkThreads;
    }

    private static void assertEnd(Set<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Waits up to 15 seconds per thread and fails if the thread still runs.
            thread.join(15000);
            assertFalse(thread.isAlive());
        }
    }

    private void send(int... bytes) throws IOException {
        for (int b : bytes) boxSends.write(b);
        boxSends.flush();
    }

    /** The next bytes the box receives, waiting up to five seconds for them. */
    private int[] received(int count) throws Exception {
        int[] bytes = new int[count];
        // One deadline covers the whole count, not each byte.
        long deadline = System.currentTimeMillis() + 5000;
        for (int i = 0; i < count; i++) {
            // available() is polled instead of calling read() directly, so a missing byte fails
            // with a message when the deadline passes.
            while (boxReceives.available() == 0) {
                assertTrue("box received " + i + " of " + count + " bytes", System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
            bytes[i] = boxReceives.read();
        }
        return bytes;
    }

    @Test
    public void connectAnswersConnectedAndPollsTheBoxForStatus() throws Exception {
        connect();
        // After connecting, the plugin polls with STX, 0xA0, checksum 0x60, ETX, where 0xA0 + 0x60
        // = 0x100.
        assertArrayEquals(new int[] {0x02, 0xA0, 0x60, 0x03}, received(4));
    }

    @Test
    public void failedConnectAnswersOnFail() throws Exception {
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));
        PluginResult failed = call("bleConnect", "[]").next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        // The IOException's message, "refused", becomes the message of the onFail result.
        assertEquals("{\"callbackMethod\":\"onFail\",\"message\":\"refused\",\"result\":\"ERROR\"}", failed.getMessage());
    }

    @Test
    public void listenerGetsEveryByteTheBoxSends() throws Exception {
        // With true, this Recorder gets every received byte as a kept callback whose result is the
        // byte in decimal, so 0xA0 arrives as "160".
        Recorder listener = call("bleAddListeners", "[true]");
        connect();
        // Drains the four-byte poll frame so that later reads see only what this test provokes.
        received(4);
        send(0x02, 0xA0, 0x01, 0x5F, 0x03);
        for (String value : new String[] {"2", "160", "1", "95", "3"}) {
            PluginResult result = listener.next();
            assertTrue(result.getKeepCallback());
            assertEquals("{\"callbackMethod\":\"onHired\",\"result\":\"" + value + "\"}", result.getMessage());
        }
    }

    @Test
    public void framesFromTheBoxAreAnsweredWithAckOrNak() throws Exception {
        connect();
        received(4);
        send(0x02, 0xA0, 0x01, 0x5F, 0x03);
        assertArrayEquals("checksum right", new int[] {0x06}, received(1));
        send(0x02, 0xA0, 0x01, 0x50, 0x03);
        assertArrayEquals("checksum wrong", new int[] {0x15}, received(1));
        // 0x10 0x43 unescapes to 0x03, and 0xA0 + 0x03 + 0x5D = 0x100, so the frame is valid.
        send(0x02, 0xA0, 0x10, 0x43, 0x5D, 0x03);
        assertArrayEquals("DLE 43 is 03", new int[] {0x06}, received(1));
        // The stray 0x55 after the first STX is dropped when the second STX restarts the frame.
        send(0x02, 0x55, 0x02, 0xA0, 0x01, 0x5F, 0x03);
        assertArrayEquals("STX starts the frame anew", new int[] {0x06}, received(1));
    }

    @Test
    public void sendMessageWritesZeroForTheStringZeroAndOneOtherwise() throws Exception {
        connect();
        received(4);
        // The message goes out as one raw byte, with no STX, checksum or ETX around it.
        call("bleSendMessage", "[\"0\"]");
        assertArrayEquals(new int[] {0}, received(1));
        call("bleSendMessage", "[\"hired\"]");
        assertArrayEquals(new int[] {1}, received(1));
    }

    @Test
    public void isConnectedAnswersWhileConnected() throws Exception {
        connect();
        assertEquals("{\"callbackMethod\":\"isConnected\",\"result\":true}", call("bleIsConnected", "[]").next().getMessage());
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        // The snapshot is taken before connect, so linkThreads sees only the threads this connect
        // starts, and two are expected.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Recorder connecting = connect();
        received(4);
        Set<Thread> linkThreads = linkThreads(before);
        assertEquals(2, linkThreads.size());

        call("bleDisconnect", "[]");
        // The disconnect arrives as an ERROR result on the connect callback, not on
        // bleDisconnect's own.
        PluginResult disconnected = connecting.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), disconnected.getStatus());
        assertEquals("{\"callbackMethod\":\"onDisconnect\",\"result\":\"disConnect\"}", disconnected.getMessage());
        assertEquals("output stream closed", -1, boxReceives.read());
        assertThrows("input stream closed", IOException.class, () -> send(0x02));
        assertFalse("socket closed", socket.isConnected());
        // Once disconnected, bleIsConnected sends no result within 200 ms.
        assertNull(call("bleIsConnected", "[]").poll(200));

        // A real socket's close ends a pending read; Robolectric's leaves that to the box's side.
        boxSends.close();
        assertEnd(linkThreads);
    }

    @Test
    public void connectRightAfterDisconnectEndsTheOldThreads() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        connect();
        received(4);
        Set<Thread> oldThreads = linkThreads(before);
        // Calling the link directly makes connect follow disconnect with no wait. A CorsaBox with
        // null callbacks is enough, since only the old threads are checked.
        plugin.bluetooth.disconnect();
        plugin.bluetooth.connect(SeldalioBluetoothPlugin.DEVICE_NAME_STARTS_WITH, new CorsaBox(null, null, null, null, null));
        // Ends the old reader's pending read, as a real socket's close would.
        boxSends.close();
        assertEnd(oldThreads);
    }

    @Test
    public void aLinkWithoutInputStreamClosesTheSocketAndTriesAgain() throws Exception {
        // A blocking queue collects the events because they may come from another thread; poll
        // waits up to five seconds for each one.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ICorsaPluginCallback callback = new ICorsaPluginCallback() {
            @Override public void onHired(String message) { }
            @Override public void onConnect(String message) { events.add("connect"); }
            @Override public void onDisconnect(String message) { }
            @Override public void onConnectionError(String message) { events.add("error " + message); }
        };
        // With getInputStream returning null, the expected order is onConnect first, then
        // onConnectionError with "socket closed", and the box socket ends up disconnected.
        Bluetooth link = new Bluetooth(RuntimeEnvironment.getApplication(), callback) {
            @Override protected InputStream getInputStream(BluetoothSocket sock) { return null; }
        };
        link.connect(SeldalioBluetoothPlugin.DEVICE_NAME_STARTS_WITH, new CorsaBox(null, null, null, null, null));
        assertEquals("connect", events.poll(5, TimeUnit.SECONDS));
        assertEquals("error socket closed", events.poll(5, TimeUnit.SECONDS));
        assertFalse(socket.isConnected());
        // Stops the link so its threads do not outlive the test.
        link.disconnect();
    }
}
