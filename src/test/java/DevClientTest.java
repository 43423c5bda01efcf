import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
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
  DevClient client;
  List menu;

  @Before
  public void startDevClient() {
    final MIDlet old = MIDletBridge.getCurrentMIDlet();
    new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DevClient"})).start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof DevClient && MIDletBridge.getCurrentMIDlet() != old
        && access() != null && access().getCurrent() != null);
    this.client = (DevClient) MIDletBridge.getCurrentMIDlet();
    this.menu = (List) current();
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

  /** Presses the command with this label that the current screen holds. */
  static void press(String label) {
    for (Object ui : access().getCurrentUI().getCommandsUI()) {
      if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
        access().commandAction(((CommandUI) ui).getCommand(), current());
        return;
      }
    }
    fail("no command " + label);
  }

  /** Chooses a menu entry and waits for the screen it shows. */
  Displayable choose(String entry) {
    for (int i = 0; i < this.menu.size(); i++) {
      if (this.menu.getString(i).equals(entry)) this.menu.setSelectedIndex(i, true);
    }
    access().commandAction(List.SELECT_COMMAND, this.menu);
    waitFor(() -> current() != this.menu);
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
    Form settings = (Form) choose("Settings");
    ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
    ((ChoiceGroup) settings.get(1)).setSelectedIndex(2, true);
    ((TextField) settings.get(2)).setString("alice");
    press("OK");
    waitFor(() -> current() == this.menu);
    assertLoaded(true, 2, "alice");

    settings = (Form) choose("Settings");
    assertEquals(0, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
    ((ChoiceGroup) settings.get(0)).setSelectedIndex(1, true);
    ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
    ((TextField) settings.get(2)).setString("bob");
    press("Back");
    waitFor(() -> current() == this.menu);
    assertLoaded(true, 2, "alice");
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
