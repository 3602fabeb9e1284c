package com.vallera.podifi.android.lib.platform.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.sdk.PodifiCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class PlatformClientTest {

    @Test
    public void errorStatusBecomesPlatformExceptionWithStatusAndBody() throws Exception {
        final byte[] body = "{\"errors\":{\"30\":\"confirm device\"}}".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(409, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            PlatformException pe = login(server.getAddress().getPort());
            assertEquals(HttpStatusCode.CONFLICT, pe.getResponseInfo().getStatusCode());
            assertEquals(new String(body, "UTF-8"), new String(pe.getResponseInfo().getBody(), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerBecomesPlatformExceptionWithoutResponse() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        assertNull(login(port).getResponseInfo());
    }

    private static PlatformException login(final int port) {
        PodifiCredentials credentials = new PodifiCredentials.Builder()
                .setServerUrl("http://127.0.0.1:" + port).setChannelKey("ch").build();
        ConsumerResource consumer = new ConsumerResource();
        consumer.setUserName("ann");
        consumer.setPassword("pw");
        try {
            new PlatformClientUtils(new PlatformClient(), credentials).login(consumer);
        } catch (PlatformException pe) {
            return pe;
        }
        fail("no PlatformException");
        return null;
    }
}
