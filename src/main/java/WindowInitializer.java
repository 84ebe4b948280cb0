/*
 * Builds the terminal's user interface when run, then starts it. The steps go in a fixed order:
 * detach the outer container's key dispatcher, add the focus listener, read parameters, lay out
 * toolbar, screen and status bar, build the menus, attach the key listener, start the blink timer,
 * connect if autoConnect is set, install the function keys and request focus. readParameters runs
 * before any show or hide flag is read. Every menu item reports to rootPanel, the ScreenPanel, so
 * that panel is created before the first listener is added.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

final class WindowInitializer implements Runnable {

    private tn3270 terminal;

    WindowInitializer(tn3270 pRef) {
        this.terminal = pRef;
    }

    @Override
    public final void run() {

        if (tn3270.DEBUG) System.out.println("START MOCHA tn3270");

        Container root = terminal;

        // remove the key event dispatcher of the outermost container
        Container last = null;
        // Walks at most 10 steps up the parent chain, and last ends as the highest container
        // reached. If the terminal has no parent, the first pass breaks with last equal to the
        // terminal itself. With a longer chain, last is the container nine levels above the
        // terminal.
        for (int i = 0; i < 10; i++) {
            last = root;
            Container parent = root.getParent();
            if (parent == null) {
                break;
            }
            root = parent;
        }
        try {
            KeyEventDispatcher d = (KeyEventDispatcher) last;
            KeyboardFocusManager kfm =
                    KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.removeKeyEventDispatcher(d);
            kfm.removeKeyEventDispatcher(d);
        } catch (ClassCastException e) {
            // outermost container is not a key event dispatcher
        }

        // FocusHandler keeps terminal.focused current, and the requestFocusInWindow call at the
        // end is what can first set it.
        terminal.addFocusListener(new FocusHandler(terminal));

        terminal.copyPasteEnabled = terminal.hasClipboardAccess();
        terminal.setBackground(terminal.borderColor);
        terminal.cursorPoint = new Point(40, 40);

        terminal.readParameters();

        terminal.contentPanel = new JPanel();
        // contentPanel is the content pane: toolbar NORTH only when showToolBar is set, screen
        // CENTER, second status bar SOUTH.
        terminal.setContentPane(terminal.contentPanel);
        terminal.contentPanel.setLayout(new BorderLayout(0, 0));
        JToolBar toolBar = terminal.createToolBar();
        // The blue shows only where the toolbar, screen and status bar leave the panel uncovered.
        terminal.contentPanel.setBackground(Color.blue);

        if (terminal.showToolBar) {
            terminal.contentPanel.add(toolBar, BorderLayout.NORTH);
        }

        // rootPanel must exist before the menus below, since every item registers it as its
        // ActionListener; if it were built later, each item would get a null listener.
        terminal.rootPanel = new ScreenPanel(terminal);
        terminal.contentPanel.add(terminal.rootPanel, BorderLayout.CENTER);

        if (tn3270.DEBUG) System.out.println("before statusbar");
        terminal.labelPanel = terminal.createStatusBar();
        terminal.contentPanel.add(terminal.labelPanel, BorderLayout.SOUTH);

        // smallSize is taken before the menu bar is set, from whatever size the terminal has at
        // this point.
        terminal.smallSize = terminal.getSize();
        if (tn3270.DEBUG) System.out.println("size  is " + terminal.smallSize);

        // menu bar at top
        JMenuBar menuBar = new JMenuBar();
        if (terminal.showMenuBar) {
           terminal.setJMenuBar(menuBar);
        }

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        menuBar.add(fileMenu);
        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic('E');
        menuBar.add(editMenu);
        JMenu viewMenu = new JMenu("View");
        // View is always created and is filled by the check items below; hideViewMenu only keeps
        // it off the bar.
        if (!terminal.hideViewMenu) {
            viewMenu.setMnemonic('V');
            menuBar.add(viewMenu);
        }
        JMenu optionMenu = new JMenu("Options");
        // Alt O is the Connect accelerator, so Options takes Alt P.
        optionMenu.setMnemonic('p');
        if (!terminal.hideOptionMenu) {
            viewMenu.setMnemonic('V');
            menuBar.add(optionMenu);
        }
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');
        menuBar.add(helpMenu);

        terminal.connectMenuItem = new JMenuItem("Connect");
        terminal.connectMenuItem.setAccelerator(KeyStroke.getKeyStroke("alt O"));

        fileMenu.add(terminal.connectMenuItem);
        // rootPanel is the single listener for all items, Connect and Disconnect included, so it
        // has to tell them apart from the event itself.
        terminal.connectMenuItem.addActionListener(terminal.rootPanel);
        terminal.disconnectMenuItem = new JMenuItem("Disconnect");
        fileMenu.add(terminal.disconnectMenuItem);
        terminal.disconnectMenuItem.addActionListener(terminal.rootPanel);

        terminal.copyMenuItem = new JMenuItem("Copy");
        editMenu.add(terminal.copyMenuItem);
        terminal.copyMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl C"));
        terminal.copyMenuItem.addActionListener(terminal.rootPanel);

        terminal.pasteMenuItem = new JMenuItem("Paste");
        terminal.pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl V"));
        editMenu.add(terminal.pasteMenuItem);
        terminal.pasteMenuItem.addActionListener(terminal.rootPanel);

        terminal.selectAllMenuItem = new JMenuItem("Select All");
        editMenu.add(terminal.selectAllMenuItem);
        terminal.selectAllMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl A"));
        terminal.selectAllMenuItem.addActionListener(terminal.rootPanel);

        JMenuItem fontMenuItem = new JMenuItem("Font");
        optionMenu.add(fontMenuItem);
        fontMenuItem.addActionListener(terminal.rootPanel);

        terminal.helpMenuItem = new JMenuItem("Help");
        helpMenu.add(terminal.helpMenuItem);
        terminal.helpMenuItem.addActionListener(terminal.rootPanel);

        terminal.keyboardLayoutMenuItem = new JMenuItem("Keyboard layout");
        helpMenu.add(terminal.keyboardLayoutMenuItem);
        terminal.keyboardLayoutMenuItem.addActionListener(terminal.rootPanel);

        JMenuItem aboutItem = new JMenuItem("About");
        helpMenu.add(aboutItem);
        aboutItem.addActionListener(terminal.rootPanel);

        // Each check item is preset from its terminal flag, so when showF1F12 is true the Toolbar
        // f1 - f12 item starts ticked.
        terminal.showF1F12Item = new JCheckBoxMenuItem("Toolbar f1 - f12");
        terminal.showF1F12Item.setSelected(terminal.showF1F12);
        viewMenu.add(terminal.showF1F12Item);
        terminal.showF1F12Item.addActionListener(terminal.rootPanel);

        terminal.showF13F24Item = new JCheckBoxMenuItem("Toolbar f13 - f24");
        terminal.showF13F24Item.setSelected(terminal.showF13F24);
        viewMenu.add(terminal.showF13F24Item);
        terminal.showF13F24Item.addActionListener(terminal.rootPanel);

        terminal.showExtraItem = new JCheckBoxMenuItem("Toolbar extra keys");
        terminal.showExtraItem.setSelected(terminal.showExtra);
        viewMenu.add(terminal.showExtraItem);
        terminal.showExtraItem.addActionListener(terminal.rootPanel);

        terminal.beepItem = new JCheckBoxMenuItem("Beep");
        terminal.beepItem.setSelected(terminal.beepEnabled);
        optionMenu.add(terminal.beepItem);
        terminal.beepItem.addActionListener(terminal.rootPanel);

        terminal.numericCheckItem = new JCheckBoxMenuItem("Numeric check");
        terminal.numericCheckItem.setSelected(terminal.numericMode);
        optionMenu.add(terminal.numericCheckItem);
        terminal.numericCheckItem.addActionListener(terminal.rootPanel);

        // Colors is a submenu inside Options, so it also leaves the bar when hideOptionMenu is
        // set.
        JMenu colorMenu = new JMenu("Colors");
        optionMenu.add(colorMenu);

        JMenuItem bgItem = new JMenuItem("Background color");
        colorMenu.add(bgItem);
        bgItem.addActionListener(terminal.rootPanel);

        JMenuItem cbItem = new JMenuItem("Text blue");
        colorMenu.add(cbItem);
        cbItem.addActionListener(terminal.rootPanel);
        JMenuItem cgItem = new JMenuItem("Text green");
        colorMenu.add(cgItem);
        cgItem.addActionListener(terminal.rootPanel);
        JMenuItem crItem = new JMenuItem("Text red");
        colorMenu.add(crItem);
        crItem.addActionListener(terminal.rootPanel);
        JMenuItem cpItem = new JMenuItem("Text pink");
        colorMenu.add(cpItem);
        cpItem.addActionListener(terminal.rootPanel);
        JMenuItem cwItem = new JMenuItem("Text white");
        colorMenu.add(cwItem);
        cwItem.addActionListener(terminal.rootPanel);
        JMenuItem cyItem = new JMenuItem("Text yellow");
        colorMenu.add(cyItem);
        cyItem.addActionListener(terminal.rootPanel);
        JMenuItem ctItem = new JMenuItem("Text turquoise");
        colorMenu.add(ctItem);
        ctItem.addActionListener(terminal.rootPanel);
        JMenuItem cuItem = new JMenuItem("Cursor color");
        colorMenu.add(cuItem);
        cuItem.addActionListener(terminal.rootPanel);
        JMenuItem ccItem = new JMenuItem("Color select");
        colorMenu.add(ccItem);
        ccItem.addActionListener(terminal.rootPanel);

        // Runs after createStatusBar has set labelPanel.
        terminal.updateStatus(1, 1);

        // the TAB key navigates between 3270 fields, not between
        // swing fields.
        terminal.setFocusTraversalKeysEnabled(false);
        // The key listener receives Tab and Shift Tab as ordinary key events because traversal
        // keys were disabled just above.
        TerminalKeyListener kl = new TerminalKeyListener(terminal);
        terminal.addKeyListener(kl);
        terminal.setFocusable(true);

        // Blink timer with a 500 ms period, stored in blinkTimer and started before any connect.
        terminal.blinkTimer = new BlinkTimerThread(terminal, 500);
        terminal.blinkTimer.start();

        // autoConnect uses hostName and portNumber only after the screen, menus, key listener and
        // blink timer exist.
        if (terminal.autoConnect) {
            terminal.connect(terminal.hostName, terminal.portNumber);
        }

        // F1-F12 stay PF keys: bound to no-op actions after the menu bar's own bindings, so these
        // take precedence and F10 no longer opens the menu bar.
        terminal.installFunctionKeys();

        // Gaining focus here runs FocusHandler.focusGained, which sets focused and requests a
        // repaint.
        terminal.requestFocusInWindow();

        // Lays out the content panel again once all its children and the menu bar are in place.
        terminal.contentPanel.revalidate();
    }
}
