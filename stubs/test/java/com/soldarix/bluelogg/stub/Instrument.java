// Stand-in for an instrument (a device is not rebuilt: a plain stand-in): a Modbus-style slave behind
// Robolectric's Bluetooth socket. It answers the hex frames the app writes from its register table.
package com.soldarix.bluelogg.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.soldarix.DeviceList;
import com.soldarix.modbus.MUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the frames the app writes (with or without ':' and CRLF, LRC checked), answers FC03 from
 * its 16-bit registers and FC06/FC10 by storing the values and echoing, in the framing it received.
 * Everything but the identity (set here) is set by the test or run that uses it.
 */
public class Instrument {
    private final Map<Integer, Integer> registers = new HashMap<>();
    private final List<String> frames = new ArrayList<>();
    private final StringBuilder rx = new StringBuilder();
    private PipedOutputStream feeder;
    private InputStream appInput;
    private boolean silent = false;

    /**
     * Identity at the addresses of memory map revision 4 (Modbus.setRevisionMap), which every
     * family reads: map, equipment id, model, serial, firmware, hardware and clock.
     */
    public Instrument(String model, String serial) {
        set(0x0000, 4);
        set(0x0002, DeviceList.getIdByModel(model));
        setText(0x0003, model, 5);
        setText(0x0012, serial, 4);
        // Firmware 16 passes the families' feature gates (DT70KV 5, MDXXKVR 11, MPK257 15, HP60KV SVT 16)
        set(0x0016, 16);
        set(0x0017, 1);
        long now = MUtils.getCurrentTime();
        set(0x0018, (int) (now >> 16));
        set(0x0019, (int) now);
    }

    /**
     * The app's next RFCOMM sockets to this device talk to this instrument. Needs the Link shadow.
     */
    public void attach(BluetoothDevice device) {
        ((Link) Shadow.extract(device)).instrument = this;
    }

    public void set(int register, int value) {
        registers.put(register, value & 0xFFFF);
    }

    /**
     * A float32 over two registers, high word first.
     */
    public void setFloat(int register, float value) {
        int bits = Float.floatToIntBits(value);
        set(register, bits >>> 16);
        set(register + 1, bits);
    }

    public int get(int register) {
        return registers.getOrDefault(register, 0);
    }

    /**
     * Every frame received, as written by the app.
     */
    public List<String> frames() {
        return frames;
    }

    /**
     * A silent instrument still records frames but answers none.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Sends text to the app as it stands (a reply the test makes: bad LRC, an exception code...).
     */
    public void send(String text) {
        push(text);
    }

    /**
     * The instrument goes away (switched off, out of range): its end of the link dies, so the
     * app's next read fails with an IOException, as a device's socket reports a lost link. Its
     * last act is a line end sent from a thread that then ends (a pipe whose writer has ended
     * fails the read).
     */
    public void drop() {
        Thread last = new Thread(() -> {
            try {
                feeder.write('\n');
            } catch (IOException e) {
                // the app closed its end already
            }
        });
        last.start();
        try {
            last.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (appInput) {
            appInput.notifyAll();
        }
    }

    private void setText(int register, String text, int count) {
        for (int i = 0; i < count; i++) {
            int hi = 2 * i < text.length() ? text.charAt(2 * i) : 0;
            int lo = 2 * i + 1 < text.length() ? text.charAt(2 * i + 1) : 0;
            set(register + i, hi << 8 | lo);
        }
    }

    private void plug(BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        feeder = shadow.getInputStreamFeeder();
        appInput = socket.getInputStream();
        rx.setLength(0);
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                receive(String.valueOf((char) b));
            }

            @Override
            public void write(byte[] b, int off, int len) {
                receive(new String(b, off, len, StandardCharsets.US_ASCII));
            }
        });
    }

    private void receive(String text) {
        rx.append(text);
        int end;
        while ((end = frameEnd()) > 0) {
            String frame = rx.substring(0, end);
            rx.delete(0, end);
            String reply = reply(frame);
            if (reply != null) {
                push(reply);
            }
        }
    }

    /**
     * Records one whole frame the app wrote and returns the answer in the framing it came in, or
     * null (silent, bad LRC, a function it has not). The BLE link hands frames over here.
     */
    public String reply(String frame) {
        frames.add(frame);
        String reply = silent ? null : answer(MUtils.removeFrame(frame));
        return reply == null ? null : frame.startsWith(":") ? ":" + reply + "\r\n" : reply;
    }

    /**
     * Length of the first whole frame in rx, 0 while it is still coming: up to CRLF when framed,
     * else 14 hex digits (FC03, FC06) or 16 plus the FC10 data.
     */
    private int frameEnd() {
        if (rx.length() > 0 && rx.charAt(0) == ':') {
            int crlf = rx.indexOf("\r\n");
            return crlf < 0 ? 0 : crlf + 2;
        }
        if (rx.length() < 14) {
            return 0;
        }
        int end = rx.substring(2, 4).equals("10") ? 16 + 2 * MUtils.hexToInt(rx.substring(12, 14)) : 14;
        return rx.length() < end ? 0 : end;
    }

    private String answer(String hex) {
        if (!MUtils.isValidCRC(hex)) {
            return null;
        }
        int first = MUtils.hexToInt(hex.substring(4, 8));
        int second = MUtils.hexToInt(hex.substring(8, 12));
        StringBuilder reply = new StringBuilder(hex.substring(0, 4));
        switch (hex.substring(2, 4)) {
            case "03":
                reply.append(MUtils.intToHex(2 * second, 2));
                for (int i = 0; i < second; i++) {
                    reply.append(MUtils.intToHex(get(first + i), 4));
                }
                break;
            case "06":
                set(first, second);
                reply.append(hex, 4, 12);
                break;
            case "10":
                for (int i = 0; i < second; i++) {
                    set(first + i, MUtils.hexToInt(hex.substring(14 + 4 * i, 18 + 4 * i)));
                }
                reply.append(hex, 4, 12);
                break;
            default:
                return null;
        }
        return MUtils.setCheckSum(reply.toString());
    }

    /**
     * Feeds the app's input and waits until its reading thread has taken the text and come back
     * to read again (the pipe notifies then), so the reply is in the app's buffer on return.
     */
    private void push(String text) {
        try {
            synchronized (appInput) {
                feeder.write(text.getBytes(StandardCharsets.US_ASCII));
                feeder.flush();
                appInput.wait(500);
            }
        } catch (IOException e) {
            // the app closed its end: nobody listens
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Robolectric shadow (add it with @Config(shadows = Instrument.Link.class)) that gives each
     * RFCOMM socket the app opens, secure or insecure, to the attached instrument; Robolectric's own
     * shadow shares one socket between all devices and leaves insecure sockets unreachable.
     */
    @Implements(BluetoothDevice.class)
    public static class Link extends ShadowBluetoothDevice {
        private Instrument instrument;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if (instrument != null) {
                instrument.plug(socket);
            }
            return socket;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }
}
