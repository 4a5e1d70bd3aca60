/*
 * Encodes a string's bytes to standard padded Base64, using alphabet tables built once at class
 * load.
 */
package app.deeplink;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

public class Base64Codec {
    /**
     * The static block fills this with A–Z, a–z, 0–9, '+' and '/', the 64-character standard
     * Base64 alphabet.
     */
    public static char[] encodeTable = new char[64];
    public static byte[] decodeTable;

    static {
        // Fill encodeTable with char
        int index = 0;

        for (char c = 'A'; c <= 'Z'; c++) {
            encodeTable[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            encodeTable[index++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            encodeTable[index++] = c;
        }
        encodeTable[index++] = '+';
        encodeTable[index++] = '/';

        // Reverse lookup table, -1 for chars outside the alphabet
        decodeTable = new byte[128];


        // Entries left at -1 mark every ASCII code outside the alphabet; the table covers only
        // codes 0–127.
        Arrays.fill(decodeTable, (byte) -1);
        for (int i = 0; i < 64; i++) {
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Static Methods
    //---------------------------------------------------------------------------------------------

    public static String encode(String str) {
        if (CommonUtils.isNullOrEmpty(str)) return "";
        // getBytes uses the platform default charset, so non-ASCII text can encode differently
        // across devices.
        byte[] sArr = str.getBytes();
        int sLen = sArr.length;
        // dLen rounds up to whole 4-character groups while outLen counts real characters. For 5
        // bytes, dLen = 8 and outLen = 7, so exactly one '=' pads the end.
        int dLen = (sLen + 2) / 3 * 4;
        int outLen = (sLen * 4 + 2) / 3;
        char[] out = new char[dLen];
        int sIx = 0, dIx = 0;
        while (sIx < sLen) {
            int i0 = sArr[sIx++] & 0xff;
            int i1 = sIx < sLen ? sArr[sIx++] & 0xff : 0;
            int i2 = sIx < sLen ? sArr[sIx++] & 0xff : 0;
            out[dIx++] = encodeTable[i0 >>> 2];
            out[dIx++] = encodeTable[(i0 & 3) << 4 | i1 >>> 4];
            out[dIx] = dIx < outLen ? encodeTable[(i1 & 0xf) << 2 | i2 >>> 6] : '=';
            dIx++;
            out[dIx] = dIx < outLen ? encodeTable[i2 & 0x3f] : '=';
            dIx++;
        }

        return new String(out);
    }
}
