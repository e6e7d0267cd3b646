/*
 * A Swing window that calls three remote web services on the host:port typed into the URL field:
 * it checks a file for errors, lists its MPEG properties, and starts a re-encode job and polls it
 * until it is done. Each action builds an http URL from the shared URL field plus a fixed service
 * path, gets a stub from a service locator, calls it, and appends results or exception messages to
 * the shared output area. Validation runs on the thread that handled the click. The properties and
 * re-encode actions each start a new thread per click. The constructor builds every field before
 * any listener can fire.
 */
package com.zenvito.XportWebServices;

import com.zenvito.ReEncodeClient.ReEncodeService;
import com.zenvito.ReEncodeClient.ReEncodeServiceLocator;
import com.zenvito.XportWebServicesClient.MPEGPropertiesService;
import com.zenvito.XportWebServicesClient.MPEGPropertiesServiceLocator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.rpc.ServiceException;

/**
 * One frame holds five panels stacked in a single column, top to bottom: URL, validation,
 * properties, re-encode and output.
 */
public class TestClient extends JFrame {
	
	/**
	 * Path of the file to validate, read and trimmed only when Validate is clicked.
	 */
	protected JTextField validatetf;
	/**
	 * Path passed unchanged to every property call in propsAction.
	 */
	protected JTextField propstf;
	/**
	 * Source path sent to the re-encode service, read together with desttf and idtf when ReEncode
	 * is clicked.
	 */
	protected JTextField sourcetf;
	protected JTextField desttf;
	protected JTextField idtf;
	/**
	 * Host and port only; every action reads it afresh when it runs, so an edit applies to the
	 * next click.
	 */
	protected JTextField urltf;
	/**
	 * Output area shared by all three actions, including their background threads; text is only
	 * appended, never cleared.
	 */
	protected JTextArea ta;
	
	/**
	 * The window is shown at the end of createScreen, so a new instance is already visible and
	 * live.
	 */
	public TestClient() {
		createScreen();
	}
	
	private void createScreen() {
		this.setTitle("Xport WebServices Demo");
		this.setDefaultLookAndFeelDecorated(true);
		this.setLayout(new GridBagLayout());
		
		// This constraints object is reused for all five panels; each panel sets every field it
		// relies on, so values left over from the panel above cannot leak into it.
		GridBagConstraints maingbc = new GridBagConstraints();
		
		JPanel urlpanel = new JPanel();
		urlpanel.setBorder(javax.swing.BorderFactory.createTitledBorder("URL"));
		urlpanel.setLayout(new GridBagLayout());
		
		JLabel urllabel = new JLabel("URL");
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		urlpanel.add(urllabel, gbc);
		
		urltf = new JTextField("address:port");
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Weight 100 against the label's 0 gives all extra width to the text field.
		gbc.weightx = 100;
		gbc.weighty = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.EAST;
		urlpanel.add(urltf, gbc);
		
		maingbc.gridx = 0;
		maingbc.gridy = 0;
		maingbc.fill = GridBagConstraints.HORIZONTAL;
		maingbc.weightx = 100;
		maingbc.weighty = 0;
		maingbc.gridheight = 1;
		maingbc.gridwidth = 1;
		this.add(urlpanel, maingbc);
		
		
		JPanel validatePanel = new JPanel();
		validatePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Validation Demo"));
		GridBagLayout gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		validatePanel.setLayout(gbl);
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		JLabel label = new JLabel("File: ");
		validatePanel.add(label, gbc);
		validatetf = new JTextField();
		gbc.gridx=1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy=0;
		gbc.weightx = 100.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		// The layout manager sizes components from their constraints and preferred size, so this
		// size gets replaced when the panel is laid out.
		validatetf.setSize(200, 15);
		validatePanel.add(validatetf, gbc);
		
		JButton browse = new JButton("Browse");
		gbc.gridx=2;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		validatePanel.add(browse, gbc);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { BrowseAction(validatetf); }
		});
		
		JButton validate = new JButton("Validate");
		// Column 3 holds nothing; GridBagLayout gives an empty column no width, so the button sits
		// right next to Browse.
		gbc.gridx=4;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		validatePanel.add(validate, gbc);
		validate.addActionListener(new ActionListener() {
			// Runs on the event thread, so the window does not repaint until the remote validate
			// call returns.
			public void actionPerformed(ActionEvent e) { validateAction(validatetf.getText().trim()); }
		});
		
		maingbc.gridx = 0;
		maingbc.gridy = 1;
		maingbc.fill = GridBagConstraints.HORIZONTAL;
		maingbc.weightx = 100;
		maingbc.weighty = 0;
		maingbc.gridheight = 1;
		maingbc.gridwidth = 1;
		this.add(validatePanel, maingbc);
		
		
		JPanel PropertiesPanel = new JPanel();
		PropertiesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Properties Demo"));
		gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		PropertiesPanel.setLayout(gbl);
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		label = new JLabel("File: ");
		PropertiesPanel.add(label, gbc);
		propstf = new JTextField();
		gbc.gridx=1;
		gbc.gridy=0;
		gbc.weightx = 100.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		PropertiesPanel.add(propstf, gbc);
		
		browse = new JButton("Browse");
		// Column 2 is empty and so has no width, which leaves Browse directly after the field.
		gbc.gridx=3;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		PropertiesPanel.add(browse, gbc);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { BrowseAction(propstf); }
		});
		
		JButton propsButton = new JButton("Get MPEG Properties");
		gbc.gridx=4;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		PropertiesPanel.add(propsButton, gbc);
		propsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { propsAction(propstf.getText().trim()); }
		});
		
		maingbc.gridx = 0;
		maingbc.gridy = 2;
		maingbc.fill = GridBagConstraints.HORIZONTAL;
		maingbc.weightx = 100;
		maingbc.weighty = 0;
		maingbc.gridheight = 1;
		maingbc.gridwidth = 1;
		this.add(PropertiesPanel, maingbc);
		
		
		//RE-ENCODE PANEL
		JPanel encodePanel = new JPanel();
		encodePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Re-encode Demo"));
		gbl = new GridBagLayout();
		gbc = new GridBagConstraints();
		encodePanel.setLayout(gbl);
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		label = new JLabel("Xport ID: ");
		encodePanel.add(label, gbc);
		
		idtf = new JTextField();
		gbc.gridx=1;
		gbc.gridy=0;
		// The ID, source and dest fields each have weight 100, so extra width is split evenly
		// among the three.
		gbc.weightx = 100.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		encodePanel.add(idtf, gbc);
		
		gbc.gridx=2;
		gbc.gridy=0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		label = new JLabel("Source File: ");
		encodePanel.add(label, gbc);
				
		sourcetf = new JTextField();
		gbc.gridx=3;
		gbc.gridy=0;
		gbc.weightx = 100.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		encodePanel.add(sourcetf, gbc);
		
		browse = new JButton("Browse");
		gbc.gridx=4;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		encodePanel.add(browse, gbc);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { BrowseAction(sourcetf); }
		});
		
		label = new JLabel("   Dest File: ");
		gbc.gridx=5;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		encodePanel.add(label, gbc);
		
		desttf = new JTextField();
		gbc.gridx=6;
		gbc.gridy=0;
		gbc.weightx = 100.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		encodePanel.add(desttf, gbc);		
		
		browse = new JButton("Browse");
		gbc.gridx=7;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		encodePanel.add(browse, gbc);
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { BrowseAction(desttf); }
		});
		
		
		JButton encodeButton = new JButton("ReEncode");
		gbc.gridx=8;
		gbc.gridy=0;
		gbc.weightx = 0.0d;
		gbc.weighty = 0.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		encodePanel.add(encodeButton, gbc);
		encodeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				String id = idtf.getText().trim();
				id = idtf.getText().trim();
				// Only an empty ID is stopped here; any other text, numeric or not, is sent on
				// unchanged.
				if (id.length() == 0) {
					javax.swing.JOptionPane.showMessageDialog(new JFrame(), "The Xport ID must be a number.", "Xport ID Error", javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
				encodeAction(id, sourcetf.getText().trim(), desttf.getText().trim()); 
			} 
		});
		
		maingbc.gridx = 0;
		maingbc.gridy = 3;
		maingbc.fill = GridBagConstraints.HORIZONTAL;
		maingbc.weightx = 100;
		maingbc.weighty = 0;
		maingbc.gridheight = 1;
		maingbc.gridwidth = 1;
		this.add(encodePanel, maingbc);
				
		
		//OUTPUT TEXT AREA
		
		ScrollPane sp = new ScrollPane();
		// An AWT ScrollPane holds the text area and shows scrollbars once the area grows past the
		// visible region.
		sp.setSize(500, 300);
		
		
		JPanel taPanel = new JPanel();
		taPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Demo Output"));
		taPanel.setLayout(new GridBagLayout());
		
		ta = new JTextArea();
		ta.setSize(800, 300);
		sp.add(ta);
		
		gbc = new GridBagConstraints();
		
		taPanel.setLayout(gbl);
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 100.0d;
		gbc.weighty = 100.0d;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		
		
		taPanel.add(sp, gbc);
		
		
		maingbc.gridx = 0;
		maingbc.gridy = 4;
		maingbc.fill = GridBagConstraints.BOTH;
		maingbc.weightx = 100;
		maingbc.weighty = 100;
		// Weight 100 on both axes makes the output panel take all the extra height, since every
		// panel above has weighty 0.
		maingbc.gridheight = 5;
		maingbc.gridwidth = 1;
		
		
		this.add(taPanel, maingbc);
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres a 900x600 window: on a 1920x1080 screen x = (1920-900)/2 = 510 and y =
		// (1080-600)/2 = 240.
		this.setBounds((int)((dim.getWidth()-900)/2),(int)((dim.getHeight()-600)/2),900,600);
		addWindowListener(new WindowAdapter() {
			// Ends the JVM on close, which also stops any polling or property thread still
			// running.
			public void windowClosing(WindowEvent we) { System.exit(0); }
		});
		
		this.setVisible(true);
	}
	
	
	/**
	 * Opens the chooser at the path already in the field and writes the choice back only if the
	 * user approves; Cancel leaves the field as it was. Directories can be chosen as well as
	 * files.
	 */
	private void BrowseAction(JTextField pathtf) {
		JFileChooser chooser = new JFileChooser(pathtf.getText());
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		
		int returnVal = chooser.showOpenDialog(this);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			pathtf.setText(file.toString());
		}
				
	}
	
	/**
	 * Builds a new locator and stub on every call. An empty string from validate is taken as
	 * valid; any other text is printed as the error list.
	 */
	private void validateAction(String filename) {
		try {
			String addrport = urltf.getText().trim();
			URL url = new URL("http://" + addrport + "/axis/services/MPEGProperties");
			MPEGPropertiesService ps = new MPEGPropertiesServiceLocator();
			com.zenvito.XportWebServicesClient.MPEGProperties props = ps.getMPEGProperties(url);
			String errorMsgs = props.validate(filename);
			if (errorMsgs.length() > 0) { ta.append(errorMsgs + "\n"); }
			else { ta.append("The file is valid.\n"); }
			ta.repaint();
		} catch (MalformedURLException me) {
			ta.append(me.getLocalizedMessage() + "\n");
			ta.repaint();
			me.printStackTrace();
		} catch (ServiceException me) {
			ta.append(me.getLocalizedMessage() + "\n");
			ta.repaint();
			me.printStackTrace();
		} catch (RemoteException re) {
			ta.append(re.getLocalizedMessage() + "\n");
			ta.repaint();
			re.printStackTrace();
		}
	}
	
	/**
	 * Makes 22 remote calls in a fixed order, each with the same filename. They run on a new
	 * thread so the window keeps responding while the calls are made. An exception in any call
	 * skips all later ones, but lines already appended stay.
	 */
	private void propsAction(final String filename) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					String addrport = urltf.getText().trim();
					URL url = new URL("http://" + addrport + "/axis/services/MPEGProperties");
					MPEGPropertiesService ps = new MPEGPropertiesServiceLocator();
					com.zenvito.XportWebServicesClient.MPEGProperties props = ps.getMPEGProperties(url);
					
					// Repainting after each group lets partial results appear as the calls come
					// back, not only when all 22 are done.
					ta.append("IS MPEG2: " + props.isMPEG2(filename) + "\n"); ta.repaint();
					ta.append("IS MPEG4: " + props.isMPEG4(filename) + "\n"); ta.repaint();
					ta.append("PMT PID: " + props.getPMTPid(filename) + "\n");
					ta.append("PCR PID: " + props.getPCRPid(filename) + "\n");
					ta.append("VIDEO PID: " + props.getVideoPid(filename) + "\n"); ta.repaint();
					
					ta.append("VIDEO RESOLUTION: " + props.getResolution(filename) + "\n");
					ta.append("VIDEO ASPECT RATIO: " + props.getAspectRatio(filename) + "\n");
					ta.append("Encoding Type: " + props.getEncodingType(filename) + "\n");
					ta.append("Frame Rate: " + props.getFrameRate(filename) + "\n"); ta.repaint();
					
					ta.append("GOP Length: " + props.getGOPLength(filename) + "\n");
					ta.append("GOP Structure: " + props.getGOPStructure(filename) + "\n");
					ta.append("Run Time: " + props.getRunTime(filename) + "\n");
					ta.append("Transport Rate: " + props.getTransportRate(filename) + "\n");
					ta.append("Is Variable GOP: " + props.isVariableGOP(filename) + "\n"); ta.repaint();
					
					ta.append("has CC: " + props.hasCC(filename) + "\n");
					ta.append("VIDEO Bit Rate: " + props.getVideoRate(filename) + "\n");
					ta.append("Is Constant Bit Rate: " + props.isConstantBitRate(filename) + "\n");
					ta.append("Is Drop Frame: " + props.isDropFrame(filename) + "\n");
					ta.append("Is  HD: " + props.isHD(filename) + "\n"); ta.repaint();
					
					ta.append("AUDIO MODES: " + props.getAudioModes(filename) + "\n");
					// The returned properties object is shown through string concatenation, so it
					// appears in its toString form.
					ta.append("Properties Map: " + props.getMPEGProperties(filename) + "\n");
					ta.append("Needs Re-encoding: " + props.needsReEncoding(filename) + "\n"); ta.repaint();
					
						
				} catch (MalformedURLException me) {
					ta.append(me.getLocalizedMessage() + "\n");
					me.printStackTrace();
				} catch (ServiceException me) {
					ta.append(me.getLocalizedMessage() + "\n");
					me.printStackTrace();
				} catch (RemoteException re) {
					ta.append(re.getLocalizedMessage() + "\n");
					re.printStackTrace();
				}
			}
		};
		// Each click starts its own thread, so two quick clicks run at the same time and their
		// lines interleave in the output.
		new Thread(r).start();
	}
	
	/**
	 * Starts a job, polls it once a second until it reports completion, then reports success when
	 * the error message is empty, or else prints that message.
	 */
	private void encodeAction(final String id_, final String source, final String dest) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					String addrport = urltf.getText().trim();
					URL url = new URL("http://" + addrport + "/axis/services/ReEncode");
					ReEncodeService rs = new ReEncodeServiceLocator();
					com.zenvito.ReEncodeClient.ReEncode rc = rs.getReEncode(url);
					String id = rc.reEncode(id_, source, dest);
					// The ID printed is the one from getXportID, which replaces the value that
					// reEncode returned.
					id = rc.getXportID();
					ta.append("id is " + id + "\n");
					
					ta.append("Encoding");
					// The loop has no timeout; it ends only when isComplete returns true or a call
					// throws. A job that takes about five seconds prints about five dots.
					while (!rc.isComplete()) {
						Thread.sleep(1000L);
						ta.append(".");
						ta.repaint();
					}
					
					ta.append("\n");
					if (rc.getErrorMessage().length() == 0) { ta.append("SUCCESS! No Errors!\n"); }
					else { ta.append("ERROR: Error Message is: " + rc.getErrorMessage()); }
					
				} catch (InterruptedException ie) {
					// An interrupted sleep ends polling for this job without any further status
					// check.
					ta.append(ie.getLocalizedMessage() + "\n");
					ie.printStackTrace();
				} catch (MalformedURLException me) {
					ta.append(me.getLocalizedMessage() + "\n");
					me.printStackTrace();
				} catch (ServiceException me) {
					ta.append(me.getLocalizedMessage() + "\n");
					me.printStackTrace();
				} catch (RemoteException re) {
					ta.append(re.getLocalizedMessage() + "\n");
					re.printStackTrace();
				}
			}
		};
		new Thread(r).start();
	}
	

	/**
	 * Constructing the frame is enough, because the constructor builds the window, shows it and
	 * sets exit-on-close.
	 */
	public static void main(String[] argv) {
		new TestClient();
	}
	
}
