/*
 * One static helper for the test server that writes a complete 200 response and ends the exchange
 * by closing the body.
 */
package com.mivorio.dev455392.app1067059;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;

/** The tests' own HTTP server answers through this. */
final class TestHttp {
    private TestHttp() {
    }

    /** A 200 answer with the body and its Content-Type. */
    static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        // The length is declared up front as the byte count, so exactly those bytes must follow.
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
