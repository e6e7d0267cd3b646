/*
 * A Swing window that loads message templates from configuration, lets the user pick and edit one,
 * and sends it through a MessageDispatcher to the DestinationURL property, writing a running log
 * of sent, received and auto-response messages to a status panel. The constructor's order matters:
 * properties first, then the message type map that the combo box model is built from, then the
 * GUI, then the monitor and dispatcher, whose listeners write into the status panel. When
 * SimulatorType is "WFS", a second tab calls validation and re-encoding web services through
 * generated client stubs and logs each request and result to the same panel. Configuration, the
 * type map, the status panel and the dispatcher are shared by all the handlers.
 */
package com.sysavio.workflow.simulator;

import com.zenvito.ReEncodeClient.ReEncode;
import com.zenvito.ReEncodeClient.ReEncodeService;
import com.zenvito.ReEncodeClient.ReEncodeServiceLocator;
import com.zenvito.XportWebServicesClient.MPEGProperties;
import com.zenvito.XportWebServicesClient.MPEGPropertiesService;
import com.zenvito.XportWebServicesClient.MPEGPropertiesServiceLocator;
import com.sysavio.workflow.simulator.message.Message;
import com.sysavio.workflow.simulator.message.MessageDispatchData;
import com.sysavio.workflow.simulator.message.MessageDispatcher;
import com.sysavio.workflow.simulator.message.MessageMonitor;
import com.sysavio.workflow.simulator.message.MessageType;
import com.sysavio.workflow.simulator.message.event.MessageEventListener;
import com.sysavio.workflow.simulator.message.event.MessageReceivedEvent;
import com.sysavio.workflow.simulator.message.event.MessageSendEvent;
import com.sysavio.workflow.simulator.util.WFSUtility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Sub System Simulator
 */
public class SubSystemSimulator extends JFrame
{
    /** Two components are re-used to provide adaptor & Xport (as an example) functionality */
    private JSplitPane splitPane;
    /** The adaptor functionality of the Sub System Simulator */
    private AdaptorClientPanel adaptorPanel;
    /** The Xport functionality of the Sub System Simulator */
    private XPortClientPanel xportPanel;
    /** This is a tabbed pane that holds the various service panels */
    private JTabbedPane clientPane;
    /** Status Panel for the application */
    private MessageStatusPanel statusPanel;
    private JLabel captionLabel;
    private JPanel captionPanel;
    private JPanel mainPanel;
    /** Flag that indicates if the 'Please Select a Message Type' is to be removed */
    private boolean removeDefaultMessageTypeFlag = true;

    /** The properties that hold key configuration values for the application */
    private SimulatorProperties properties = null;
    /** Map of Message Type configuration data. */
    private Map<String, MessageTypeConfiguration> messageTypeMap = null;
    
    /** The Message Monitor */
    private MessageMonitor monitor = null;
    /** The Message Dispatcher */
    private MessageDispatcher dispatcher = null;

    private static final long serialVersionUID = -3213250577554590321L;
    /**
     * Placeholder shown as the combo box's first entry until the user picks a real type. The first
     * real selection removes it and enables the send button.
     */
    private static final String DEFAULT_MESSAGE_TYPE = "-- Select a Message Type --";
    /**
     * Separator line written after every status panel entry, so consecutive sent, received and
     * service entries stay visually apart.
     */
    private static final String MESSAGE_TERMINATOR = 
        "================================================================================";
    /**
     * Relative path, resolved against the working directory. main passes it to log4j's
     * configureAndWatch, so edits to the file are picked up while the application runs.
     */
    private static final String LOGGER_CONFIGURATION_FILE = "SubSystemSimulator.logconfig.xml";
    private static Logger logger = Logger.getLogger(SubSystemSimulator.class.getName());
    //==========================================================================
    // Constructor
    //==========================================================================    

    /**
     * Create the Frame
     * @throws com.sysavio.workflow.simulator.InvalidPropertiesException  
     */
    public SubSystemSimulator() throws InvalidPropertiesException
    {
        // Initialize the various components.
        properties = SimulatorProperties.GetInstance();
        // Must run before createGUIComponents, because the combo box model is built from the keys
        // of messageTypeMap.
        initializeMessageTypeMap();
        createGUIComponents();
        // The monitor and dispatcher are created after the GUI because their listeners call
        // handlers that append to statusPanel, which must already exist.
        initializeMessageMonitor();
        initializeMessageDispatcher();
    }

    /**
     * Reads MessageTypeCount, then for each i from 1 to that count reads MessageType<i>.Name,
     * .FilePath, .SoapAction and .AllowAttachment. For example, a count of 2 reads
     * MessageType1.Name through MessageType2.AllowAttachment. Each valid entry is keyed by its
     * name, and its template file is loaded eagerly.
     */
    private void initializeMessageTypeMap()
    {
        // A LinkedHashMap keeps the configuration order, so the combo box lists types in index
        // order. A duplicate name replaces the earlier entry's value but keeps the earlier
        // position.
        messageTypeMap = new LinkedHashMap<String, MessageTypeConfiguration>();
        String val = properties.getProperty( "MessageTypeCount" );
        int messageCount = 0;
        try {
                messageCount = Integer.parseInt( val );
                logger.info( "The Configuration File specifies " + messageCount + " types of messages that can be sent." );
        } catch ( NumberFormatException ex ) {
                // A missing or non-numeric count yields zero types, so the combo box holds only
                // the placeholder.
                messageCount = 0;
                logger.error( "Failed to parse the Message Type Count from the Configuration File." );
        }

        // The loop is 1-based and inclusive, matching the property numbering MessageType1 to
        // MessageType<count>.
        for ( int i = 1; i <= messageCount; i++ ) {
            String key = "MessageType" + i;
            String nameKey = key + ".Name";
            String fileKey = key + ".FilePath";
            String soapActionKey= key + ".SoapAction";
            String allowAttachmentKey = key + ".AllowAttachment";
            String messageType = properties.getProperty( nameKey );
            String messageFilePath = properties.getProperty( fileKey );
            String soapAction= properties.getProperty( soapActionKey );
            String allowAttachVal = properties.getProperty( allowAttachmentKey );
            // Boolean.parseBoolean is true only for "true", ignoring case. A missing value or any
            // other text disables attachments for this type.
            boolean allowAttachment = Boolean.parseBoolean( allowAttachVal );
            // Only the name is checked for blankness. An empty file path or empty SOAP action
            // still passes, and only null values cause the entry to be skipped.
            if ( messageType == null || messageFilePath == null || soapAction == null 
                 || messageType.trim().length() == 0 ) {
                String log = 
                    "The Configuration File does not specify a valid Message Type Name, File Path or Soap Action for Message Index: " 
                        + i + " [1-based Index]" + ", skipping this message.";
                logger.error( log );
            } else {
                String messageContent = null;
                File messageFile = new File( messageFilePath );
                String errorMessage = null;
                try {
                    messageContent = WFSUtility.readFileContents( messageFile );
                } catch ( FileNotFoundException ex ) {
                    errorMessage = "Failed to find the Message File: " + messageFile.getAbsolutePath()
                                   + " for Message: " + messageType;
                    logger.error( errorMessage + " as specified in the configuration file.", ex );
                } catch ( IOException ex ) {
                    errorMessage = "Failed to read the Message File: " + messageFile.getAbsolutePath()
                                   + " for Message: " + messageType;
                    logger.error( errorMessage + " as specified in the configuration file.", ex );
                }
                // A file that cannot be found or read is reported in a dialog with no parent,
                // since the frame is not built yet. The type is still registered with empty
                // content, so it appears in the combo box with nothing to send until the user
                // types content.
                if ( errorMessage != null ) {
                    String title = properties.getProperty( "SimulatorTitle" );
                    JOptionPane.showMessageDialog( null,errorMessage,title, JOptionPane.ERROR_MESSAGE );
                    messageContent = "";
                }
                MessageTypeConfiguration messageConfig 
                    = new MessageTypeConfiguration( messageType,messageFilePath,messageContent,soapAction );
                messageConfig.setAttachmentAllowed( allowAttachment );
                // The put happens whether or not the read succeeded, so every index with a valid
                // name, path and SOAP action ends up in the map.
                messageTypeMap.put( messageType,messageConfig );
            }
        }
    }
    
    /**
     * Create and initialize all GUI components for the application.
     */
    private void createGUIComponents()
    {
        adaptorPanel = new AdaptorClientPanel();
        // The panel's button and combo box are used directly as fields, and each listener simply
        // forwards to a handler method of this frame.
        adaptorPanel.sendMessageButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                handleSendMessageButtonClick( e );
            }
        } );
        adaptorPanel.messageTypeComboBox.setModel( createMessageTypeBoxModel() );
        // The placeholder is selected before the ItemListener is attached, so this initial
        // selection does not trigger handleMessageTypeBoxItemChange.
        adaptorPanel.messageTypeComboBox.setSelectedItem( DEFAULT_MESSAGE_TYPE );
        adaptorPanel.messageTypeComboBox.addItemListener( new ItemListener() {
            public void itemStateChanged( ItemEvent e ) {
                handleMessageTypeBoxItemChange( e );
            }
        } );
        statusPanel = new MessageStatusPanel();
        // Only the "WFS" type builds the Xport panel and tabs. Otherwise xportPanel stays null,
        // and the Xport handlers can only be reached through that panel's buttons.
        if ( isWFSSimulator() == true ) {
               xportPanel = new XPortClientPanel();
               xportPanel.validateButton.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) 
                    {
                        handleXportValidateAction( e );
                    }
                } );
               xportPanel.encodeButton.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) 
                    {
                        handleXportReEncodeAction( e );
                    }
                } );
            clientPane = new JTabbedPane();
            clientPane.addTab( "CSM Service",adaptorPanel );
            clientPane.addTab( "Xport Service",xportPanel );
            // The vertical split puts the service tabs on top and the shared status log below.
            splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT,clientPane,statusPanel );
        } else {
            // Without the Xport service, the adaptor panel sits directly above the status log with
            // no tabs.
            splitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT,adaptorPanel,statusPanel );
        }
        captionLabel = new JLabel( properties.getProperty( "SimulatorTitle" ) );
        captionLabel.setVerticalAlignment( SwingConstants.CENTER );
        captionLabel.setFont( new Font( captionLabel.getFont().getFontName(),Font.BOLD,18 ) );
        captionLabel.setBorder( BorderFactory.createEmptyBorder( 10,0,10,0 ) );
        captionPanel = new JPanel();
        captionPanel.setBackground( Color.WHITE );
        captionPanel.add( captionLabel );
        mainPanel = new JPanel( new BorderLayout() );
        mainPanel.add( captionPanel,BorderLayout.NORTH );
        mainPanel.add( splitPane );
        setContentPane( mainPanel );
        // pack sizes the frame to its components' preferred sizes. main uses that size to center
        // the window.
        pack();
        // EXIT_ON_CLOSE ends the JVM after window-closing listeners run, so the listener below can
        // log the end marker first.
        setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
        addWindowListener( new WindowAdapter() 
        {
            @Override
            public void windowClosing( WindowEvent e ) 
            {
                logger.info( "[SubSystemSimulator.End]" );
            }
        } );
    
        setTitle( properties.getProperty( "SimulatorTitle" ) );
        setMinimumSize( new Dimension( 400,400 ) );
        getContentPane().setMinimumSize( new Dimension( 400,400 ) );
    }
    /**
     * Builds the list as the placeholder followed by the map keys in insertion order. For example,
     * types "A" and "B" give [placeholder, "A", "B"]. A DefaultComboBoxModel is used because
     * handleMessageTypeBoxItemChange casts to it to remove the placeholder.
     */
    private ComboBoxModel createMessageTypeBoxModel()
    {
        List<String> messageTypes = new ArrayList<String>();
        messageTypes.add( DEFAULT_MESSAGE_TYPE );
        Iterator<String> keyIterator = messageTypeMap.keySet().iterator();
        while( keyIterator.hasNext() )
        {
            messageTypes.add( keyIterator.next() );
        }
        return new DefaultComboBoxModel( messageTypes.toArray() );
    }
    
    /**
     * Reads the incoming folder and polling frequency from configuration. Both the monitor and the
     * dispatcher route their events to the same two handlers.
     */
    private void initializeMessageMonitor() 
    {
        String folderPath = properties.getProperty( "IncomingMessageFolderPath" );
        String freqValue = properties.getProperty( "PollingFrequency" );
        try {
            // Long.parseLong throws on null or non-numeric text. Because the catch takes any
            // Exception, a failure in the two-argument constructor also falls back to the
            // folder-only constructor.
            long frequency = Long.parseLong( freqValue );
            monitor = new MessageMonitor( folderPath,frequency );
        } catch( Exception ex ) {
            String msg = "The Polling Frequency specified in the configuration file"
                         + " is not a valid integer value.";
            logger.warn( msg,ex );
            monitor = new MessageMonitor( folderPath );
        }
        // Received messages and auto-responses detected by the monitor are logged and forwarded by
        // the same handlers that the dispatcher uses.
        monitor.addMessageEventListener( new MessageEventListener() 
        {
            public void handleReceivedMessage( MessageReceivedEvent event )
            {
                handleMessageReceivedEvent( event );
            }
            public void handleOutgoingMessage( MessageSendEvent event )
            {
                handleMessageSendEvent( event );
            }
        } );
    }
    
    private void initializeMessageDispatcher() 
    {
        // One dispatcher is shared by user sends in sendMessage and auto-responses in
        // handleMessageSendEvent.
        dispatcher = new MessageDispatcher();
        dispatcher.addMessageEventListener( new MessageEventListener() 
        {
            public void handleReceivedMessage( MessageReceivedEvent event )
            {
                handleMessageReceivedEvent( event );
            }
            public void handleOutgoingMessage( MessageSendEvent event )
            {
                handleMessageSendEvent( event );
            }
        } );
    }

    private boolean isWFSSimulator() 
    {
        String simType = properties.getProperty( "SimulatorType" );
        // The comparison is exact and case-sensitive, so "wfs" or a missing property selects the
        // adaptor-only layout.
        return simType != null && simType.equals( "WFS" );
    }
    
    /**
     * Returns the content for the specified message type.
     * @param messageType The type of messaage for which to get content.
     * @return The content for the specified message type, or an empty string, if there is no
     * content available.
     */
    private String getMessageTypeContent( String messageType )
    {
        // An unknown type, such as the placeholder, or a type whose content is null yields "", so
        // the editor is cleared rather than set to null.
        String content = null;
        MessageTypeConfiguration messageConfig = messageTypeMap.get( messageType );
        if ( messageConfig != null && messageConfig.getMessageContent() != null ) {
            content = messageConfig.getMessageContent();
        } else {
            content = "";
        }
        return content;
    }

    private String getMessageTypeSoapAction( String messageType )
    {
        // Returns "" for an unknown type or a missing SOAP action, so the dispatch data never
        // receives a null action from this lookup.
        String soapAction = null;
        MessageTypeConfiguration messageConfig = messageTypeMap.get( messageType );
        if ( messageConfig != null && messageConfig.getSoapAction() != null ) {
            soapAction = messageConfig.getSoapAction();
        } else {
            soapAction = "";
        }
        return soapAction;
    }
    private boolean isMessageTypeAttachmentAllowed( String messageType )
    {
        // An unknown type, including the placeholder, disallows attachments.
        boolean result = false;
        MessageTypeConfiguration messageConfig = messageTypeMap.get( messageType );
        if ( messageConfig != null ) {
            result = messageConfig.isAttachmentAllowed();
        }
        return result;
    }
    

    //==========================================================================
    // Event Handling Methods
    //==========================================================================    
    /**
     * Event Handler to use whenever an item is selected from the Message Type
     * combo box.
     * @param e The event to handle; only selection events are processed.
     */
    private void handleMessageTypeBoxItemChange( ItemEvent e ) 
    {
        // A selection change fires a DESELECTED event for the old item and a SELECTED event for
        // the new one. Only the latter is processed, so each change is handled once.
        if ( e.getStateChange() != ItemEvent.SELECTED ) {
            return;
        }
        Object item = e.getItem();
        if ( ! ( item instanceof String ) ) {
            return;
        }
        String messageType = ( String )item;
        // The flag makes this branch run once. The first real selection removes the placeholder
        // for good and enables sending, and later selections skip straight to refreshing the
        // panel.
        if ( removeDefaultMessageTypeFlag && ! messageType.equals( DEFAULT_MESSAGE_TYPE ) ) {
            ComboBoxModel model = adaptorPanel.messageTypeComboBox.getModel();
            ( ( DefaultComboBoxModel )model ).removeElement( DEFAULT_MESSAGE_TYPE );
            removeDefaultMessageTypeFlag = false;
            adaptorPanel.sendMessageButton.setEnabled( true );
        }
        // The attachment is cleared on every type change, so a file chosen for one type is not
        // carried into another, including one that disallows attachments.
        adaptorPanel.clearAttachmentFile();
        // Enable the attachment controls if attachments are allowed.
        adaptorPanel.setAttachmentsEnabled( isMessageTypeAttachmentAllowed( messageType ) );
        // Update the message content.
        adaptorPanel.setMessageContent( getMessageTypeContent( messageType ) );                
    }
    
    /**
     * Handle the Send Message Button click event.
     * @param e The event to handle.
     */
    private void handleSendMessageButtonClick( ActionEvent e )
    {
        // The text is taken from the editor, not from the map, so any edits the user made to the
        // loaded template are what gets sent.
        String messageContent = adaptorPanel.getMessageContent();
        // Empty or whitespace-only content is rejected with a dialog, and focus returns to the
        // type selector. No message is created or dispatched.
        if ( messageContent == null || messageContent.trim().length() == 0 ) {
            // Show an error dialog.
            String title = properties.getProperty( "SimulatorTitle" );
            String message = "Please enter some Message Content to transmit.";
            int dialogType = JOptionPane.ERROR_MESSAGE;
            JOptionPane.showMessageDialog( this,message,title,dialogType );
            adaptorPanel.messageTypeComboBox.requestFocusInWindow();
            return;
        }
        Message message = new Message( messageContent,new Date(),MessageType.Outgoing );
        String messageAttachment = adaptorPanel.getAttachmentFile();
        // A whitespace-only attachment path is turned into null before it is set on the message. A
        // null path passes through unchanged.
        if ( messageAttachment != null && messageAttachment.trim().length() == 0 ) {
            messageAttachment = null;
        }
        message.setAttachmentFile( messageAttachment );
        sendMessage( message );
    }
    
    /**
     * Writes a formatted entry to the status panel, then builds the dispatch data and hands it to
     * the dispatcher. The SOAP action is looked up from the type selected at send time, while the
     * content comes from the message, which carries the editor text.
     */
    private void sendMessage( Message message ) 
    {
        StringBuffer buf = new StringBuffer();
        // LONG date and time styles use the default locale. The same formatting is used by every
        // status entry in this class.
        DateFormat format = DateFormat.getDateTimeInstance( DateFormat.LONG,DateFormat.LONG );
        buf.append( "Sending Message #" );
        buf.append( message.getId() );
        buf.append( " at " );
        buf.append( format.format( message.getTimeStamp() ) );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        if ( message.hasAttachment() ) {
            buf.append( "Message Attachment File Path: " );
            buf.append( message.getAttachmentFile() );
            buf.append( System.getProperty( "line.separator" ) );
        }
        buf.append( "Message Content: " );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( message.getContent() );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( MESSAGE_TERMINATOR );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        String statusMessage = buf.toString();
        // Update the Status Panel.
        statusPanel.appendToStatus( statusMessage );
        
        // The destination is read on every send, not cached, so each send uses the property's
        // current value.
        String destinationURL = properties.getProperty( "DestinationURL" );
        String messageType = adaptorPanel.getSelectedMessageType();
        String soapAction = getMessageTypeSoapAction( messageType );
        MessageDispatchData data = new MessageDispatchData( message,destinationURL,soapAction );
 
        String logMsg = "Sending Message #" + message.getId() 
                        + " with SoapAction: " + soapAction 
                        + " to destinationURL: " + destinationURL;
        logger.info( logMsg );
        // The summary goes to the info log, and the full status text, including message content,
        // goes only to the debug log.
        logger.debug( buf.toString() );
        
        dispatcher.dispatchMessage( data );
    }
    
    /**
     * Handle a MessageReceivedEvent
     * @param event The one to handle.
     */
    private void handleMessageReceivedEvent( MessageReceivedEvent event )
    {
        // Called by both monitor and dispatcher listeners. A Response message is labeled as a
        // response to its id, and every other type is labeled as a plain received message.
        Message message = event.getMessage();
        StringBuffer buf = new StringBuffer();
        DateFormat format = DateFormat.getDateTimeInstance( DateFormat.LONG,DateFormat.LONG );
        String logMsg = null;
        buf.append( "Received " );
        if ( message.getType() == MessageType.Response ) {
            buf.append( "Response to Message #" );
            buf.append( message.getId() );
            logMsg = "Received response to Message #" + message.getId();
        } else {
            buf.append( "Message #" );
            buf.append( message.getId() );
            logMsg = "Received Message #" + message.getId();
        }
        buf.append( " at " );
        buf.append( format.format( message.getTimeStamp() ) );
        buf.append( "." );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        // The attachment line appears only when the message reports an attachment, matching the
        // layout of outgoing entries.
        if ( message.hasAttachment() ) {
            buf.append( "Message Attachment File Path: " );
            buf.append( message.getAttachmentFile() );
            buf.append( System.getProperty( "line.separator" ) );
        }
        buf.append( "Message Content: " );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( message.getContent() );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( MESSAGE_TERMINATOR );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        String statusMessage = buf.toString();
        logger.info( logMsg );
        logger.debug( buf.toString() );
        // Update the Status Panel.
        statusPanel.appendToStatus( statusMessage );
    }

    /**
     * Handle a MessageSendEvent (when sending an auto-response message).
     * @param event The one to handle.
     */
    private void handleMessageSendEvent( MessageSendEvent event )
    {
        // Handles an auto-response raised by a listener source. The entry shows the new message id
        // and the id it responds to, and the message is then sent on through the shared
        // dispatcher.
        MessageDispatchData messageData = event.getDispatchData();
        Message message = messageData.getMessage();
        StringBuffer buf = new StringBuffer();
        DateFormat format = DateFormat.getDateTimeInstance( DateFormat.LONG,DateFormat.LONG );
        buf.append( "Sending Auto-Response Message #" );
        buf.append( message.getId() );
        buf.append( " (responding to Message #" );
        buf.append( message.getAutoResponseId() );
        buf.append( ") at " );
        buf.append( format.format( message.getTimeStamp() ) );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        if ( message.hasAttachment() ) {
            buf.append( "Message Attachment File Path: " );
            buf.append( message.getAttachmentFile() );
            buf.append( System.getProperty( "line.separator" ) );
        }
        buf.append( "Message Content: " );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( message.getContent() );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( MESSAGE_TERMINATOR );
        buf.append( System.getProperty( "line.separator" ) );
        buf.append( System.getProperty( "line.separator" ) );
        String statusMessage = buf.toString();
        // Update the Status Panel.
        statusPanel.appendToStatus( statusMessage );

        String destinationURL = properties.getProperty( "DestinationURL" );
        // The destination in the event's dispatch data is overwritten with the configured
        // DestinationURL, while its SOAP action is kept as supplied.
        messageData.setDestinationURL( destinationURL );
 
        String logMsg = "Sending Message #" + message.getId() 
                        + " with SoapAction: " + messageData.getSoapAction() 
                        + " to destinationURL: " + destinationURL;
        logger.info( logMsg );
        logger.debug( buf.toString() );
        
        // The dispatch goes through the same dispatcher whose listener invoked this handler, so
        // its events come back to handleMessageReceivedEvent and handleMessageSendEvent.
        dispatcher.dispatchMessage( messageData );        
    }
    
    private void handleXportValidateAction( ActionEvent e ) 
    {
        // Only null or zero-length input is rejected. A whitespace-only path is not trimmed and is
        // sent to the service as-is.
        String validationFile = xportPanel.getValidateServiceFile();
        if ( validationFile == null || validationFile.length() == 0 ) {
            String title = properties.getProperty( "SimulatorTitle" );
            String message = "The file specified for validation is invalid.";
            JOptionPane.showMessageDialog( this,message,title,JOptionPane.ERROR_MESSAGE );
            xportPanel.validateFileTextField.requestFocusInWindow();
            return;
        }
        // The request header is built before the call, so the status entry records the service URL
        // and parameter even when the call fails.
        StringBuffer content = new StringBuffer();
        DateFormat format = DateFormat.getDateTimeInstance( DateFormat.LONG,DateFormat.LONG );
        content.append( "Sending Request to XPort Validation Service at " );
        content.append( format.format( new Date() ) );
        content.append( System.getProperty( "line.separator" ) );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "Service URL: " );
        content.append( xportPanel.getValidationServiceURLAsString() );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "Parameters: " );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "\tFile for validation: " );
        content.append( validationFile );
        content.append( System.getProperty( "line.separator" ) );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "Response: " );
        content.append( System.getProperty( "line.separator" ) );
        try {
            // The URL, stub creation and call all sit inside the try block. A malformed URL or a
            // remote error is written into the status entry instead of propagating.
            URL url = xportPanel.getValidateServiceURL();
            MPEGPropertiesService service = new MPEGPropertiesServiceLocator();
            MPEGProperties mpegProperties = service.getMPEGProperties( url );
            
            String errorMsgs = mpegProperties.validate( validationFile );
            
            // An empty returned string is reported as a valid file, and any non-empty text is
            // shown verbatim as the validation errors. A null return throws inside the try and is
            // reported as an error.
            if ( errorMsgs.length() > 0 ) {
                content.append( errorMsgs );
                content.append( System.getProperty( "line.separator" ) );
            } else {
                content.append( "The file is valid." );
                content.append( System.getProperty( "line.separator" ) );
            }
        } catch ( Exception ex ) {
            content.append( "ERROR: " );
            content.append( ex.getClass().getName() );
            content.append( ": " );
            content.append( ex.getLocalizedMessage() );
            content.append( System.getProperty( "line.separator" ) );
            content.append( "Failed to make the call to the Xport Service." );
            content.append( System.getProperty( "line.separator" ) );
            logger.error( "Failed to get the call the Xport Validate Service.",ex );
        }
        content.append( System.getProperty( "line.separator" ) );
        content.append( MESSAGE_TERMINATOR );
        content.append( System.getProperty( "line.separator" ) );
        content.append( System.getProperty( "line.separator" ) );
        // Update the Status Panel.
        statusPanel.appendToStatus( content.toString() );
    }

    private void handleXportReEncodeAction( ActionEvent e )
    {
        // The three inputs are checked in a fixed order: Xport id, source file, then destination
        // file. The first empty one shows a dialog, focuses its field and stops, so at most one
        // error is shown per click.
        String xportId = xportPanel.getReEncodeServiceXPortId();
        if ( xportId == null || xportId.length() == 0 ) {
            String title = properties.getProperty( "SimulatorTitle" );
            String message = "The Xport ID specified for re-encoding is invalid.";
            JOptionPane.showMessageDialog( null, message, title, JOptionPane.ERROR_MESSAGE );
            xportPanel.xportIdTextField.requestFocusInWindow();            
            return;
        }
        String sourceFile = xportPanel.getReEncodeServiceSourceFile();
        String destFile = xportPanel.getReEncodeServiceDestinationFile();

        if ( sourceFile == null || sourceFile.length() == 0 ) {
            String title = properties.getProperty( "SimulatorTitle" );
            String message = "The source file specified for re-encoding is invalid.";
            JOptionPane.showMessageDialog( this, message, title, JOptionPane.ERROR_MESSAGE );
            xportPanel.reencodeSourceFileTextField.requestFocusInWindow();
            return;
        }
        if ( destFile == null || destFile.length() == 0 ) {
            String title = properties.getProperty( "SimulatorTitle" );
            String message = "The destination file specified for re-encoding is invalid.";
            JOptionPane.showMessageDialog( this, message, title, JOptionPane.ERROR_MESSAGE );
            xportPanel.reencodeDestinationFileTextField.requestFocusInWindow();
            return;
        }
        StringBuffer content = new StringBuffer();
        DateFormat format = DateFormat.getDateTimeInstance( DateFormat.LONG,DateFormat.LONG );
        content.append( "Sending Request to XPort Re-Encode Service at " );
        content.append( format.format( new Date() ) );
        content.append( System.getProperty( "line.separator" ) );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "Service URL: " );
        content.append( xportPanel.getReEncodeServiceURLAsString() );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "Parameters: " );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "\tXport Id: " );
        content.append( xportId );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "\tSource File for re-encoding: " );
        content.append( sourceFile );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "\tDestination File for re-encoding: " );
        content.append( destFile );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "\tThe WebService URL to call after encoding completes: " );
        // The callback URL comes from the XPortReEncodingCallbackURL property, not from the panel.
        // If the property is missing, null is logged and passed to the service.
        String returnServiceURL = 
            properties.getProperty( "XPortReEncodingCallbackURL" );
        content.append( returnServiceURL );        
        content.append( System.getProperty( "line.separator" ) );
        content.append( System.getProperty( "line.separator" ) );
        content.append( "Response: " );
        content.append( System.getProperty( "line.separator" ) );
        try {
            URL url = xportPanel.getReEncodeServiceURL();
            ReEncodeService service = new ReEncodeServiceLocator();
            ReEncode reencoder = service.getReEncode( url );
            // The argument order is id, callback URL, source, destination. The returned string is
            // shown as-is in the status panel.
            String response = reencoder.reEncode( xportId, returnServiceURL,
                                                  sourceFile, destFile );
            content.append( "The returned value when re-encoding: " );
            content.append( response );
            content.append( System.getProperty( "line.separator" ) );
        } catch ( Exception ex ) {
            content.append( "ERROR: " );
            content.append( ex.getClass().getName() );
            content.append( ": " );
            content.append( ex.getLocalizedMessage() );
            content.append( System.getProperty( "line.separator" ) );
            content.append( "Failed to make the call to the Xport Service." );
            content.append( System.getProperty( "line.separator" ) );
            logger.error( "Failed to get the call the Xport Validate Service.",ex );
        }
        // Success and error paths both end with the separator, so every re-encode attempt produces
        // exactly one status entry.
        content.append( System.getProperty( "line.separator" ) );
        content.append( MESSAGE_TERMINATOR );
        content.append( System.getProperty( "line.separator" ) );
        content.append( System.getProperty( "line.separator" ) );
        // Update the Status Panel.
        statusPanel.appendToStatus( content.toString() );        
    }
    //==========================================================================
    // Other Methods
    //==========================================================================    

    void updateStatus( final String message )
    {
        // invokeLater queues the append on the Swing event thread, so this method can be called
        // from threads other than the event thread. The message is captured through the final
        // parameter.
        SwingUtilities.invokeLater( new Runnable() 
        {
            public void run() {
                statusPanel.appendToStatus( message );
            }
        } );
    }

    //==========================================================================
    // The Main Method - This application has exactly one initial window.
    //==========================================================================    

    public static void main( String[] args )
    {
        // Logging is configured before anything else so the start marker and any construction
        // errors are logged with the XML settings. configureAndWatch also reloads the file
        // periodically.
        DOMConfigurator.configureAndWatch( LOGGER_CONFIGURATION_FILE );
        logger.info( "[SubSystemSimulator.Start]" );        
        // All frame construction and display happen on the Swing event thread.
        SwingUtilities.invokeLater( new Runnable() 
        {
            public void run() 
            {
                try {
                    // The look and feel is set before the frame is built, so its components use
                    // it. On failure the default look and feel stays and startup continues.
                    UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
                } catch ( Exception ex ) {
                    logger.error( "Failed to load the System Look and Feel.",ex );
                }
                SubSystemSimulator simulator = null;
                try {
                    simulator = new SubSystemSimulator();
                } catch ( InvalidPropertiesException ex ) {
                    logger.error( "Failed to load Configuration Properties.",ex );
                    String errorMessage = ex.getMessage() + "\nExiting the Application.";
                    JOptionPane.showMessageDialog( null,errorMessage,"Sub System Simulator",
                                                   JOptionPane.ERROR_MESSAGE );
                    return;
                } 
                // Position the window in the center of the screen.
                Toolkit toolKit = Toolkit.getDefaultToolkit();
                Dimension screenSize = toolKit.getScreenSize();
                Dimension simSize = simulator.getSize();
                Point location = new Point();
                // Centers the packed frame. For example, a 1920x1080 screen and an 800x600 frame
                // give (560, 240). A frame larger than the screen would give a negative offset,
                // which is clamped to 0.
                location.x = ( screenSize.width - simSize.width ) / 2;
                location.y = ( screenSize.height - simSize.height ) / 2;
                if ( location.x < 0 ) {
                    location.x = 0;
                }
                if ( location.y < 0 ) {
                    location.y = 0;
                }
                simulator.setLocation( location );
                // The frame is maximized after positioning, so the centered location applies when
                // the user restores the window to its packed size.
                simulator.setExtendedState( JFrame.MAXIMIZED_BOTH );
                simulator.setVisible( true );
            }
        } );
    }
}
