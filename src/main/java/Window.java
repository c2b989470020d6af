/*
 * Runs a Swing wizard that takes the user through choosing a source map file, an optional texture
 * list and conversion options, then converts the chosen maps and shows a log. Each step method
 * fills the content pane from scratch after its caller has cleared it, and calls gui() first for
 * the shared background, separator and Exit button. Back and Next handlers move between steps with
 * removeAll, the other step method, then repaint. State passes between steps through static fields
 * (chosen files, map_format, texskipped, textmap, dukeres, log, error) and through the instance
 * fields wad, map_list and wadname. Conversion runs on a worker thread that loads each selected
 * map through Wad, converts it with Dukemap and saves a .map file, then returns to the event
 * dispatch thread to show step4 and any error dialogs.
 */
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds the main frame, the format window and the wizard state; main creates one instance on the
 * event dispatch thread.
 */
public class Window {
	
	/**
	 * Shown in the frame title, in the welcome label and in the header line of every conversion
	 * log.
	 */
	public static String version = "v1.20 (04.2016)";
	private JFrame frame; 
	
	/**
	 * Small utility window holding the seven format radio buttons; its close operation is DISPOSE,
	 * and the Map format button in step3 shows it again.
	 */
	private JFrame formatFrame;
	
	
	/**
	 * Set by mapChooser, and kept when the user goes Back to step1, so Next starts enabled there.
	 */
	public static File sourceMap;
	/**
	 * Set by listChooser and cleared by step2's Back; when it is non-null, the worker reloads the
	 * texture association from it for each map.
	 */
	public static File TexList;
	/**
	 * Read only by saveLog, which writes the log to this file.
	 */
	public static File outMap;
	
	/**
	 * Set by step2's Next: true when no texture list was chosen, which lets step3 take the format
	 * from the manual selector rather than from Textures.format.
	 */
	public static boolean texskipped = false;
	
	public static File theDirectory = new File("./");
	/**
	 * Starts as the absolute path of "./" and later holds the path of the last chosen file; it is
	 * used as the chooser start folder and, through getParent, as the placeholder text.
	 */
	public static String currentDir = theDirectory.getAbsolutePath();;
	
	/**
	 * Both fields are replaced each time a step is built, so mapChooser and listChooser act on the
	 * components of the step that is currently shown.
	 */
	private JTextField textField;
	private JButton nextbutton;
	
	JProgressBar progressBar;
	
	/**
	 * Choice lines from the choosers are appended here, but the worker clears it at the start of
	 * each conversion; step4 shows whatever it holds when step4 is built.
	 */
	public static String log = "";
	
	/**
	 * Index 0 to 6 in the same order as format_radio; step3 overwrites it from Textures.format
	 * whenever a texture list was used.
	 */
	public static int map_format = 0;
	
	public static JRadioButton[] format_radio = new JRadioButton[7];
	
	public static JButton btnMapFormat;
	
	/**
	 * True when the chosen file's extension contains "txt"; the worker then reads the map with
	 * readUdmf instead of loadmap.
	 */
	public static boolean textmap = false;
	
	/**
	 * Set by the worker when loading the texture association throws; after the run it triggers the
	 * format error dialog.
	 */
	public static boolean error = false;
	
	/**
	 * Passed as the last Dukemap constructor argument; step3's two radio buttons switch it.
	 */
	public static boolean dukeres = false;

	String wadname;
	
	/**
	 * Starts empty and is replaced by a new list each time mapChooser accepts a file; step3 wraps
	 * whichever list is current, so a selection survives Back and Next until another file is
	 * chosen.
	 */
	JList <Object> map_list = new JList <Object> ();
	/**
	 * Remembers the listener added by step3 so the next step3 can remove it first.
	 */
	MouseListener map_press;
	Wad wad;
	/**
	 * Last map loaded by the worker; the dialog code on the event dispatch thread reads its format
	 * after the run.
	 */
	Doommap map;
	
	public static void main(String[] args) {
		// Builds and shows the window on the event dispatch thread; any exception during
		// construction is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Window window = new Window(); window.frame.setVisible(true);
					window.frame.setResizable(false);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	

	public Window() {
		try {
		    // Set before any component is created so that every component uses the system look; on
		    // failure the default look stays.
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
		    e.printStackTrace();
		}
		frame = new JFrame();
		frame.setBounds(100, 100, 440, 335);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Wad2Map converter " + version);
		// Null layout: every component in all steps is placed with fixed setBounds values.
		frame.getContentPane().setLayout(null);
		formatFrame = new JFrame();
		formatFrame.setTitle("W2M - Map format");
		formatFrame.setType(java.awt.Window.Type.UTILITY);
		formatFrame.setResizable(false);
		formatFrame.setBounds(100, 100, 220, 130);
		formatFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		formatFrame.getContentPane().setLayout(null);
		
		// Each radio index equals the map_format value it sets; the bounds place six buttons in
		// two columns of three and the seventh under the first column.
		format_radio[0] = new JRadioButton("Doom"); 
		format_radio[0].setBounds(6, 7, 110, 23);
		formatFrame.getContentPane().add(format_radio[0]);
		
		format_radio[1] = new JRadioButton("Doom2");
		format_radio[1].setBounds(6, 27, 110, 23);
		formatFrame.getContentPane().add(format_radio[1]);
		
		format_radio[2] = new JRadioButton("Plutonia"); 
		format_radio[2].setBounds(6, 47, 110, 23);
		formatFrame.getContentPane().add(format_radio[2]);
		
		format_radio[3] = new JRadioButton("Tnt"); 
		format_radio[3].setBounds(140, 7, 109, 23);
		formatFrame.getContentPane().add(format_radio[3]);
		
		format_radio[4] = new JRadioButton("Heretic"); 
		format_radio[4].setBounds(140, 27, 109, 23);
		formatFrame.getContentPane().add(format_radio[4]);
		
		format_radio[5] = new JRadioButton("Hexen");
		format_radio[5].setBounds(140, 47, 109, 23);
		formatFrame.getContentPane().add(format_radio[5]);
		
		format_radio[6] = new JRadioButton("Strife");
		format_radio[6].setBounds(6, 67, 109, 23);
		formatFrame.getContentPane().add(format_radio[6]);
		
		// Grouping makes selecting one format clear the previous one.
		ButtonGroup format_group = new ButtonGroup();
		for (int i = 0; i < format_radio.length; i++)
			format_group.add( format_radio[i] );
		
		// Each listener stores its index in map_format and relabels btnMapFormat, which step3
		// creates; that button is the only way the format window is opened.
		format_radio[0].addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				map_format = 0;
				btnMapFormat.setText("Map format: " + getFormat(map_format));
			}
		});
		format_radio[1].addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				map_format = 1;
				btnMapFormat.setText("Map format: " + getFormat(map_format));
			}
		});
		format_radio[2].addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				map_format = 2;
				btnMapFormat.setText("Map format: " + getFormat(map_format));
			}
		});
		format_radio[3].addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				map_format = 3;
				btnMapFormat.setText("Map format: " + getFormat(map_format));
			}
		});
		format_radio[4].addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				map_format = 4;
				btnMapFormat.setText("Map format: " + getFormat(map_format));
			}
		});
		format_radio[5].addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				map_format = 5;
				btnMapFormat.setText("Map format: " + getFormat(map_format));
			}
		});
		format_radio[6].addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				map_format = 6;
				btnMapFormat.setText("Map format: " + getFormat(map_format));
			}
		});

		// Starts on the first page; later pages are built only from button handlers.
		step1();
	}
	
	/**
	 * Shared frame for every step: image on the left, separator at y 260, Exit at the bottom left.
	 * Steps add Back and Next at the same bottom positions.
	 */
	private void gui(){ // make main window gui
		ImagePanel img = new ImagePanel(Window.class.getResource("/Assets/main.png")); // create graphical background
		img.setBounds(0, 0, 134, 260); // set img dimensions
		frame.getContentPane().add(img); // get on Content Pane
		JSeparator separator = new JSeparator(); // line separator between the upper area
		separator.setBounds(0, 260, 450, 2); // and the bottom buttons
		frame.getContentPane().add(separator);
		//-----------------------Manage buttons----------------------------
		JButton exit = new JButton("Exit"); // create exit button 
		exit.setBounds(10, 271, 97, 25);
		frame.getContentPane().add(exit);
		exit.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Ends the whole process at once, including a conversion thread that may still be
				// running.
				System.exit(0);
			}
		});
		//-----------------------------------------------------------------
	}
	
	
	/**
	 * First page: welcome text plus a read-only path field and Browse, which calls mapChooser.
	 */
	private void step1(){
	
		gui(); // make graphical structure for all steps
		
		JLabel title = new JLabel("Welcome to the Wad2Map"); // make bold title label
		title.setFont(new Font("Tahoma", Font.BOLD, 13));; 
		title.setBounds(146, 13, 274, 28);
		frame.getContentPane().add(title); 
		//--------------------------------------------------
		JLabel version_label = new JLabel("converter " + version); // make bold label with version
		version_label.setFont(new Font("Tahoma", Font.BOLD, 13));;
		version_label.setBounds(146, 36, 274, 16);
		frame.getContentPane().add(version_label);
		//-----------------------------------------------------------
		JLabel lblWadToMap = new JLabel("Wad2Map converted supported:"); // make wad2map text information
		lblWadToMap.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		lblWadToMap.setBounds(146, 63, 274, 16);
		frame.getContentPane().add(lblWadToMap);
		
		JLabel lblDoomWadFiles = new JLabel("- Doom / Doom2 wad files"); // make wad2map text information
		lblDoomWadFiles.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		lblDoomWadFiles.setBounds(146, 85, 274, 16);
		frame.getContentPane().add(lblDoomWadFiles);
		
		JLabel lblHereticWadFiles = new JLabel("- Heretic wad files (geometry only)"); // make wad2map text information
		lblHereticWadFiles.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		lblHereticWadFiles.setBounds(146, 100, 274, 16);
		frame.getContentPane().add(lblHereticWadFiles);
		
		JLabel lblHexenWadFiles = new JLabel("- Hexen wad files (geometry only)"); // make wad2map text information
		lblHexenWadFiles.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		lblHexenWadFiles.setBounds(146, 115, 274, 16);
		frame.getContentPane().add(lblHexenWadFiles);
		
		JLabel lblStrifeWadFiles = new JLabel("- Strife wad files (geometry only)"); // make wad2map text information
		lblStrifeWadFiles.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		lblStrifeWadFiles.setBounds(146, 130, 274, 16);
		frame.getContentPane().add(lblStrifeWadFiles);
		
		JLabel lblUdmfTextmapText = new JLabel("- Universal Doom map format (UDMF / TextMap)"); // make wad2map text information
		lblUdmfTextmapText.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		lblUdmfTextmapText.setBounds(146, 145, 274, 16);
		frame.getContentPane().add(lblUdmfTextmapText);
		//-----------------------------------------------------------
		JLabel lblChooseSupportedWad = new JLabel("Choose supported wad file and click 'Next'"); // make wad2map text information
		lblChooseSupportedWad.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblChooseSupportedWad.setBounds(146, 168, 274, 16);
		frame.getContentPane().add(lblChooseSupportedWad);
		
		JLabel label_2 = new JLabel("for continue"); // make  information label
		label_2.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_2.setBounds(146, 186, 275, 16);
		frame.getContentPane().add(label_2);
		
		//-----------------------------------------------------------
		JButton mapbrowse = new JButton("Browse"); // create File Manager Button
		mapbrowse.setBounds(323, 207, 97, 25);
		frame.getContentPane().add(mapbrowse);
		
		nextbutton = new JButton("Next"); // create next button
		// Next stays disabled until a source file exists; mapChooser enables it.
		if(sourceMap == null ) nextbutton.setEnabled(false);
		nextbutton.setBounds(327, 271, 97, 25);
		frame.getContentPane().add(nextbutton);
		
		nextbutton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				frame.getContentPane().removeAll(); // clean frame window
				step2(); // go to the next step
				frame.repaint(); // repaint window
			}
		});
		
		textField = new JTextField(); // make simple text field
		textField.setEditable(false); // make it only to read
		textField.setBounds(146, 209, 165, 22); // set position
		frame.getContentPane().add(textField); // add to frame
		// Placeholder is the parent of currentDir: at start "/home/u/w2m/." gives "/home/u/w2m/",
		// and after choosing "/x/maps/a.wad" it gives "/x/maps/".
		if ( sourceMap == null) textField.setText( new File(currentDir).getParent() + File.separator); // set current path in text field
			else textField.setText( sourceMap.getAbsolutePath() );
		textField.setColumns(10); 
		
		mapbrowse.addActionListener( new ActionListener() { // set action to the file manager button
			public void actionPerformed(ActionEvent e) {
				mapChooser(); // run the file manager to choose map file
			}
		});
	
		JButton back = new JButton("Back"); // create back button
		back.setBounds(227, 271, 97, 25);
		// The first page has nothing to go back to.
		back.setEnabled(false);
		frame.getContentPane().add(back);
	}
	
	
	/**
	 * Second page: choosing a texture list is optional, and the bottom button reads Skip until one
	 * is chosen.
	 */
	private void step2(){
		
		gui(); // make graphical structure for all steps
		
		JLabel title = new JLabel("Choose a textures list for association "); // make bold title label
		title.setFont(new Font("Tahoma", Font.BOLD, 13));; 
		title.setBounds(146, 13, 274, 28);
		frame.getContentPane().add(title); 
		
		JLabel label = new JLabel("with your ART files"); // make bold title continuation label
		label.setFont(new Font("Tahoma", Font.BOLD, 13));;
		label.setBounds(146, 36, 274, 16);
		frame.getContentPane().add(label);
		
		JLabel lblT = new JLabel("All sprites and textures will set to 0"); // make  information label
		lblT.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblT.setBounds(146, 63, 274, 16);
		frame.getContentPane().add(lblT);
		
		JLabel lblWithoutThisList = new JLabel("without this list in the converted map"); // make  information label
		lblWithoutThisList.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblWithoutThisList.setBounds(146, 78, 274, 16);
		frame.getContentPane().add(lblWithoutThisList);
		
		JLabel label_3 = new JLabel("Choose *.ini file with textures list"); // make  information label
		label_3.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_3.setBounds(146, 168, 274, 16);
		frame.getContentPane().add(label_3);
		
		JLabel label_4 = new JLabel("for continue"); // make  information label
		label_4.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_4.setBounds(146, 186, 275, 16);
		frame.getContentPane().add(label_4);
		//-----------------------------------------------------------
		JButton back = new JButton("Back"); // create back button
		back.setBounds(227, 271, 97, 25);
		frame.getContentPane().add(back);
		
		back.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				frame.getContentPane().removeAll(); // clean frame window
				// Going back drops the list, so a later visit to step2 starts without one and
				// shows Skip.
				TexList = null;
				step1(); // go back to the previous step
				frame.repaint(); // repaint window
			}
		});
		
		
		textField = new JTextField(); // make simple text field
		textField.setEditable(false); // make it only to read
		textField.setBounds(146, 209, 165, 22); // set position
		frame.getContentPane().add(textField); // add to frame
		// Same placeholder rule as step1, with TexList in place of sourceMap.
		if ( TexList == null) textField.setText( new File(currentDir).getParent() + File.separator); // set current path in text field
			else textField.setText( TexList.getAbsolutePath() );
		textField.setColumns(10); 
		
		JButton listbrowse = new JButton("Browse"); // create File Manager Button
		listbrowse.setBounds(323, 207, 97, 25);
		frame.getContentPane().add(listbrowse);
		
		listbrowse.addActionListener( new ActionListener() { // set action to the file manager button
			public void actionPerformed(ActionEvent e) {
				listChooser(); // run the file manager to choose textures list
			}
		});
		
		// listChooser relabels this button to Next once a list is accepted.
		nextbutton = new JButton("Skip"); // create next button
		if(TexList != null) nextbutton.setText("Next"); // change text if selected
		nextbutton.setBounds(327, 271, 97, 25); // properties
		frame.getContentPane().add(nextbutton); 
		
		nextbutton.addActionListener( new ActionListener() { 
			public void actionPerformed(ActionEvent arg0) {
				frame.getContentPane().removeAll(); // clean frame window
				// texskipped is recorded only when leaving step2, from the TexList value at that
				// moment.
				if(TexList == null ) texskipped = true; else texskipped = false;
				step3(); // go to the next step
				frame.repaint(); // repaint window
			}
		});
		//------------------------------------------------------------------
		
	}
	
	/**
	 * Third page: map selection, conversion options, format button and progress bar; Convert
	 * starts the worker.
	 */
	private void step3(){
		
		gui(); // make graphical structure for all steps
		
		JLabel label = new JLabel("Setup an other options of converter"); // make  information label
		label.setFont(new Font("Tahoma", Font.BOLD, 13));
		label.setBounds(146, 13, 274, 28);
		frame.getContentPane().add(label);
		
		JLabel lblMapList = new JLabel("Map list"); // make text information
		lblMapList.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		lblMapList.setBounds(327, 45, 93, 16);
		frame.getContentPane().add(lblMapList);
		
		// A new scroll pane wraps the current map_list each time, so the list shown is the one
		// from the latest file choice.
		JScrollPane scroll = new JScrollPane(map_list);
		scroll.setBounds(327, 63, 97, 145);
		frame.getContentPane().add(scroll);
		scroll.revalidate();
		
		// Convert is enabled as soon as a press leaves at least one map selected. The listener of an
		// earlier step3 on the same list is replaced.
		map_list.removeMouseListener( map_press );
		map_list.addMouseListener( map_press = new MouseListener(){
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mouseReleased(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {
				if(map_list.getSelectedValuesList().size() > 0){ nextbutton.setEnabled(true);}
			}
		});
		
		progressBar = new JProgressBar(); // create progress bar
		progressBar.setBounds(144, 224, 280, 25);
		progressBar.setMinimum(0);
		// Range 0 to 100; the bar, with the count of selected maps, is handed to Dukemap.save.
		progressBar.setMaximum(100);
		frame.getContentPane().add(progressBar);
		//-----------------------------------------------------------
		JButton back = new JButton("Back"); // create back button
		back.setBounds(227, 271, 97, 25);
		frame.getContentPane().add(back);
		
		back.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				frame.getContentPane().removeAll(); // clean frame window
				step2(); // go back to the previous step
				frame.repaint(); // repaint window
			}
		});
		
		nextbutton = new JButton("Convert"); // create next button
		nextbutton.setBounds(327, 271, 97, 25); // properties
		// Convert starts disabled only if nothing is selected; after a Back from step4 an earlier
		// selection leaves it enabled.
		if( map_list.getSelectedValuesList().size() == 0 ) nextbutton.setEnabled(false);
		frame.getContentPane().add(nextbutton); 
		
		// Option values are read only when Convert runs, from the checkbox states at that moment.
		JCheckBox chckbxFixErrors = new JCheckBox("Fix sector errors");
		chckbxFixErrors.setBounds(144, 96, 173, 23);
		chckbxFixErrors.setSelected(true);
		frame.getContentPane().add(chckbxFixErrors);
		
		final JCheckBox mech_handler = new JCheckBox("Make doors, lifts etc.");
		mech_handler.setBounds(144, 116, 173, 23);
		mech_handler.setSelected(true);
		frame.getContentPane().add(mech_handler);
		
		// The two radio buttons choose dukeres; the second one starts selected.
		final JRadioButton forDuke3D = new JRadioButton("for Duke Nukem 3D");
		forDuke3D.setBounds(155, 136, 146, 23);
		frame.getContentPane().add(forDuke3D);
		
		final JRadioButton foreDoomTC = new JRadioButton("for eDoomTC");
		foreDoomTC.setSelected(true);
		foreDoomTC.setBounds(155, 156, 146, 23);
		frame.getContentPane().add(foreDoomTC);
		
		// Only a selection changes dukeres, and the paired listener below resets it to false.
		forDuke3D.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
			      AbstractButton abstractButton = (AbstractButton) arg0.getSource();
			      boolean selected = abstractButton.getModel().isSelected();
			      if(selected){
			    	  dukeres = true;
			      }
			}
		});
		
		foreDoomTC.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
			      AbstractButton abstractButton = (AbstractButton) arg0.getSource();
			      boolean selected = abstractButton.getModel().isSelected();
			      if(selected){
			    	  dukeres = false;
			      }
			}
		});
		
		ButtonGroup group_res = new ButtonGroup();
		group_res.add(forDuke3D);
		group_res.add(foreDoomTC);
		
		
		// Unchecking the mechanisms option disables both radio buttons; dukeres keeps its last
		// value and is still passed to Dukemap.
		mech_handler.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
			      AbstractButton abstractButton = (AbstractButton) arg0.getSource();
			      boolean selected = abstractButton.getModel().isSelected();
			      if(selected){
			    	  forDuke3D.setEnabled(true);
			    	  foreDoomTC.setEnabled(true);
			      }
			      else {
			    	  forDuke3D.setEnabled(false);
			    	  foreDoomTC.setEnabled(false);
			      }
			}
		});
		
		JCheckBox inners = new JCheckBox("Inner lines handler");
		inners.setSelected(true);
		inners.setBounds(144, 176, 173, 23);
		frame.getContentPane().add(inners);
		
		// With a texture list, the format comes from Textures.format and the manual selector is
		// disabled.
		if (!texskipped) map_format = Textures.format; // take map format from the textures list
		
		btnMapFormat = new JButton("Map format: " + getFormat( map_format ) ); // select map format manually
		btnMapFormat.setBounds(144, 65, 173, 23);
		if (!texskipped) btnMapFormat.setEnabled(false);
		frame.getContentPane().add(btnMapFormat);
		
		btnMapFormat.addActionListener( new ActionListener() { // do select map format
			public void actionPerformed(ActionEvent arg0) {
				// Syncs the radio buttons with the current map_format before showing the window
				// 130 px right and 120 px below the main frame's corner.
				for (int i=0; i<format_radio.length; i++) format_radio[i].setSelected( i == map_format );
				formatFrame.setVisible(true); 
				formatFrame.setAlwaysOnTop(true);
				formatFrame.setBounds(frame.getX() + 130, frame.getY() + 120, 220, 130);
			}
		});
		
		// Starts the worker, then at once relabels and disables Convert and Back so that no second
		// run or step change can begin during the run.
		nextbutton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Thread worker = new Thread( new Runnable(){
					// Per-run flag, because each press creates a new Runnable.
					boolean conv_error = false;
					@Override
					public void run() {
						// The value that Timer.result returns after the loop is logged as
						// milliseconds.
						Timer.start();//--------------------------------------------------
						progressBar.setStringPainted(true);
						// Resetting both fields means the log and the dialogs in step4 cover only
						// this run; the earlier choice lines are dropped.
						error = false;
						log = "";
						Date d = new Date();
						// hh is a 12-hour field with no AM/PM marker, so 14:05 appears as 02:05.
						SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy,  hh:mm");
						log += "Wad2Map converter " + version + " by [Author" + (char)174 + "] http:\\wad2map.example \n";
						log += "Current data:  " + format.format(d) + "\n \n";
						// Maps are processed in list order, one Dukemap per map.
						for (Object obj : map_list.getSelectedValuesList()){
							String mapname = obj.toString();
							if(!textmap)map = wad.loadmap( mapname );
							else map = wad.readUdmf( mapname, sourceMap.getAbsolutePath() );
							Textures.setName( map.name );
							// The texture association is reloaded for each map, after
							// Textures.setName has received that map's name.
							if( TexList != null){
								try {
									Textures.loadTextureAssociation( TexList.getAbsolutePath() );
								} catch ( Exception e ){
									// The name comes from the loaded map's own format, because
									// map_format is assigned to it only further down; break skips
									// all remaining maps.
									error = true; String form = "DOOM";; 
									if(map.format == 1) form = "DOOM2"; 
									if(map.format == 2) form = "PLUTONIA";
									if(map.format == 3) form = "TNT";
									if(map.format == 4) form = "HERETIC";
									if(map.format == 5) form = "HEXEN";
									log += "\n"; log += "Wrong texture format " + form + "! \n";
									log += "Try to change texture format \n";
									log += "\n";
									break;
								}
							}
							// The chosen or list-derived format overrides the format read from the
							// file before conversion.
							map.format = map_format;
							Dukemap build = new Dukemap(
								7,
								mech_handler.isSelected(),
								inners.isSelected(),
								chckbxFixErrors.isSelected(),
								dukeres
							);
							try {
								build.convert(map);
							} catch (Exception e) {
								// On failure the exception text is logged and the remaining maps
								// are skipped; files already saved stay on disk.
								conv_error = true;
								log += "\n"; log += "Conversion error! \n"; 
								log += e + " \n";
								log += "Try to switch off a inner lines handler \n";
								log += "\n";
								break;
							}
							if(!conv_error){ // save map
								// The output name is built from the chosen file name without its
								// extension, lower-cased. Example: "MyWad.WAD" with map "MAP01"
								// gives "mywad_map01.map".
								int dotPos = wadname.lastIndexOf(".");
								String name = ( wadname.substring(0, dotPos) ).toLowerCase() ; 
								// The absolute path of "./" ends in ".", so cutting the last
								// character leaves the working folder with its trailing separator,
								// e.g. "/home/u/w2m/".
								String output = new File("./").getAbsolutePath(); output = output.substring(0, output.length() - 1);
								build.save(
									output + name + "_" + mapname.toLowerCase() + ".map",
									progressBar,
									map_list.getSelectedValuesList().size()
								);
							}
						} int time = (int) Timer.result(); //------------------------------
						log += "\n";
						log += "Conversion is completed in " + time + " msec";
						// The log pane is filled from log when step4 builds it, on the event dispatch
						// thread, as are the dialogs.
						EventQueue.invokeLater( new Runnable(){
							public void run() {
								frame.getContentPane().removeAll();
								step4();
								frame.repaint();
								// Dialogs appear after step4 is shown; both can appear in one run.
								if(conv_error){
									JOptionPane.showMessageDialog(
									null, "Conversion error! See logs", "Wad2Map converter", JOptionPane.ERROR_MESSAGE);
								}
								if(error){
									// If error is set, the break came before the format override,
									// so map.format is still the loaded one; 4, for example, gives
									// "HERETIC".
									String form = "DOOM"; if(map.format == 1) form = "DOOM2"; 
									if(map.format == 2) form = "PLUTONIA";
									if(map.format == 3) form = "TNT";
									if(map.format == 4) form = "HERETIC";
									if(map.format == 5) form = "HEXEN";
									JOptionPane.showMessageDialog(
										null, "Wrong texture format " + form + "!", "Wad2Map converter", JOptionPane.ERROR_MESSAGE);
								}
							}
						});
					}
				});
				worker.start();
				// Runs on the event dispatch thread right after start, while the worker continues.
				nextbutton.setEnabled(false); nextbutton.setText("Processing...");
				back.setEnabled(false);
			}
		});
	}
	
	/**
	 * Display name for a format index, used on the Map format button; 0 and any value outside 1 to
	 * 6 give the initial name.
	 */
	public String getFormat(int num){
		String name = "Doom";
		switch( map_format ){
			case 1: name = "Doom2"; break;
			case 2: name = "Doom2 - Plutonia"; break;
			case 3: name = "Doom2 - Tnt"; break;
			case 4: name = "Heretic"; break;
			case 5: name = "Hexen"; break;
			case 6: name = "Strife"; break;
		}
		return name;
	}
	
	/**
	 * Last page: shows the log, a Back button to step3 and a button that opens a web page through
	 * openWebpage.
	 */
	public void step4(){
		gui();
		JLabel title = new JLabel("Conversion is done"); // make bold title label
		title.setFont(new Font("Tahoma", Font.BOLD, 13));; 
		title.setBounds(146, 13, 274, 28);
		frame.getContentPane().add(title); 
		//-----------------------------------------------------------------------
		JLabel label = new JLabel("Log list");
		label.setFont(new Font("Tahoma", Font.PLAIN, 12));;
		label.setBounds(144, 52, 93, 16);
		frame.getContentPane().add(label);
		
		JScrollPane pane_log = new JScrollPane();
		pane_log.setBounds(144, 70, 280, 180);
		frame.getContentPane().add(pane_log);
		
		JTextPane logs = new JTextPane();
		// A snapshot of log taken when the page is built; it does not change later.
		logs.setText( log );
		pane_log.setViewportView(logs);
		//-----------------------------------------------------------------------
		
		nextbutton = new JButton("Donate"); // create donate button
		nextbutton.setBounds(327, 271, 97, 25); // properties
		frame.getContentPane().add(nextbutton); 
		
		JButton back = new JButton("Back"); // create back button
		back.setBounds(227, 271, 97, 25);
		frame.getContentPane().add(back);
		
		nextbutton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// The URL is fixed text; a parse failure is only printed.
					openWebpage( new URL( "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations@mail.example&item_name=Example%20Projects%20(Wad2Map%20converter)" ) );
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		});
		
		back.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				frame.getContentPane().removeAll(); // clean frame window
				step3(); // go back to the previous step
				frame.repaint(); // repaint window
			}
		});
	}
	
	/**
	 * Overwrites the outMap file with log, since append is false; write errors are printed and the
	 * writer is closed in finally whether or not the write failed. outMap must be set before the
	 * call.
	 */
	public void saveLog(){
		FileWriter writer = null;
		try {
		    writer = new FileWriter( outMap.getAbsolutePath(), false );
		    writer.write( log );
		} catch ( IOException e ) {
		    e.printStackTrace();
		} finally {
		    if ( writer != null ) {
		        try {
		            writer.close();
		        } catch ( IOException e ) {
		            e.printStackTrace();
		        }
		    }
		}
	}
	
	public static void openWebpage(URI uri) {
		// Does nothing when the desktop or its browse action is unsupported; browse failures are
		// only printed.
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
			try {
				desktop.browse(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts to a URI and delegates; a URL that cannot become a URI is printed and ignored.
	 */
	public static void openWebpage(URL url) {
		try {
			openWebpage(url.toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
		

	/**
	 * Lets the user pick a wad or UDMF text file; on approval it builds the Wad and the map list
	 * that step3 shows, then enables Next on step1. Cancelling changes nothing.
	 */
	private void mapChooser(){
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setCurrentDirectory(new File(currentDir));
		FileNameExtensionFilter filter1 = new FileNameExtensionFilter("Wad files (*.wad)", "wad");
		FileNameExtensionFilter filter2 = new FileNameExtensionFilter("UDMF map format files (*.txt)", "txt");
		fileChooser.setFileFilter(filter1);
		fileChooser.setFileFilter(filter2);
		// The final call leaves the wad filter as the selected one.
		fileChooser.setFileFilter(filter1);
		int returnVal = fileChooser.showOpenDialog(null); if(returnVal == JFileChooser.APPROVE_OPTION) {
			sourceMap = fileChooser.getSelectedFile();
			// The text after the last dot is the extension; with no dot, lastIndexOf gives -1 and
			// the whole name is used.
			String filename = sourceMap.getName(); String extension = filename.substring(filename.lastIndexOf('.') + 1);
			extension = extension.toLowerCase();
			textmap = extension.contains("txt");
			wadname = filename;
			if (!textmap) {
				wad = new Wad(wadname, sourceMap.getAbsolutePath());
				// Each name from wad.maps_name becomes one entry; the previous list and its
				// selection are replaced.
				map_list = new JList <Object> (wad.maps_name.toArray());
			}
			else{
				// A text map has one entry, TXT01, which the worker passes with sourceMap's path
				// to readUdmf.
				wad = new Wad();
				List<String> maps_name = new ArrayList<String>();
				maps_name.add("TXT01");
				map_list = new JList <Object> (maps_name.toArray());
			}
			nextbutton.setEnabled(true);
			textField.setText( sourceMap.getAbsolutePath());
			log += "Choosed map file " + sourceMap.getAbsolutePath() + "\n";
			// Storing the file path is enough for the next chooser, since JFileChooser uses the
			// parent when given a file that is not a directory.
			currentDir = sourceMap.getAbsolutePath();
		}
	}
	
	/**
	 * Lets the user pick an .ini texture list; on approval it stores TexList and relabels the
	 * step2 button to Next.
	 */
	private void listChooser(){
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setCurrentDirectory(new File(currentDir));
		FileNameExtensionFilter filter1 = new FileNameExtensionFilter("Textures data files (*.ini)", "ini");
		fileChooser.setFileFilter(filter1);
		int returnVal = fileChooser.showOpenDialog(null);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			TexList = fileChooser.getSelectedFile();
			textField.setText( TexList.getAbsolutePath()); 
			nextbutton.setText("Next");
		}
		// Runs whenever a list is set, also after a cancel with an earlier list, so the log line
		// and Textures.getFormat repeat for that list.
		if(TexList != null){
			log += "Choosed map file " + TexList.getAbsolutePath() + "\n";
			currentDir = TexList.getAbsolutePath(); Textures.getFormat(currentDir);
		}
	}
	
	/**
	 * Shows the exception's message in a plain dialog with no title and no parent window.
	 */
	public static void errorDialog(Exception e) {
		JOptionPane.showMessageDialog(null, e.getMessage(), null, JOptionPane.PLAIN_MESSAGE);
	}

}
