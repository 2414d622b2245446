// Stand-in for the hosted NORLEZA site, which can't be had here. It answers the page address with a
// plain page, and prints the JSON that each POST /api/push-campaigns/track brings, answering 200.
// Start: java stubs/com/norleza/site/SiteStandIn.java 8765
package com.norleza.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SiteStandIn {
  private final HttpServer server;
  private final List<String> tracked = new CopyOnWriteArrayList<>();

  private SiteStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", x -> answer(x, 200, "text/html; charset=utf-8",
        "<!doctype html><title>NORLEZA</title><p>NORLEZA site stand-in</p>"));
    server.createContext("/api/push-campaigns/track", this::track);
    server.start();
  }

  public static SiteStandIn start(int port) throws IOException {
    return new SiteStandIn(port);
  }

  /** The JSON bodies of the track POSTs received so far, in order. */
  public List<String> tracked() {
    return tracked;
  }

  public void stop() {
    server.stop(0);
  }

  private void track(HttpExchange x) throws IOException {
    if (!"POST".equals(x.getRequestMethod())) {
      answer(x, 405, "text/plain", "POST only");
      return;
    }
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    tracked.add(body);
    System.out.println("track " + body);
    answer(x, 200, "application/json", "{\"ok\":true}");
  }

  private static void answer(HttpExchange x, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    start(port);
    System.out.println("NORLEZA site stand-in on http://localhost:" + port);
  }
}
