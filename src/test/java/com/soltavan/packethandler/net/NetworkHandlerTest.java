/*
 * Checks the hex helpers without Android: bytesToHex writes uppercase pairs, hexToBytes accepts
 * either case, and malformed input throws a RuntimeException whose message names the fault.
 */
package com.soltavan.packethandler.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NetworkHandlerTest {

    @Test
    public void hexRoundTripsInEitherCase() {
        assertEquals("0FA0", NetworkHandler.bytesToHex(new byte[]{0x0F, (byte) 0xA0}));
        assertArrayEquals(new byte[]{0x0F, (byte) 0xA0}, NetworkHandler.hexToBytes("0fA0"));
    }

    @Test
    public void badHexThrows() {
        // The odd-length message is the one the send form shows as a toast.
        assertEquals("hexadecimal length is odd 3", assertThrows(RuntimeException.class, () -> NetworkHandler.hexToBytes("0F0")).getMessage());
        assertEquals("unknown hexadecimal value G", assertThrows(RuntimeException.class, () -> NetworkHandler.hexToBytes("0G")).getMessage());
    }
}
