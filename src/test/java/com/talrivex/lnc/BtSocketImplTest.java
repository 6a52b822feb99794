/*
 * Tests BtSocketImpl's Bluetooth link against Robolectric's shadow adapter and RFCOMM socket,
 * checking both the state it reports and the bytes it moves. Every test builds a fresh link whose
 * callbacks NativeSide records, tagged with USER_DATA. Connecting, disconnecting and receiving all
 * finish asynchronously, so the tests start an action, then wait on NativeSide.take for the
 * matching cbStateChanged or cbReceived call. The device shadow holds the connect back, feeds
 * incoming bytes and exposes what the link wrote. tearDown deletes any link still open and waits
 * for its DISCONNECTED report, so no link thread outlives its test.
 */
package com.talrivex.lnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.InputStream;
import java.io.OutputStream;

import nativeside.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BtSocketImplTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final byte[] USER_DATA = {7, 8};
    /**
     * State codes the tests expect both from getSocketState and in cbStateChanged reports.
     */
    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, CONNECTING_ERROR = 3;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * JUnit creates a new instance for each test, so each test gets its own link; the 64 is passed
     * through unchanged.
     */
    private final BtSocketImpl socket = new BtSocketImpl(USER_DATA, 64);
    private ShadowBluetoothSocket device;

    @Before
    public void setUp() throws Exception {
        NativeSide.clear();
        shadowOf(adapter).setEnabled(true);
        // The shadow of the RFCOMM socket for ADDRESS lets a test block the connect, feed bytes
        // the link will read, and read bytes the link wrote.
        device = shadowOf(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(null));
    }

    /** deleteSync returns before the link's thread ends, so its report is awaited here. */
    @After
    public void tearDown() throws Exception {
        if (DISCONNECTED != socket.getSocketState()) {
            socket.deleteSync();
            assertStateReported(DISCONNECTED);
        }
    }

    private static void assertStateReported(int state) throws InterruptedException {
        // Arrays are compared deeply, so the report must carry both the state and USER_DATA's
        // contents; take waits up to 5000 ms for the oldest such report.
        assertArrayEquals(new Object[] {state, USER_DATA}, NativeSide.take("cbStateChanged", 5000));
    }

    private static void assertReceived(String text) throws InterruptedException {
        byte[] data = text.getBytes();
        // The receive callback must carry a copy of exactly the received bytes, their count and
        // USER_DATA.
        assertArrayEquals(new Object[] {data, data.length, USER_DATA}, NativeSide.take("cbReceived", 5000));
    }

    private void connect() throws InterruptedException {
        // connectClient returns true once the attempt has started; the connection itself completes
        // later, hence the wait for CONNECTED.
        assertTrue(socket.connectClient(ADDRESS));
        assertStateReported(CONNECTED);
    }

    private void deviceSends(String text) throws Exception {
        OutputStream feeder = device.getInputStreamFeeder();
        feeder.write(text.getBytes());
        feeder.flush();
    }

    @Test
    public void connectSendDisconnect() throws Exception {
        assertEquals(DISCONNECTED, socket.getSocketState());
        // While the connect is blocked the link stays CONNECTING, and a second connectClient in
        // that state returns false.
        device.blockConnect();
        assertTrue(socket.connectClient(ADDRESS));
        assertEquals(CONNECTING, socket.getSocketState());
        assertFalse(socket.connectClient(ADDRESS));
        device.unblockConnect();
        assertStateReported(CONNECTED);
        assertEquals(CONNECTED, socket.getSocketState());

        assertTrue(socket.send(new byte[] {1, 2, 3}));
        InputStream sink = device.getOutputStreamSink();
        byte[] written = new byte[3];
        // Bytes equal to 0x44 are skipped, so only the three payload bytes are collected and
        // compared.
        for (int i = 0; i < written.length; ) {
            int b = sink.read();
            if (b != 0x44) {
                written[i++] = (byte) b;
            }
        }
        assertArrayEquals(new byte[] {1, 2, 3}, written);

        socket.disconnect();
        assertStateReported(DISCONNECTED);
        assertEquals(DISCONNECTED, socket.getSocketState());
    }

    @Test
    public void connectFailsWithAdapterOffOrBadAddress() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, connectClient still returns true; the failure arrives as a
        // CONNECTING_ERROR report and the state falls back to DISCONNECTED.
        assertTrue(socket.connectClient(ADDRESS));
        assertStateReported(CONNECTING_ERROR);
        assertEquals(DISCONNECTED, socket.getSocketState());

        shadowOf(adapter).setEnabled(true);
        // A malformed address fails the same way, through the report rather than the return value.
        assertTrue(socket.connectClient("not an address"));
        assertStateReported(CONNECTING_ERROR);
    }

    @Test
    public void receiveByLengthAndByCharacters() throws Exception {
        // A second link, with user data {9}, exists before this one connects; every report
        // asserted below must still carry USER_DATA.
        new BtSocketImpl(new byte[] {9}, 1); // another link, made before this one connects
        connect();

        assertTrue(socket.receive(3, 5000));
        // Only one receive can be pending, so a second one before the first completes returns
        // false.
        assertFalse(socket.receive(1, 5000));
        deviceSends("abc");
        assertReceived("abc");

        // Receiving by characters delivers the bytes up to the first byte from the given set;
        // "ok\n" ends at '\n'.
        assertTrue(socket.receiveOfCharacters(new byte[] {'\r', '\n'}, 5000));
        deviceSends("ok\n");
        assertReceived("ok\n");
    }

    @Test
    public void zeroArgumentsAreRefused() throws Exception {
        connect();

        // Zero length, zero timeout and an empty character set are each refused.
        assertFalse(socket.receive(0, 1000));
        assertFalse(socket.receive(1, 0));
        assertFalse(socket.receiveOfCharacters(new byte[0], 1000));
        assertFalse(socket.receiveOfCharacters(new byte[] {'\n'}, 0));
    }

    @Test
    public void timeoutDeliversWhatCameThenAcceptsNextReceive() throws Exception {
        connect();

        // Four bytes are asked for within 200 ms but only two arrive; on timeout the two are
        // delivered, and the link then takes a new receive.
        assertTrue(socket.receive(4, 200));
        deviceSends("ab");
        assertReceived("ab");

        assertTrue(socket.receive(1, 5000));
        deviceSends("c");
        assertReceived("c");
    }

    @Test
    public void receiveArmedAfterIdleSpellWaitsForData() throws Exception {
        connect();
        // The link first sits idle for 1200 ms; the receive armed afterwards must still wait out
        // its 1000 ms and deliver all four bytes that arrive 150 ms later.
        Thread.sleep(1200);

        assertTrue(socket.receive(4, 1000));
        Thread.sleep(150);
        deviceSends("abcd");
        assertReceived("abcd");
    }

    @Test
    public void fullBufferIdlesAndADroppedLinkIsClosed() throws Exception {
        connect();
        InputStream sink = device.getOutputStreamSink();
        // 100 bytes, more than the 64 given to the constructor, arrive with no receive armed;
        // whatever the link writes in the next 300 ms is counted as keep-alive bytes.
        deviceSends("x".repeat(100));
        Thread.sleep(300);
        int keepAlives = sink.available();

        // Closing the sink makes the link's next write fail, and the link must report DISCONNECTED
        // and close the RFCOMM socket.
        sink.close();
        assertStateReported(DISCONNECTED);
        assertTrue("keep-alive bytes: " + keepAlives, keepAlives < 100);
        assertFalse(adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(null).isConnected());
    }

    @Test
    public void deleteSyncEndsTheLink() throws Exception {
        connect();

        // deleteSync ends an open link and still reports DISCONNECTED before getSocketState reads
        // it.
        socket.deleteSync();

        assertStateReported(DISCONNECTED);
        assertEquals(DISCONNECTED, socket.getSocketState());
    }
}
