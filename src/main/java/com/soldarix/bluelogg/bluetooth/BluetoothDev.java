/*
 * Base class for a Bluetooth link to a device that speaks Modbus-style frames. It keeps a
 * connection state and logs every change. Each change is also posted to a Handler as
 * MESSAGE_STATE_CHANGE, with the new state in arg1. The message queue and the timing fields (cycle
 * time, timeout, idle flag, current time) are protected state shared with subclasses; callers
 * change them through setCycleTime, setTimeout, addMessage and priorityMessage. Received text is
 * judged by checkResponseWithFrames or checkResponseWithoutFrames, and both rest on the MUtils
 * checksum test.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.soldarix.modbus.MUtils;
import com.soldarix.modbus.Message;

import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDev {
    protected BluetoothDevice device;
    protected Handler mHandler;
    protected Context context;
    Message messageStatus;
    private final Logger log = LoggerFactory.getLogger(BluetoothDev.class);

    public static final int STATE_CLOSED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAIL = 3;
    public static final int STATE_NOT_RESPONDING = 4;
    public static final int STATE_LOST = 5;

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;

    private int mState;
    /**
     * Holds the state that was current before the latest setState, so getPrevState can tell a drop
     * from CONNECTED to LOST apart from CONNECTING to FAIL.
     */
    private int prevState;


    protected Runnable runFIFO;
    /**
     * Defaults are a cycle of 50 and a timeout of 600; setCycleTime and setTimeout replace them.
     */
    protected int CYCLE_TIME = 50;
    protected int mCurrentTime = 0;
    protected int TIME_OUT = 600;
    protected boolean hasFrame = true;
    protected boolean mIdle = true;
    protected boolean mFrameByTx = false;
    protected Queue<Message> FIFO_MESSAGE;

    protected StringBuilder mRxBuffer = new StringBuilder();//for recevied frames

    public BluetoothDev(Context context, BluetoothDevice device, Handler handler, Message messageStatus) {
        this.context = context;
        this.device = device;
        this.messageStatus = messageStatus;
        mState = STATE_CLOSED;
        mHandler = handler;

        mFrameByTx = false;
    }

    /**
     * Records the old state, stores the new one and posts MESSAGE_STATE_CHANGE with the state in
     * arg1 and -1 in arg2. It is synchronized with getState and getPrevState, so readers never see
     * one field updated without the other.
     */
    protected synchronized void setState(int state) {
        prevState = mState;
        mState = state;
        mHandler
                .obtainMessage(MESSAGE_STATE_CHANGE, state, -1)
                .sendToTarget();
        logState(state);
    }

    /**
     * Works like setState(int) but also sends the address string as the message's obj, so the
     * receiver learns which device changed.
     */
    synchronized void setState(int state, String mAdress) {
        prevState = mState;
        mState = state;
        mHandler
                .obtainMessage(MESSAGE_STATE_CHANGE, state, -1, mAdress)
                .sendToTarget();
        logState(state);
    }

    public void setFrameByTx(boolean activeFrame) {
        mFrameByTx = activeFrame;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized int getPrevState() {
        return prevState;
    }

    /**
     * Only moves to CONNECTING here; this class never reads the init flag.
     */
    public synchronized void connect(boolean init) {
        setState(STATE_CONNECTING);
    }

    public void addMessage(Message message) {
        FIFO_MESSAGE.add(message);
    }

    public void setTimeout(int theMiliseconds) {
        TIME_OUT = theMiliseconds;
    }

    public void setCycleTime(int theMiliseconds) {
        CYCLE_TIME = theMiliseconds;
    }

    /**
     * Empties the queue so it holds only this message, and resets the idle flag and the time count
     * to their starting values.
     */
    public void priorityMessage(Message message) {
        mIdle = true;
        mCurrentTime = 0;
        FIFO_MESSAGE.clear();
        FIFO_MESSAGE.add(message);
    }

    public synchronized void stop() {
        setState(STATE_CLOSED);
    }

    /**
     * For frames modbus
     */
    protected boolean checkResponseWithFrames(String theResponse) {
        boolean result = false;
        // An error reply ends the check with false at once. Otherwise a string counts as good only
        // if it starts with ':', ends with CR LF and passes checkSumSafe. A ':'…CR LF string whose
        // checksum fails is logged as truncated and returns false, while a string lacking either
        // delimiter returns false with no log.
        if (MUtils.isErrorMessage(theResponse)) {
            // Replacing CR LF with " /" keeps each log entry on one line.
            log.warn("Error> {}", theResponse.replace("\r\n", " /"));
            return false;
        } else if ((theResponse.startsWith(":")) && (theResponse.endsWith("\r\n"))) {//if begin of frame
            if (!MUtils.checkSumSafe(theResponse)) {
                log.warn("Truncated> {}", theResponse.replace("\r\n", " /"));
                return false;
            }
        }
        if ((theResponse.startsWith(":")) && (theResponse.endsWith("\r\n"))) {//if begin of frame
            if (MUtils.checkSumSafe(theResponse)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Check CheckSum MODBUS without Frames
     */
    protected boolean checkResponseWithoutFrames(String theResponse) {
        // Does no delimiter check; the whole string goes straight to the checksum test.
        return (MUtils.checkSumSafe(theResponse));
    }

    private void logState(int state) {
        switch (state) {
            case STATE_CLOSED:
                log.info("BT CLOSED");
                break;
            case STATE_CONNECTING:
                log.info("BT CONNECTING");
                break;
            case STATE_CONNECTED:
                log.info("BT CONNECTED");
                break;
            case STATE_FAIL:
                log.info("BT FAIL");
                break;
            case STATE_NOT_RESPONDING:
                log.info("BT NOT RESPONDING");
                break;
            case STATE_LOST:
                log.info("BT LOST");
                break;
            // State values outside the six constants log nothing.
            default:
                break;
        }
    }

}
