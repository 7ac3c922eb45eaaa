/*
 * Stand-in for the platform's hex dump encoder, which is not available
 * here: it answers a plain hex dump of the bytes it is given.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /**
     * Answers one line for each 16 bytes: the offset, the bytes in hex
     * and their printable characters.
     */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset += 16) {
            StringBuilder text = new StringBuilder();
            dump.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                if (i < bytes.length) {
                    int b = bytes[i] & 0xFF;
                    dump.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    dump.append("   ");
                }
            }
            dump.append(' ').append(text).append('\n');
        }
        return dump.toString();
    }
}
