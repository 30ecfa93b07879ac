package ir.valsanor.fiza.Models;

import java.nio.charset.StandardCharsets;

public class ProductImage extends WCObject {
    long id;
    String src;
    int position;

    public int getPosition() {
        return position;
    }

    /**
     * The src as the server sent it.
     */
    public String getRawSrc() {
        return src;
    }

    /**
     * The src with spaces, non-ASCII and other characters java.net.URI rejects percent-encoded
     * as UTF-8, e.g. "/uploads/my shoe.jpg" gives "/uploads/my%20shoe.jpg". Escapes already in
     * the src are kept as they are.
     */
    public String getSrc() {
        StringBuilder encoded = new StringBuilder();
        for (byte b : src.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0)
                encoded.append(String.format("%%%02X", c));
            else
                encoded.append((char) c);
        }
        return encoded.toString();
    }
}
