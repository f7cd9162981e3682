package r0;

/**
 * Stand-in for the app's shrunk Okio ByteString: hands on to okio.ByteString.
 */
public final class h_2 {

    private final okio.ByteString bytes;

    private h_2(okio.ByteString bytes) {
        this.bytes = bytes;
    }

    /** of */
    public static h_2 m(byte[] data) {
        return new h_2(okio.ByteString.of(data));
    }

    /** toByteArray */
    public byte[] w() {
        return bytes.toByteArray();
    }
}
