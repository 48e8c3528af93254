package com.torrodor.sec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class SecUtils {
    public static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n = input.read(chunk); n >= 0; n = input.read(chunk)) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
