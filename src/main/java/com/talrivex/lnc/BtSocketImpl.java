/*
 * Maintains one Bluetooth RFCOMM client connection on a background thread and reports state
 * changes and received data through native callbacks. connectClient moves the object from
 * Disconnected to Connecting and starts a thread on this runnable. That thread's run connects,
 * marks the object Connected, then runs readLoop_ until the link drops, a read or write fails, or
 * disconnect clears m_isRunning. Callers arm one receive at a time, either by byte count or by a
 * set of bytes to wait for, each with a timeout counted in 50 ms idle slices. All shared fields
 * are guarded by synchronizing on this, and deleteSync blocks until the thread has finished.
 */
package com.talrivex.lnc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BtSocketImpl implements Runnable {

    private static final String TAG = "BtSocketImpl";

    /**
     * Sleep length of each idle loop turn; the timeout counter advances by this much per idle
     * turn, so a 1000 ms timeout needs 20 idle turns.
     */
    private static final long BT_SOCKET_SLICE_MSEC = 50;
    /**
     * Standard Serial Port Profile service UUID, passed to createRfcommSocketToServiceRecord.
     */
    private static final UUID BT_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // 汎用

    /**
     * The ordinals of these values are the numbers cbStateChanged and getSocketState hand out, so
     * reordering them changes what native code receives.
     */
    public enum BtSocket_State {
        BtSocket_State_Disconnected,
        BtSocket_State_Connecting,
        BtSocket_State_Connected,
        BtSocket_State_ConnectingError,
    };

    /**
     * Which receive condition is armed; None means no receive is pending, and only then can a new
     * one be armed.
     */
    public enum BtSocket_ReceiveKind {
        BtSocket_ReceiveKind_None,
        BtSocket_ReceiveKind_Length,
        BtSocket_ReceiveKind_Charactor,
    };

    /**
     * Opaque bytes handed back unchanged with every callback.
     */
    private byte[] m_userData = null;
    /**
     * Capacity of the receive buffer allocated in readLoop_; one cbReceived call carries at most
     * this many bytes.
     */
    private int m_ReceiveBufferSize = 0;

    private Thread thread = null;
    private BtSocket_State m_state = BtSocket_State.BtSocket_State_Disconnected;
    private String m_remoteAddress = "";
    private BluetoothSocket m_socket = null;
    private InputStream m_inputStream = null;
    private OutputStream m_outputStream = null;
    private BtSocket_ReceiveKind m_receiveKind = BtSocket_ReceiveKind.BtSocket_ReceiveKind_None;
    /**
     * Byte threshold for the Length kind; the callback is due once at least this many bytes are
     * buffered.
     */
    private int m_receiveNotifySize = 0;
    private byte[] m_receiveCharacters;
    /**
     * Timeout of the armed receive in ms; 0 means nothing is armed, so idle turns never trigger a
     * timeout callback.
     */
    private int m_timeoutMsec = 0;
    /**
     * Idle milliseconds counted since the receive was armed; only sleeping turns add to it, turns
     * that read data do not.
     */
    private int m_timeoutCountMsec = 0;

    /**
     * True from connectClient until the worker thread finishes teardown; connectClient refuses
     * while it is set and deleteSync waits for it to drop.
     */
    private boolean m_isRunning = false;
    /**
     * Set by disconnect to ask the thread to stop; it also suppresses the Connected callback if it
     * is set while connecting, and it is cleared only after the Disconnected callback.
     */
    private boolean m_isDisconnect = false;

    BtSocketImpl(byte[] userData, int rcvBufferSize) {
        m_userData = userData;
        m_ReceiveBufferSize = rcvBufferSize;
    }

    /**
     * Starts only from Disconnected with no thread running; it resets the per-connection fields
     * and marks Connecting under the lock, then starts the worker and returns at once. Whether the
     * connection succeeds arrives later through cbStateChanged as Connected or ConnectingError.
     */
    public boolean connectClient(final String remoteAddress_) {
        Log.i(TAG, "connectClient() CALL addr:" + remoteAddress_);

        synchronized (this) {
            if (BtSocket_State.BtSocket_State_Disconnected != m_state) {
                Log.w(TAG, "connectClient() invalid state: " + m_state.name());
                return false;
            }

            if (m_isRunning) {
                Log.w(TAG, "connectClient() already running");
                return false;
            }

            m_isDisconnect = false;
            m_isRunning = true;
            m_remoteAddress = remoteAddress_;
            m_receiveNotifySize = 0;
            m_socket = null;
            m_inputStream = null;
            m_outputStream = null;
            m_timeoutCountMsec = 0;
            m_state = BtSocket_State.BtSocket_State_Connecting;
            m_receiveKind = BtSocket_ReceiveKind.BtSocket_ReceiveKind_None;
        }

        // The thread is started outside the lock, so run may begin before this method returns; the
        // state is already Connecting, so a second call is rejected.
        thread = new Thread(this);
        thread.start();

        Log.i(TAG, "connectClient() OUT");

        return true;
    }


    /**
     * bytes_ must not be null, since its length is read before anything else.
     */
    public boolean send(final byte[] bytes_) {
        Log.i(TAG, "send() CALL len:" + bytes_.length);

        return send_(bytes_);
    }


    /**
     * The write happens while the lock is held, so a blocking write also holds up receive,
     * disconnect and state queries. It returns false without writing unless the object is
     * Connected, running, not disconnecting and has an output stream; an IOException also gives
     * false. readLoop_ uses it for its probe writes too.
     */
    public boolean send_(final byte[] bytes_) {
        synchronized (this) {
            if (BtSocket_State.BtSocket_State_Connected != m_state) {
                Log.w(TAG, "send_() invalid state: " + m_state);
                return false;
            }

            if (!m_isRunning || m_isDisconnect) {
                Log.w(TAG, "send_() now disconnecting: " + m_isRunning + " " + m_isDisconnect);
                return false;
            }

            if (null == m_outputStream) {
                Log.w(TAG, "send_() outputStream is null");
                return false;
            }

            try {
                m_outputStream.write(bytes_, 0, bytes_.length);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }


    /**
     * Called with the lock held after each read. Length kind: true once the total buffered bytes
     * reach the threshold; with threshold 8, reads of 5 and then 4 bytes fire on the second read
     * at 9. Character kind: true if any buffered byte equals any wanted byte, including bytes held
     * from before the request. None always gives false.
     */
    private boolean isNotifyReceived_(int receivedSize_, final byte[] receivedBytes_) {
        switch (m_receiveKind) {
        case BtSocket_ReceiveKind_Length:
            return (m_receiveNotifySize <= receivedSize_);

        case BtSocket_ReceiveKind_Charactor:
            for (int i=0; i<m_receiveCharacters.length; i++) {
                for (int j=0; j<receivedSize_; j++) {
                    if (!(m_receiveCharacters[i] == receivedBytes_[j])) {
                        continue;
                    }

                    return true;
                }
            }
            break;

        default:
            break;
        }

        return false;
    }


    /**
     * Caller must hold the lock; a receive can only be armed while Connected, not stopping and
     * with no other receive pending.
     */
    private boolean isReceivable_() {
        if (BtSocket_State.BtSocket_State_Connected != m_state) {
            Log.w(TAG, "isReceivable_() invalid state: " + m_state.name());
            return false;
        }

        if (!m_isRunning || m_isDisconnect) {
            Log.w(TAG, "isReceivable_() now disconnecting: " + m_isRunning + " " + m_isDisconnect);
            return false;
        }

        if (BtSocket_ReceiveKind.BtSocket_ReceiveKind_None != m_receiveKind) {
            Log.w(TAG, "isReceivable_() already receive waiting: " + m_receiveKind.name());
            return false;
        }

        return true;
    }


    /**
     * Arms a Length receive; a zero size or zero timeout is rejected before locking. It fails
     * while another receive is pending, so each request must complete or time out before the next
     * one.
     */
    public boolean receive(int notifySize_, int timeoutMsec_) {
        if (0 == notifySize_) {
            Log.e(TAG, "invalid receiveNotifySize");
            return false;
        }

        if (0 == timeoutMsec_) {
            Log.e(TAG, "invalid timeoutMsec");
            return false;
        }

        synchronized (this) {
            if (!isReceivable_()) {
                Log.w(TAG, "receive() invalid receivable");
                return false;
            }

            m_receiveKind = BtSocket_ReceiveKind.BtSocket_ReceiveKind_Length;
            m_receiveNotifySize = notifySize_;
            m_timeoutMsec = timeoutMsec_;
            // Restarts the count so idle time before this call does not count toward the timeout.
            m_timeoutCountMsec = 0;

            return true;
        }
    }


    /**
     * Arms a Character receive that completes when any of the given bytes has been buffered. The
     * array is kept by reference, and any exception, such as one from a null array, is logged and
     * rethrown.
     */
    public boolean receiveOfCharacters(byte[] receiveCharacters_, int timeoutMsec_) {
        try {
            if (0 == receiveCharacters_.length) {
                Log.e(TAG, "invalid receiveCharacters");
                return false;
            }

            if (0 == timeoutMsec_) {
                Log.e(TAG, "invalid timeoutMsec");
                return false;
            }

            synchronized (this) {
                if (!isReceivable_()) {
                    Log.w(TAG, "receive() invalid receivable");
                    return false;
                }

                m_receiveKind = BtSocket_ReceiveKind.BtSocket_ReceiveKind_Charactor;
                m_receiveCharacters = receiveCharacters_;
                m_timeoutMsec = timeoutMsec_;
                m_timeoutCountMsec = 0;

                return true;
            }
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    /**
     * Passes the ordinal because the native callback takes an int.
     */
    private void cbStateChanged_(BtSocket_State state_, byte[] UserData_) {
        Log.d(TAG, "cbStateChanged_() CALL state:" + state_.name());
        cbStateChanged(state_.ordinal(), UserData_);
    }

    private void cbReceived_(byte[] receiveData_, int receiveSize_, byte[] UserData_) {
        cbReceived(receiveData_, receiveSize_, UserData_);
    }

    /**
     * Runs on the worker thread: finds the adapter and device, creates an RFCOMM socket for the
     * SPP UUID and blocks in connect. On failure it closes any socket it created and returns
     * false. The socket and streams are stored under the lock only after both streams are
     * obtained, so m_socket stays null after a failure.
     */
    private boolean connectClient_inline_(final String remoteAddress_) {
        Log.d(TAG, "connectClient_inline_() CALL addr:" + remoteAddress_);

        // デバイスロード
        BluetoothDevice device_ = null;
        BluetoothAdapter btAdapter_ = BluetoothAdapter.getDefaultAdapter();

        if (!btAdapter_.isEnabled()) {
            Log.w(TAG, "not enabled btAdapter");
            return false;
        }

        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
            // reported here as a failed connect.
            device_ = btAdapter_.getRemoteDevice(remoteAddress_);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, remoteAddress_ + "/" + e.toString());
            return false;
        }

        Log.d(TAG, "device:" + device_.getName());

        // ソケット作成
        BluetoothSocket socket_ = null;
        try {
            socket_ = device_.createRfcommSocketToServiceRecord(BT_SPP_UUID);
        } catch (IOException e) {
            Log.w(TAG, "create socket: " + remoteAddress_ + "/" + e.toString());
            return false;
        }

        try {
            // Blocks until the link is up or the attempt fails.
            socket_.connect();
        } catch (IOException e) {
            Log.w(TAG, "start connect: " + remoteAddress_ + "/" + e.toString());
            try {
                socket_.close();
            } catch (IOException e2) {
                Log.w(TAG, "close: " + e2.toString());
            }
            return false;
        }
        Log.d(TAG, "connected BT socket");

        // ストリームロード
        InputStream istream_;
        OutputStream ostream_;
        try {
            istream_ = socket_.getInputStream();
            ostream_ = socket_.getOutputStream();
        } catch (IOException e) {
            Log.w(TAG, remoteAddress_ + "/" + e.toString());
            try {
                socket_.close();
            } catch (IOException e2) {
                Log.w(TAG, "close: " + e2.toString());
            }
            return false;
        }

        synchronized (this) {
            m_socket = socket_;
            m_inputStream = istream_;
            m_outputStream = ostream_;
        }

        return true;
    }


    /**
     * Each turn checks the socket and the stop flags, then either reads the bytes already
     * available or sleeps one slice and counts it against the armed timeout. Both branches write
     * one probe byte through send_, so a broken link shows up as a failed write and ends the loop.
     * When the condition is met or the timeout expires, the request is cleared under the lock and
     * cbReceived is called outside it with the buffer and fill count, which then resets to 0.
     */
    private void readLoop_() {

        byte[] UserData_ = null;
        synchronized (this) {
            UserData_ = m_userData;
        }

        // Allocated once per connection and reused, so callbacks always get this same array, and
        // its contents change after they return.
        byte[] receiveData_ = new byte[m_ReceiveBufferSize];
        int receiveSize_ = 0;
        boolean received_ = false;

        while (true) {
            // Read without the lock; m_socket is set before the loop starts and is only cleared by
            // run after the loop ends.
            if (!m_socket.isConnected()) {
                Log.w(TAG, "not isConencted()");
                break;
            }

            synchronized (this) {
                boolean isDisconnect_ = m_isDisconnect;
                boolean isRunning_ = m_isRunning;

                // When a stop has been requested, the socket is closed here, still under the lock,
                // before leaving the loop.
                if (!isRunning_ || isDisconnect_) {
                    Log.i(TAG, "break readloop isRunning:" + isRunning_ + " isDisconnect:" + isDisconnect_);

                    if (null != m_socket) {
                        try {
                            m_socket.close();
                        } catch (IOException e) {
                            Log.w(TAG, "close: " + e.toString());
                        }
                    }

                    break;
                }
            }

            // available() is checked first so read does not block; when the buffer is full, the
            // idle branch runs instead, which still lets a timeout fire.
            try {
                // 受信未処理があれば処理、なければスリープ
                if (receiveSize_ < m_ReceiveBufferSize && 0 < m_inputStream.available()) {
                    // New data is appended after what earlier reads left. Bytes that arrive with
                    // no receive pending stay in the buffer until a later request is satisfied or
                    // times out; once the buffer is full, nothing more is read until then.
                    int readSize_ = m_inputStream.read(receiveData_, receiveSize_, m_ReceiveBufferSize-receiveSize_);
                    // A negative count means end of stream and is treated as a lost connection.
                    if (0 > readSize_) {
                        Log.e(TAG, "read error");
                        break;
                    }
                    receiveSize_ += readSize_;

                    // A fixed probe byte is written after each read; if the write fails, the loop
                    // ends.
                    if (!send_(new byte[]{0x44})) {
                        Log.w(TAG, "run() send error");
                        break;
                    }

                    synchronized (this) {
                        if (isNotifyReceived_(receiveSize_, receiveData_)) {
                            received_ = true;
                            // Clearing the request here means a new receive can be armed as soon
                            // as the callback runs.
                            m_timeoutMsec = 0;
                            m_timeoutCountMsec = 0;
                            m_receiveNotifySize = 0;
                            m_receiveKind = BtSocket_ReceiveKind.BtSocket_ReceiveKind_None;
                        }
                    }
                } else {
                     // Idle turns probe the link too, so a dead connection is noticed even while
                     // no data arrives.
                     if (!send_(new byte[]{0x44})) {
                         Log.w(TAG, "run() send error of check connected");
                         break;
                     }

                    try {
                        Thread.sleep(BT_SOCKET_SLICE_MSEC);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized (this) {
                        // With a 120 ms timeout the request expires on the third idle turn at 150
                        // ms, because the count moves only in 50 ms steps. With nothing armed,
                        // m_timeoutMsec is 0 and the count simply grows.
                        m_timeoutCountMsec = (int)(m_timeoutCountMsec + BT_SOCKET_SLICE_MSEC);
                        if (0 != m_timeoutMsec && m_timeoutMsec <= m_timeoutCountMsec) {
                            received_ = true;
                            m_timeoutMsec = 0;
                            m_timeoutCountMsec = 0;
                            m_receiveNotifySize = 0;
                            m_receiveKind = BtSocket_ReceiveKind.BtSocket_ReceiveKind_None;
                        }
                    }

                    // A timeout fires the callback even when receiveSize_ is 0, so callers get a
                    // zero-length result when nothing arrived.
                    if (received_) {
                        cbReceived_(receiveData_, receiveSize_, UserData_);
                        received_ = false;
                        receiveSize_ = 0;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "BT socket detect disconnect");
                break;
            }

            // Delivers a result whose condition was met in the read branch.
            if (received_) {
                cbReceived_(receiveData_, receiveSize_, UserData_);
                received_ = false;
                receiveSize_ = 0;
            }
        }
    }


    /**
     * Actual communication thread
     */
    @Override
    public void run() {
        // Connects, announces Connected unless disconnect was requested in the meantime, runs the
        // read loop, then tears down and reports Disconnected. A failed connect reports
        // ConnectingError while m_state goes back to Disconnected, so getSocketState never returns
        // the error ordinal.
        Log.i(TAG, "run() IN");

        byte[] UserData_;
        synchronized (this) {
            UserData_ = m_userData;
        }

        // 接続処理
        String remoteAddress_;
        synchronized (this) {
            remoteAddress_ = m_remoteAddress;
        }
        if (!connectClient_inline_(remoteAddress_)) {
            Log.w(TAG, "miss connect");

            synchronized (this) {
                m_isRunning = false;
                m_state = BtSocket_State.BtSocket_State_Disconnected;
            }

            cbStateChanged_(BtSocket_State.BtSocket_State_ConnectingError, UserData_);
            return;
        }

        boolean isDisconnect_;
        synchronized (this) {
            // Set to Connected even if a stop was requested; the read loop then sees
            // m_isDisconnect on its first turn and exits.
            m_state = BtSocket_State.BtSocket_State_Connected;

            // インタラクティブ中に切断された場合への対応
            isDisconnect_ = m_isDisconnect;
        }

        if (!isDisconnect_) {
            // 利用者へ接続完了を通知
            cbStateChanged_(BtSocket_State.BtSocket_State_Connected, UserData_);
        }

        Log.d(TAG, "connected BT socket");

        // 受信ループ開始
        readLoop_();

        Log.d(TAG, "breaked run() loop");

        // 切断を通知
        synchronized (this) {
            m_state = BtSocket_State.BtSocket_State_Disconnected;
            if (null != m_socket) {
                try {
                    m_socket.close();
                } catch (IOException e) {
                    Log.w(TAG, "close: " + e.toString());
                }
            }
            m_socket = null;
            m_inputStream = null;
            m_outputStream = null;
            // From this point connectClient can succeed again, even from inside the Disconnected
            // callback below.
            m_isRunning = false;
        }

        cbStateChanged_(BtSocket_State.BtSocket_State_Disconnected, UserData_);

        synchronized (this) {
            // Cleared last, so the flag is still set while the Disconnected callback runs.
            m_isDisconnect = false;
        }

        Log.i(TAG, "run() OUT");

    }


    /**
     * Only requests a stop: it clears m_isRunning, sets m_isDisconnect and drops any pending
     * receive without a cbReceived for it, then returns. The worker notices on its next turn,
     * within about one slice when idle. During Connecting the blocking connect runs to completion
     * before the thread stops.
     */
    public void disconnect() {
        Log.i(TAG, "disconnect() IN");

        synchronized (this) {
            if (BtSocket_State.BtSocket_State_Disconnected == m_state) {
                Log.w(TAG, "disconnect() already disconnected");
            } else {
                Log.d(TAG, "disconnect() disconenct :" + m_state);

                if (m_isDisconnect) {
                    Log.w(TAG, "disconnect() already disconnecting");
                }

                // disconnectは非同期とする。
                m_isRunning = false;

                // 接続中に切断した場合への対応（状態通知しない）
                m_isDisconnect = true;

                // 非同期受信待ちも強制的にしない。
                m_receiveKind = BtSocket_ReceiveKind.BtSocket_ReceiveKind_None;
            }
        }

        Log.i(TAG, "disconnect() OUT");
    }


    /**
     * Requests a stop, then polls every 50 ms until the worker clears m_isRunning; it returns at
     * once if no thread is running. It must not be called on the worker thread or from its
     * callbacks, since that thread would then never clear the flag.
     */
    public void deleteSync() {
        Log.i(TAG, "deleteSync() IN");

        disconnect();

        boolean isRunning_ = false;
        do {
            synchronized (this) {
                isRunning_ = m_isRunning;
            }

            if (!isRunning_) {
                break;
            }

            try {
                Thread.sleep(BT_SOCKET_SLICE_MSEC);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        Log.i(TAG, "deleteSync() OUT");
    }


    /**
     * Returns the current state's ordinal; only Disconnected, Connecting and Connected are ever
     * stored.
     */
    public int getSocketState() {
        BtSocket_State state;
        synchronized (this) {
            state = m_state;
        }

        return state.ordinal();
    }


    /**
     * Implemented in native code and called on the worker thread.
     */
    public native void cbStateChanged(int state, byte[] userData);

    public native void cbReceived(byte[] receiveData, int receiveSize_, byte[] userData);
}
