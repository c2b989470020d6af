/*
 * Runs a three-screen converter wizard inside one window whose content pane uses absolute
 * positions. step1 picks a game configuration and a wad file, step2 sets tile and palette options
 * and starts the conversion, and step3 shows the collected log. Each change of screen clears the
 * pane, rebuilds it through gui() plus the screen's own controls, and repaints. Static fields
 * carry the chosen wad, palette file, base name and log text from the event thread to the worker
 * thread that runs Wad and back to step3, which is scheduled on the event thread when the work
 * ends.
 */
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings("unused")
public class Main extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * filename is the chosen wad's name without extension, in lower case; log is the text built by
	 * the worker thread and shown in step3.
	 */
	public static String filename, log; 
	public static String version = "v1.00 (04.2016)";
	/**
	 * The window actually shown; Main extends JFrame but main only makes this field visible.
	 */
	private JFrame frame;
	
	/**
	 * Reassigned on each screen (Next, Start, Donate); the file choosers and checkbox listeners
	 * enable whichever button is current.
	 */
	private JButton nextbutton;
	public static File sourceWad;
	public static File paletteFile;
	private JTextField textField;
	/**
	 * Starting folder for both file choosers, moved to the folder of the last chosen file.
	 */
	public static String currentDir = new File("./").getAbsolutePath();
	private JTextField firstTileField;
	private JTextField tilesPerArtField;
	JProgressBar progressBar;
	List<String> configurations = new ArrayList<String>(); // game configuration files found in the "Configurations" folder
	JComboBox<String> comboBox;
	/**
	 * Set from the combo box when leaving step1; null when no configuration file was found, and
	 * then no configuration is read.
	 */
	public String choosedCfg;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Main main = new Main();
					main.frame.setVisible(true);
					main.frame.setResizable(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Main() {
		try {
			// If the system look and feel cannot be set the error is only printed and the default
			// one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		frame = new JFrame();
		frame.setBounds(100, 100, 440, 335);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("Wad2Art converter " + version);
		// With no layout manager every component needs its own setBounds call.
		frame.getContentPane().setLayout(null);
		// initFiles must run before step1, because step1 builds the configuration combo box from
		// the list it fills.
		initFiles();
		step1();
	}
	
	public void initFiles() {
		File folder = new File("Configurations/");
		// listFiles returns null when the path is not a readable folder, hence the check below.
		if (!folder.exists()) folder.mkdir();
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) {
			    if (listOfFiles[i].isFile()) {
			    	String filename = listOfFiles[i].getName();
			    	// lastIndexOf gives -1 when there is no dot, so dotPos becomes 0 and the whole
			    	// name is compared; "doom2.CFG" gives dotPos 6 and suffix "cfg", which is
			    	// accepted.
			    	int dotPos = filename.lastIndexOf(".") + 1;
			    	if (filename.substring(dotPos).toLowerCase().equals("cfg")) configurations.add(filename);
			    }
			}
		}
	}

	/**
	 * Prints to standard output only; it does not add to the static log text.
	 */
	public void log(Object txt) {
		System.out.println(txt);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void step1() {
		// Shared parts go in first, since every screen starts from an emptied pane.
		gui();
		
		JLabel label = new JLabel("Welcome to the Wad2Art converter");
		label.setFont(new Font("Tahoma", Font.BOLD, 13));
		label.setBounds(146, 13, 274, 28);
		frame.getContentPane().add(label);
		
		JLabel label_1 = new JLabel(version);
		label_1.setFont(new Font("Tahoma", Font.BOLD, 13));
		label_1.setBounds(146, 36, 274, 16);
		frame.getContentPane().add(label_1);
		
		JLabel label_4 = new JLabel("Wad2Art will extract images from wad file, ");
		label_4.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_4.setBounds(146, 63, 274, 16);
		frame.getContentPane().add(label_4);
		
		JLabel label_5 = new JLabel("and make ART files for Build engine games");
		label_5.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_5.setBounds(146, 78, 274, 16);
		frame.getContentPane().add(label_5);
		
		JLabel label_6 = new JLabel("with textures list for Wad2Map conv.");
		label_6.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_6.setBounds(146, 93, 274, 16);
		frame.getContentPane().add(label_6);

		JLabel label_2 = new JLabel("Choose supported wad file and click 'Next'");
		label_2.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_2.setBounds(146, 168, 274, 16);
		frame.getContentPane().add(label_2);

		JLabel label_3 = new JLabel("for continue");
		label_3.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_3.setBounds(146, 186, 275, 16);
		frame.getContentPane().add(label_3);

		JButton button = new JButton("Browse");
		button.setBounds(323, 207, 97, 25);
		frame.getContentPane().add(button);

		nextbutton = new JButton("Next");
		// Next stays disabled until a wad is chosen; wadChooser enables it.
		if (sourceWad == null) nextbutton.setEnabled(false);
		nextbutton.setBounds(327, 271, 97, 25);
		frame.getContentPane().add(nextbutton);
		
		nextbutton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {				
				// Everything is removed before step2 adds its own controls; without the repaint
				// the old screen could stay drawn.
				frame.getContentPane().removeAll();
				step2();
				frame.repaint();
			}
			
		});

		textField = new JTextField();
		textField.setEditable(false);
		textField.setBounds(146, 209, 165, 22);
		frame.getContentPane().add(textField);
		// currentDir ends in "." from "./", so its parent is the working folder itself, e.g.
		// "/home/u/app/." shows "/home/u/app/".
		if (sourceWad == null) textField.setText(new File(currentDir).getParent() + File.separator);
		else textField.setText(sourceWad.getAbsolutePath());
		textField.setColumns(10);
		
		// The combo box gets its own array, so the list can be emptied afterwards without changing
		// the box.
		String cfg_list[] = new String[configurations.size()];
		configurations.toArray(cfg_list);
		comboBox = new JComboBox(cfg_list);
		comboBox.setBounds(278, 135, 142, 20);
		frame.getContentPane().add(comboBox);
		configurations.clear();
		
		JLabel lblGameConfiguration = new JLabel("Game configuration:");
		lblGameConfiguration.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblGameConfiguration.setBounds(147, 137, 121, 14);
		frame.getContentPane().add(lblGameConfiguration);
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				wadChooser(); 
			}
			
		});
	}
	
	public void step2() {
		// Read from the step1 combo box, which still exists after being removed from the pane.
		choosedCfg = (String)comboBox.getSelectedItem();
		
		gui();
		
		JLabel label = new JLabel("Setup an other options of converter");
		label.setFont(new Font("Tahoma", Font.BOLD, 13));
		label.setBounds(146, 13, 274, 28);
		frame.getContentPane().add(label);
		
		final JLabel lblFirstTileOf = new JLabel("First tile of saving ART file");
		lblFirstTileOf.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblFirstTileOf.setBounds(144, 83, 146, 14);
		frame.getContentPane().add(lblFirstTileOf);
		
		firstTileField = new JTextField();
		// Default first tile 5120 and 256 tiles per file. Both are parsed when Start is clicked:
		// text that is no whole number, or for ART files fewer than 1 tile per file, gets a dialog.
		firstTileField.setText("5120");
		firstTileField.setToolTipText("");
		firstTileField.setBounds(328, 81, 86, 20);
		frame.getContentPane().add(firstTileField);
		firstTileField.setColumns(10);
		
		final JLabel lblTilesPerArt = new JLabel("Tiles per ART file");
		lblTilesPerArt.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblTilesPerArt.setBounds(144, 108, 123, 14);
		frame.getContentPane().add(lblTilesPerArt);
		
		tilesPerArtField = new JTextField();
		tilesPerArtField.setText("256");
		tilesPerArtField.setBounds(328, 106, 86, 20);
		frame.getContentPane().add(tilesPerArtField);
		tilesPerArtField.setColumns(10);
		
		// Palette controls start disabled and are enabled only by the custom-palette checkbox.
		final JLabel lblChoosePalette = new JLabel("Choose a custom Build palette");
		lblChoosePalette.setEnabled(false);
		lblChoosePalette.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblChoosePalette.setBounds(146, 163, 275, 16);
		frame.getContentPane().add(lblChoosePalette);

		// textField now holds the palette path; datChooser writes into this new field.
		textField = new JTextField();
		textField.setEditable(false);
		textField.setBounds(146, 186, 165, 22);
		frame.getContentPane().add(textField);

		final JButton paletteBrowse = new JButton("Browse");
		paletteBrowse.setEnabled(false);
		paletteBrowse.setBounds(323, 184, 97, 25);
		frame.getContentPane().add(paletteBrowse);
		
		paletteBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				datChooser(); 
			}
			
		});
		
		final JCheckBox chckbxSavingWadImages = new JCheckBox("Saving wad images to png files");
		chckbxSavingWadImages.setFont(new Font("Tahoma", Font.PLAIN, 12));
		chckbxSavingWadImages.setBounds(140, 48, 274, 23);
		frame.getContentPane().add(chckbxSavingWadImages);
		
		final JCheckBox chckbxUseACustom = new JCheckBox("Convert tiles to custom palette");
		chckbxUseACustom.setFont(new Font("Tahoma", Font.PLAIN, 12));
		chckbxUseACustom.setBounds(140, 133, 230, 23);
		frame.getContentPane().add(chckbxUseACustom);
		// Saving PNGs turns off every ART option and enables Start; unticking restores them, turns
		// the palette controls back on only if the custom box is ticked, and disables Start again
		// while that box is ticked without a palette file.
		chckbxSavingWadImages.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				AbstractButton abstractButton = (AbstractButton) arg0.getSource();
	            boolean selected = abstractButton.getModel().isSelected();
	            if (selected) {
	            	chckbxUseACustom.setEnabled(false);
	            	lblChoosePalette.setEnabled(false);
	    			paletteBrowse.setEnabled(false);
	    			lblTilesPerArt.setEnabled(false);
	    			lblFirstTileOf.setEnabled(false);
	    			firstTileField.setEnabled(false);
	    			tilesPerArtField.setEnabled(false);
	    			nextbutton.setEnabled(true);
	            } else {
	            	chckbxUseACustom.setEnabled(true);
	            	if (chckbxUseACustom.isSelected()) {
	            		lblChoosePalette.setEnabled(true);
		    			paletteBrowse.setEnabled(true);
	            	} 
	            	lblTilesPerArt.setEnabled(true);
	    			lblFirstTileOf.setEnabled(true);
					firstTileField.setEnabled(true);
	    			tilesPerArtField.setEnabled(true);
	    			if (chckbxUseACustom.isSelected() && paletteFile == null) nextbutton.setEnabled(false);
	            }
			}
		});
		
		// Ticking the custom palette enables its controls and blocks Start until a palette is
		// chosen; unticking disables them and enables Start.
		chckbxUseACustom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				AbstractButton abstractButton = (AbstractButton) arg0.getSource();
	            boolean selected = abstractButton.getModel().isSelected();
	            if (selected) {
	            	lblChoosePalette.setEnabled(true);
	    			paletteBrowse.setEnabled(true);
	    			if (chckbxUseACustom.isSelected() && paletteFile == null) nextbutton.setEnabled(false);
	            } else {
	            	lblChoosePalette.setEnabled(false);
	    			paletteBrowse.setEnabled(false);
	    			nextbutton.setEnabled(true);
	            }
			}
			
		});
		
		// Range 0 to 100; the bar is passed to the conversion and set to 100 when it returns.
		progressBar = new JProgressBar();
		
		progressBar.setBounds(144, 224, 280, 25);
		progressBar.setMinimum(0);
        progressBar.setMaximum(100);
		frame.getContentPane().add(progressBar);
		
		// A new Start button, enabled at first because the custom box starts unticked.
		nextbutton = new JButton("Start");
		if (chckbxUseACustom.isSelected() && paletteFile == null) nextbutton.setEnabled(false);
		nextbutton.setBounds(327, 271, 97, 25);
		frame.getContentPane().add(nextbutton);
		
		nextbutton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// final so the worker thread's anonymous class can capture the parsed values.
				final int starttile, numtiles;
				try {
					starttile = Integer.parseInt(firstTileField.getText());
					numtiles = Integer.parseInt(tilesPerArtField.getText());
					// The tile count must be at least 1 only when ART files are built; with PNG
					// saving "0" passes, while text like "abc" fails either way.
					if (numtiles < 1 && !chckbxSavingWadImages.isSelected()) throw new NumberFormatException();
				} catch (NumberFormatException e) {
					JOptionPane.showMessageDialog(null, "First tile and tiles per ART file must be whole numbers, tiles per ART file at least 1",
						"Wad2Art converter", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The conversion runs off the event thread so the window stays responsive while
				// the progress bar moves.
				Thread sav = new Thread(new Runnable() {
					@Override
					public void run() {
						// The time read back from Timer.result() after the conversion is logged in
						// milliseconds.
						Timer.start();
						// The log is reset for this run before the header is added.
						log = "";
						Date d = new Date();
						SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy,  hh:mm");
						
						log += "Wad2Art converter " + version + " by [Wadsmith®] http:\\wadsmith.example \n";
						log += "Current data:  " + format.format(d) + "\n \n";
						progressBar.setStringPainted(true);
						Wad wad = new Wad();
						wad.wad_path = sourceWad.getAbsolutePath();
						wad.save_png = chckbxSavingWadImages.isSelected();
						// The PNG folder is named after the wad's base name, resolved against the
						// working folder.
						if (wad.save_png) log += "Your images saved to " + new File(filename + "/").getAbsolutePath() + File.separator + "\n";
						// PNG saving disables the custom palette, whether or not its box stays ticked.
						wad.customPalette = chckbxUseACustom.isSelected() && !wad.save_png;
						if (wad.customPalette) {
							log += "You are using custom Build palette " + paletteFile.getAbsolutePath() + "\n";
							wad.palettePath = paletteFile.getAbsolutePath();
						}
						wad.STARTTILE = starttile;
						wad.NUMTILES = numtiles;
						// The configuration is read before start_conv so the conversion can use
						// it.
						if (choosedCfg != null) wad.readThings("Configurations/" + choosedCfg);
						wad.start_conv(progressBar);
						progressBar.setValue(100);
						int time = (int)Timer.result();
						log += "\n";
						log += "Conversion is completed in " + time + " msec";
						// The window is rebuilt on the event dispatch thread.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								frame.getContentPane().removeAll();
								step3();
								frame.repaint();
							}
						});
					}
				});
				sav.start();
				// Disabling Start keeps a second conversion from starting while the worker runs.
				nextbutton.setEnabled(false);
				nextbutton.setText("Processing...");
			}
			
		});
	}

	public void step3() {
		gui();
		
		JLabel label = new JLabel("Conversion is done");
		label.setFont(new Font("Tahoma", Font.BOLD, 13));
		label.setBounds(146, 13, 274, 28);
		frame.getContentPane().add(label);
		
		JLabel label_1 = new JLabel("Log list");
		label_1.setFont(new Font("Tahoma", Font.PLAIN, 12));
		label_1.setBounds(144, 52, 93, 16);
		frame.getContentPane().add(label_1);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(144, 70, 280, 180);
		frame.getContentPane().add(scrollPane);
		
		JTextPane logs = new JTextPane();
		// Shows the log text the worker thread finished building.
		logs.setText(log);
		scrollPane.setViewportView(logs);
		
		nextbutton = new JButton("Donate");
		nextbutton.setBounds(327, 271, 97, 25);
		frame.getContentPane().add(nextbutton);
		
		// Donate opens a donation page in the default browser.
		nextbutton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					openWebpage(new URL("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations@wadsmith.example&item_name=Wadsmith%20Projects%20(Wad2Art%20converter)"));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	@SuppressWarnings("unused")
	private void gui() {
		// The side image is loaded from the classpath resources.
		ImagePanel img = new ImagePanel(Main.class.getResource("/Assets/main.png"));
		img.setBounds(0, 0, 134, 260);
		frame.getContentPane().add(img);

		JSeparator separator = new JSeparator();
		separator.setBounds(0, 260, 450, 2);
		frame.getContentPane().add(separator);

		JButton exit = new JButton("Exit");
		exit.setBounds(10, 271, 97, 25);
		frame.getContentPane().add(exit);
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				System.exit(0);
			}
		});
	}

	/**
	 * Only .wad files are offered; on approval the wad, its base name and the path field are set
	 * and Next is enabled.
	 */
	private void wadChooser() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setCurrentDirectory(new File(currentDir));
		FileNameExtensionFilter filter1 = new FileNameExtensionFilter(
				"Wad files (*.wad)", "wad");
		fileChooser.setFileFilter(filter1);

		int returnVal = fileChooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			sourceWad = fileChooser.getSelectedFile();
			filename = sourceWad.getName();
			// Drops the extension and lowers the case, e.g. "Doom2.WAD" gives "doom2".
			filename = filename.substring(0, filename.lastIndexOf('.')).toLowerCase();
			nextbutton.setEnabled(true);
			textField.setText(sourceWad.getAbsolutePath());
			// The next chooser opens in this folder.
			currentDir = sourceWad.getParent();
		}

	}
	
	/**
	 * Only .dat files are offered; a chosen palette fills the path field and enables Start.
	 */
	private void datChooser() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setCurrentDirectory(new File(currentDir));
		FileNameExtensionFilter filter1 = new FileNameExtensionFilter(
				"Build palette files (*.dat)", "dat");
		fileChooser.setFileFilter(filter1);

		int returnVal = fileChooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			paletteFile = fileChooser.getSelectedFile();
			nextbutton.setEnabled(true);
			textField.setText(paletteFile.getAbsolutePath());
			currentDir = paletteFile.getParent();
		}

	}
	
	/**
	 * Does nothing when the desktop cannot open a browser; failures while browsing are only
	 * printed.
	 */
	public static void openWebpage(URI uri) {
	    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
	    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
	        try {
	            desktop.browse(uri);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}

	public static void openWebpage(URL url) {
	    try {
	        // A URL that cannot become a URI is only printed, and no page is opened.
	        openWebpage(url.toURI());
	    } catch (URISyntaxException e) {
	        e.printStackTrace();
	    }
	}
}
