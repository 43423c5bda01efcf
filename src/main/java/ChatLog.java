/*
 * A custom form item that keeps chat text as a fixed ring of wrapped lines and paints it, or
 * paints a centred welcome screen while showLog is 0. addMessage picks a colour kind from the
 * first character, wraps the text to the item width minus a margin, and hands each piece to
 * addLine. Once the ring is full, addLine overwrites the oldest slot. The item's size, and so the
 * number of lines the ring holds, is fixed at construction from the settings in SettingsStore.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatLog extends CustomItem
{
  /**
   * 0 paints the welcome screen and 1 paints the log; DevClient sets it to 1 when the first Send
   * starts connecting.
   */
  int showLog = 0;
  private int width;
  private int height;
  private int wrapWidth;
  private int maxLines;
  /**
   * This is the next slot to write; once every slot has been filled, it is also the slot of the
   * oldest line.
   */
  private int writeIndex;
  private String[] lines;
  private byte[] lineKinds;
  private int lineHeight;
  private Font font;

  private final void drawCentered(Graphics graphics, String string, int y)
  {
    graphics.drawString(string, this.width / 2 - this.font.stringWidth(string) / 2, y, 0);
  }

  private final void addLine(String inputLine, byte kind)
  {
    String newLine;
    // Blank or whitespace-only pieces are dropped and take no slot.
    if ((newLine = inputLine.trim()).length() == 0) return;

    lineKinds[this.writeIndex] = kind;
    this.lines[this.writeIndex++] = newLine;
    
    
    // Wraps to slot 0, so the next write overwrites the oldest line.
    if (this.writeIndex >= this.maxLines)
      this.writeIndex = 0;

    this.repaint();
  }

  public final void addMessage(String message)
  {
    // the first character selects the colour of the message
    byte kind;
    if (message.length() == 0) return;
    if (message.charAt(0) == '>') kind = 1;
    else if (message.charAt(0) == '<') kind = 2;
      else if (message.charAt(0) == '#') kind = 3;
        else
          kind = 0;
    int stringIndex;
    do
      {
        // Text narrower than wrapWidth is added whole, which ends the loop.
        if (this.font.stringWidth(message) < this.wrapWidth)
          {
            this.addLine(message, kind);
            break;
          }

        // The loop stops at the first prefix wider than wrapWidth, and the step back keeps the
        // piece within it. With wrapWidth 100 and 12- and 13-character prefixes of 96 and 104
        // pixels, it stops at 13 and 12 characters are taken.
        for (stringIndex = 0; stringIndex < message.length() &&
             font.substringWidth(message, 0, stringIndex) <= this.wrapWidth; stringIndex++);

        // The guard keeps at least one character per piece, so the loop still advances when a
        // single character is wider than wrapWidth.
        if (stringIndex > 1) stringIndex--;

        // The remainder is trimmed before the next pass, so leading spaces are not carried onto
        // the next line.
        this.addLine(message.substring(0, stringIndex), kind);
      } while ((message = message.substring(stringIndex).trim()).length() != 0);
  }

  protected final int getMinContentWidth() {
    return this.width;
  }

  protected final int getMinContentHeight() {
    return this.height;
  }

  protected final int getPrefContentWidth(int height) {
    return this.width;
  }

  protected final int getPrefContentHeight(int width) {
    return this.height;
  }

  /**
   * Draws with the size fixed at construction, not with the width and height passed in.
   */
  public final void paint(Graphics graphics, int width, int height)
  {
    int stringY;
    int stringIndex;
    graphics.setFont(this.font);
    if (this.showLog == 1)
      {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(255, 255, 255);
        stringY = 2;

        // The oldest line is at writeIndex once the buffer has wrapped, at 0 before.
        if (this.lines[stringIndex = this.writeIndex] == null)
          {
            stringIndex = 0;
          }

        // walk the ring buffer from the oldest line
        for (int count = 0; this.lines[stringIndex] != null; )
          {
            // Kinds 1, 2 and 3 from addMessage are drawn green, blue and red, and kind 0 white.
            if (this.lineKinds[stringIndex] == 0) graphics.setColor(255, 255, 255);
            else if (this.lineKinds[stringIndex] == 1) graphics.setColor(100, 255, 100);
            else if (this.lineKinds[stringIndex] == 2) graphics.setColor(0, 160, 255);
            else if (this.lineKinds[stringIndex] == 3) graphics.setColor(255, 100, 100);

            graphics.drawString(this.lines[stringIndex], 2, stringY, 0);
            stringY += this.lineHeight;
            stringIndex++;
            count++;

            // When every slot is full the null check never ends the walk, so count stops it after
            // maxLines lines.
            if (stringIndex >= this.maxLines) stringIndex = 0;
            if (count >= this.maxLines) break;
          }
      } else
      {
        graphics.setColor(15, 0, 20);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(255, 255, 255);
        // Draws three centred lines, 20 pixels apart, starting 60 pixels above the bottom.
        stringY = this.height - 60;
        this.drawCentered(graphics, "www.chat-site.example", stringY);
        stringY += 20;
        this.drawCentered(graphics, "Naken Chat", stringY);
        stringY += 20;
        this.drawCentered(graphics, "Enter username", stringY);
      }
  }

  public ChatLog(int width, int height)
  {
    super("");

    this.showLog = 0;
    this.width = width;
    if (SettingsStore.useScroll) {
      // With scrolling on, the item is twice the given height, which doubles maxLines.
      this.height = height << 1;
    } else {
      this.height = height;
    }
    // Leaves a 2-pixel margin on each side, matching the x of 2 used when drawing lines.
    this.wrapWidth = this.width - 4;

    Image.createImage(this.width, this.height);

    // fontType must be 0, 1 or 2; no other value sets a font.
    if (SettingsStore.fontType == 0) {
      this.font = Font.getDefaultFont();
    } else if (SettingsStore.fontType == 1) {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    } else if (SettingsStore.fontType == 2) {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    this.lineHeight = this.font.getHeight() + 2;
    // For example, a height of 200 with a 14-pixel font gives lineHeight 16 and 12 slots; the
    // leftover 8 pixels stay empty.
    this.maxLines = this.height / this.lineHeight;
    this.lines = new String[this.maxLines];
    this.lineKinds = new byte[this.maxLines];

    this.repaint();
  }
}
