/*
 * Contract for turning byte arrays into text and back again.
 */
package app.codec;

public interface BinaryTextCodec {
   public String encode(byte[] arr);
   public byte[] decode(String txt);
}
