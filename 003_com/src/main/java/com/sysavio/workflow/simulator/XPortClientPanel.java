package com.sysavio.workflow.simulator;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class XPortClientPanel extends JPanel {
    /**
     * These fields have package access and are assigned only in createGUIComponents. No listener
     * is attached to either button in this class.
     */
    JTextField validateFileTextField;
    JTextField reencodeSourceFileTextField;
    JTextField reencodeDestinationFileTextField;
    JTextField xportIdTextField;
    JTextField serviceAddressTextField;
    JButton validateButton;
    JButton encodeButton;

    private static final long serialVersionUID = -7029844626719519707L;

    /**
     * The URL builders place this prefix before the trimmed address field text, so the user types
     * only host and port.
     */
    private static final String PROTOCOL_PREFIX = "http://";

    private static final String VALIDATE_SERVICE = "/axis/services/MPEGProperties";

    private static final String RE_ENCODE_SERVICE = "/axis/services/ReEncode";

    /**
     * Initial text of the address field. It is shown until the user replaces it, and the URL
     * getters use it unchanged.
     */
    private static final String DEFAULT_ADDRESS_VALUE = "address:port";

    private static final String ADDRESS_TITLE = "URL";

    private static final String VALIDATION_SERVICE_TITLE = "Validation Service";

    private static final String RE_ENCODE_SERVICE_TITLE = "Re-encode Service";

    public XPortClientPanel() {
        createGUIComponents();
    }

    /**
     * Nests three titled GridBag panels as rows of mainPanel, then pins mainPanel to the top of
     * this panel.
     */
    private void createGUIComponents() {
        // - URL Panel
        JPanel urlpanel = new JPanel(new GridBagLayout());
        urlpanel.setBorder(BorderFactory.createTitledBorder(ADDRESS_TITLE));
        // This one constraints object is reused for both cells of the URL row. Each cell
        // overwrites every field it relies on.
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel urllabel = new JLabel(ADDRESS_TITLE);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.WEST;
        urlpanel.add(urllabel, gbc);

        serviceAddressTextField = new JTextField(DEFAULT_ADDRESS_VALUE);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The only weighted cell in this row, so it takes all spare width while the label keeps
        // its preferred size.
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        urlpanel.add(serviceAddressTextField, gbc);

        // - Validate XPORT Service Panel
        JPanel validatePanel = new JPanel(new GridBagLayout());
        validatePanel.setBorder(BorderFactory
                .createTitledBorder(VALIDATION_SERVICE_TITLE));
        // A fresh constraints object stops the URL row's anchor EAST from carrying into this
        // panel.
        gbc = new GridBagConstraints();
        JLabel label = new JLabel("File: ");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        validatePanel.add(label, gbc);

        validateFileTextField = new JTextField();
        validateFileTextField.setSize(200, 15);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = 0;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        validatePanel.add(validateFileTextField, gbc);

        validateButton = new JButton("Validate");
        // Empty grid columns have no width, so gridx 4 places the button right after the field.
        // The fill of BOTH carries over from the field's constraints.
        gbc.gridx = 4;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        validatePanel.add(validateButton, gbc);

        // - ReEncode XPORT Service Panel
        JPanel encodePanel = new JPanel(new GridBagLayout());
        encodePanel.setBorder(BorderFactory
                .createTitledBorder(RE_ENCODE_SERVICE_TITLE));
        // Within this panel, fill is set on some cells and inherited by the rest. The ID, source
        // and destination fields and the button all keep BOTH from the earlier cells.
        gbc = new GridBagConstraints();
        label = new JLabel("Xport ID: ");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        encodePanel.add(label, gbc);

        xportIdTextField = new JTextField();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        encodePanel.add(xportIdTextField, gbc);

        label = new JLabel("Source File: ");
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        encodePanel.add(label, gbc);

        reencodeSourceFileTextField = new JTextField();
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        encodePanel.add(reencodeSourceFileTextField, gbc);

        label = new JLabel("   Dest File: ");
        // Skipping columns 4 and 7 adds no gap, because empty columns collapse to zero width.
        gbc.gridx = 5;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        encodePanel.add(label, gbc);

        reencodeDestinationFileTextField = new JTextField();
        gbc.gridx = 6;
        gbc.gridy = 0;
        gbc.weightx = 100.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        encodePanel.add(reencodeDestinationFileTextField, gbc);

        encodeButton = new JButton("ReEncode");
        gbc.gridx = 8;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        encodePanel.add(encodeButton, gbc);

        // - Main Panel
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints maingbc = new GridBagConstraints();
        maingbc.gridx = 0;
        maingbc.gridy = 0;
        maingbc.fill = GridBagConstraints.HORIZONTAL;
        maingbc.weightx = 100.0;
        maingbc.weighty = 0.0;
        maingbc.gridheight = 1;
        maingbc.gridwidth = 1;
        mainPanel.add(urlpanel, maingbc);

        maingbc.gridx = 0;
        maingbc.gridy = 1;
        maingbc.fill = GridBagConstraints.HORIZONTAL;
        maingbc.weightx = 100.0;
        maingbc.weighty = 0.0;
        maingbc.gridheight = 1;
        maingbc.gridwidth = 1;
        mainPanel.add(validatePanel, maingbc);

        maingbc.gridx = 0;
        // Row 2 is empty and takes no height, so the re-encode panel sits directly below the
        // validation panel.
        maingbc.gridy = 3;
        maingbc.fill = GridBagConstraints.HORIZONTAL;
        maingbc.weightx = 100.0;
        maingbc.weighty = 0.0;
        maingbc.gridheight = 1;
        maingbc.gridwidth = 1;
        mainPanel.add(encodePanel, maingbc);

        this.setLayout(new BorderLayout());
        // NORTH keeps mainPanel at its preferred height when this panel grows taller.
        this.add(mainPanel, BorderLayout.NORTH);
    }

    String getValidationServiceURLAsString() {
        String addrport = serviceAddressTextField.getText().trim();
        String desc = PROTOCOL_PREFIX + addrport + VALIDATE_SERVICE;
        return desc;
    }

    URL getValidateServiceURL() throws MalformedURLException,
            URISyntaxException {
        // Parsing through URI first means a syntax error surfaces as URISyntaxException. A URI
        // that cannot become a URL surfaces from toURL as MalformedURLException.
        URI uri = new URI(getValidationServiceURLAsString());
        return uri.toURL();
    }

    String getValidateServiceFile() {
        return validateFileTextField.getText().trim();
    }

    /**
     * Same composition as the validation URL, with the ReEncode path appended instead.
     */
    String getReEncodeServiceURLAsString() {
        String addrport = serviceAddressTextField.getText().trim();
        String desc = PROTOCOL_PREFIX + addrport + RE_ENCODE_SERVICE;
        return desc;
    }

    URL getReEncodeServiceURL() throws MalformedURLException,
            URISyntaxException {
        URI uri = new URI(getReEncodeServiceURLAsString());
        return uri.toURL();
    }

    String getReEncodeServiceSourceFile() {
        return reencodeSourceFileTextField.getText().trim();
    }

    String getReEncodeServiceDestinationFile() {
        return reencodeDestinationFileTextField.getText().trim();
    }

    /**
     * Returns the trimmed text as a String. No number parsing happens here.
     */
    String getReEncodeServiceXPortId() throws NumberFormatException {
        return xportIdTextField.getText().trim();
    }
}
