/*
 * A background thread that opens the socket for its owner and stores the connection and its
 * streams in the owner's fields. It then runs the owner's ioLoop until the loop returns or throws.
 * Whichever way the loop ends, the streams are closed, a closing line is logged and the Send
 * command is removed from the chat form.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class ConnectionThread extends Thread
{
  private DevClient owner;

  public final void run()
  {
    try {
      try {
        this.owner.connection = (StreamConnection) Connector.open("socket://chat-server.example:6666");
        this.owner.chatLog.addMessage("Connected to server");
        this.owner.inputStream = this.owner.connection.openInputStream();
        this.owner.outputStream = this.owner.connection.openOutputStream();
      } catch (IOException e) {
        // No alert is shown once closeStreams has set closing. The alert's dismiss command reaches
        // the owner, which then ends the MIDlet.
        if (!this.owner.closing) {
          Alert alert;
          (alert = new Alert("Client", e.toString(), null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
          alert.setCommandListener(this.owner);
          DevClient.display.setCurrent(alert);
        }
      }

      this.owner.ioLoop();
      this.owner.closeStreams();
      this.owner.chatLog.addMessage("Connection closed");
      this.owner.form.removeCommand(this.owner.sendCommand);
    } catch (Exception e) {
      this.owner.closeStreams();
      this.owner.chatLog.addMessage("Connection closed");
      this.owner.form.removeCommand(this.owner.sendCommand);
    }
  }

  ConnectionThread(DevClient owner) { this.owner = owner; }
}
