import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

/**
 * Draws the terminal's screen buffer and handles menu, toolbar, popup and mouse events for the
 * owning tn3270.
 */
final class ScreenPanel
    extends JPanel
    implements ActionListener, MouseListener, MouseMotionListener {

  private tn3270 terminal;

  /**
   * Creates a new ScreenPanel
   * @param pHost tn3270 object that owns this panel
   */
  ScreenPanel(tn3270 pHost) {
    super();
    terminal = pHost;
    setBackground(Color.black);
    // Enable mouse events for the client window
    addMouseListener(this);
    addMouseMotionListener(this);

  }

  /**
   * The panel can always take the focus
   * @return boolean always true
   */
  @Override
  public final boolean isFocusable() {
    return true;
  }

  /**
   * Paints the window by delegating to paintComponent
   * @param g Graphics
   */
  @Override
  public final void paint(Graphics g) {
    // Only paintComponent runs, so the border and child painting of JComponent.paint are skipped.
    paintComponent(g);
  }

  /**
   * re-paints the window and adjusts components, fonts within the JFrame
   * @param graphics Graphics
   */
  @Override
  public final void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    // The panel size is recorded before the null check, so it is updated even when nothing is
    // drawn.
    terminal.preferredSize = getSize();

    if (graphics == null || terminal.buffer == null) {
      // Can't draw unitilised screen
      // just return
      if (tn3270.DEBUG) {
        System.out.println("Strange Paint event");
      }
      return;
    }

    terminal.layoutReady = true;
    // Flag every row so that paintScreen redraws the whole screen on a component paint.
    for (int i = 1; i <= terminal.buffer.rows; i++) {
      terminal.buffer.dirty[i] = true;
    }
    terminal.repaintPending = false;
    paintScreen(graphics);

    return;

  } // end of paintComponent()

  /**
   * Draws every changed row of the screen, the cursor row and the row
   * that held the cursor during the previous paint
   * @param graphics Graphics -main graphics for painting the window
   */
  private synchronized void paintScreen(Graphics graphics) {

    // Cells are indexed from 1 to bufferSize, so the array has one extra slot and chars[0] is never
    // drawn.
    char chars[] = new char[terminal.buffer.cols + 1];
    int start;
    int attributes;
    Color cbg;
    Color fcolor;
    int newrow[];

    // The cursor is shown only when ScreenBuffer2 reports it is available, focused is set and
    // the session is connected.
    boolean show_cursor = ScreenBuffer2.isReady();
    if (terminal.focused == false || terminal.connected == false) {
      show_cursor = false;
    }

    // lastWidth and lastHeight hold the width and height from the last resize. When they differ,
    // the screen is redrawn, the font size is recomputed and the new size is stored.
    if (terminal.lastWidth != terminal.preferredSize.width
        || terminal.lastHeight != terminal.preferredSize.height) {

      terminal.invalidateScreen();

      terminal.computeFontSize();

      terminal.lastWidth = terminal.preferredSize.width;
      terminal.lastHeight = terminal.preferredSize.height;
      if (terminal.contentPanel != null) {
        terminal.contentPanel.revalidate();
      }
    }

    // Text starts half a character past the padding and half a line down. For example, padding 10
    // and charWidth 8 give boffx 14.
    int boffx = terminal.screenPadding + terminal.charWidth / 2;
    int boffy = terminal.lineHeight / 2;

    // The whole background and the padding border are cleared only when paintComponent has just
    // set layoutReady. The flag is reset so that only one paint does this.
    if (terminal.layoutReady) {

      terminal.layoutReady = false;

      graphics.setColor(terminal.bgColor);
      graphics.fillRect(0, 0, terminal.preferredSize.width,
                        terminal.preferredSize.height);

      graphics.setColor(terminal.borderColor);
      graphics.fillRect(0, 0, terminal.screenPadding,
                        terminal.preferredSize.height);

    } // if(layoutReady)

    int cursor_row = terminal.screen.getRow();
    int cursor_col = terminal.screen.getColumn();

    graphics.setFont(terminal.font);
    // Only rows flagged in dirty, the row that held the cursor at the last paint
    // (lastCursorRow) and the current cursor row are drawn, so the old cursor cell gets erased
    // without repainting every row.
    for (int row = 1; row <= terminal.buffer.rows; row++) {
      if (terminal.buffer.dirty[row] == false
          && terminal.lastCursorRow != row && cursor_row != row) {
        continue;
      }
      terminal.buffer.dirty[row] = false;
      newrow = terminal.buffer.getRow(row);
      if (row == cursor_row) {
        // mark the cursor position for this paint
        newrow[cursor_col] |= 0x10000000;
      }
      for (int j = 1; j <= terminal.buffer.cols; j++) {
        chars[j] = (char) (newrow[j] & 0xFF);
        if (chars[j] == (char) 0x80) {
          chars[j] = (char) 0x20ac; // map 0x80 to the euro sign
        }

      }
      start = 1;
      while (start <= terminal.buffer.cols) {
        // The low 8 bits hold the character and every higher bit is an attribute; consecutive
        // cells with identical attributes are drawn as one run.
        attributes = (newrow[start] & ~0xFF);
        // end counts the cells in the run. For example, if cells 1 to 3 share attributes, end is
        // 3, drawChars draws chars[1..3], and the next run starts at cell 4.
        int end = 1;
        for (int j = start + 1;
             j < terminal.buffer.cols && attributes == (newrow[j] & ~0xFF);
             j++) {
          end++;
        }
        // Bits 20 to 22 select the text color: 0x100000 blue, 0x200000 red, 0x300000 pink,
        // 0x400000 green, 0x500000 turquoise, 0x600000 yellow. Any other value gives white.
        switch (attributes & 0x700000) {
          case 0x100000:
            fcolor = terminal.blueColor;
            break;
          case 0x600000:
            fcolor = terminal.yellowColor;
            break;
          case 0x300000:
            fcolor = terminal.pinkColor;
            break;
          case 0x400000:
            fcolor = terminal.greenColor;
            break;
          case 0x500000:
            fcolor = terminal.turquoiseColor;
            break;
          case 0x200000:
            fcolor = terminal.redColor;
            break;
          default:
            fcolor = terminal.whiteColor;
            break;
        }
        // Clear the background of the run
        graphics.setColor(terminal.bgColor);
        // Text is drawn at the baseline, row * lineHeight + boffy, so the cell box starts
        // maxAscent above it.
        graphics.fillRect( (start - 1) * terminal.charWidth + boffx,
                          row * terminal.lineHeight + boffy - terminal.maxAscent,
                          end * terminal.charWidth, terminal.lineHeight);
        cbg = terminal.bgColor;
        // reverse video swaps foreground and background
        if ((attributes & 0x40000) == 0x40000) {
          cbg = fcolor;
          fcolor = terminal.bgColor;
        }

        // inputLocked is only ever set here, never cleared. With blinkHidden on, the text takes the
        // background color and is not visible.
        if ((attributes & 0x20000) == 0x20000) {
          terminal.inputLocked = true;
        }
        if ((attributes & 0x20000) == 0x20000 && terminal.blinkHidden) {
          fcolor = cbg;
        }

        // Draw any selection area
        if ((attributes & 0x4000000) == 0x4000000) {
          graphics.setColor(terminal.selectColor);
        }
        else {
          graphics.setColor(cbg);
        }
        graphics.fillRect( (start - 1) * terminal.charWidth + boffx,
                          row * terminal.lineHeight + boffy - terminal.maxAscent,
                          end * terminal.charWidth, terminal.lineHeight);

        // Hotspot cells are drawn gray with black text. The cursor cell is left out, so the cursor
        // color stays visible there.
        if (terminal.hotspotsEnabled) {
          // Highlight hotspot cells that do not hold the cursor
          if ((attributes & 0x8000000) == 0x8000000
              && (attributes & 0x10000000) != 0x10000000) {
            graphics.setColor(terminal.grayColor);
            graphics.fillRect( (start - 1) * terminal.charWidth + boffx,
                              row * terminal.lineHeight + boffy - terminal.maxAscent,
                              end * terminal.charWidth, terminal.fontLineSpacing);
            fcolor = Color.black;
          }
        }

        // The cursor is filled only when show_cursor is true. It still has its own run when
        // hidden.
        if ((attributes & 0x10000000) == 0x10000000 && show_cursor) {
          // fill it with Cursor color
          graphics.setColor(terminal.cursorColor);
          graphics.fillRect( (start - 1) * terminal.charWidth + boffx,
                            row * terminal.lineHeight + boffy - terminal.maxAscent,
                            end * terminal.charWidth, terminal.fontLineSpacing);
        } // cursor attribute

        graphics.setColor(fcolor);

        graphics.drawChars(chars, start, end,
                           (start - 1) * terminal.charWidth + boffx,
                           row * terminal.lineHeight + boffy);
        // Underline is drawn on the baseline. It runs to the last pixel of the run.
        if ((attributes & 0x80000) == 0x80000) {
          graphics.drawLine( (start - 1) * terminal.charWidth + boffx,
                            row * terminal.lineHeight + boffy,
                            (start + end - 1) * terminal.charWidth + boffx - 1,
                            row * terminal.lineHeight + boffy);
        }

        start = start + end;
      }
      if (row == cursor_row) {
        // Clear the cursor bit once the row is drawn, so the mark applies only to this paint.
        newrow[cursor_col] &= ~0x10000000;
      }
    } // all rows

    // Remember this paint's cursor row, so the next paint redraws it and clears the cursor mark
    // left there.
    terminal.lastCursorRow = cursor_row;

  } // End of paintScreen Function

  /**
   * Handles all menubar, toolbar and popup menu events and performs desired action.
   * @param evt the action event
   */
  @Override
  public final void actionPerformed(ActionEvent evt) {

    /**
     * handle all menubar and toolaar events here
     */
    String event_string = evt.getActionCommand();
    if (tn3270.DEBUG) {
      System.out.println("actionPerformed " + event_string);
    }

    if (event_string.equals("Keyboard layout")) {
      // Show Keyboard mapping
      Container parent = getParent();
      // Walk up to the enclosing Frame so the dialog has an owner.
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      // Any failure building or showing the dialog is ignored; focus returns to the terminal
      // either way.
      try {
        String str = "<body bgcolor=#F0F0F0><center><table>" +
            "<tr><td><b>PC Key</b></td><td><b>3270 function</b></td></tr>" +
            terminal.keyTableText + "</tabel></center>";

        KeyboardLayoutDialog kld = new KeyboardLayoutDialog(frame, str);
        kld.setVisible(true);

      }
      catch (Exception e) {}
      terminal.requestFocusInWindow();
      return;
    } // keyboard table
    // Show the help dialog
    if (event_string.equals("Help")) {
      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      try {
        URL url = getClass().getResource("user.htm");
        HelpDialog helpDialog = new HelpDialog(frame, url);
        helpDialog.setVisible(true);
      }
      catch (Exception e) {
        if (tn3270.DEBUG) {
          System.out.println("user.htm url failed" + e);
        }
      }
      terminal.requestFocusInWindow();
      return;
    } // help
    if (event_string.equals("Toolbar f1 - f12")) {
      if (terminal.showF1F12 == true) {
        terminal.showF1F12 = false;
      }
      else {
        terminal.showF1F12 = true;
      }
      // Rebuild the toolbar with the current Shift and Ctrl state. The toggles do not return, so
      // they fall through to the final repaint.
      terminal.updatePfKeys(terminal.shiftDown, terminal.ctrlDown);
    }
    if (event_string.equals("Toolbar f13 - f24")) {
      if (terminal.showF13F24 == true) {
        terminal.showF13F24 = false;
      }
      else {
        terminal.showF13F24 = true;
      }
      terminal.updatePfKeys(terminal.shiftDown, terminal.ctrlDown);
    }

    if (event_string.equals("Toolbar extra keys")) {
      if (terminal.showExtra == true) {
        terminal.showExtra = false;
      }
      else {
        terminal.showExtra = true;
      }
      terminal.updatePfKeys(terminal.shiftDown, terminal.ctrlDown);
    }

    if (event_string.equals("Beep")) {
      if (terminal.beepEnabled) {
        terminal.beepEnabled = false;
      }
      else {
        terminal.beepEnabled = true;
      }
    }

    if (event_string.equals("Numeric check")) {
      if (terminal.numericMode) {
        terminal.numericMode = false;
      }
      else {
        terminal.numericMode = true;
      }
    }

    // HELP ->About
    if (event_string.equals("About")) {
      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      AboutDialog ad = new AboutDialog(frame, terminal.licenseText,
                                       terminal.demoMode,
                                       terminal.licenseInvalid);
      ad.setVisible(true);
      terminal.requestFocusInWindow();
      return;
    } // help->about

    // Settings ----------------------------------------------
    if (event_string.equals("Background color")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      // A null result means the chooser was cancelled and the old color is kept. The screen is
      // invalidated in both cases.
      Color color = JColorChooser.showDialog(frame,
                                             "Choose a Background color",
                                             terminal.bgColor);
      if (color != null) {
        terminal.bgColor = color;
      }
      terminal.invalidateScreen();
      return;
    }

    // Font colors
    if (event_string.equals("Text blue")) {
      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the blue color",
                                             terminal.blueColor);
      if (color != null) {
        terminal.blueColor = color;
      }
      terminal.invalidateScreen();
      return;
    }

    if (event_string.equals("Text green")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the green color",
                                             terminal.greenColor);
      if (color != null) {
        terminal.greenColor = color;
      }
      terminal.invalidateScreen();
      return;
    }
    if (event_string.equals("Text red")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the red color",
                                             terminal.redColor);
      if (color != null) {
        terminal.redColor = color;
      }
      terminal.invalidateScreen();
      return;
    }
    if (event_string.equals("Color select")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the select color",
                                             terminal.selectColor);
      if (color != null) {
        terminal.selectColor = color;
      }
      terminal.invalidateScreen();
      return;
    }
    if (event_string.equals("Text pink")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the pink color",
                                             terminal.pinkColor);
      if (color != null) {
        terminal.pinkColor = color;
      }
      terminal.invalidateScreen();
      return;
    }
    if (event_string.equals("Text white")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the white color",
                                             terminal.whiteColor);
      if (color != null) {
        terminal.whiteColor = color;
      }
      terminal.invalidateScreen();
      return;
    }
    if (event_string.equals("Text yellow")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the yellow color",
                                             terminal.yellowColor);
      if (color != null) {
        terminal.yellowColor = color;
      }
      terminal.invalidateScreen();
      return;
    }
    if (event_string.equals("Text turquoise")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the turquoise color",
          terminal.turquoiseColor);
      if (color != null) {
        terminal.turquoiseColor = color;
      }
      terminal.invalidateScreen();
      return;
    }

    // Cursor
    if (event_string.equals("Cursor color")) {

      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      Color color = JColorChooser.showDialog(frame, "Choose the cursor color",
                                             terminal.cursorColor);
      if (color != null) {
        terminal.cursorColor = color;
      }
      terminal.invalidateScreen();
      return;
    }

    // Changing font
    if (event_string.equals("Font")) {

      FontDialog fontd = new FontDialog(terminal.fontName, terminal.fontStyle);
      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      int return_val = fontd.showDialog(frame);
      // Only a return of 0 applies the dialog's font name and style. Font size is recomputed and
      // the screen invalidated even on cancel.
      if (return_val == 0) {
        String font_name = fontd.getFontName();
        if (font_name != null) {
          terminal.fontName = font_name;
        }

        fontd.apply();
        int font_style = fontd.getStyle();
        // Styles other than these four leave fontStyle unchanged. Font.BOLD + Font.ITALIC is 3.
        switch (font_style) {
          case Font.PLAIN:
            terminal.fontStyle = "Plain";
            break;
          case Font.BOLD:
            terminal.fontStyle = "Bold";
            break;
          case Font.ITALIC:
            terminal.fontStyle = "Italic";
            break;
          case Font.BOLD + Font.ITALIC:
            terminal.fontStyle = "Bold Italic";
            break;
        }

        if (tn3270.DEBUG) {
          System.out.println("Selected Font : " + terminal.fontName + " " +
                             terminal.fontStyle);
        }
      } // if returned ok
      terminal.computeFontSize();
      terminal.invalidateScreen();
      return;
    } // change font
    // Popup menu events
    if (event_string.equals("Copy")) {
      terminal.copySelection();
      terminal.requestFocusInWindow();
      return;
    }
    if (event_string.equals("Paste")) {
      terminal.pasteClipboard();
      terminal.requestFocusInWindow();
      return;
    }
    if (event_string.equals("Select All")) {
      terminal.selectAll();
      terminal.requestFocusInWindow();
      return;
    }

    // Session->Disconnect
    if (event_string.equals("Disconnect")) {
      // closing is set before disconnecting. connected ends false even if disconnect throws
      // IOException.
      terminal.closing = true;
      try {
        terminal.connection.disconnect();
        terminal.connected = false;
      }
      catch (IOException ioe) {}
      terminal.connected = false;
      terminal.requestFocusInWindow();
      return;
    }

    // Session->connect
    if (event_string.equals("Connect")) {
      // With noDialog set, the stored host and port are used and the method returns without
      // repainting.
      if (terminal.noDialog) {
        terminal.connect(terminal.hostName, terminal.portNumber);
        return;
      }
      Container parent = getParent();
      while (! (parent instanceof Frame)) {
        parent = parent.getParent();
      }
      Frame frame = (Frame)parent;
      ConnectDialog cdialog = new ConnectDialog(frame,
                                                terminal.hostName,
                                                terminal.portNumber,
                                                terminal.luName,
                                                terminal.tn3270eMode,
                                                terminal.wide32x80,
                                                terminal.sslEnabled,
                                                terminal.ebcdicCodePage,
                                                terminal.smallConnectDialog);
      cdialog.setVisible(true);
      if (cdialog.isOk() == false) {
        if (tn3270.DEBUG) {
          System.out.println("User cancelled connect");
        }
        terminal.requestFocusInWindow();
      }
      else {
        terminal.requestFocusInWindow();
        // Dialog choices are stored on the terminal before connect is called.
        terminal.sslEnabled = cdialog.isSsl();
        terminal.tn3270eMode = cdialog.isTn3270e();
        if (cdialog.isUse32x80()) {
          terminal.wide32x80 = true;
        }
        else {
          terminal.wide32x80 = false;
        }
        terminal.luName = cdialog.getLuName();
        terminal.ebcdicCodePage = cdialog.getCodepage();
        terminal.connect(cdialog.getHost(), cdialog.getPort());
      }
      repaint();
      terminal.rootPanel.repaint();
      terminal.rootPanel.invalidate();

    } // connect

    repaint();

    return;
  }

  /**
   * Handles the mouse press on the screen
   * @param evt MouseEvent
   */
  @Override
  public final void mousePressed(MouseEvent evt) {
    int x = evt.getX();
    int y = evt.getY();
    if (tn3270.DEBUG) {
      System.out.println("mousePressed " + x + "  " + y + " " +
                         terminal.focused);
    }

    // A selection starts only while focused is set. Drag and release are passed on regardless.
    if (terminal.focused) {
      terminal.startSelection(x, y);
    }
  }

  /**
   * Handles the mouse drag event on the screen
   * @param evt MouseEvent
   */
  @Override
  public final void mouseDragged(MouseEvent evt) {
    int x = evt.getX();
    int y = evt.getY();
    if (tn3270.DEBUG) {
      System.out.println("mouseDragged " + x + "  " + y);
    }
    terminal.extendSelection(x, y);
  }

  /**
   * Handles the mouse release event on the screen
   * @param evt MouseEvent
   */
  @Override
  public final void mouseReleased(MouseEvent evt) {
    int x = evt.getX();
    int y = evt.getY();
    if (tn3270.DEBUG) {
      System.out.println("mousereleased " + x + "  " + y);
    }
    terminal.endSelection(x, y);
  }

  /**
   * Ignores the mouse entered event
   * @param evt MouseEvent
   */
  @Override
  public final void mouseEntered(MouseEvent evt) {

  }

  /**
   * Ignores the mouse exited event
   * @param evt MouseEvent
   */
  @Override
  public final void mouseExited(MouseEvent evt) {

  }

  /**
   * Ignores the mouse moved event
   * @param evt MouseEvent
   */
  @Override
  public final void mouseMoved(MouseEvent evt) {

  }

  /**
   * Handles the mouse clicked event on the screen
   * @param mv MouseEvent
   */
  @Override
  public final void mouseClicked(MouseEvent mv) {
    int x = mv.getX();
    int y = mv.getY();
    if (tn3270.DEBUG) {
      System.out.println("mouseClicked " + x + "  " + y);
    }

    // The click count is passed on so the terminal can tell single clicks from repeated ones.
    terminal.handleClick(x, y, mv.getClickCount());
  }

} //  End of ScreenPanel
