/*
 * Runs a JDK HttpServer on a free loopback port, with one handler for every path. serve maps a
 * path to a body and content type, and can replace them while the server runs. handle records each
 * request's headers and path before answering 404, 200 or 206.
 */
package com.telleto.vivid;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local HTTP origin on 127.0.0.1: serves bodies by path, honours "Range: bytes=N-", records requests. */
public class TestServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
  private final Map<String, String> types = new ConcurrentHashMap<>();
  /** Each request's headers, in order. */
  public final List<Headers> requests = new CopyOnWriteArrayList<>();
  /** Each request's path, in order. */
  public final List<String> paths = new CopyOnWriteArrayList<>();

  public TestServer() throws IOException {
    // Port 0 lets the system choose a free port, which url reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public TestServer serve(String path, String type, byte[] body) {
    types.put(path, type);
    bodies.put(path, body);
    return this;
  }

  public TestServer serve(String path, String type, String body) {
    return serve(path, type, body.getBytes(StandardCharsets.UTF_8));
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestHeaders());
    paths.add(path);
    byte[] body = bodies.get(path);
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    int status = 200;
    String range = exchange.getRequestHeaders().getFirst("Range");
    // Only the open-ended form bytes=N- is honoured; any other Range gets the whole body with 200.
    // For bytes=2- on ten bytes, from is 2 and eight bytes go back.
    if (range != null && range.matches("bytes=\\d+-")) {
      int from = Integer.parseInt(range.substring(6, range.length() - 1));
      body = java.util.Arrays.copyOfRange(body, from, body.length);
      status = 206;
    }
    exchange.getResponseHeaders().set("Content-Type", types.get(path));
    // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
    // length.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    // Stops at once; connections to the port are refused afterwards, which tests use to get an
    // unreachable origin.
    server.stop(0);
  }
}
