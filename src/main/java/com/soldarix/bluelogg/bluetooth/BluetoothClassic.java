/*
 * Talks to a device over a classic Bluetooth serial-port socket, sending queued requests one at a
 * time and matching each reply before the next. connect starts a ConnectThread that opens the
 * RFCOMM socket and hands it to connected, which replaces any running ConnectedThread. That
 * thread's constructor creates a fresh FIFO_MESSAGE and starts the handler loop. Its run method
 * reads bytes into mRxBuffer, and nextFrame, under the same thread-object lock, picks the frame to
 * send, validates replies and handles timeouts. Public send and tuning methods copy the current
 * ConnectedThread under the outer lock and call it outside that lock.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothClassic extends BluetoothDev {

    private final Logger log = LoggerFactory.getLogger(BluetoothClassic.class);
    /**
     * Set by stop so the read loop ends quietly instead of reporting a lost link; cleared on each
     * connect.
     */
    private boolean mustStop = false;
    /**
     * Threads are replaced, never reused: connect and connected cancel the old one before creating
     * another.
     */
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    // Serial Port Profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public BluetoothClassic(Context context, BluetoothDevice device, Handler handler, Message messageSensor) {
        super(context, device, handler, messageSensor);
    }

    public synchronized void connect(boolean secure) {
        super.connect(secure);

        // A pending connection attempt is cancelled only when the state is 1, while a running
        // ConnectedThread is cancelled in every case.
        if (getState() == 1) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Reset before the new attempt so the next read loop keeps running.
        mustStop = false;
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
    }

    /**
     * Called from ConnectThread's own thread once the socket is open; being synchronized with
     * connect and stop, the thread fields are swapped as one step.
     */
    public synchronized void connected(BluetoothSocket socket) {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // The constructor starts the polling loop and start begins reading; only then is the
        // connected state announced.
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    @Override
    public synchronized void stop() {
        // mustStop is set before cancelling, so the read loop, woken by the closed socket, exits
        // without calling connectionLost.
        super.stop();
        mustStop = true;
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Requests pass only in states 2 and 4 and are dropped silently otherwise; the thread is taken
     * under the lock but used outside it, so a blocking socket write does not hold the monitor.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (getState() != 2 && getState() != 4) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    public void addMessage(Message message) {
        ConnectedThread r;
        synchronized (this) {
            if (getState() != 2 && getState() != 4) return;
            r = mConnectedThread;
        }
        r.addMessage(message);
    }

    /**
     * Timing setters skip the state check and only need a current ConnectedThread; the values land
     * in base-class fields read by the polling loop.
     */
    public void setTimeout(int ms) {
        ConnectedThread r;
        synchronized (this) {
            r = mConnectedThread;
        }
        if( r != null)
            r.setTimeout(ms);

    }

    public void setCycleTime(int ms) {
        ConnectedThread r;
        synchronized (this) {
            r = mConnectedThread;
        }
        if( r != null)
            r.setCycleTime(ms);
    }

    /**
     * Same state gate as write; ConnectedThread.priorityMessage replaces the whole queue.
     */
    public void priorityMessage(Message message) {
        ConnectedThread r;
        synchronized (this) {
            if (getState() != 2 && getState() != 4) return;
            r = mConnectedThread;
        }
        r.priorityMessage(message);
    }
    /**
     * The remark names the step that failed and travels with the new state.
     */
    private void connectionFailed(String remark) {
        setState(STATE_FAIL, remark);
    }

    private void connectionLost(String remark) {
        setState(STATE_LOST, remark);
    }
    /**
     * Connecting happens off the caller's thread because the socket connect blocks until the link
     * is up or fails.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final boolean secure;
        /**
         * Volatile because cancel runs on another thread; it lets run tell a connect exception
         * caused by cancel apart from a real failure.
         */
        private volatile boolean mmCancelled = false;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            this.secure = secure;
        }

        public void run() {
            try {
                // secure selects an authenticated socket; either way the serial-port UUID selects
                // the service.
                if (secure) {
                    mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                } else {
                    mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                }
            } catch (Exception e) {
                connectionFailed("ConnectThread-1");
                return;
            }
            try {
                mmSocket.connect();
            } catch (Exception e) {
                // The socket is closed on failure, and the failure is reported only if this
                // attempt was not cancelled.
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException ignored) {
                }
                if (!mmCancelled) {
                    connectionFailed("ConnectThread-2");
                }
                return;
            }
            // Clearing the field first keeps connected from cancelling this thread, whose cancel
            // would close the very socket being handed over.
            synchronized (BluetoothClassic.this) {
                mConnectThread = null;
            }
            connected(mmSocket);
        }

        /**
         * Closing the socket makes a blocking connect in run throw, which ends the attempt.
         */
        public void cancel() {
            mmCancelled = true;
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                    mmSocket = null;
                }
            } catch (IOException ignored) {
            }
        }
    }
    /**
     * Owns the open socket: run reads replies while the handler loop built in the constructor
     * sends requests; both share the base-class buffer, queue and timer, with buffer and timer
     * guarded by this thread object's monitor.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // If a stream cannot be obtained it stays null, and write then sends nothing.
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException ignored) {
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;

            // Each connection gets a new queue, so messages queued before it are gone.
            FIFO_MESSAGE = new LinkedList<>();
            runFIFO = new Runnable() {
                @Override
                public void run() {
                    cycleMessage();
                    mHandler.postDelayed(this, CYCLE_TIME);
                }
            };
            // The new runnable reposts itself every CYCLE_TIME until cancel or a read error
            // removes it.
            mHandler.removeCallbacks(runFIFO);
            mHandler.postDelayed(runFIFO, CYCLE_TIME);
        }

        private void cycleMessage() {
            // The frame is written outside the lock, so the reading thread can take the reply
            // while it is being written.
            byte[] frame;
            synchronized (this) {
                frame = nextFrame();
            }
            if (frame != null)
                write(frame);
        }

        /**
         * Returns the frame to send or null without writing: from idle it picks the queue head,
         * while busy it validates a complete reply, and on timeouts it returns a resend.
         */
        private byte[] nextFrame() {
            byte[] frame = null;
            if (mIdle) {
                if (!FIFO_MESSAGE.isEmpty()) {
                    mIdle = false;
                    mRxBuffer = new StringBuilder();
                    frame = Objects.requireNonNull(FIFO_MESSAGE.peek()).getMessage().getBytes();
                    mCurrentTime = 0;
                }
            } else {
                if (checkResponseWithFrames(mRxBuffer.toString()) || checkResponseWithoutFrames(mRxBuffer.toString())) {
                    String response = mRxBuffer.toString();
                    // A colon marks a framed reply; unless mFrameByTx fixes the mode, hasFrame
                    // follows the reply so later requests use the same format.
                    if (response.contains(":")) {
                        response = response.replace(":", "").replace("\r\n", "");
                        log.debug("Rx> :{} /", response);
                        if (!mFrameByTx)
                            hasFrame = true;
                    }else {
                        log.debug("Rx> {}", response);
                        if (!mFrameByTx)
                            hasFrame = false;
                    }

                    mRxBuffer = new StringBuilder(response);

                    if (FIFO_MESSAGE.peek() == null)
                        return frame;
                    // The request loses its colon and CRLF too, so both sides are compared at the
                    // same offsets.
                    String expected = (Objects.requireNonNull(FIFO_MESSAGE.peek()).getMessage()).replace(":", "").replace("\r\n", "");
                    boolean response_ok = true;
                    // Characters 2-4 hold the function code. Other codes must echo request
                    // characters 4-8; for 03 the reply byte count at 4-6, halved, must equal the
                    // request quantity at 8-12: request 01030000000A wants 000A, 10, and reply
                    // 010314... gives 14, 20, halved to 10.
                    String function_code = mRxBuffer.substring(2, 4);
                    if (function_code.equals(expected.substring(2, 4))) {
                        if (!function_code.equals("03")) {
                            String po_tx = expected.substring(4, 8);
                            String po_rx = mRxBuffer.substring(4, 8);
                            if (!po_rx.equals(po_tx)) {
                                response_ok = false;
                            }
                        }else {
                            String func3 = expected.substring(8, 12);
                            int num = MUtils.hexToInt(func3);
                            String po_rx = mRxBuffer.substring(4, 6);
                            int num_rx = MUtils.hexToInt(po_rx) / 2;
                            if (num_rx != num) {
                                response_ok = false;
                            }
                        }
                    }else {
                        response_ok = false;
                    }
                    // On a match the reply goes to the handler as MESSAGE_READ with arg2 the
                    // request ID and leaves the queue; a mismatch keeps the request queued for the
                    // timeout path.
                    if (response_ok && FIFO_MESSAGE.peek() != null) {
                        mHandler.obtainMessage(MESSAGE_READ, 0, Objects.requireNonNull(FIFO_MESSAGE.peek()).getID(), mRxBuffer.toString()).sendToTarget();
                        FIFO_MESSAGE.remove();
                        mCurrentTime = 0;
                        mIdle = true;
                    }
                    mRxBuffer = new StringBuilder();
                }
            }

            // The timer grows by CYCLE_TIME per cycle and resets on any received bytes, so these
            // exact tests need TIME_OUT to be a multiple of CYCLE_TIME: with 100 and 1000, resends
            // come at 1000 and 2000 ms of silence and the device is marked not responding at 4000.
            if (mCurrentTime == TIME_OUT || mCurrentTime == TIME_OUT * 2) {
                // An empty queue gets messageStatus, so an idle link still probes the device.
                if (FIFO_MESSAGE.isEmpty())
                    FIFO_MESSAGE.add(messageStatus);
                mRxBuffer = new StringBuilder();
                mIdle = false;
                if (FIFO_MESSAGE.peek() != null) {
                    Message msg = Objects.requireNonNull(FIFO_MESSAGE.peek());
                    // ID -9 toggles hasFrame so its retry uses the other framing.
                    if( msg.getID() == -9)
                        hasFrame = !hasFrame;
                    frame = msg.getMessage().getBytes();
                }
            }else if (mCurrentTime == TIME_OUT * 4) {
                setState(STATE_NOT_RESPONDING);
                if (FIFO_MESSAGE.peek() != null){
                    if( Objects.requireNonNull(FIFO_MESSAGE.peek()).getID() == -9)
                        hasFrame = !hasFrame;
                }
                // The head stays queued; going idle means the next cycle sends it again from a
                // zeroed timer.
                mIdle = true;
                mRxBuffer = new StringBuilder();
                mCurrentTime = 0;
            }
            mCurrentTime += CYCLE_TIME;
            return frame;
        }

        void addMessage(Message message) {
            // Appends behind any request still awaiting its reply.
            FIFO_MESSAGE.add(message);
        }

        void setTimeout(int ms) {
            // Takes effect on the next cycle; it must stay a multiple of CYCLE_TIME for the
            // timeout tests in nextFrame to match.
            TIME_OUT = ms;
        }

        void setCycleTime(int ms) {
            CYCLE_TIME = ms;
        }

        void priorityMessage(Message message) {
            // Drops everything queued, including a request awaiting its reply, and goes idle with
            // a zeroed timer so the next cycle sends this message first.
            mIdle = true;
            mCurrentTime = 0;
            FIFO_MESSAGE.clear();
            FIFO_MESSAGE.add(message);
        }

        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            // Bytes arrive in arbitrary chunks, so each chunk is appended and only nextFrame
            // decides when a reply is complete.
            while (!mustStop) {
                try {
                    bytes = mmInStream.read(buffer);
                    String response = new String(buffer, 0, bytes);
                    // Same monitor as cycleMessage; resetting mCurrentTime makes the timeout count
                    // only silence.
                    synchronized (this) {
                        mRxBuffer.append(response);     //  Build message
                        mCurrentTime = 0;
                    }
                } catch (IOException e) {
                    // Any read error, including the one caused by cancel closing the stream, stops
                    // polling; it counts as a lost link only if stop was not requested.
                    mHandler.removeCallbacks(runFIFO);
                    if (!mustStop) {
                        connectionLost("ConnectedThread");
                    }
                    break;
                }
            }
        }

        public void write(byte[] buffer) {
            // Write errors are swallowed, so a request that never left is only noticed through the
            // timeout resends.
            try {
                if (mmOutStream != null) {
                    // Writes only while a request is queued and tags the MESSAGE_WRITE report with
                    // its ID; framed mode wraps the bytes in colon and CRLF, and the report has
                    // both stripped.
                    if( FIFO_MESSAGE.peek() != null) {
                        int id = Objects.requireNonNull(FIFO_MESSAGE.peek()).getID();
                        if(hasFrame) {
                            String m = ":" + new String(buffer) + "\r\n";
                            mmOutStream.write(m.getBytes());
                            log.debug("Tx> :{} /", new String(buffer));
                        }else{
                            mmOutStream.write(buffer);
                            log.debug("Tx> {}", new String(buffer));
                        }
                        mHandler.obtainMessage(MESSAGE_WRITE, -1, id, new String(buffer).replace(":", "").replace("\r\n", "")).sendToTarget();
                    }
                }
            } catch (IOException ignored) {}

        }
        /**
         * Stops the loop, then closes both streams and the socket, which unblocks the reader in
         * run; errors are ignored.
         */
        public void cancel() {
            try {
                mHandler.removeCallbacks(runFIFO);
                if (mmInStream != null) {
                    mmInStream.close();
                    mmInStream = null;
                }
                if (mmOutStream != null) {
                    mmOutStream.close();
                    mmOutStream = null;
                }
                mmSocket.close();
            } catch (Exception ignored) {}
        }
    }

}
