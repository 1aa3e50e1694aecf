/*
 * Talks to a device over a BLE pass-through service, sending queued Message frames one at a time
 * and checking each reply before the next is sent. connect opens the GATT link. The callback then
 * discovers the service, picks the send and notify characteristics and enables notifications, and
 * the polling runnable starts only when that descriptor write succeeds. Notifications fill the
 * shared mRxBuffer, while cycleMessage runs every CYCLE_TIME on the handler: it writes the head of
 * FIFO_MESSAGE, matches the buffered reply against it, reports results to the handler and resends
 * or gives up on timeouts. A disconnect closes everything through stop.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;

import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothBLE extends BluetoothDev {
    private final Logger log = LoggerFactory.getLogger(BluetoothBLE.class);
    /**
     * Null before connect and after stop; write reads it into a local and does nothing while it is
     * null.
     */
    private BluetoothGatt gatt;
    /**
     * Both characteristics are set in onServicesDiscovered, and the loop that calls write starts
     * only after notifications were enabled there, so both are set by the time write uses them.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    // ----> UUIDs BLE
    private final UUID uuidPassThroughService = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    /**
     * Replies arrive as notifications on this characteristic; requests are written to the send
     * characteristic below.
     */
    private final UUID uuidReadCharacteristc = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    private final UUID uuidSendCharacteristc = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
    /**
     * Raw GATT state from the last connection callback, kept apart from the base-class state; it
     * gates the delayed service discovery and every write.
     */
    private int CONNECTION_STATE = BluetoothGatt.STATE_DISCONNECTED;

    public BluetoothBLE(Context context, BluetoothDevice device, Handler handler, Message messageSensor) {
        super(context, device, handler, messageSensor);
    }
    public synchronized void connect(boolean secure) {
        super.connect(secure);

        // autoConnect is false, so this is a direct connection attempt whose progress comes back
        // through gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);

        // Each connect gets a fresh queue and runnable; the runnable reposts itself, so once
        // posted it keeps cycling until stop removes it.
        FIFO_MESSAGE = new LinkedList<>();
        runFIFO = new Runnable() {
            @Override
            public void run() {
                cycleMessage();
                mHandler.postDelayed(this, CYCLE_TIME);
            }
        };
        // Polling is not started here; onDescriptorWrite posts runFIFO once notifications are on.
        mHandler.removeCallbacks(runFIFO);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            CONNECTION_STATE = newState;
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                setState(STATE_CONNECTED);
                // Discovery runs only when no services are cached; it waits 200 ms and re-checks
                // the state so a link that dropped meanwhile is not queried.
                if (gatt.getServices().isEmpty()) {
                    // Start service discovery shortly after connecting, if still connected
                    mHandler.postDelayed(() -> {
                        if (CONNECTION_STATE == BluetoothGatt.STATE_CONNECTED) {
                            gatt.discoverServices();
                        }
                    }, 200);
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // stop closes the GATT object and sets STATE_CLOSED.
                stop();
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Any missing service or characteristic returns without enabling notifications, so
                // the polling loop never starts for this link.
                if (BluetoothBLE.this.gatt.getServices().isEmpty()) {
                    return;
                }
                BluetoothGattService service = BluetoothBLE.this.gatt.getService(uuidPassThroughService);
                if (service == null) {
                    return;
                }
                writeCharacteristic = service.getCharacteristic(uuidSendCharacteristc);
                notifyCharacteristic = service.getCharacteristic(uuidReadCharacteristc);
                if (writeCharacteristic != null && notifyCharacteristic != null) {
                    // The default write type asks for acknowledgement, which is what produces the
                    // onCharacteristicWrite report for each sent frame.
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    BluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
                    // The first descriptor is taken as the notification configuration; writing the
                    // enable value to it makes the peripheral send notifications, while
                    // setCharacteristicNotification only enables local delivery.
                    if (notifyCharacteristic.getDescriptors().size() > 0) {
                        BluetoothGattDescriptor cccd = notifyCharacteristic.getDescriptors().get(0);
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        BluetoothBLE.this.gatt.writeDescriptor(cccd);
                    }
                }
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed descriptor write leaves the polling loop stopped.
                mHandler.postDelayed(runFIFO, CYCLE_TIME);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reports the frame at the queue head, which stays there until a matching reply
                // removes it; arg1 is -1 and arg2 carries its ID.
                int id = Objects.requireNonNull(FIFO_MESSAGE.peek()).getID();
                String message = Objects.requireNonNull(FIFO_MESSAGE.peek()).getMessage();
                if (hasFrame) {
                    // In framed mode the colon and CRLF are removed, so listeners get the same
                    // bare text in both modes.
                    message = message.replace(":", "").replace("\r\n", "");
                    log.debug("Tx> :{} /", message);
                }else
                    log.debug("Tx> {}", message);
                mHandler.obtainMessage(MESSAGE_WRITE, -1, id, message).sendToTarget();
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Bytes are decoded with the platform default charset and appended as they come; a
            // reply may span several notifications, so cycleMessage decides when it is complete.
            String response = new String(characteristic.getValue(), 0, characteristic.getValue().length);
            // Locks the same monitor as cycleMessage; resetting mCurrentTime makes the timeout
            // count only silence.
            synchronized (BluetoothBLE.this) {
                mRxBuffer.append(response);
                mCurrentTime = 0;
            }
        }
    };

    public synchronized void stop() {
        // Removing runFIFO first keeps the loop from writing into a closed link.
        mHandler.removeCallbacks(runFIFO);
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        setState(STATE_CLOSED);
    }

    private synchronized void cycleMessage() {
        // Idle means no request awaits a reply; the head is sent with a cleared buffer and a
        // zeroed timer.
        if (mIdle) {
            if (!FIFO_MESSAGE.isEmpty()) {
                mIdle = false;
                mRxBuffer = new StringBuilder();
                write(Objects.requireNonNull(FIFO_MESSAGE.peek()).getMessage().getBytes());
                mCurrentTime = 0;
            }
        } else {
            // Nothing happens until the base-class checks see a complete reply, framed or
            // unframed.
            if (checkResponseWithFrames(mRxBuffer.toString()) || checkResponseWithoutFrames(mRxBuffer.toString())) {
                String response = mRxBuffer.toString();
                // A colon marks a framed reply; unless mFrameByTx fixes the mode, hasFrame follows
                // the reply so later requests are sent the same way.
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

                // From here mRxBuffer holds the stripped reply used by the checks below.
                mRxBuffer = new StringBuilder(response);

                if (FIFO_MESSAGE.peek() == null)
                    return;
                String expected = Objects.requireNonNull(FIFO_MESSAGE.peek()).getMessage();
                expected = expected.replace(":", "");
                expected = expected.replace(":", "");
                boolean response_ok = true;
                // Characters 2-4 hold the function code; for codes other than 03, characters 4-8
                // of the reply must echo the request.
                String function_code = mRxBuffer.substring(2, 4);
                if (function_code.equals(expected.substring(2, 4))) {
                    if (!function_code.equals("03")) {
                        String po_tx = expected.substring(4, 8);
                        String po_rx = mRxBuffer.substring(4, 8);
                        if (!po_rx.equals(po_tx)) {
                            response_ok = false;
                        }
                    }else {
                        // For 03 the reply byte count at characters 4-6, halved, must equal the
                        // quantity at request characters 8-12: request 01030000000A asks for 000A,
                        // 10, and reply 010314... gives 14, 20, halved to 10, a match.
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
                // Only a match is reported as MESSAGE_READ with arg2 the request ID, dequeued and
                // followed by idle; a mismatch just clears the buffer and leaves the request to
                // the timeout path.
                if (response_ok && FIFO_MESSAGE.peek() != null) {
                    mHandler.obtainMessage(MESSAGE_READ, 0, Objects.requireNonNull(FIFO_MESSAGE.peek()).getID(), mRxBuffer.toString()).sendToTarget();
                    FIFO_MESSAGE.remove();
                    mCurrentTime = 0;
                    mIdle = true;
                }
                mRxBuffer = new StringBuilder();
            }
        }

        // mCurrentTime grows by CYCLE_TIME each cycle and resets on received data, so these
        // equality tests fire only when TIME_OUT is a multiple of CYCLE_TIME; with 100 and 1000,
        // the head is resent at 1000 and 2000 ms of silence and given up at 4000.
        if (mCurrentTime == TIME_OUT || mCurrentTime == TIME_OUT * 2) {
            // With nothing queued, messageStatus is sent as a probe, so a silent device is still
            // noticed.
            if (FIFO_MESSAGE.isEmpty())
                FIFO_MESSAGE.add(messageStatus);
            mRxBuffer = new StringBuilder();
            mIdle = false;
            if (FIFO_MESSAGE.peek() != null) {
                Message msg = Objects.requireNonNull(FIFO_MESSAGE.peek());
                // A message with ID -9 flips hasFrame on each resend, so its retry uses the other
                // framing.
                if( msg.getID() == -9)
                    hasFrame = !hasFrame;
                write(msg.getMessage().getBytes());
            }
        }else if (mCurrentTime == TIME_OUT * 4) {
            // The request stays queued: going idle makes the next cycle send the same head again
            // from a zeroed timer.
            setState(STATE_NOT_RESPONDING);
            if (FIFO_MESSAGE.peek() != null){
                if( Objects.requireNonNull(FIFO_MESSAGE.peek()).getID() == -9)
                    hasFrame = !hasFrame;
            }
            mIdle = true;
            mRxBuffer = new StringBuilder();
            mCurrentTime = 0;
        }
        // Also runs right after a reset to zero, so counting restarts at one cycle time.
        mCurrentTime += CYCLE_TIME;
    }

    public void write(byte[] b) {
        // Reads the field once, since stop may null it from another thread meanwhile.
        BluetoothGatt currentGatt = gatt;
        if (currentGatt == null) {
            return;
        }
        if (CONNECTION_STATE != BluetoothGatt.STATE_CONNECTED) {
            return;
        }
        // Sends nothing with an empty queue; with hasFrame the bytes are wrapped as colon, text,
        // CRLF, otherwise sent raw, and completion arrives in onCharacteristicWrite.
        if( FIFO_MESSAGE.peek() != null) {
            if (hasFrame) {
                String m = ":" + new String(b) + "\r\n";
                writeCharacteristic.setValue(m.getBytes());
            } else
                writeCharacteristic.setValue(b);
            currentGatt.writeCharacteristic(writeCharacteristic);
        }
    }
}
