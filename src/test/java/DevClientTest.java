import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * The menu's jobs, each on a DevClient that MicroEmulator starts headless, pressed as the user
 * presses them.
 */
public class DevClientTest
{
  List menu;

  @Before
  public void startDevClient() {
    start();
    this.menu = (List) current();
  }

  /** Starts a fresh DevClient as MicroEmulator does and waits for its menu. */
  static DevClient start() {
    final MIDlet old = MIDletBridge.getCurrentMIDlet();
    new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DevClient"})).start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof DevClient && MIDletBridge.getCurrentMIDlet() != old
        && access() != null && access().getCurrent() != null);
    return (DevClient) MIDletBridge.getCurrentMIDlet();
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    return access().getCurrent();
  }

  static void waitFor(BooleanSupplier condition) {
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); ) {
      if (System.currentTimeMillis() > end) fail("timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { }
    }
  }

  /** The command with this label that the current screen holds, or null. */
  static Command command(String label) {
    for (Object ui : access().getCurrentUI().getCommandsUI()) {
      if (((CommandUI) ui).getCommand().getLabel().equals(label)) return ((CommandUI) ui).getCommand();
    }
    return null;
  }

  /** Presses the command with this label that the current screen holds. */
  static void press(String label) {
    assertNotNull(label, command(label));
    access().commandAction(command(label), current());
  }

  /** Chooses an entry of the menu on screen and waits for the screen it shows. */
  static Displayable choose(String entry) {
    final List menu = (List) current();
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getString(i).equals(entry)) menu.setSelectedIndex(i, true);
    }
    access().commandAction(List.SELECT_COMMAND, menu);
    waitFor(() -> current() != menu);
    return current();
  }

  @Test
  public void startShowsTheMenu() {
    assertEquals("DevClient 0.14", this.menu.getTitle());
    assertEquals(4, this.menu.size());
    String[] entries = {"Connect", "Settings", "About DevClient", "Quit"};
    for (int i = 0; i < entries.length; i++) assertEquals(entries[i], this.menu.getString(i));
  }

  @Test
  public void settingsOkStoresThemAndBackKeepsThem() {
    editSettings(0, 2, "alice", "OK");
    assertLoaded(true, 2, "alice");
    editSettings(1, 1, "bob", "Back");
    assertLoaded(true, 2, "alice");
  }

  /** Chooses Use Scroll, Font Type and Name on Settings, presses the command and waits for the menu. */
  void editSettings(int useScroll, int fontType, String userName, String command) {
    Form settings = (Form) choose("Settings");
    ((ChoiceGroup) settings.get(0)).setSelectedIndex(useScroll, true);
    ((ChoiceGroup) settings.get(1)).setSelectedIndex(fontType, true);
    ((TextField) settings.get(2)).setString(userName);
    press(command);
    waitFor(() -> current() == this.menu);
  }

  /** Sets the defaults and loads, as DevClient's constructor does. */
  static void assertLoaded(boolean useScroll, int fontType, String userName) {
    SettingsStore.useScroll = false;
    SettingsStore.fontType = 0;
    SettingsStore.userName = null;
    SettingsStore.load();
    assertEquals(useScroll, SettingsStore.useScroll);
    assertEquals(fontType, SettingsStore.fontType);
    assertEquals(userName, SettingsStore.userName);
  }

  @Test
  public void aboutShowsTheTextAndOkReturns() {
    Form about = (Form) choose("About DevClient");
    assertEquals("About DevClient", about.getTitle());
    assertTrue(((StringItem) about.get(0)).getText().startsWith("DevClient is a Nakenchat client."));
    press("OK");
    waitFor(() -> current() == this.menu);
  }

  @Test
  public void quitEndsTheMIDlet() {
    choose("Quit");
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }
}
