/*
 * A MIDlet that shows a main menu and runs one chat session. Choosing Connect builds a form
 * holding the chat log and a text field. The first Send starts a ConnectionThread and queues a
 * login message built from the field; later Sends queue the field's text. The connection thread
 * runs ioLoop, which polls the input stream, splits received bytes into lines for the chat log and
 * writes any queued bytes. commandAction and ioLoop share the queued bytes under lock; Exit, Quit
 * or a dismissed alert ends the MIDlet.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class DevClient extends MIDlet implements CommandListener
{
  /**
   * It is static so the other forms can switch screens; the constructor sets it.
   */
  public static Display display;
  Form form;
  private TextField inputField;
  /**
   * Set once closeStreams runs; ConnectionThread shows no error alert while it is set.
   */
  boolean closing;
  Command sendCommand = new Command("Send", Command.ITEM, 1);
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);
  InputStream inputStream;
  OutputStream outputStream;
  StreamConnection connection;
  /**
   * While this is false, Send starts a connection. ioLoop sets it true on entry and false on exit.
   */
  boolean connected;
  ChatLog chatLog;
  /**
   * Queued output: a pendingLength above 0 means pendingBytes is waiting to be written. Both
   * fields are read and written only while holding lock.
   */
  private int pendingLength;
  private byte[] pendingBytes;
  private Thread connectionThread;
  private List menuList;
  private Object lock = new Object();

  protected void startApp() {
    // empty
  }

  protected void pauseApp() {
    // empty
  }

  protected void destroyApp(boolean unconditional) {
    // empty
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == List.SELECT_COMMAND) {
      // Entries are matched by their text, so these strings must equal the ones appended in the
      // constructor.
      String string = this.menuList.getString(this.menuList.getSelectedIndex());
      if (string.equals("Connect")) {
        this.form = new Form("DevClient 0.14");
        int width = this.form.getWidth();
        int height = this.form.getHeight();
        // Max 255 chars. Before connecting, this field holds the user name.
        this.inputField = new TextField("Name:", "", 255, TextField.ANY);
        if (SettingsStore.userName != null) {
            this.inputField.setString(SettingsStore.userName);
        }
        // The chat log gets the form's height less the text field's minimum height.
        this.chatLog = new ChatLog(width, height - this.inputField.getMinimumHeight());
        this.form.append(this.chatLog);
        this.form.append(this.inputField);
        this.form.addCommand(this.exitCommand);
        this.form.addCommand(this.sendCommand);
        this.form.setCommandListener(this);
        display.setCurrent(this.form);
        this.connected = false;
      } else if (string.equals("Settings")) {
        new SettingsForm(this.menuList);
      } else if (string.equals("About DevClient")) {
        final AboutForm aboutForm;
        (aboutForm = new AboutForm(this.menuList, "About DevClient")).append(new StringItem(null, "DevClient is a Nakenchat client.\n\nIt is written by Alex Sample.\n\nSpecial thanks to Kim, Lee, and Pat for testing."));
        aboutForm.addCommand(aboutForm.okCommand);
        aboutForm.setCommandListener(aboutForm);
        display.setCurrent(aboutForm);
      } else if (string.equals("Quit")) {
        this.destroyApp(false);
        this.notifyDestroyed();
      }
    } else if (command == this.sendCommand) {
      if (!this.connected) {
        (this.connectionThread = new ConnectionThread(this)).start();
        this.chatLog.showLog = 1;
        String string = this.inputField.getString();
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append(".n" + string + "\n");
        stringBuffer.append("% has connected using DevClient 0.14/MT on a " + ((string = System.getProperty("microedition.platform")) == null ? "Unknown" : string) + ".\n");
        synchronized (this.lock)
          {
            // Encoded with the platform default charset.
            byte[] bytes = stringBuffer.toString().getBytes();
            this.pendingBytes = bytes;
            this.pendingLength = bytes.length;
          }
        // From here on, the same field holds outgoing messages.
        this.inputField.setLabel("Send");
      } else {
        // sending
        synchronized (this.lock)
          {
            byte[] bytes = (this.inputField.getString() + "\n").getBytes();
            this.pendingBytes = bytes;
            this.pendingLength = bytes.length;
          }
      }
      this.inputField.setString("");
    } else if (command == Alert.DISMISS_COMMAND || command == this.exitCommand) {
      this.destroyApp(false);
      this.notifyDestroyed();
    }
  }

  final void ioLoop() throws IOException
  {
    // Receive buffer; its 512 bytes also cap what one pass reads, kept bytes included.
    byte[] bytes = new byte[512];
    // Bytes after the last line break, kept at the start of bytes for the next read.
    int kept = 0;

    this.connected = true;
    boolean busy;
    int count;

    while (this.connected)
      {
        // Checking available() keeps read from blocking, so queued output is still written while
        // nothing arrives.
        if ((count = this.inputStream.available()) > 0)
          {
            int length;
            // Reads at most 512 bytes per pass, the kept bytes included.
            if ((length = this.inputStream.read(bytes, kept, Math.min(count, bytes.length - kept))) == -1) break;
            // length now counts the kept bytes at the front plus the newly read ones.
            length += kept;

            busy = true;

            int index = 0;
            int begin = 0;

            // split the received bytes into lines at CR or LF
            while (index < length)
              {
                // Each CR or LF ends a line, and begin < index skips the empty line between CR and
                // LF. For example, "hi\r\nyo" yields "hi", leaves begin at 4 and keeps the 2 bytes
                // of "yo" for the next pass.
                if (bytes[index] == 10 || bytes[index] == 13)
                  {
                    if (begin < index)
                      {
                        this.chatLog.addMessage(new String(bytes, begin, index - begin).trim());
                      }
                    begin = index + 1;
                  }
                index++;
              }
            // A full buffer without a line break is taken as one line.
            if (begin == 0 && length == bytes.length) this.chatLog.addMessage(new String(bytes, 0, begin = length).trim());
            // Moves the unfinished tail to the front of the buffer; kept holds its length.
            System.arraycopy(bytes, begin, bytes, 0, kept = length - begin);
          } else busy = false;

          synchronized (this.lock)
            {
              if (this.pendingLength > 0)
                {
                  // The write happens while holding lock, so commandAction cannot replace
                  // pendingBytes mid-write; resetting pendingLength to 0 marks the bytes as sent.
                  this.outputStream.write(this.pendingBytes, 0, this.pendingLength);
                  this.outputStream.flush();
                  this.pendingLength = 0;
                  
                  busy = true;
                }
            }

          // Sleeps 100 ms only when a pass neither read nor wrote anything.
          if (!busy) try { Thread.sleep(100L); } catch (InterruptedException e) {}
      }
    // A trailing line without a line break is shown when the loop ends.
    if (kept > 0) this.chatLog.addMessage(new String(bytes, 0, kept).trim());
    this.connected = false;
  }

  /**
   * Defaults are set first; load overwrites them when a saved record exists.
   */
  public DevClient() {
    SettingsStore.useScroll = false;
    SettingsStore.fontType = 0;
    SettingsStore.load();
    // An IMPLICIT list delivers List.SELECT_COMMAND to commandAction.
    this.menuList = new List("DevClient 0.14", List.IMPLICIT);
    this.menuList.append("Connect", null);
    this.menuList.append("Settings", null);
    this.menuList.append("About DevClient", null);
    this.menuList.append("Quit", null);
    this.menuList.setCommandListener(this);
    this.menuList.addCommand(this.exitCommand);
    display = Display.getDisplay(this);
    display.setCurrent(this.menuList);
  }

  public final void closeStreams() {
    try {
      // closing is set before anything is closed. Each part is closed only if it was opened, and
      // the first IOException skips the rest.
      this.closing = true;
      if (this.inputStream != null) this.inputStream.close();
      if (this.outputStream != null) this.outputStream.close();
      if (this.connection != null) this.connection.close();
    } catch (IOException ioException) {}
  }
}
