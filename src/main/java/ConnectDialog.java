/*
 * Modal dialog that collects host, port and SSL and, unless hideTn3270 is set, the TN3270E flag,
 * LU name, screen size and EBCDIC codepage for a connection. The constructor builds every widget
 * in one flow-laid panel, seeded from its arguments, and the listener classes read and write the
 * package-private fields directly. ConnectButtonListener copies the widgets into host, port, ssl
 * and the rest and sets ok; Cancel, Escape and closing the window leave ok false. Callers show the
 * dialog, which blocks because it is modal, and then read the getters. When hideTn3270 is true the
 * TN3270 widgets stay null and the listeners skip them.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

//----------------------------------------------------------------------------------
public final class ConnectDialog extends JDialog {

    // ----------------------------------------------------------------------
    // A dialog to allow the user to enter the
    // information necessary to make a connection.
    // ----------------------------------------------------------------------
    static boolean debug = false;
    /**
     * Set to true only by ConnectButtonListener; it stays false after Cancel, Escape or closing
     * the window.
     */
    boolean ok = false;
    JTextField ipField;
    JTextField portField;
    /**
     * luNameField, tn3270eCheckBox, radio24x80 and codepageCombo stay null when hideTn3270 is
     * true.
     */
    JTextField luNameField;
    /**
     * Overwritten by the constructor argument, then read back from the radio buttons on Connect.
     */
    boolean use32x80 = true;
    /**
     * host and luName stay null until the Connect action copies them from their fields.
     */
    String host;
    String luName;
    JCheckBox sslCheckBox;
    JCheckBox tn3270eCheckBox;
    /**
     * Kept as text, not parsed; the Connect action sets it to the field text, or to 23 if the
     * field is empty.
     */
    String port;
    boolean ssl;
    /**
     * Seeded only when the TN3270 options are shown, otherwise it stays false.
     */
    boolean tn3270e;
    JRadioButton radio24x80;
    private JRadioButton radio32x80;
    JComboBox codepageCombo;
    /**
     * Seeded from the constructor and replaced by the combo choice on Connect, e.g. 37 or 280.
     */
    int codepage;

    public ConnectDialog(Frame owner, String connect_ip, String connect_port,
            String connect_luName, boolean connect_tn3270e, boolean connect_use32x80, boolean connect_ssl,
            int connect_codepage, boolean hideTn3270) {
        super(owner, "Connect", true);

        // Seeded here so isUse32x80 and getCodepage return the caller's values even when the
        // TN3270 widgets are hidden and Connect cannot change them.
        use32x80 = connect_use32x80;
        this.codepage = connect_codepage;

        this.addWindowFocusListener(new ConnectFocusListener(this));

        // Closing the window disposes it without touching ok, so it counts as a cancel.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // ------------------------------------------------------------------
        // IP address panel.
        // ------------------------------------------------------------------
        JPanel ipPanel = new JPanel(new PanelFlowLayout());
        ipPanel.setBorder(new CompoundBorder(new EtchedBorder(
                EtchedBorder.RAISED), new EmptyBorder(5, 5, 5, 5)));
        ipPanel.add(new JLabel("IP:"));
        this.ipField = new JTextField(16);
        this.ipField.setText(connect_ip);
        ipPanel.add(this.ipField);
        
        ipPanel.add(new JLabel("Port:"));
        this.portField = new JTextField(8);
        this.portField.setText(connect_port);
        ipPanel.add(this.portField);

        // ------------------------------------------------------------------
        // SSL panel
        // ------------------------------------------------------------------
        this.sslCheckBox = new JCheckBox("SSL/TLS", connect_ssl);
        ipPanel.add(this.sslCheckBox);

        portField.addKeyListener(new PortKeyFilter(this));

        // This listener reads the port field each time the SSL box is toggled.
        sslCheckBox.addActionListener(new SslCheckListener(this));

        // When hideTn3270 is true this whole block is skipped, so every field it creates stays
        // null.
        if (hideTn3270 == false) {
            // ------------------------------------------------------------------
            // TN3270E panel
            // ------------------------------------------------------------------
            this.tn3270e = connect_tn3270e;
            this.tn3270eCheckBox = new JCheckBox("TN3270E", connect_tn3270e);
            ipPanel.add(this.tn3270eCheckBox);

            // ------------------------------------------------------------------
            // LU NAME panel
            // ------------------------------------------------------------------

            ipPanel.add(new JLabel("LU Name:"));

            this.luNameField = new JTextField(16);
            this.luNameField.setText(connect_luName);
            ipPanel.add(this.luNameField);

            this.luNameField.addKeyListener(new LuNameKeyFilter(this));

            // Exactly one button starts selected, chosen by use32x80, and the ButtonGroup below
            // keeps only one selected.
            radio24x80 = new JRadioButton("24x80", !use32x80);
            radio32x80 = new JRadioButton("32x80", use32x80);

            // ------------------------------------------------------------------
            // SPLIT SCREEN OPTION
            // ------------------------------------------------------------------
            ipPanel.add(radio24x80);
            ipPanel.add(radio32x80);

            ButtonGroup group = new ButtonGroup();
            group.add(radio24x80);
            group.add(radio32x80);

            // ------------------------------------------------------------------
            // Codepage
            // ------------------------------------------------------------------
            String codepageNames[] = {
                    "US (037)",
                    "Italy (280)",
                    "Austria/German (273)",
                    "Spain (284)",
                    "French (297)",
                    "United Kingdom (285)",
                    "Finland/Sweden (278)",
                    "Danish/Norway (277)",
                    "Belgium (274)"};

            ipPanel.add(new JLabel("EBCDIC codepage:"));

            //combo box
            codepageCombo = new JComboBox<String>(codepageNames);
            // Maps the codepage number to its index in codepageNames, e.g. 273 selects index 2; an
            // unlisted number leaves the combo on its first entry, US (037), so pressing Connect
            // would then store 37.
            switch (connect_codepage) {
            case 37: codepageCombo.setSelectedIndex(0); break;
            case 280: codepageCombo.setSelectedIndex(1); break;
            case 273: codepageCombo.setSelectedIndex(2); break;
            case 284: codepageCombo.setSelectedIndex(3); break;
            case 297: codepageCombo.setSelectedIndex(4); break;
            case 285: codepageCombo.setSelectedIndex(5); break;
            case 278: codepageCombo.setSelectedIndex(6); break;
            case 277: codepageCombo.setSelectedIndex(7); break;
            case 274: codepageCombo.setSelectedIndex(8); break;
            }
            ipPanel.add(codepageCombo);

            // ------------------------------------------------------------------
            // END SPLIT SCREEN OPTION
            // ------------------------------------------------------------------
        }

        // ------------------------------------------------------------------
        // Buttons panel.
        // ------------------------------------------------------------------
        JPanel buttonPanel = new JPanel(new PanelFlowLayout());
        buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // The IP panel is nested inside the button panel, so both sit in one flow layout.
        buttonPanel.add(ipPanel);
        // we only need events from one button, use them for keyboard events
        // to return (if return is pressed) or cancel (if escape is)
        ConnectButtonListener listen = new ConnectButtonListener(this);
        JButton okButton = new JButton("Connect");
        okButton.addActionListener(listen);
        // Enter is bound twice, as the default button and as a root pane action, both to the same
        // listener.
        this.getRootPane().setDefaultButton(okButton);
        getRootPane().registerKeyboardAction(listen,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        buttonPanel.add(okButton);

        JButton cancelButton = new JButton("Cancel");
        CancelButtonListener cl = new CancelButtonListener(this); // share the same
        cancelButton.addActionListener(cl); // cancel action
        // listener for both
        // cancel and escape
        getRootPane().registerKeyboardAction(cl,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        buttonPanel.add(cancelButton);
        // ------------------------------------------------------------------

        getContentPane().add(buttonPanel, BorderLayout.CENTER);
        // pack sizes the dialog to its contents before it is centred on the owner, and
        // setResizable(false) keeps that size.
        pack();
        setResizable(false);
        this.setLocationRelativeTo(owner);
    }

    /**
     * True only after Connect or Enter; meant to be read after the modal dialog has closed.
     */
    public final boolean isOk() {
        return ok;
    }

    /**
     * Null unless Connect was pressed.
     */
    public final String getHost() {
        return host;
    }

    public final String getPort() {
        return port;
    }

    /**
     * False unless Connect was pressed, even when the box was seeded checked.
     */
    public final boolean isSsl() {
        return ssl;
    }

    public final boolean isTn3270e() {
        return tn3270e;
    }

    public final boolean isUse32x80() {
        return use32x80;
    }

    public final String getLuName() {
        return luName;
    }

    public final int getCodepage() {
        return codepage;
    }
}
