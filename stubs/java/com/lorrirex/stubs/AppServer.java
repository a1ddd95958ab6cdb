/*
 * Stand-in for the app server that the library talks to and that can't be had here: the router at
 * /LYAPPServer/WSDLServices (file-service lookup, update info, message pull) and the two file
 * services whose URLs the router hands out. Written from the client code (DataBuilder, DataParser,
 * HttpClient, FileManager, FileDownloadTask, FileUploadTask, UpdateManager, MessageReceiver).
 * It listens on 127.0.0.1 only; settings are the storage folder, the dynamic key and the update
 * that it offers.
 */
package com.lorrirex.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    public static final String ROUTER_PATH = "/LYAPPServer/WSDLServices";
    public static final String DOWNLOAD_PATH = "/FileServices/Download";
    public static final String UPLOAD_PATH = "/FileServices/Upload";
    /** POST a text here with ?user=ID to queue it for that user's next message pull. */
    public static final String MESSAGES_PATH = "/Messages";

    private static final String DEFAULT_KEY = "YOUR_DEFAULT_KEY";
    private static final int BLOCK_SIZE = 64 * 1024;
    private static final String SUCCESS = "0000";

    private final ObjectMapper mMapper = new ObjectMapper();
    private final HttpServer mServer;
    private final File mStorage;
    private volatile String mDynamicKey;
    private final Map<String, List<String>> mMessages = new HashMap<>();

    private volatile String mLatestVersion;
    private volatile String mPackageGuid;
    private volatile String mDescription;
    private volatile boolean mMandatory;

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public AppServer(int port, File storage, String dynamicKey) throws IOException {
        mStorage = storage;
        mStorage.mkdirs();
        mDynamicKey = dynamicKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(ROUTER_PATH, exchange -> handle(exchange, this::router));
        mServer.createContext(DOWNLOAD_PATH, exchange -> handle(exchange, this::download));
        mServer.createContext(UPLOAD_PATH, exchange -> handle(exchange, this::upload));
        mServer.createContext(MESSAGES_PATH, this::queueMessage);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getUrl(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public File getStoredFile(String guid) {
        return new File(mStorage, guid);
    }

    public void setDynamicKey(String dynamicKey) {
        mDynamicKey = dynamicKey;
    }

    /** The update offered to clients: the package file is stored under a new guid. */
    public void setUpdate(String latestVersion, File packageFile, String description, boolean mandatory) throws IOException {
        String guid = UUID.randomUUID().toString();
        Files.copy(packageFile.toPath(), getStoredFile(guid).toPath(), StandardCopyOption.REPLACE_EXISTING);
        mLatestVersion = latestVersion;
        mPackageGuid = guid;
        mDescription = description;
        mMandatory = mandatory;
    }

    public void queueMessage(String user, String text) {
        synchronized (mMessages) {
            mMessages.computeIfAbsent(user, key -> new ArrayList<>()).add(text);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A request's DataParam with its body decoded. */
    static class Request {
        String cipherType;
        boolean isDefault;
        Map<String, Object> param;
        Map<String, Object> body;
    }

    /** Thrown for a request that gets an error reply. */
    static class ServiceException extends Exception {
        final String code;

        ServiceException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Service {
        Object handle(Request request) throws Exception;
    }

    private void handle(HttpExchange exchange, Service service) throws IOException {
        Request request = new Request();
        request.cipherType = "0";
        Map<String, Object> data = new LinkedHashMap<>();
        try {
            parse(readForm(exchange).get("json"), request);
            Object result = service.handle(request);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", SUCCESS);
            body.put("errormessage", "");
            body.put("result", result);
            data.put("error", SUCCESS);
            data.put("errormassage", "");
            data.put("isdefault", request.isDefault ? "1" : "0");
            data.put("body", "0".equals(request.cipherType) ? body
                    : encrypt(request.cipherType, bodyKey(request), mMapper.writeValueAsString(body)));
        } catch (Exception e) {
            // An error reply carries no body.
            data.clear();
            data.put("error", e instanceof ServiceException ? ((ServiceException) e).code : "9999");
            data.put("errormassage", String.valueOf(e.getMessage()));
            data.put("isdefault", request.isDefault ? "1" : "0");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("protocolversion", "1.0");
        reply.put("encrytype", request.cipherType);
        try {
            reply.put("data", "0".equals(request.cipherType) ? data
                    : encrypt(request.cipherType, DEFAULT_KEY, mMapper.writeValueAsString(data)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, URLEncoder.encode(mMapper.writeValueAsString(reply), "UTF-8"));
    }

    @SuppressWarnings("unchecked")
    private void parse(String json, Request request) throws Exception {
        if (json == null) {
            throw new ServiceException("1001", "'json' is missing.");
        }
        Map<String, Object> envelope = mMapper.readValue(URLDecoder.decode(json, "UTF-8"), Map.class);
        request.cipherType = String.valueOf(envelope.get("encrytype"));
        Object data = envelope.get("data");
        if ("0".equals(request.cipherType)) {
            request.param = (Map<String, Object>) data;
            request.isDefault = "1".equals(request.param.get("isdefault"));
            request.body = (Map<String, Object>) request.param.get("body");
        } else {
            request.param = mMapper.readValue(decrypt(request.cipherType, DEFAULT_KEY, (String) data), Map.class);
            request.isDefault = "1".equals(request.param.get("isdefault"));
            request.body = mMapper.readValue(decrypt(request.cipherType, bodyKey(request),
                    (String) request.param.get("body")), Map.class);
        }
    }

    private String bodyKey(Request request) {
        return request.isDefault ? DEFAULT_KEY : mDynamicKey;
    }

    private Object router(Request request) throws Exception {
        String serverCode = String.valueOf(request.param.get("servercode"));
        String functionCode = String.valueOf(request.body.get("functioncode"));
        if ("1006".equals(serverCode) && "10060003".equals(functionCode)) {
            Map<String, String> urls = new LinkedHashMap<>();
            urls.put("downloadfileservice", getUrl(DOWNLOAD_PATH));
            urls.put("uploadfileservice", getUrl(UPLOAD_PATH));
            return urls;
        }
        if ("1005".equals(serverCode) && "10050001".equals(functionCode)) {
            return updateInfo(request);
        }
        String user = String.valueOf(request.param.get("user"));
        synchronized (mMessages) {
            List<String> texts = mMessages.remove(user);
            return texts != null ? texts : new ArrayList<String>();
        }
    }

    @SuppressWarnings("unchecked")
    private Object updateInfo(Request request) throws ServiceException {
        if (mLatestVersion == null) {
            throw new ServiceException("1005", "No update is offered.");
        }
        Object parameters = request.body.get("parameters");
        Object currentVersion = parameters instanceof Map ? ((Map<String, Object>) parameters).get("currentversion") : null;
        File file = getStoredFile(mPackageGuid);
        Map<String, String> info = new LinkedHashMap<>();
        info.put("serverurl", getUrl(DOWNLOAD_PATH));
        info.put("fileguid", mPackageGuid);
        info.put("filepath", file.getPath());
        info.put("filesize", String.valueOf(file.length()));
        info.put("latestversion", mLatestVersion);
        info.put("description", mDescription);
        info.put("mandatory", mMandatory ? "1" : "0");
        info.put("upgradeflag", mLatestVersion.equals(currentVersion) ? "0" : "1");
        return info;
    }

    private Object download(Request request) throws Exception {
        String guid = String.valueOf(request.body.get("guid"));
        int packet = Integer.parseInt(String.valueOf(request.body.get("datapacketcurrent")));
        File file = getStoredFile(guid);
        if (!file.isFile()) {
            throw new ServiceException("1002", "File not found: " + guid);
        }
        Map<String, String> result = new LinkedHashMap<>();
        long size = file.length();
        long count = (size + BLOCK_SIZE - 1) / BLOCK_SIZE;
        if (packet == -1) {
            result.put("filesize", String.valueOf(size));
            result.put("datapacketcount", String.valueOf(count));
        } else if (packet == -2) {
            result.put("iscomplete", "1");
        } else if (packet >= 1 && packet <= count) {
            byte[] block = new byte[(int) Math.min(BLOCK_SIZE, size - (packet - 1L) * BLOCK_SIZE)];
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek((packet - 1L) * BLOCK_SIZE);
                raf.readFully(block);
            }
            String compressType = String.valueOf(request.body.get("compresstype"));
            result.put("content", Base64.getEncoder().encodeToString("1".equals(compressType) ? zip(guid, block) : block));
            result.put("compresstype", "1".equals(compressType) ? "1" : "0");
        } else {
            throw new ServiceException("1003", "Bad packet: " + packet);
        }
        return result;
    }

    private Object upload(Request request) throws Exception {
        String guid = String.valueOf(request.body.get("guid"));
        int packet = Integer.parseInt(String.valueOf(request.body.get("datapacketcurrent")));
        File file = getStoredFile(guid);
        Map<String, String> result = new LinkedHashMap<>();
        if (packet == -1) {
            file.delete();
            result.put("iscomplete", "1");
            return result;
        }
        if (packet < 1) {
            throw new ServiceException("1003", "Bad packet: " + packet);
        }
        byte[] content = Base64.getMimeDecoder().decode(String.valueOf(request.body.get("content")));
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek((packet - 1L) * BLOCK_SIZE);
            raf.write(content);
        }
        result.put("iscomplete", String.valueOf(request.body.get("datapacketcount")).equals(String.valueOf(packet)) ? "1" : "0");
        return result;
    }

    private void queueMessage(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query == null ? "" : query);
        queueMessage(params.get("user"), new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        send(exchange, 200, "queued");
    }

    private static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(os)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(data);
            zos.closeEntry();
        }
        return os.toByteArray();
    }

    private static String encrypt(String cipherType, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm(cipherType));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm(cipherType)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String cipherType, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm(cipherType));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm(cipherType)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** The protocol's encrytype codes. */
    private static String algorithm(String cipherType) throws ServiceException {
        switch (cipherType) {
            case "1": return "DES";
            case "3": return "AES";
            case "5": return "DESede";
            default: throw new ServiceException("1004", "Unknown encrytype: " + cipherType);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        return parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                values.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        return os.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Usage: AppServer PORT STORAGE_DIR [DYNAMIC_KEY [LATEST_VERSION PACKAGE_FILE [DESCRIPTION [MANDATORY]]]] */
    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : DEFAULT_KEY);
        if (args.length > 4) {
            server.setUpdate(args[3], new File(args[4]), args.length > 5 ? args[5] : "", args.length > 6 && Boolean.parseBoolean(args[6]));
        }
        System.out.println("AppServer on " + server.getUrl(ROUTER_PATH));
    }
}
