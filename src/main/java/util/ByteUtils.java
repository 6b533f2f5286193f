package util;

public class ByteUtils {

    /**
     * Copies len bytes of data from start.
     */
    public static byte[] subBytes(byte[] data, int start, int len) {
        byte[] result = new byte[len];
        System.arraycopy(data, start, result, 0, len);
        return result;
    }

    /**
     * Copies the bytes of data from start to its end.
     */
    public static byte[] subBytesFrom(byte[] data, int start) {
        return subBytes(data, start, data.length - start);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            builder.append(String.format("%02X ", b & 0xFF));
        }
        return builder.toString().trim();
    }
}
