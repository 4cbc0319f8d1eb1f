/*
 * Stand-in for the shop server: GET /<name> serves the folder's file; POST /common_h5/upload_file
 * stores the field upload_file there and answers {"code":0,"data":"<its URL>"}, or a non-zero code
 * without a cookie (the login check). Start: java stubs/ShopServer.java <port> <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class ShopServer {

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (file.getPath().endsWith("/common_h5/upload_file")) {
                bytes = upload(exchange, folder).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(bytes.length == 0 ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String upload(HttpExchange exchange, File folder) throws IOException {
        // ISO-8859-1 keeps each byte as one char, and back.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!exchange.getRequestHeaders().containsKey("Cookie")) {
            return "{\"code\":401,\"msg\":\"not logged in\"}";
        }
        String boundary = "\r\n--" + exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
        int part = body.indexOf("name=\"upload_file\"");
        int start = body.indexOf("\r\n\r\n", part) + 4;
        String name = UUID.randomUUID().toString();
        Files.write(new File(folder, name).toPath(), body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
        return "{\"code\":0,\"data\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + name + "\"}";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
