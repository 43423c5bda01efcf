import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Connect form's jobs, pressed as the user presses them, with this test as the chat server on
 * 127.0.0.1:6666 (the pom maps the code's host name to this machine).
 */
public class ChatTest
{
  ServerSocket peer;
  Socket socket;
  BufferedReader in;
  DevClient client;
  Form form;

  @Before
  public void openConnectForm() throws IOException {
    this.peer = new ServerSocket();
    this.peer.setReuseAddress(true);
    this.peer.setSoTimeout(5000);
    this.peer.bind(new InetSocketAddress("127.0.0.1", 6666));
    this.client = DevClientTest.start();
    this.form = (Form) DevClientTest.choose("Connect");
  }

  @After
  public void closePeer() throws IOException {
    this.peer.close();
    if (this.socket != null) this.socket.close();
  }

  /** Types the line in the form's field and presses Send. */
  void send(String line) {
    ((TextField) this.form.get(1)).setString(line);
    DevClientTest.press("Send");
  }

  /** Logs in as alice; the peer accepts and returns the first line it reads. */
  String logIn() throws IOException {
    send("alice");
    this.socket = this.peer.accept();
    this.socket.setSoTimeout(5000);
    this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
    return this.in.readLine();
  }

  void receive(String text) throws IOException {
    OutputStream out = this.socket.getOutputStream();
    out.write(text.getBytes());
    out.flush();
  }

  /** A field of the form's ChatLog. */
  Object log(String name) {
    try {
      Field field = ChatLog.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(this.client.chatLog);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  String[] lines() {
    return (String[]) log("lines");
  }

  @Test
  public void logInSendsTheNameAndThePlatform() throws IOException {
    assertEquals(".nalice", logIn());
    assertTrue(this.in.readLine().startsWith("% has connected using DevClient 0.14/MT on a "));
    assertEquals("Send", ((TextField) this.form.get(1)).getLabel());
  }

  @Test
  public void chatSendsALineAndLogsTheLinesReceived() throws IOException {
    logIn();
    this.in.readLine();
    send("hello");
    assertEquals("hello", this.in.readLine());

    final String wide = "wrapped-wrapped-wrapped-wrapped-wrapped-wrapped-wrapped-wrapped";
    receive("plain\r\n>green\r\n\r\n<blue\r\n#red\r\n" + wide + "\r\n");
    DevClientTest.waitFor(() -> wide.equals(String.join("", Arrays.copyOfRange(lines(), 5, Math.max(5, (Integer) log("writeIndex"))))));
    assertArrayEquals(new String[] {"Connected to server", "plain", ">green", "<blue", "#red"},
        Arrays.copyOf(lines(), 5));
    assertArrayEquals(new byte[] {0, 0, 1, 2, 3}, Arrays.copyOf((byte[]) log("lineKinds"), 5));
    assertTrue((Integer) log("writeIndex") > 6);
    for (int i = 5; i < (Integer) log("writeIndex"); i++) {
      assertTrue(((Font) log("font")).stringWidth(lines()[i]) <= (Integer) log("wrapWidth"));
    }

    // Once the buffer is full, each new line takes the oldest one's place.
    final int size = lines().length;
    String more = "";
    for (int i = 0; i < size; i++) more += "n" + i + "\n";
    receive(more);
    DevClientTest.waitFor(() -> ("n" + (size - 1)).equals(lines()[((Integer) log("writeIndex") + size - 1) % size]));
    for (int i = 0; i < size; i++) assertEquals("n" + i, lines()[((Integer) log("writeIndex") + i) % size]);

    // A blank line is skipped, and a line that comes in two reads is logged whole.
    receive("  \r\nsplit ");
    try { Thread.sleep(500); } catch (InterruptedException e) { }
    receive("line\r\n");
    DevClientTest.waitFor(() -> "split line".equals(lines()[((Integer) log("writeIndex") + size - 1) % size]));
  }

  @Test
  public void theLogDrawsALineThatArrived() throws IOException {
    logIn();
    receive("hi\r\n");
    DevClientTest.waitFor(() -> lines()[1] != null);
    int width = this.client.chatLog.getMinContentWidth();
    int lineHeight = (Integer) log("lineHeight");
    Image image = Image.createImage(width, this.client.chatLog.getMinContentHeight());
    this.client.chatLog.paint(image.getGraphics(), width, image.getHeight());
    int[] band = new int[width * lineHeight];
    image.getRGB(band, 0, width, 0, 2 + lineHeight, width, lineHeight);
    boolean drawn = false;
    for (int pixel : band) drawn |= (pixel & 0xFFFFFF) != 0;
    assertTrue(drawn);
  }

  /**
   * ioLoop polls available(), which reports no end of the stream, so the client notices a closed
   * peer when its next write fails.
   */
  @Test
  public void peerClosingEndsTheConnection() throws IOException {
    logIn();
    this.socket.close();
    DevClientTest.waitFor(() -> {
      if (DevClientTest.command("Send") != null) send("anyone there?");
      return DevClientTest.command("Send") == null;
    });
    assertTrue(Arrays.asList(lines()).contains("Connection closed"));
  }

  @Test
  public void nothingListeningShowsAnError() throws IOException {
    this.peer.close();
    send("alice");
    DevClientTest.waitFor(() -> DevClientTest.current() instanceof Alert);
  }
}
