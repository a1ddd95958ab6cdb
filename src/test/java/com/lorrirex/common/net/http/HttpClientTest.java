/*
 * Tests HttpClient in two ways. It sends RouterDataParam requests to the AppServer router path
 * from AppTestCase and checks the decoded DataResult, and it makes raw GET and POST calls to a
 * local JDK HttpServer. That server's handlers echo the request, answer 404, or answer with an
 * envelope whose data cannot be decrypted. The echo server is started before each test and stopped
 * after it, so echoUrl is only valid during a test. Some tests change the dynamic key and the
 * static cipher type on DataManager; the cipher test puts its change back in a finally block.
 */
package com.lorrirex.common.net.http;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.RouterDataParam;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.stubs.AppServer;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HttpClientTest extends AppTestCase {

    private HttpServer mEcho;

    /** A loopback server that answers with the method, the X-Test header and the body it got. */
    @Before
    public void startEcho() throws Exception {
        // Port 0 lets the system pick a free loopback port, which echoUrl reads back; a backlog of
        // 0 means the system default.
        mEcho = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mEcho.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // Reads the whole request body, one byte at a time, until end of stream.
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            String header = exchange.getRequestHeaders().getFirst("X-Test");
            // The reply is method|X-Test header|body, and a missing header prints as null. For
            // example, a GET with no header and no body gives GET|null|.
            byte[] reply = (exchange.getRequestMethod() + "|" + header + "|" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        mEcho.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        mEcho.createContext("/garbled", exchange -> {
            // A well-formed envelope whose data field is not valid ciphertext for the client, so
            // its decrypt step fails.
            byte[] reply = "{\"protocolversion\":\"1.0\",\"encrytype\":\"3\",\"data\":\"bm90IGVuY3J5cHRlZA==\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        mEcho.start();
    }

    @After
    public void stopEcho() {
        mEcho.stop(0);
    }

    private String echoUrl(String path) {
        return "http://127.0.0.1:" + mEcho.getAddress().getPort() + path;
    }

    private static RouterDataParam fileServiceRequest() {
        // The router's reply to this server and function code pair contains a file service URL,
        // which the send tests look for.
        RouterDataParam param = new RouterDataParam();
        param.setServerCode("1006");
        param.setFounctionCode("10060003");
        return param;
    }

    @Test
    public void sendRoundTripPlainAndEncrypted() throws Exception {
        AppServer server = startServer();
        HttpClient client = new HttpClient(server.getUrl(AppServer.ROUTER_PATH));
        // The same request is sent once in plain text and once under AES, and each reply must come
        // back in the cipher type that was sent.
        for (CipherType cipherType : new CipherType[] {CipherType.None, CipherType.AES}) {
            RouterDataParam param = fileServiceRequest();
            param.setCipherType(cipherType);
            // Default requests need no dynamic key; non-default ones, as in the next test, are
            // built with the key held by DataManager.
            param.setDefault(true);

            DataResult result = client.send(param);

            assertEquals(cipherType, result.getCipherType());
            assertEquals("0000", result.getErrorCode());
            assertEquals("0000", result.getBusinessErrorCode());
            // The reply to a default request names the upload URL; the non-default test below
            // looks for the download URL.
            assertTrue(result.getResult(), result.getResult().contains(server.getUrl(AppServer.UPLOAD_PATH)));
        }
    }

    @Test
    public void sendWithBodyUnderDynamicKey() throws Exception {
        AppServer server = startServer();
        // The key must be on DataManager before sending, because the non-default body is built
        // with it.
        DataManager.getInstance().setDynamicKey(DYNAMIC_KEY);
        RouterDataParam param = fileServiceRequest();
        param.setDefault(false);

        DataResult result = new HttpClient(server.getUrl(AppServer.ROUTER_PATH)).send(param);

        assertEquals("0000", result.getErrorCode());
        assertTrue(result.getResult().contains(server.getUrl(AppServer.DOWNLOAD_PATH)));
    }

    @Test
    public void errorReplyAndUndecryptableReplyGiveMinusOne() throws Exception {
        AppServer server = startServer();
        DataManager.getInstance().setDynamicKey("fedcba9876543210");
        RouterDataParam param = fileServiceRequest();
        param.setDefault(false);

        // The stand-in can't read a body under another dynamic key, so its reply has no body.
        DataResult result = new HttpClient(server.getUrl(AppServer.ROUTER_PATH)).send(param);
        assertEquals("-1", result.getErrorCode());
        // The client turns the missing body into exactly this error message.
        assertEquals("'body' does not exist.", result.getErrorMessage());

        // A default request to the garbled handler reaches the decrypt failure path.
        result = new HttpClient(echoUrl("/garbled")).send(fileServiceRequest());
        assertEquals("-1", result.getErrorCode());
        assertTrue(result.getErrorMessage(), result.getErrorMessage().startsWith("Decrypt 'data' failed"));
    }

    @Test
    public void requestCipherTypeOtherThanTheDefaultType() throws Exception {
        AppServer server = startServer();
        RouterDataParam param = fileServiceRequest();
        param.setDefault(true);
        // The reply still comes back under AES even though the static default is set to None.
        DataManager.CIPHER_TYPE = CipherType.None;
        try {
            DataResult result = new HttpClient(server.getUrl(AppServer.ROUTER_PATH)).send(param);

            assertEquals(CipherType.AES, result.getCipherType());
            assertEquals("0000", result.getErrorCode());
        } finally {
            // Put back to AES so later tests see the usual default.
            DataManager.CIPHER_TYPE = CipherType.AES;
        }
    }

    @Test
    public void bodyUnderAMissingDynamicKeyIsNotBuilt() {
        RouterDataParam param = fileServiceRequest();
        param.setDefault(false);

        // With no dynamic key set, the first built name-value pair has an empty value instead of a
        // body.
        assertEquals("", DataManager.getInstance().getDataBuilder().build(param).get(0).getValue());
    }

    @Test
    public void getAndPostFormsWithHeaders() throws Exception {
        HttpClient client = new HttpClient(echoUrl("/echo"));

        // doGet returns raw bytes, while doGetOf decodes the reply with the given charset and
        // sends the given headers.
        assertArrayEquals("GET|null|".getBytes(StandardCharsets.UTF_8), client.doGet());
        assertEquals("GET|a|", client.doGetOf("UTF-8", Collections.singletonMap("X-Test", "a")));
        assertArrayEquals("POST|b|xyz".getBytes(StandardCharsets.UTF_8),
                client.doPost("xyz".getBytes(StandardCharsets.UTF_8), Collections.singletonMap("X-Test", "b")));
        // String bodies are sent as UTF-8, so non-ASCII text is echoed back unchanged.
        assertEquals("POST|null|文字", client.doPost("文字"));
        List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("k", "a b"), new BasicNameValuePair("n", "1&2"), new BasicNameValuePair("t", "文字"));
        // Form pairs are URL-encoded and joined with &: a space becomes +, & becomes %26, and
        // non-ASCII characters become their UTF-8 bytes in percent form.
        assertEquals("POST|null|k=a+b&n=1%262&t=%E6%96%87%E5%AD%97", client.doPost(pairs));
    }

    @Test
    public void statusOtherThan200IsThrown() throws Exception {
        try {
            // A 404 surfaces as an HttpResponseException that carries the status code.
            new HttpClient(echoUrl("/missing")).doGetOf();
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
