/*
 * Stand-in for the registration server, which can't be had. A small HTTP server on this
 * machine that reads the client's request with the project's own ObjectStreamer and always
 * refuses it: the reply is a KeyedValue with the request's handle holding
 * [null, message, Integer 0], which LicenceManager.requestKey shows and treats as "no key".
 * The client reaches it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT); no address in the app changes.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

public final class RegistrationStandIn {

  public static final String REFUSAL = "Registration refused by the stand-in server";

  /** The number of requests read so far. */
  public static volatile int requests;

  public static HttpServer start(int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", RegistrationStandIn::answer);
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange) throws java.io.IOException {
    byte[] body;
    int status = 200;
    try {
      DataInputStream dis = new DataInputStream(exchange.getRequestBody());
      ObjectStreamer in = new ObjectStreamer();
      in.setInput(dis);
      in.readObject(); // message type 8
      in.readObject(); // client version
      in.readObject(); // format 1
      if (dis.readUnsignedByte() != 0x88) {
        throw new java.io.IOException("no KeyedValue");
      }
      in.readLong();
      long handle = in.readLong();
      in.readObject(); // the scrambled fields
      requests++;
      Vector<Object> reply = new Vector<Object>();
      reply.addElement(null);
      reply.addElement(REFUSAL);
      reply.addElement(Integer.valueOf(0));
      ObjectStreamer out = new ObjectStreamer();
      out.setOutput(null);
      out.writeObject(new KeyedValue(handle, reply));
      body = out.toByteArray();
    } catch (Exception e) {
      status = 400;
      body = String.valueOf(e).getBytes("UTF-8");
    }
    exchange.sendResponseHeaders(status, body.length);
    OutputStream os = exchange.getResponseBody();
    os.write(body);
    os.close();
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    System.out.println("Registration stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
  }
}
