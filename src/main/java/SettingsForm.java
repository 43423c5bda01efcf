/*
 * A form that edits the three settings held in SettingsStore: scrolling, font type and user name.
 * The constructor fills the controls from the current values and makes itself the current screen.
 * OK copies the controls back into SettingsStore, rewrites the record store as one record in the
 * layout SettingsStore.load reads, and returns to the previous screen. Back returns without
 * changing anything.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class SettingsForm extends Form implements CommandListener
{
  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private static final Command backCommand = new Command("Back", Command.BACK, 99);
  private ChoiceGroup scrollChoice = new ChoiceGroup("Use Scroll", Choice.EXCLUSIVE);
  private ChoiceGroup fontChoice = new ChoiceGroup("Font Type", Choice.EXCLUSIVE);
  /**
   * Holds at most 32 characters, while the chat form's name field allows 255.
   */
  private TextField nameField = new TextField("Name", "", 32, TextField.ANY);
  private List previousScreen;

  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      // The choice index becomes fontType directly: 0 Default, 1 Medium, 2 Small, in the order
      // ChatLog reads it.
      SettingsStore.fontType = this.fontChoice.getSelectedIndex();
      // Index 0 is the Yes entry.
      if (this.scrollChoice.getSelectedIndex() == 0) { SettingsStore.useScroll = true; }
      else { SettingsStore.useScroll = false; }

      SettingsStore.userName = this.nameField.getString();

      try {
          // Deleting the store first leaves exactly one record after addRecord. The exception
          // raised when no store exists yet is ignored.
          try { RecordStore.deleteRecordStore("DevClient14"); } catch (Exception e) { }
          RecordStore recordStore = RecordStore.openRecordStore("DevClient14", true);
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
          try {
              // Record layout: a boolean useScroll, an int fontType, an int name byte length, then
              // the name bytes in the default charset.
              byte[] nameBytes = SettingsStore.userName.getBytes();
              outputStream.writeBoolean(SettingsStore.useScroll);
              outputStream.writeInt(SettingsStore.fontType);
              outputStream.writeInt(nameBytes.length);
              outputStream.write(nameBytes);
              outputStream.close();
              byte[] data = byteArrayOutputStream.toByteArray();

              recordStore.addRecord(data, 0, data.length);
          } catch (IOException e) { } finally { recordStore.closeRecordStore(); }
      } catch (Exception e) {
          // The settings stay in effect until the MIDlet ends, but the store does not hold them.
          DevClient.display.setCurrent(new Alert("Settings", e.toString(), null, AlertType.ERROR), this.previousScreen);
          return;
      }
      DevClient.display.setCurrent(this.previousScreen);
    } else if (command == backCommand) {
      DevClient.display.setCurrent(this.previousScreen);
    }
  }

  public SettingsForm(List previousScreen)
  {
    super("Settings");

    scrollChoice.append("Yes", null);
    scrollChoice.append("No", null);
    // Index 0 means Yes, matching commandAction.
    if (SettingsStore.useScroll) scrollChoice.setSelectedIndex(0, true);
    else scrollChoice.setSelectedIndex(1, true);
    this.append(scrollChoice);

    fontChoice.append("Default", null);
    fontChoice.append("Medium", null);
    fontChoice.append("Small", null);
    // fontType must be 0, 1 or 2 to name one of the three entries.
    fontChoice.setSelectedIndex(SettingsStore.fontType, true);
    this.append(fontChoice);

    this.append(nameField);
    if (SettingsStore.userName != null) nameField.setString(SettingsStore.userName);

    this.addCommand(okCommand);
    this.addCommand(backCommand);
    this.setCommandListener(this);

    this.previousScreen = previousScreen;

    // Shows itself at once, so callers only need to construct it.
    DevClient.display.setCurrent(this);
  }
}
