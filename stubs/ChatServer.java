/*
 * A stand-in for the chat server that DevClient talks to, which can't be had here; written from
 * what the client sends and reads. Start it with: java stubs/ChatServer.java
 * It listens on 127.0.0.1 port 6666 and reads lines ended by CR, LF or both from every client.
 * A line ".n<name>" names its client; every other line goes to every connected client, the
 * sender too, led by the sender's name.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class ChatServer
{
  private static final List<Writer> clients = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(6666, 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("Chat server listening on 127.0.0.1:6666");
    while (true) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  private static void serve(Socket socket) {
    String name = "anonymous";
    try (socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
      Writer out = new OutputStreamWriter(socket.getOutputStream(), ISO_8859_1);
      synchronized (clients) { clients.add(out); }
      try {
        for (String line; (line = in.readLine()) != null; ) {
          if (line.startsWith(".n")) name = line.substring(2);
          else broadcast(name + ": " + line);
        }
      } finally {
        synchronized (clients) { clients.remove(out); }
      }
    } catch (IOException e) {
      System.out.println(socket + ": " + e);
    }
  }

  private static void broadcast(String line) {
    synchronized (clients) {
      for (Writer client : clients) {
        try {
          client.write(line + "\r\n");
          client.flush();
        } catch (IOException e) { }
      }
    }
  }
}
