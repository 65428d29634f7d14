package com.vellenia.blelibrary.utils;

/**
 * Hex conversions for the frames: output is upper case with two digits per byte and no
 * separators; input may mix cases ("BEB001c28A").
 */
public class StringHexUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String Bytes2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** A non-hex digit throws NumberFormatException. */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new NumberFormatException("not hex: " + hex);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * Hex to int: "0064" gives 100.
     */
    public static int sixteenStr2Ten(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * Int to hex without padding: 10 gives "A".
     */
    public static String ten2Sixteen(int value) {
        return Integer.toHexString(value).toUpperCase();
    }

    /**
     * Low 16 bits as four hex digits, big-endian: 375 gives "0177", -1 gives "FFFF".
     */
    public static String ten2SixteenOfTwoByte(int value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
