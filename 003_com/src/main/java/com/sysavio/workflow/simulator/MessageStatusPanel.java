/*
 * Builds a Swing status panel with a label and Clear button above a read-only 20-row text area
 * inside a bordered scroll pane. appendToStatus prepends text and setStatus replaces it.
 * clearStatus empties the area and is also wired to the Clear button.
 */
package com.sysavio.workflow.simulator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MessageStatusPanel extends JPanel {

  private static final long serialVersionUID = 6465294859930744103L;
 
  JPanel labelPanel;
  JLabel responseLabel;
  JTextArea responseTextArea;
  JScrollPane responseScrollPane;
  JButton clearButton;
  
  static final String RESPONSE_LABEL_TEXT = "Status Report: ";
  static final String CLEAR_BUTTON_TEXT = "Clear";
  static final int TEXT_AREA_COLUMNS = 90;
  
  public MessageStatusPanel() {
    
    createGUIComponents();
    
  }
  
  private void createGUIComponents() {
    
    responseLabel = new JLabel();
    responseLabel.setText(RESPONSE_LABEL_TEXT);
    
    clearButton = new JButton(CLEAR_BUTTON_TEXT);
    clearButton.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        clearStatus();
      }
    });
    
    labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    labelPanel.add(responseLabel);
    labelPanel.add(Box.createHorizontalStrut(15));
    labelPanel.add(clearButton);
    
    responseTextArea = new JTextArea(20, TEXT_AREA_COLUMNS);
    // Read-only, so the report changes only through this class's methods, never by typing.
    responseTextArea.setEditable(false);
    responseScrollPane = new JScrollPane(responseTextArea);
    responseScrollPane.setBorder(
                          BorderFactory.createLineBorder(Color.BLACK, 2));
    responseScrollPane.setMinimumSize(new Dimension(200, 400));
    
    this.setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
    this.add(labelPanel, BorderLayout.NORTH);
    // Added without a constraint, so it goes to CENTER and takes the space left below the label
    // row.
    this.add(responseScrollPane);
  }
  
  void clearStatus() {
    responseTextArea.setText("");
    responseTextArea.setCaretPosition(0);
  }
  
  // Newest status messages are inserted at the top.
  void appendToStatus(String statusMessage) {
    if (statusMessage == null) {
      // Null is ignored here, whereas setStatus(null) clears the whole area.
      return;
    }
    
    // Inserting at offset 0 puts new text above older text with no separator added, so appending
    // "A\n" and then "B\n" shows "B\nA\n"; messages without a trailing newline run together.
    responseTextArea.insert(statusMessage, 0);
    // Keeps the view at the top, where the newest message sits.
    responseTextArea.setCaretPosition(0);
  }
  
  void setStatus(String statusMessage) {
    if (statusMessage == null) {
      // Null becomes empty, so setStatus(null) behaves like clearStatus.
      statusMessage = "";
    }
    responseTextArea.setText(statusMessage);
    responseTextArea.setCaretPosition(0);
  }
}
