/*
 * Builds a Swing panel for composing a message, with a message-type combo box and Send button on
 * top, an attachment row beneath them, and a large text area for the content. The constructor
 * builds every component before disabling the attach buttons, so setAttachmentsEnabled depends on
 * createGUIComponents having run. An attachment path travels from the Attach File button through a
 * filtered file chooser into a read-only text field, and that field is the panel's only record of
 * the chosen path. This class adds no items to the combo box and no listener to Send.
 */
package com.sysavio.workflow.simulator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class AdaptorClientPanel extends JPanel {

  private static final long serialVersionUID = 8364560045996906106L;
  
  JLabel messageTypeLabel;
  JLabel attachmentLabel;
  
  JComboBox messageTypeComboBox;
  
  JTextArea messageContentTextArea;
  JScrollPane messageContentScrollPane;
  
  JPanel messagePanel;
  JPanel attachmentPanel;
  JButton sendMessageButton;
  JButton attachButton;
  JButton clearAttachButton;
  
  JTextField attachmentField;
  JFileChooser attachFileChooser;
  
  static final String MESSAGE_TYPE_LABEL_TEXT = "Message Type:";
  static final String ATTACHMENT_LABEL_TEXT = "Attachment: ";
  
  static final String SEND_BUTTON_TEXT = "Send";
  /**
   * Width of the content area; it pairs with 15 rows in createGUIComponents.
   */
  static final int TEXT_AREA_COLUMNS = 90;
  
  static final String ATTACH_BUTTON_TEXT = "Attach File";
  static final String CLEAR_ATTACH_BUTTON_TEXT = "Clear Attachment";
  static final int ATTACH_TEXT_FIELD_COLUMNS = 70;
  
  
  public AdaptorClientPanel() {
    
    // Must come first, because setAttachmentsEnabled dereferences the buttons created here.
    createGUIComponents();
    setAttachmentsEnabled(false);
    
  }
  
  private void createGUIComponents() {
    
    messageTypeLabel = new JLabel(MESSAGE_TYPE_LABEL_TEXT);
    
    messageTypeComboBox = new JComboBox();
    
    sendMessageButton = new JButton(SEND_BUTTON_TEXT);
    // Send starts disabled, and nothing in this class enables it.
    sendMessageButton.setEnabled(false);
    
    messagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    messagePanel.add(messageTypeLabel);
    messagePanel.add(javax.swing.Box.createHorizontalStrut(15));
    messagePanel.add(messageTypeComboBox);
    messagePanel.add(javax.swing.Box.createHorizontalStrut(15));
    messagePanel.add(sendMessageButton);
    
    attachmentLabel = new JLabel(ATTACHMENT_LABEL_TEXT);
    
    // The anonymous subclass changes how the chooser's approve step behaves.
    attachFileChooser = new JFileChooser() {
      private static final long serialVersionUID = 4228824412023834300L;

      // Override the default behavior to only allow the user
      // to select a file that exists and is readable.
      @Override
      public void approveSelection(){
          
        File file = getSelectedFile();
        // A missing or unreadable file makes the method return without approving, so the dialog
        // stays open and the user must pick again.
        if(file.exists() && file.canRead()){
            super.approveSelection();
        }
      }
    };
    attachFileChooser.setMultiSelectionEnabled(false);
    // The "All Files" choice is removed, so the filter below is the only one the user sees.
    attachFileChooser.setAcceptAllFileFilterUsed(false);
    
    // Only show files with .txt/.xml/.text file extensions.
    attachFileChooser.setFileFilter(new FileFilter() {
      
      @Override
      public boolean accept(File f) {
        
        // Directories stay accepted so the user can still move through folders.
        boolean result = true;
        String lowerCaseName = f.getName().toLowerCase();
        
        if(f.isFile()){
          // The extension check ignores case, so "Notes.XML" is shown, while "notes.json" and
          // unreadable files are hidden.
          result = f.canRead() && (lowerCaseName.endsWith(".txt")
                     || lowerCaseName.endsWith(".xml") || lowerCaseName.endsWith(".text")
                  );
        }
        
        return result;
      }
      
      @Override
      public String getDescription() {
          
          return " Text/XML File Attachments (*.txt|*.xml|*.text)";
      }
    } );
    
    attachButton = new JButton(ATTACH_BUTTON_TEXT);
    attachButton.addActionListener(new ActionListener(){
      
      public void actionPerformed(ActionEvent e) {
        // The button only delegates, so the dialog logic lives in selectAttachmentFile.
        selectAttachmentFile();
      }
    });
    
    clearAttachButton = new JButton(CLEAR_ATTACH_BUTTON_TEXT);
    clearAttachButton.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        clearAttachmentFile();
      }
    });
    
    attachmentField = new JTextField(ATTACH_TEXT_FIELD_COLUMNS);
    // Read-only, so the path changes only through the chooser, setAttachmentFile or
    // clearAttachmentFile.
    attachmentField.setEditable(false);

    attachmentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    attachmentPanel.add(attachmentLabel);
    attachmentPanel.add(javax.swing.Box.createHorizontalStrut(15));
    attachmentPanel.add(attachmentField);
    attachmentPanel.add(javax.swing.Box.createHorizontalStrut(15));
    attachmentPanel.add(attachButton);
    attachmentPanel.add(javax.swing.Box.createHorizontalStrut(5));
    attachmentPanel.add(clearAttachButton);
    
    // Stacks the message row above the attachment row; placed at NORTH, so the text area gets the
    // remaining space.
    Box optionsBox = javax.swing.Box.createVerticalBox();
    optionsBox.add(messagePanel);
    optionsBox.add(attachmentPanel);
    
    messageContentTextArea = new JTextArea(15, TEXT_AREA_COLUMNS);
    messageContentScrollPane = new JScrollPane(messageContentTextArea);
    messageContentScrollPane.setBorder(
                               BorderFactory.createLineBorder(Color.BLACK, 2));
    messageContentScrollPane.setMinimumSize(new Dimension(200, 200));
    
    this.setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
    this.add(optionsBox, BorderLayout.NORTH);
    // With no constraint, BorderLayout puts the scroll pane in CENTER, where it grows with the
    // panel.
    this.add(messageContentScrollPane);
    
  }
  
  // Recieve a selection of an attachment file from the user.
  private void selectAttachmentFile(){
    
    // The dialog is modal and blocks until it closes; the approve button reuses the "Attach File"
    // label.
    int result = attachFileChooser.showDialog(getRootPane(), ATTACH_BUTTON_TEXT);
    // Cancelling or closing the dialog leaves the current attachment field unchanged.
    if(result == JFileChooser.APPROVE_OPTION){
      
      File attachment = attachFileChooser.getSelectedFile();
      String attachmentPath = attachment.getAbsolutePath();
      
      setAttachmentFile(attachmentPath);
    }
    
  }

  void setAttachmentFile(String filePath) {
    if (filePath == null) {
      // Turning null into "" keeps the rule that an empty string from getAttachmentFile means no
      // attachment.
      filePath = "";
    }
    attachmentField.setText(filePath);
    // Moving the caret to 0 shows the start of a path longer than the 70-column field.
    attachmentField.setCaretPosition(0);
  }
  
  void clearAttachmentFile() {
    attachmentField.setText("");
    attachmentField.setCaretPosition(0);
  }
  
  /**
   * Get the currently selected attachment file. If no file has been selected this
   * will return an empty string.
   * @return The attachment file or the empty string if nothing has been selected.
   */
  String getAttachmentFile() {
    return attachmentField.getText();
  }
  
  void setAttachmentsEnabled(boolean enable) {
    
    // Only the buttons change state; a path already in the field stays there and getAttachmentFile
    // still returns it.
    clearAttachButton.setEnabled(enable);
    attachButton.setEnabled(enable);
    
  }
  
  String getMessageContent() {
    
    return messageContentTextArea.getText();
  }
  
  void setMessageContent(String content) {
    if (content == null) {
      // Null is treated as empty, so setMessageContent(null) clears the text area.
      content = "";
    }
    
    messageContentTextArea.setText(content);
    messageContentTextArea.setCaretPosition(0);
  }
  
  /**
   * Get the currently selected message type. If no message type has been set
   * then this will return null.
   * @return The message type or null if none is selected.
   */
  String getSelectedMessageType() {
    
    String messageType = null;
    Object selection = messageTypeComboBox.getSelectedItem();
    // An empty combo box yields a null selection, and a non-String item also yields null.
    if (selection instanceof String) {
      messageType = (String) selection;
    }
    return messageType;
  }
  
}
