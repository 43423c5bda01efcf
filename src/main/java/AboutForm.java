/*
 * A form that shows whatever text its creator appends and, when its OK command fires, puts the
 * list it was built with back on the shared display; the creator must add okCommand and register
 * the form as its listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class AboutForm extends Form
  implements CommandListener
{
  /**
   * Pressing it returns to previousList.
   */
  Command okCommand = new Command("OK", Command.OK, 1);
  private List previousList;

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.okCommand)
      DevClient.display.setCurrent(this.previousList);
  }

  public AboutForm(List previousList, String title)
  {
    super(title);

    this.previousList = previousList;
  }
}
