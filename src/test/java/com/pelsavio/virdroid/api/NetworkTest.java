/*
 * Checks that Network.requestJSON retries server errors, against a local JDK HttpServer that
 * answers 503 three times and then 200.
 */
package com.pelsavio.virdroid.api;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class NetworkTest {

    @Test
    public void serverErrorsAreRetriedOnTheSameConnections() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // three answers 503, then 200: retries that leave the 503 answers' connections leased run
        // out of the two connections per server and never reach the fourth request
        server.createContext("/", ex -> {
            // The counter makes requests one to three fail and every later one succeed; the body's
            // code is 0 only on success.
            int status = requests.incrementAndGet() <= 3 ? 503 : 200;
            byte[] body = new JSONObject().put("code", status == 200 ? 0 : status).toString().getBytes();
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            JSONObject answer = Network.getInstance().requestJSON(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api", new JSONObject());
            // Four requests in all: three 503 answers and the success, whose body is the one
            // returned.
            assertEquals(4, requests.get());
            assertEquals(0, answer.getInt("code"));
        } finally {
            server.stop(0);
        }
    }
}
