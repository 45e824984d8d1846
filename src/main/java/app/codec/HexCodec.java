/*
 * Converts bytes to and from fixed-width hex text, with encode and decode delegating to the static
 * formatHex and parseHex. Each byte maps on its own to one three-character group, so parseHex
 * applied to a formatHex result gives back the same bytes.
 */
package app.codec;

// Each byte takes three characters: a sign ("-" or "0") and two hex digits.
public class HexCodec implements BinaryTextCodec {
    public static byte[] parseHex(String txt) {
        // Integer division drops a trailing partial group, so a 7-character string yields 2 bytes.
        int len = txt.length() / 3;
        byte[] arr = new byte[len];
        for(int i = 0; i < len; i += 1) {
            // Radix-16 parseInt accepts the leading minus, so "-1a" gives -26 and "007" gives 7; a
            // non-hex group throws NumberFormatException.
            Integer byteVal = Integer.parseInt(txt.substring(i * 3, i * 3 + 3), 16);
            arr[i] = byteVal.byteValue();
        }
        return arr;
    }

    public static String formatHex(byte[] arr) { 
        int len = arr.length;
        StringBuilder txt = new StringBuilder(len * 3);
        for(int i = 0; i < len; i += 1) {
            int val = arr[i];
            boolean is_neg;
            if(val < 0){
                // Working on the magnitude puts the sign in the first character: -26 becomes 26,
                // hex "1a", then "-1a"; -128 becomes 128 and "-80".
                val = -val;
                is_neg = true;
            }
            else {
                is_neg = false;
            }
            String s = Integer.toHexString(val);
            // Bytes 0 to 15 give one hex digit, so padding keeps every group at three characters,
            // e.g. 5 becomes "005".
            if(s.length() == 1) {
                s = "0" + s;
            }
            if(is_neg) {
                txt.append("-").append(s);
            }
            else {
                txt.append("0").append(s);
            }
        }
        return txt.toString();
    }

    // Implements BinaryTextCodec
    @Override
    public String encode(byte[] arr) {
        return formatHex(arr);
    }

    // Implements BinaryTextCodec
    @Override
    public byte[] decode(String txt) {
        return parseHex(txt);
    }
}
