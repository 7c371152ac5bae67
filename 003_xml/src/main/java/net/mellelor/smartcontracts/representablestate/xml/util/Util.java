/*
 * Static helpers that turn byte arrays into lowercase hex, shortened hex or Base64 text.
 */
package net.mellelor.smartcontracts.representablestate.xml.util;

import java.util.Base64;
import java.util.HexFormat;

public class Util {

    private Util(){
        // static only
    }

    public static String getHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static String getHexTrimmed(byte[] bytes) {
        return getHexTrimmed(bytes, 16);
    }


    /**
     * len counts hex characters, not bytes. With len 16, 10 bytes give 20 characters, so the
     * result is the first 16 plus "...", while 8 bytes give 16 characters and come back unchanged.
     */
    public static String getHexTrimmed(byte[] bytes, int len) {
        String hexString = getHex(bytes);

        if (hexString.length() <= len) {
            return hexString;
        }

        return hexString.substring(0, len) + "...";
    }

    public static String getBase64(byte[] bytes){
        return Base64.getEncoder().encodeToString(bytes);
    }

}
