/*
 * Drives CorsaBox one byte at a time through onRx and records what it hands to each callback and
 * what it sends through a Bluetooth whose sendMessage is overridden. Frames run from STX 0x02 to
 * ETX 0x03 and end with a checksum byte that makes the unescaped payload sum to zero modulo 256.
 * Control bytes are sent as DLE 0x10 followed by the byte plus 0x40. buildBox runs after the
 * activity has started and, in one test, after settings have been saved.
 */
package com.seldalio.corsabluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.seldalio.driver.CordovaHost;
import com.seldalio.driver.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** CorsaBox's framing rules and the callbacks a caller gives it. */
@RunWith(RobolectricTestRunner.class)
public class CorsaBoxTest {
    private MainActivity activity;
    /**
     * Each list records, in order, what the box passed to one callback or sent, so tests compare
     * whole sequences.
     */
    private final List<byte[]> sent = new ArrayList<>();
    private final List<Boolean> emergency = new ArrayList<>();
    private final List<Boolean> paying = new ArrayList<>();
    private final List<byte[]> swiped = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private CorsaBox box;

    @Before
    public void startApp() {
        activity = CordovaHost.start().get();
    }

    /** Loads the settings as the plugin does, then builds a box with every callback. */
    private void buildBox() throws Exception {
        CordovaHost.plugin(activity, "SeldalioBluetoothPlugin");
        // Only parseCardSwipe records anything; the mode switches do nothing here.
        ICardSwipeParser parser = new ICardSwipeParser() {
            @Override public void parseCardSwipe(byte[] payload, IRegisterCardSwipe callback) { swiped.add(payload); }
            @Override public void enterCardSwipeMode(IBluetoothBox bluetoothBox) { }
            @Override public void exitCardSwipeMode(IBluetoothBox bluetoothBox) { }
        };
        // The first two callbacks receive the paying and emergency flags, the three-argument
        // callback is ignored, and the printer records each text.
        box = new CorsaBox(paying::add, emergency::add, (number, expiry, device) -> { }, parser,
                (text, printBox) -> printed.add(text));
        // The overridden sendMessage stores each outgoing frame instead of writing it out, and the
        // delay is ignored.
        box.setBluetoothForSending(new Bluetooth(activity, null) {
            @Override public void sendMessage(byte[] data, int delayAfterSendingMsecs) { sent.add(data); }
        });
    }

    private void receive(int... bytes) {
        for (int b : bytes) box.onRx(b);
    }

    /** A status report as the box frames it: control bytes escaped with DLE. */
    private void status(int statusByte) {
        box.onRx(0x02);
        // The checksum is the negated payload sum masked to a byte; for status 0x01 that is
        // (-(0xA1)) & 0xFF = 0x5F, and 0xA1 + 0x5F = 0x100.
        for (int b : new int[] {0xA0, statusByte, (-(0xA0 + statusByte)) & 0xFF}) {
            // Status 0x03 and 0x02 take this branch, so 0x03 goes out as 0x10 0x43.
            if (List.of(0x02, 0x03, 0x06, 0x10, 0x11, 0x12, 0x15).contains(b)) {
                receive(0x10, b + 0x40);
            } else {
                receive(b);
            }
        }
        box.onRx(0x03);
    }

    @Test
    public void statusBitsMapThroughTheDefaultSettings() throws Exception {
        buildBox();
        // With the defaults, bit 0x02 sets emergency and bit 0x01 sets paying, so 0x03, 0x00, 0x02
        // and 0x01 give the two lists below.
        status(0x03);
        status(0x00);
        status(0x02);
        status(0x01);
        assertEquals(List.of(true, false, true, false), emergency);
        assertEquals(List.of(true, false, false, true), paying);
    }

    @Test
    public void statusBitsFollowSavedSettings() throws Exception {
        ExternalHw saved = ExternalHw.load(activity);
        // Reflection clears two private flags on the loaded settings. Saving them under
        // ExternalHw.config before buildBox means the plugin loads the changed copy, and with both
        // flags false each bit reads inverted.
        for (String setting : new String[] {"emergencyHwBtnPushToMake", "revTaximeter"}) {
            Field field = ExternalHw.class.getDeclaredField(setting);
            field.setAccessible(true);
            field.setBoolean(saved, false);
        }
        assertTrue(new ObjectArchiver(activity, "ExternalHw.config").Write(saved));
        buildBox();
        status(0x03);
        status(0x00);
        assertEquals(List.of(false, true), emergency);
        assertEquals(List.of(false, true), paying);
    }

    @Test
    public void receivedFramesAreCheckedAndAnswered() throws Exception {
        buildBox();
        receive(0x02, 0xA0, 0x01, 0x5F, 0x03);
        receive(0x02, 0xA0, 0x01, 0x60, 0x03);
        // A lone 0x00 between STX and ETX sums to zero, yet it is answered with NAK because no
        // payload comes before the checksum.
        receive(0x02, 0x00, 0x03);
        // Bytes that come before any STX are dropped, so this ETX produces neither an answer nor a
        // callback.
        receive(0xA0, 0x60, 0x03);
        assertEquals(3, sent.size());
        assertArrayEquals("checksum right", new byte[] {0x06}, sent.get(0));
        assertArrayEquals("checksum wrong", new byte[] {0x15}, sent.get(1));
        assertArrayEquals("checksum without payload", new byte[] {0x15}, sent.get(2));
        assertEquals("ETX without STX is not answered", List.of(true), paying);
    }

    @Test
    public void cardSwipesGoToTheParserAndTextToThePrinter() throws Exception {
        buildBox();
        // The escaped 0x10 0x42 stands for 0x02, and the parser gets the unescaped payload without
        // its checksum.
        receive(0x02, 0x04, 0x31, 0x10, 0x42, (-(0x04 + 0x31 + 0x02)) & 0xFF, 0x03);
        assertEquals(1, swiped.size());
        assertArrayEquals(new byte[] {0x04, 0x31, 0x02}, swiped.get(0));
        box.print("Fare 12.50");
        assertEquals(List.of("Fare 12.50"), printed);
    }

    @Test
    public void sentPayloadsAreFramedEscapedAndChecksummed() throws Exception {
        buildBox();
        // 0xA0 + 0x03 needs checksum 0x5D, and the 0x03 inside the payload is escaped as 0x10
        // 0x43.
        box.sendMessage(new int[] {0xA0, 0x03}, 0);
        box.sendMessage(new int[] {0x02}, 0);
        // 0xEE needs checksum 0x12, which is a control byte, so the checksum itself goes out
        // escaped as 0x10 0x52.
        box.sendMessage(new int[] {0xEE}, 0);
        assertArrayEquals(new byte[] {0x02, (byte) 0xA0, 0x10, 0x43, 0x5D, 0x03}, sent.get(0));
        assertArrayEquals("first byte unescaped", new byte[] {0x02, 0x02, (byte) 0xFE, 0x03}, sent.get(1));
        assertArrayEquals("checksum escaped", new byte[] {0x02, (byte) 0xEE, 0x10, 0x52, 0x03}, sent.get(2));
    }

    @Test
    public void connectionStringTakesTheStrongestLinkFirst() {
        // With no bits set, each part falls to its default. In the later cases a stronger link
        // hides weaker bits that are also set, and cUsingUDP switches the last part from TCP to
        // UDP.
        assertEquals("Direct/None/TCP", HardwareStatus.connectionString(0));
        assertEquals("CSD/3G+HSDPA/UDP", HardwareStatus.connectionString(HardwareStatus.cCSDconnected
                | HardwareStatus.cWiFiConnected | HardwareStatus.c3G | HardwareStatus.cGPRSregistered
                | HardwareStatus.cHighSpeed | HardwareStatus.cUsingUDP));
        assertEquals("WiFi/GPRS/TCP", HardwareStatus.connectionString(HardwareStatus.cWiFiConnected
                | HardwareStatus.cGPRSconnected | HardwareStatus.cGPRSregistered | HardwareStatus.cGSMregistered));
        assertEquals("GPRS+EDGE/UDP", HardwareStatus.connectionString(HardwareStatus.cGPRSconnected
                | HardwareStatus.cGPRSregistered | HardwareStatus.cHighSpeed | HardwareStatus.cUsingUDP));
        assertEquals("Direct/GSM/TCP", HardwareStatus.connectionString(HardwareStatus.cGSMregistered
                | HardwareStatus.cHighSpeed));
    }
}
