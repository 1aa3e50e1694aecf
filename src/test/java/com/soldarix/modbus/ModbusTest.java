/*
 * Checks Modbus-ASCII framing end to end. Requests built by each device Protocol must equal exact
 * strings. MUtils's checks must reject replies with a wrong LRC, a wrong length or an exception
 * code, and must return only the data fields of a good reply. Two tests change static Modbus
 * settings, the revision map and the frame delimiters, before building frames.
 */
package com.soldarix.modbus;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Modbus-ASCII framing: requests with their LRC, and the checks a reply must pass. */
public class ModbusTest extends CoreTestBase {

    @Test
    public void readRequestHasAddressFunctionRegisterCountAndLrc() {
        Message m = new com.soldarix.modbus.MDXXKVR.Protocol().read.memoryMap();
        assertEquals(Modbus.ID_MEMORY_MAP_READ, m.getID());
        assertEquals(":010300000001FB\r\n", m.getMessage());
        // The LRC is the two's complement of the byte sum: 01+03+00+00+00+01 = 0x05, and 0x100 −
        // 0x05 = 0xFB.
        assertEquals("010300000001FB", MUtils.setCheckSum("010300000001"));
    }

    @Test
    public void writeRequestsCarryTheirValues() {
        // Function 06 writes the single register 0x0400 with 1, and the LRC is 0x100 − 0x0C =
        // 0xF4.
        assertEquals(":010604000001F4\r\n", new com.soldarix.modbus.MDXXKVR.Protocol().write.start().getMessage());
        // 1600000000 s = 0x5F5E1000, written to two registers with a byte count of 4
        Message date = new com.soldarix.modbus.EM40XX.Protocol().write.date(new Date(1600000000000L));
        assertEquals(":0110000C0002045F5E100010\r\n", date.getMessage());
    }

    @Test
    public void revisionMapMovesTheIdentityRegisters() {
        Modbus.setRevisionMap(4);
        // With revision map 4 the firmware register moves to 0x0016, and the LRC becomes 0x100 −
        // 0x1B = 0xE5.
        assertEquals(":010300160001E5\r\n", new com.soldarix.modbus.MDXXKVR.Protocol().read.firmware().getMessage());
    }

    @Test
    public void framesWithoutDelimiters() {
        Modbus.enableFrameDelimiters(false);
        assertEquals("010300000001FB", new com.soldarix.modbus.MDXXKVR.Protocol().read.memoryMap().getMessage());
        assertTrue(MUtils.checkSumSafe("0103020001F9"));
        // The address, function, byte count 02 and LRC F9 (0x100 − 0x07) are stripped, which
        // leaves only the register value.
        assertEquals("0001", MUtils.cleanResponse("0103020001F9"));
    }

    @Test
    public void validReplyIsAcceptedAndCleaned() {
        String read = reply("0001000A");
        assertEquals(":0103040001000AED\r\n", read);
        assertTrue(MUtils.checkSum(read));
        assertTrue(MUtils.checkSumSafe(read));
        assertFalse(MUtils.isErrorMessage(read));
        assertEquals("0001000A", MUtils.cleanResponse(read));
        // A function 06 reply echoes the request, so the data left is the value written, 0001.
        String echo = ":010604000001F4\r\n";
        assertTrue(MUtils.checkSumSafe(echo));
        assertEquals("0001", MUtils.cleanResponse(echo));
    }

    @Test
    public void replyWithBadLrcIsRejected() {
        String bad = ":0103040001000AEE\r\n";
        assertFalse(MUtils.checkSum(bad));
        assertFalse(MUtils.checkSumSafe(bad));
        // left as it came, so no register value is taken from it
        assertEquals("0103040001000AEE", MUtils.cleanResponse(bad));
    }

    @Test
    public void errorReplyIsRecognised() {
        String error = frame("018302"); // FC 03 | 0x80, exception code 2 (address)
        assertTrue(MUtils.isErrorMessage(error));
        // Both checks reject an exception reply, so a caller that checks first does not read it as
        // register data.
        assertFalse(MUtils.checkSum(error));
        assertFalse(MUtils.checkSumSafe(error));
    }

    @Test
    public void replyOfWrongLengthIsRejected() {
        String shortRead = frame("0103040001"); // byte count 4, two bytes sent
        assertFalse(MUtils.checkSum(shortRead));
        assertFalse(MUtils.checkSumSafe(shortRead));
        // A function 06 echo needs six bytes (address, function, register, value), and this one
        // has five.
        String shortEcho = frame("0106040000");
        assertFalse(MUtils.checkSum(shortEcho));
        assertFalse(MUtils.checkSumSafe(shortEcho));
    }

    @Test
    public void memoryReadAsksForAtMostFiveBlocks() {
        com.soldarix.modbus.MDXXKVR.Protocol p = new com.soldarix.modbus.MDXXKVR.Protocol();
        p.parse.memoryPointer(reply("0006")); // blocks 1 to 6 saved
        // The parse step stores the pointer in the same Protocol, so it must run before the read.
        // The read starts at 0x8000 with 0x14 registers, four per block, although six blocks are
        // saved.
        assertTrue(p.read.memoryFull().getMessage().startsWith(":010380000014")); // 5 blocks, 20 registers
    }
}
