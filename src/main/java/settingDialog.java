/*
 * Builds a four-tab scan-settings window with absolute, screen-scaled layout, covering naming,
 * save folder, scanner options and output options. It takes its starting values from
 * docAction.prop and docAction.scanCap and writes the user's choices back into docAction.prop.
 * initialize() creates every component once, guarded by the static inited flag. show() must then
 * be called: it stores the popupListener, fills the combo boxes from the scanner capabilities and
 * saved settings, and picks the visible tab. Listeners on combos and checkboxes keep dependent
 * controls enabled or cleared, and Save or Scan check the folder and profile name through the
 * listener before storeProp() copies everything back.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class settingDialog {
	
	/**
	 * Percentage that scales every pixel size and font size below. Each constant multiplies before
	 * dividing by 100, so integer division loses less than one pixel. For example, at 150
	 * BORDER_GAP is 24*150/100 = 36 and SMALL_GAP is 5*150/100 = 7.
	 */
	final int SCREEN_SCALE = docAction.SCREEN_SCALE;
    final int BORDER_GAP = 24*SCREEN_SCALE/100;
    final int ITEM_HEIGHT = 24 * SCREEN_SCALE/100;
    final int ITEM_SPACE_HEIGHT = 36*SCREEN_SCALE/100;
    final int LABEL_WIDTH = 120*SCREEN_SCALE/100;
    final int BUTTON_WIDTH = 90*SCREEN_SCALE/100;
    final int BUTTON_SMALL_WIDTH = 90*SCREEN_SCALE/100;
    final int BUTTON_BIG_WIDTH = 120*SCREEN_SCALE/100;
    final int COMBO_WIDTH = 240*SCREEN_SCALE/100;
    final int FRAME_WIDTH = docAction.FRAME_WIDTH;
    final int FRAME_HEIGHT = docAction.FRAME_HEIGHT;
    final int RESERVE_HEIGHT = docAction.RESERVE_HEIGHT;
    final int SMALL_GAP = 5*SCREEN_SCALE/100;
    final int TABL_GAP = 6*SCREEN_SCALE/100;
    
    final int PANEL_X = BORDER_GAP;
    /**
     * The content panels start one pixel above the bottom edge of the tab-button row, so the tab
     * buttons sit on the panel border. At scale 100 the buttons end at 24+24 = 48 and the panels
     * begin at 47.
     */
    final int PANEL_Y = BORDER_GAP+ITEM_HEIGHT-1;
    final int PANEL_WIDTH = FRAME_WIDTH - BORDER_GAP*2;
    /**
     * Sized so each panel stops BORDER_GAP-1 pixels above the bottom button row.
     * PANEL_Y+PANEL_HEIGHT works out to FRAME_HEIGHT-2*BORDER_GAP-ITEM_HEIGHT-RESERVE_HEIGHT+1,
     * while those buttons start at FRAME_HEIGHT-BORDER_GAP-ITEM_HEIGHT-RESERVE_HEIGHT.
     */
    final int PANEL_HEIGHT = FRAME_HEIGHT - PANEL_Y - BORDER_GAP*2 - ITEM_HEIGHT - RESERVE_HEIGHT+1;
    
    /**
     * Left edge of the right-hand column inside a panel: a margin, a combo-wide left column, then
     * another margin, which is 24+240+24 = 288 at scale 100. CHECK_WIDTH fills the rest up to a
     * right margin of BORDER_GAP.
     */
    final int CHECK_X = BORDER_GAP*2+COMBO_WIDTH;
    final int CHECK_Y = BORDER_GAP+ITEM_HEIGHT;
    final int CHECK_WIDTH = PANEL_WIDTH - CHECK_X - BORDER_GAP;
    
    /**
     * TEXT_WIDTH is the small read-only number box placed at the right end of a slider's label
     * row. TEXT_BIG_WIDTH is the profile-name field in the bottom row.
     */
    final int TEXT_WIDTH = 40*SCREEN_SCALE/100;
    final int TEXT_WIDTH_W = 60*SCREEN_SCALE/100;
    final int TEXT_BIG_WIDTH = 180*SCREEN_SCALE/100;

	/**
	 * Created once in initialize(). The close, Cancel, Save, Scan and Delete paths only hide it
	 * and never dispose it, so each show() reuses the same window.
	 */
	private JFrame frmSettings;
	JButton btnNaming;
	JButton btnSaveTo;
	JButton btnScan;
	JButton btnOptions;
	JButton btnCancel;
	JButton btnOk;
	JButton btnSave;
	/**
	 * Visible only when show() receives a non-empty profile name; it deletes that opened profile.
	 */
	JButton btnDelete = null;
	JTextField txtProfileName;
	
	/**
	 * All four panels share the same bounds, and switchTab() leaves exactly one of them visible.
	 */
	JPanel panelNaming;
	JLabel lblNamingRule;
	JComboBox<String> comboNamingRule;
	JLabel lblPreSufFix;
	JTextField txtPreSufFix;
	JLabel lblDigit;
	JComboBox<String> comboDigit;
	JCheckBox chkboxOverWrite;
	
	JPanel panelSaveTo;
	JLabel lblSaveToFolder;
	JTextField txtSaveTo;
	JButton btnBrowse;
	
	JPanel panelScan;
	JLabel lblSource; 
	JLabel lblResolution; 
	JLabel lblColorMode; 
	JLabel lblPaperSize; 
	JLabel lblMultiOutput; 
	JCheckBox chkboxMultiOutputGray; 
	JCheckBox chkboxMultiOutputBW; 
	JComboBox<String> comboSource; 
	JComboBox<String> comboResolution; 
	JComboBox<String> comboColorMode; 
	JComboBox<String> comboPaperSize; 
	JCheckBox chkboxAutoCrop; 
	JCheckBox chkboxAutoDeskew; 
	JCheckBox chkboxRemoveBlank; 
	JCheckBox chkboxRemovePunchHole; 
	JCheckBox chkboxMultifeedDetect; 
	JCheckBox chkboxAutoRotate; 
	JCheckBox chkboxDenoise; 
	JCheckBox chkboxRemoveBackground; 
	JLabel lblBrightness; 
	/**
	 * Each slider has a read-only text field, and its change listener keeps that field equal to
	 * the slider value.
	 */
	JSlider sliderBrightness; 
	JTextField textFieldBrightness; 
	JLabel lblContrast; 
	JSlider sliderContrast; 
	JTextField textFieldContrast; 
	JLabel lblBorderFill; 
	JSlider sliderBorderFill; 
	JTextField textFieldBorderFill; 
	JLabel lblBlankSensitivity;
	JSlider sliderBlankSensitivity;
	JTextField textFieldBlankSensitivity;
	
	JPanel panelOptions;
	JLabel lblFileformat;
	JComboBox<String> comboFormat;
	JLabel lblQuality;
	JSlider sliderQuality;
	JTextField textFieldQuality;
	JCheckBox chkboxMultipage;
	JCheckBox chkboxSplitBlank;
	JCheckBox chkboxSearchable;
	JLabel lblOCRLang;
	JComboBox<String> comboOCRLang;
	JLabel lbl2ndOCRLang;
	JComboBox<String> combo2ndOCRLang;
	JCheckBox chkboxPageCountCheck;
	JTextField textFieldPageCountCheck;
	JSlider sliderPageCountCheck;
    

    /**
     * Supplied by show(). It answers path and profile-existence checks and receives close, scan,
     * store and delete requests.
     */
    popupListener ppListener;
    /**
     * Static, so all instances share it. The constructor clears it to force a rebuild,
     * initialize() sets it at the end, and isShow() and toFront() test it before touching
     * frmSettings.
     */
    static boolean inited = false;
	/**
	 * Static index of the visible tab: 1 save folder, 2 scan, 3 options, anything else naming.
	 * Because it is static it survives between show() calls, so the dialog reopens on the last tab
	 * used.
	 */
	static int currTab = 0;
	/**
	 * Parallel to the comboSource items: entry i holds the source and scan mode behind item i. A
	 * combo index is turned into scanner values by looking it up here.
	 */
	ArrayList<scanParam.sourceMode> sourcModeArray = new ArrayList<scanParam.sourceMode>();
	/**
	 * Parallel to the comboColorMode items, mapping each visible entry to its scanParam color-mode
	 * constant.
	 */
	ArrayList<Integer> colorModeArray = new ArrayList<Integer>();
	/**
	 * Name of the profile being edited, or empty when the dialog edits settings without a profile.
	 * It is static, set by show(), and read by checkProfileOverwrite(), storeProp() and Delete.
	 */
	static String profileNameStr = "";
	/**
	 * Source last used to fill the resolution, color and paper lists. The value -1 forces the next
	 * comboSourceSelected() to rebuild them.
	 */
	int prevSelectedSource = -1;
	
	/**
	 * Clears the shared inited flag before initialize(), so a new instance builds its own frame
	 * and components even if another instance already did.
	 */
	public settingDialog() {
		inited = false;
		initialize();
	}
	
	/**
	 * Removes the characters | * ? " < > and, when isPath is false, also / \ and :; everything
	 * else is returned unchanged. For example, a/b:c? gives abc as a name but a/b:c as a path.
	 */
	private String validateFileName(String strName, boolean isPath) {
		String strRtn = strName.replace("|", "");
		strRtn = strRtn.replace("*", "");
		strRtn = strRtn.replace("?", "");
		strRtn = strRtn.replace("\"", "");
		strRtn = strRtn.replace("<", "");
		strRtn = strRtn.replace(">", "");
		// A folder path keeps its separators and drive colon, while prefixes and profile names
		// lose them.
		if (!isPath) {
			strRtn = strRtn.replace("/", "");
			strRtn = strRtn.replace("\\", "");
			strRtn = strRtn.replace(":", "");
		}
		return strRtn;
	}

	/**
	 * Builds every component with null layout and fixed bounds, then leaves the frame hidden.
	 * Values loaded here are placeholders that show() reloads from docAction.prop. Returns at once
	 * when the components are already built.
	 */
	public void initialize() {
		if (inited) return;
		
		frmSettings = new JFrame();
		frmSettings.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				// Closing the window acts like Cancel: the frame is only hidden, the listener is
				// told the popup closed, and nothing is stored.
				frmSettings.setVisible(false);
				ppListener.popupClosed();
			}
		});
		frmSettings.setResizable(false);
		frmSettings.setTitle(docAction.stringTable.strSettings);
		frmSettings.getContentPane().setLayout(null);
		if (docAction.iconImg != null) {
			frmSettings.setIconImage(docAction.iconImg);
		} else {
			// Uses an icon from the classpath when docAction has none loaded.
			ImageIcon img = new ImageIcon(this.getClass().getClassLoader().getResource("res/quickscan_64x64_normal.png"));
			frmSettings.setIconImage(img.getImage());
		}
		
		// The four tab buttons share one row at y = BORDER_GAP and sit side by side, each
		// BUTTON_BIG_WIDTH wide. Clicking one records its tab index and calls switchTab() to show
		// the matching panel.
		btnNaming = new JButton(docAction.stringTable.strNaming);
		btnNaming.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				currTab = 0;
				switchTab();
			}
		});
		btnNaming.setBounds(BORDER_GAP, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		frmSettings.getContentPane().add(btnNaming);
		// Scales the default font by SCREEN_SCALE percent and keeps its name and style, so a
		// size-12 font becomes 18 at scale 150. Any failure is printed and the component keeps its
		// unscaled font. The same block follows each component below.
		try {
		    Font f = btnNaming.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnNaming.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		btnSaveTo = new JButton(docAction.stringTable.strSaveTo);
		btnSaveTo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				currTab = 1;
				switchTab();
			}
		});
		btnSaveTo.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		frmSettings.getContentPane().add(btnSaveTo);
		try {
		    Font f = btnSaveTo.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnSaveTo.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		btnScan = new JButton(docAction.stringTable.strScan);
		btnScan.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				currTab = 2;
				switchTab();
			}
		});
		btnScan.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH*2, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		frmSettings.getContentPane().add(btnScan);
		try {
		    Font f = btnScan.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnScan.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		btnOptions = new JButton(docAction.stringTable.strOptions);
		btnOptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				currTab = 3;
				switchTab();
			}
		});
		btnOptions.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH*3, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		frmSettings.getContentPane().add(btnOptions);
		try {
		    Font f = btnOptions.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnOptions.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		// Naming panel: rule, prefix/suffix text, digit count and overwrite flag. Rows step down
		// by ITEM_HEIGHT, with BORDER_GAP between groups and SMALL_GAP between a label and its
		// control.
		panelNaming = new JPanel();
		panelNaming.setBorder(new LineBorder(Color.GRAY));
		panelNaming.setBounds(PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
		frmSettings.getContentPane().add(panelNaming);
		panelNaming.setLayout(null);
		
		lblNamingRule = new JLabel(docAction.stringTable.strNamingRule);
		lblNamingRule.setBounds(BORDER_GAP, BORDER_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelNaming.add(lblNamingRule);
		try {
		    Font f = lblNamingRule.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblNamingRule.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		comboNamingRule = new JComboBox<String>();
		comboNamingRule.setBounds(BORDER_GAP, BORDER_GAP + ITEM_HEIGHT + SMALL_GAP, COMBO_WIDTH, ITEM_HEIGHT);
		// Runs on selection changes, including those made by show(), and switches the
		// prefix/suffix and digit controls on or off for the chosen rule.
		comboNamingRule.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        comboNamingRuleSelected();
		    }
		});
		panelNaming.add(comboNamingRule);
		try {
		    Font f = comboNamingRule.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboNamingRule.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		lblPreSufFix = new JLabel(docAction.stringTable.strPrefix+"/"+docAction.stringTable.strSuffix);
		lblPreSufFix.setBounds(BORDER_GAP, BORDER_GAP*2 + ITEM_HEIGHT*2 + SMALL_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelNaming.add(lblPreSufFix);
		try {
		    Font f = lblPreSufFix.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblPreSufFix.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		txtPreSufFix = new JTextField();
		// After each key release, writes the text back trimmed and with forbidden name characters
		// removed, so typing ab?c leaves abc. Because the trim runs on every key, a space typed at
		// the end is dropped at once.
		txtPreSufFix.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				String strFix = txtPreSufFix.getText().trim();
				strFix = validateFileName(strFix, false);
				txtPreSufFix.setText(strFix);
		 }});
		txtPreSufFix.setText(docAction.prop.nameStr);
		txtPreSufFix.setBounds(BORDER_GAP, BORDER_GAP*2 + ITEM_HEIGHT*3 + SMALL_GAP*2, COMBO_WIDTH, ITEM_HEIGHT);
		txtPreSufFix.setDocument(new JTextFieldLimit(30));
		panelNaming.add(txtPreSufFix);
		txtPreSufFix.setColumns(1);
		try {
		    Font f = txtPreSufFix.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    txtPreSufFix.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblDigit = new JLabel(docAction.stringTable.strDigits);
		lblDigit.setBounds(BORDER_GAP, BORDER_GAP*3 + ITEM_HEIGHT*4 + SMALL_GAP*2, COMBO_WIDTH, ITEM_HEIGHT);
		panelNaming.add(lblDigit);
		try {
		    Font f = lblDigit.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblDigit.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		// Filled by show() with the counts 1 to NAME_DIGIT_MAX. The item index plus one is the
		// digit count stored in prop.nameDigit.
		comboDigit = new JComboBox<String>();
		comboDigit.setBounds(BORDER_GAP, BORDER_GAP*3 + ITEM_HEIGHT*5 + SMALL_GAP*3, COMBO_WIDTH, ITEM_HEIGHT);
		panelNaming.add(comboDigit);
		try {
		    Font f = comboDigit.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboDigit.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxOverWrite = new JCheckBox(docAction.stringTable.strOverwrite);
		chkboxOverWrite.setBounds(BORDER_GAP, BORDER_GAP*4 + ITEM_HEIGHT*6 + SMALL_GAP*3, PANEL_WIDTH-BORDER_GAP*2, ITEM_HEIGHT);
		panelNaming.add(chkboxOverWrite);
		try {
		    Font f = chkboxOverWrite.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxOverWrite.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		// Save-folder panel: a read-only path field with a Browse button at the right end of the
		// same row.
		panelSaveTo = new JPanel();
		panelSaveTo.setBorder(new LineBorder(Color.GRAY));
		panelSaveTo.setLayout(null);
		panelSaveTo.setBounds(PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
		frmSettings.getContentPane().add(panelSaveTo);
		
		lblSaveToFolder = new JLabel(docAction.stringTable.strSavePath);
		lblSaveToFolder.setBounds(BORDER_GAP, BORDER_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelSaveTo.add(lblSaveToFolder);
		try {
		    Font f = lblSaveToFolder.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblSaveToFolder.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		txtSaveTo = new JTextField();
		txtSaveTo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				String strSaveTo = txtSaveTo.getText().trim();
				strSaveTo = validateFileName(strSaveTo, true);
				txtSaveTo.setText(strSaveTo);
		 }});
		txtSaveTo.setText(docAction.prop.savePath);
		// The width leaves room for the Browse button and a SMALL_GAP before it on the same row.
		txtSaveTo.setBounds(BORDER_GAP, BORDER_GAP+ITEM_HEIGHT+SMALL_GAP, PANEL_WIDTH-BORDER_GAP*2-SMALL_GAP-BUTTON_WIDTH, ITEM_HEIGHT);
		panelSaveTo.add(txtSaveTo);
		txtSaveTo.setColumns(1);
		// Not editable, so the path changes only through Browse or when show() reloads it.
		txtSaveTo.setEditable(false);
		try {
		    Font f = txtSaveTo.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    txtSaveTo.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		btnBrowse = new JButton(docAction.stringTable.strBrowse);
		btnBrowse.setBounds(PANEL_WIDTH-BORDER_GAP-BUTTON_WIDTH, BORDER_GAP+ITEM_HEIGHT+SMALL_GAP, BUTTON_WIDTH, ITEM_HEIGHT);
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Opens a folder-only chooser starting at the saved path. On approval, the chosen
				// folder's path replaces the field text; on cancel, the field stays as it was.
				// Nothing reaches prop until Save or Scan runs storeProp().
				JFileChooser fc = new JFileChooser();
				fc.setCurrentDirectory(new File(docAction.prop.savePath));
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);        
				int returnVal = fc.showSaveDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File folder = fc.getSelectedFile();
					txtSaveTo.setText(folder.toString());
				}
			}
		});
		panelSaveTo.add(btnBrowse);
		try {
		    Font f = btnBrowse.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnBrowse.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		
		// Scan panel in two columns. Source, resolution, color mode, multi-output and paper size
		// sit on the left at BORDER_GAP; sliders and image-processing checkboxes sit on the right
		// from CHECK_X.
		panelScan = new JPanel();
		panelScan.setBorder(new LineBorder(Color.GRAY));
		panelScan.setLayout(null);
		panelScan.setBounds(PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
		frmSettings.getContentPane().add(panelScan);
		
		lblSource = new JLabel(docAction.stringTable.strSource);
		lblSource.setBounds(BORDER_GAP, BORDER_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblSource);
		try {
		    Font f = lblSource.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblSource.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		comboSource = new JComboBox<String>();
		// Rebuilds the resolution, color-mode and paper lists for the newly chosen source.
		comboSource.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        comboSourceSelected();
		    }
		});
		comboSource.setBounds(BORDER_GAP, BORDER_GAP+ITEM_HEIGHT+SMALL_GAP, COMBO_WIDTH, ITEM_HEIGHT);
		panelScan.add(comboSource);
		try {
		    Font f = comboSource.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboSource.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblResolution = new JLabel(docAction.stringTable.strResolution);
		lblResolution.setBounds(BORDER_GAP, BORDER_GAP*2 + ITEM_HEIGHT*2 + SMALL_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblResolution);
		try {
		    Font f = lblResolution.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblResolution.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		comboResolution = new JComboBox<String>();
		comboResolution.setBounds(BORDER_GAP, BORDER_GAP*2 + ITEM_HEIGHT*3 + SMALL_GAP*2, COMBO_WIDTH, ITEM_HEIGHT);
		panelScan.add(comboResolution);
		try {
		    Font f = comboResolution.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboResolution.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblColorMode = new JLabel(docAction.stringTable.strColorMode);
		lblColorMode.setBounds(BORDER_GAP, BORDER_GAP*3 + ITEM_HEIGHT*4 + SMALL_GAP*2, LABEL_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblColorMode);
		try {
		    Font f = lblColorMode.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblColorMode.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		comboColorMode = new JComboBox<String>();
		comboColorMode.setBounds(BORDER_GAP, BORDER_GAP*3 + ITEM_HEIGHT*5 + SMALL_GAP*3, COMBO_WIDTH, ITEM_HEIGHT);
		// Re-decides which multi-output checkboxes the chosen color mode allows.
		comboColorMode.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        comboColorModeSelected();
		    }
		});
		panelScan.add(comboColorMode);
		try {
		    Font f = comboColorMode.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboColorMode.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblMultiOutput = new JLabel(docAction.stringTable.strMultiOutput);
		// Splits the row 4:3:3 across COMBO_WIDTH: the label takes the first 40%, Gray starts at
		// 40% and BW at 70%, each 30% wide. At scale 100 that is 96, 72 and 72 of 240 pixels.
		lblMultiOutput.setBounds(BORDER_GAP, BORDER_GAP*3 + ITEM_HEIGHT*6 + SMALL_GAP*4, COMBO_WIDTH*4/10, ITEM_HEIGHT);
		panelScan.add(lblMultiOutput);
		try {
		    Font f = lblMultiOutput.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblMultiOutput.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		chkboxMultiOutputGray = new JCheckBox(docAction.stringTable.strGray);
		chkboxMultiOutputGray.setBounds(BORDER_GAP+COMBO_WIDTH*4/10, BORDER_GAP*3 + ITEM_HEIGHT*6 + SMALL_GAP*4, COMBO_WIDTH*3/10, ITEM_HEIGHT);
		// Multi-output and split-blank exclude each other. Turning on either output box clears
		// split-blank, and turning both off restores split-blank to the saved prop value. A
		// disabled split-blank box is left alone in both cases.
		chkboxMultiOutputGray.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        if (chkboxMultiOutputGray.isSelected() || chkboxMultiOutputBW.isSelected()) {
		        	if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(false);
		        } else {
		        	if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(docAction.prop.splitblank);
		        }
		    }
		});
		panelScan.add(chkboxMultiOutputGray);
		try {
		    Font f = chkboxMultiOutputGray.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxMultiOutputGray.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxMultiOutputBW = new JCheckBox(docAction.stringTable.strBW);
		chkboxMultiOutputBW.setBounds(BORDER_GAP+COMBO_WIDTH*7/10, BORDER_GAP*3 + ITEM_HEIGHT*6 + SMALL_GAP*4, COMBO_WIDTH*3/10, ITEM_HEIGHT);
		// Same rule as the Gray box. The outcome depends on both boxes together, not on which one
		// was clicked.
		chkboxMultiOutputBW.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        if (chkboxMultiOutputGray.isSelected() || chkboxMultiOutputBW.isSelected()) {
		        	if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(false);
		        } else {
		        	if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(docAction.prop.splitblank);
		        }
		    }
		});
		panelScan.add(chkboxMultiOutputBW);
		try {
		    Font f = chkboxMultiOutputBW.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxMultiOutputBW.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
				
		lblPaperSize = new JLabel(docAction.stringTable.strPaperSize);
		lblPaperSize.setBounds(BORDER_GAP, BORDER_GAP*4 + ITEM_HEIGHT*7 + SMALL_GAP*4, LABEL_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblPaperSize);
		try {
		    Font f = lblPaperSize.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblPaperSize.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		comboPaperSize = new JComboBox<String>();
		// Locks auto-crop and auto-deskew on when the Auto paper size is chosen, and frees them
		// otherwise.
		comboPaperSize.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        comboPaperSizeSelected();
		    }
		});
		comboPaperSize.setBounds(BORDER_GAP, BORDER_GAP*4 + ITEM_HEIGHT*8 + SMALL_GAP*5, COMBO_WIDTH, ITEM_HEIGHT);
		panelScan.add(comboPaperSize);
		try {
		    Font f = comboPaperSize.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboPaperSize.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblBrightness = new JLabel(docAction.stringTable.strBrightness);
		lblBrightness.setBounds(CHECK_X, BORDER_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblBrightness);
		try {
		    Font f = lblBrightness.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblBrightness.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		sliderBrightness = new JSlider();
		// Range is -100 to 100. show() reloads the value from prop each time the dialog opens.
		sliderBrightness.setValue(docAction.prop.brightness);
		sliderBrightness.setMinimum(-100);
		sliderBrightness.setMaximum(100);
		// Copies each slider change into the read-only number box. The other sliders below use the
		// same pattern.
		sliderBrightness.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		        int qty = sliderBrightness.getValue();
		        textFieldBrightness.setText(Integer.toString(qty));
		    }
		});
		sliderBrightness.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(sliderBrightness);
		
		textFieldBrightness = new JTextField();
		textFieldBrightness.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldBrightness.setEditable(false);
		textFieldBrightness.setText(Integer.toString(docAction.prop.brightness));
		// The number box sits at the right end of the label row, above the slider's right end, so
		// the label and the current value share one line.
		textFieldBrightness.setBounds(CHECK_X+CHECK_WIDTH-TEXT_WIDTH, BORDER_GAP, TEXT_WIDTH, ITEM_HEIGHT);
		panelScan.add(textFieldBrightness);
		textFieldBrightness.setColumns(1);
		try {
		    Font f = textFieldBrightness.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    textFieldBrightness.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblContrast = new JLabel(docAction.stringTable.strContrast);
		lblContrast.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*2+SMALL_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblContrast);
		try {
		    Font f = lblContrast.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblContrast.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		sliderContrast = new JSlider();
		sliderContrast.setValue(docAction.prop.contrast);
		sliderContrast.setMinimum(-100);
		sliderContrast.setMaximum(100);
		sliderContrast.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		        int qty = sliderContrast.getValue();
		        textFieldContrast.setText(Integer.toString(qty));
		    }
		});
		sliderContrast.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*3+SMALL_GAP, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(sliderContrast);

		textFieldContrast = new JTextField();
		textFieldContrast.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldContrast.setEditable(false);
		textFieldContrast.setText(Integer.toString(docAction.prop.contrast));
		textFieldContrast.setBounds(CHECK_X+CHECK_WIDTH-TEXT_WIDTH, BORDER_GAP+ITEM_HEIGHT*2+SMALL_GAP, TEXT_WIDTH, ITEM_HEIGHT);
		panelScan.add(textFieldContrast);
		textFieldContrast.setColumns(1);
		try {
		    Font f = textFieldContrast.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    textFieldContrast.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblBorderFill = new JLabel(docAction.stringTable.strBorderFill);
		lblBorderFill.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*4+SMALL_GAP*2, LABEL_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblBorderFill);
		try {
		    Font f = lblBorderFill.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblBorderFill.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		sliderBorderFill = new JSlider();
		sliderBorderFill.setValue(docAction.prop.borderfill);
		sliderBorderFill.setMinimum(0);
		// Border fill covers 0 to 255.
		sliderBorderFill.setMaximum(255);
		sliderBorderFill.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		        int qty = sliderBorderFill.getValue();
		        textFieldBorderFill.setText(Integer.toString(qty));
		    }
		});
		sliderBorderFill.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*5+SMALL_GAP*2, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(sliderBorderFill);

		textFieldBorderFill = new JTextField();
		textFieldBorderFill.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldBorderFill.setEditable(false);
		textFieldBorderFill.setText(Integer.toString(docAction.prop.borderfill));
		textFieldBorderFill.setBounds(CHECK_X+CHECK_WIDTH-TEXT_WIDTH, BORDER_GAP+ITEM_HEIGHT*4+SMALL_GAP*2, TEXT_WIDTH, ITEM_HEIGHT);
		panelScan.add(textFieldBorderFill);
		textFieldBorderFill.setColumns(1);
		try {
		    Font f = textFieldBorderFill.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    textFieldBorderFill.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		chkboxAutoCrop = new JCheckBox(docAction.stringTable.strAutoCrop);
		chkboxAutoCrop.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*6+SMALL_GAP*3, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(chkboxAutoCrop);
		try {
		    Font f = chkboxAutoCrop.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxAutoCrop.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		chkboxAutoDeskew = new JCheckBox(docAction.stringTable.strAutoDeskew);
		// Deskew and remove-blank take the left 40% of the right column, leaving room beside them
		// for the blank-sensitivity label and slider.
		chkboxAutoDeskew.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*7+SMALL_GAP*4, CHECK_WIDTH*4/10, ITEM_HEIGHT);
		panelScan.add(chkboxAutoDeskew);
		try {
		    Font f = chkboxAutoDeskew.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxAutoDeskew.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxRemoveBlank= new JCheckBox(docAction.stringTable.strRemoveBlankPage);
		chkboxRemoveBlank.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*8+SMALL_GAP*5, CHECK_WIDTH*4/10, ITEM_HEIGHT);
		// Remove-blank and split-blank exclude each other. Selecting remove-blank clears
		// split-blank, and clearing it restores split-blank from prop, but only while split-blank
		// is enabled.
		chkboxRemoveBlank.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        if (chkboxRemoveBlank.isSelected()) {
		        	if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(false);
		        } else {
		        	if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(docAction.prop.splitblank);
		        }
		    }
		});
		panelScan.add(chkboxRemoveBlank);
		try {
		    Font f = chkboxRemoveBlank.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxRemoveBlank.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		// The blank-sensitivity controls fill the remaining 60% of the right column. For a
		// CHECK_WIDTH of 300, DETAIL_X is CHECK_X+120 and DETAIL_WIDTH is 180.
		int DETAIL_X = CHECK_X + CHECK_WIDTH*4/10;
		int DETAIL_WIDTH = CHECK_X+CHECK_WIDTH-DETAIL_X;
		
		lblBlankSensitivity = new JLabel(docAction.stringTable.strBlankSensitivity);
		// The label sits on the deskew row, one SMALL_GAP lower, and the slider shares the
		// remove-blank row. The value box therefore ends the label line.
		lblBlankSensitivity.setBounds(DETAIL_X, BORDER_GAP+ITEM_HEIGHT*7+SMALL_GAP*5, DETAIL_WIDTH-TEXT_WIDTH, ITEM_HEIGHT);
		panelScan.add(lblBlankSensitivity);
		try {
		    Font f = lblBlankSensitivity.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblBlankSensitivity.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		sliderBlankSensitivity = new JSlider();
		sliderBlankSensitivity.setValue(docAction.prop.blanksensitivity);
		sliderBlankSensitivity.setMinimum(0);
		// Sensitivity covers 0 to 15.
		sliderBlankSensitivity.setMaximum(15);
		sliderBlankSensitivity.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		        int sen = sliderBlankSensitivity.getValue();
		        textFieldBlankSensitivity.setText(Integer.toString(sen));
		    }
		});
		sliderBlankSensitivity.setBounds(DETAIL_X, BORDER_GAP+ITEM_HEIGHT*8+SMALL_GAP*5, DETAIL_WIDTH, ITEM_HEIGHT);
		panelScan.add(sliderBlankSensitivity);

		textFieldBlankSensitivity = new JTextField();
		textFieldBlankSensitivity.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldBlankSensitivity.setEditable(false);
		textFieldBlankSensitivity.setText(Integer.toString(docAction.prop.blanksensitivity));
		textFieldBlankSensitivity.setBounds(DETAIL_X+DETAIL_WIDTH-TEXT_WIDTH, BORDER_GAP+ITEM_HEIGHT*7+SMALL_GAP*5, TEXT_WIDTH, ITEM_HEIGHT);
		panelScan.add(textFieldBlankSensitivity);
		textFieldBlankSensitivity.setColumns(1);
		try {
		    Font f = textFieldBlankSensitivity.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    textFieldBlankSensitivity.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxRemovePunchHole= new JCheckBox(docAction.stringTable.strRemovePunchHole);
		chkboxRemovePunchHole.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*9+SMALL_GAP*6, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(chkboxRemovePunchHole);
		try {
		    Font f = chkboxRemovePunchHole.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxRemovePunchHole.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxMultifeedDetect= new JCheckBox(docAction.stringTable.strMultifeedDetect);
		chkboxMultifeedDetect.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*10+SMALL_GAP*7, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(chkboxMultifeedDetect);
		try {
		    Font f = chkboxMultifeedDetect.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxMultifeedDetect.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxAutoRotate= new JCheckBox(docAction.stringTable.strAutoRotate);
		chkboxAutoRotate.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*11+SMALL_GAP*8, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(chkboxAutoRotate);
		try {
		    Font f = chkboxAutoRotate.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxAutoRotate.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxDenoise= new JCheckBox(docAction.stringTable.strDenoise);
		chkboxDenoise.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*12+SMALL_GAP*9, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(chkboxDenoise);
		try {
		    Font f = chkboxDenoise.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxDenoise.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxRemoveBackground= new JCheckBox(docAction.stringTable.strRemoveBackground);
		chkboxRemoveBackground.setBounds(CHECK_X, BORDER_GAP+ITEM_HEIGHT*13+SMALL_GAP*10, CHECK_WIDTH, ITEM_HEIGHT);
		panelScan.add(chkboxRemoveBackground);
		try {
		    Font f = chkboxRemoveBackground.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxRemoveBackground.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
	
		// Options panel. Format, quality, multipage, split-blank and page-count controls are on
		// the left; searchable and the two OCR language lists are in a right-hand column.
		panelOptions = new JPanel();
		panelOptions.setBorder(new LineBorder(Color.GRAY));
		panelOptions.setLayout(null);
		panelOptions.setBounds(PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
		frmSettings.getContentPane().add(panelOptions);
		
		lblFileformat = new JLabel(docAction.stringTable.strFileFormat);
		lblFileformat.setBounds(BORDER_GAP, BORDER_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelOptions.add(lblFileformat);
		try {
		    Font f = lblFileformat.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblFileformat.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		comboFormat = new JComboBox<String>();
		comboFormat.setBounds(BORDER_GAP, BORDER_GAP + ITEM_HEIGHT + SMALL_GAP, COMBO_WIDTH, ITEM_HEIGHT);
		// Re-applies the format rules for quality, multipage, searchable and split-blank whenever
		// the format changes.
		comboFormat.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	comboFormatSelected();
		    }
		});
		panelOptions.add(comboFormat);
		try {
		    Font f = comboFormat.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboFormat.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
	
		lblQuality = new JLabel(docAction.stringTable.strQuality);
		lblQuality.setBounds(BORDER_GAP, BORDER_GAP*2 + ITEM_HEIGHT*2 + SMALL_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelOptions.add(lblQuality);
		try {
		    Font f = lblQuality.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblQuality.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		sliderQuality = new JSlider();
		sliderQuality.setValue(docAction.prop.quality);
		// Quality covers 1 to 100.
		sliderQuality.setMinimum(1);
		sliderQuality.setMaximum(100);
		sliderQuality.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		        int qty = sliderQuality.getValue();
		        textFieldQuality.setText(Integer.toString(qty));
		    }
		});
		sliderQuality.setBounds(BORDER_GAP, BORDER_GAP*2 + ITEM_HEIGHT*3 + SMALL_GAP*2, COMBO_WIDTH, ITEM_HEIGHT);
		panelOptions.add(sliderQuality);
		
		textFieldQuality = new JTextField();
		textFieldQuality.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldQuality.setEditable(false);
		textFieldQuality.setText(Integer.toString(docAction.prop.quality));
		textFieldQuality.setBounds(BORDER_GAP+COMBO_WIDTH-TEXT_WIDTH, BORDER_GAP*2 + ITEM_HEIGHT*2 + SMALL_GAP, TEXT_WIDTH, ITEM_HEIGHT);
		panelOptions.add(textFieldQuality);
		textFieldQuality.setColumns(1);
		try {
		    Font f = textFieldQuality.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    textFieldQuality.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		chkboxMultipage = new JCheckBox(docAction.stringTable.strMultiPage);
		chkboxMultipage.setBounds(BORDER_GAP, BORDER_GAP*3 + ITEM_HEIGHT*4 + SMALL_GAP*2, CHECK_WIDTH, ITEM_HEIGHT);
		// Offers split-blank only for multipage output from a non-flatbed source, testing the
		// saved prop.source rather than the current source combo. Turning multipage on enables
		// split-blank and restores it from prop; turning it off disables and clears it.
		chkboxMultipage.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	if (docAction.prop.source == scanParam.SOURCE_FLATBED) {
		    		chkboxSplitBlank.setEnabled(false);
		    		chkboxSplitBlank.setSelected(false);
		    	} else {
			        if (!chkboxMultipage.isSelected()) {
			        	chkboxSplitBlank.setEnabled(false);
			        	chkboxSplitBlank.setSelected(false);
			        } else {
			        	chkboxSplitBlank.setEnabled(true);
			        	chkboxSplitBlank.setSelected(docAction.prop.splitblank);
			        }
		    	}
		    }
		});
		panelOptions.add(chkboxMultipage);
		try {
		    Font f = chkboxMultipage.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxMultipage.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		chkboxSplitBlank = new JCheckBox(docAction.stringTable.strSplitBlank);
		chkboxSplitBlank.setBounds(BORDER_GAP, BORDER_GAP*4 + ITEM_HEIGHT*5 + SMALL_GAP*2, CHECK_WIDTH, ITEM_HEIGHT);
		// Selecting split-blank clears remove-blank, both multi-output boxes and searchable, each
		// only if enabled; clearing it restores those four from prop. setSelected does not fire
		// the other boxes' action listeners, so their own follow-up rules do not run from here.
		chkboxSplitBlank.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        if (chkboxSplitBlank.isSelected()) {
		        	if (chkboxRemoveBlank.isEnabled()) chkboxRemoveBlank.setSelected(false);
		        	if (chkboxMultiOutputGray.isEnabled()) chkboxMultiOutputGray.setSelected(false);
		        	if (chkboxMultiOutputBW.isEnabled()) chkboxMultiOutputBW.setSelected(false);
		        	if (chkboxSearchable.isEnabled()) chkboxSearchable.setSelected(false);
		        } else {
		        	if (chkboxRemoveBlank.isEnabled()) chkboxRemoveBlank.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_REMOVEBLANKPAGE)!=0);
		        	if (chkboxMultiOutputGray.isEnabled()) chkboxMultiOutputGray.setSelected(docAction.prop.multiOutputGray);
		        	if (chkboxMultiOutputBW.isEnabled()) chkboxMultiOutputBW.setSelected(docAction.prop.multiOutputBW);
		        	if (chkboxSearchable.isEnabled()) chkboxSearchable.setSelected(docAction.prop.searchable);
		        }
		    }
		});
		panelOptions.add(chkboxSplitBlank);
		try {
		    Font f = chkboxSplitBlank.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxSplitBlank.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		textFieldPageCountCheck = new JTextField();
		textFieldPageCountCheck.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldPageCountCheck.setEditable(false);
		// Starts at 1, the slider minimum. show() replaces it with prop.pagecountcheck when that
		// value is positive.
		textFieldPageCountCheck.setText("1");
		textFieldPageCountCheck.setBounds(BORDER_GAP+COMBO_WIDTH-TEXT_WIDTH, BORDER_GAP*5 + ITEM_HEIGHT*6 + SMALL_GAP*2, TEXT_WIDTH, ITEM_HEIGHT);
		panelOptions.add(textFieldPageCountCheck);
		textFieldPageCountCheck.setColumns(1);
		try {
		    Font f = textFieldPageCountCheck.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    textFieldPageCountCheck.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		sliderPageCountCheck = new JSlider();
		sliderPageCountCheck.setValue(1);
		sliderPageCountCheck.setMinimum(1);
		sliderPageCountCheck.setMaximum(100);
		// Copies the slider into the number box, which storeProp() parses as the page count. The 1
		// to 100 range keeps that text a positive integer.
		sliderPageCountCheck.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
		        int val = sliderPageCountCheck.getValue();
		        textFieldPageCountCheck.setText(Integer.toString(val));
		    }
		});
		sliderPageCountCheck.setBounds(BORDER_GAP, BORDER_GAP*5 + ITEM_HEIGHT*7 + SMALL_GAP*3, COMBO_WIDTH, ITEM_HEIGHT);
		panelOptions.add(sliderPageCountCheck);
		
		chkboxPageCountCheck = new JCheckBox(docAction.stringTable.strPageCountCheck);
		chkboxPageCountCheck.setBounds(BORDER_GAP, BORDER_GAP*5 + ITEM_HEIGHT*6 + SMALL_GAP*2, COMBO_WIDTH-TEXT_WIDTH, ITEM_HEIGHT);
		// Enables the number box and slider only while checked; when unchecked, storeProp() stores
		// 0.
		chkboxPageCountCheck.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		        if (chkboxPageCountCheck.isSelected()) {
		        	textFieldPageCountCheck.setEnabled(true);
		        	sliderPageCountCheck.setEnabled(true);
		        } else {
		        	textFieldPageCountCheck.setEnabled(false);
		        	sliderPageCountCheck.setEnabled(false);
		        }
		    }
		});
		panelOptions.add(chkboxPageCountCheck);
		try {
		    Font f = chkboxPageCountCheck.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxPageCountCheck.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		chkboxSearchable = new JCheckBox(docAction.stringTable.strSearchable);
		// Right column x is BORDER_GAP+COMBO_WIDTH+SMALL_GAP+TEXT_WIDTH+BORDER_GAP, which is
		// 24+240+5+40+24 = 333 at scale 100.
		chkboxSearchable.setBounds(BORDER_GAP+COMBO_WIDTH+SMALL_GAP+TEXT_WIDTH+BORDER_GAP, BORDER_GAP, COMBO_WIDTH, ITEM_HEIGHT);
		// Turns the OCR lists on or off to match this box.
		chkboxSearchable.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	chkboxSearchableSelected();
		    }
		});
		panelOptions.add(chkboxSearchable);
		try {
		    Font f = chkboxSearchable.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    chkboxSearchable.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lblOCRLang = new JLabel(docAction.stringTable.strOCRLang);
		lblOCRLang.setBounds(BORDER_GAP+COMBO_WIDTH+SMALL_GAP+TEXT_WIDTH+BORDER_GAP, BORDER_GAP + ITEM_HEIGHT + SMALL_GAP, COMBO_WIDTH, ITEM_HEIGHT);
		panelOptions.add(lblOCRLang);
		try {
		    Font f = lblOCRLang.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lblOCRLang.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		comboOCRLang = new JComboBox<String>();
		comboOCRLang.setBounds(BORDER_GAP+COMBO_WIDTH+SMALL_GAP+TEXT_WIDTH+BORDER_GAP, BORDER_GAP + ITEM_HEIGHT*2 + SMALL_GAP*2, COMBO_WIDTH, ITEM_HEIGHT);
		comboOCRLang.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	comboOCRLangSelected();
		    }
		});
		panelOptions.add(comboOCRLang);
		try {
		    Font f = comboOCRLang.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    comboOCRLang.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		lbl2ndOCRLang = new JLabel(docAction.stringTable.str2ndOCRLang);
		lbl2ndOCRLang.setBounds(BORDER_GAP+COMBO_WIDTH+SMALL_GAP+TEXT_WIDTH+BORDER_GAP, BORDER_GAP + ITEM_HEIGHT*3 + SMALL_GAP*3, COMBO_WIDTH, ITEM_HEIGHT);
		panelOptions.add(lbl2ndOCRLang);
		try {
		    Font f = lbl2ndOCRLang.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    lbl2ndOCRLang.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		combo2ndOCRLang = new JComboBox<String>();
		combo2ndOCRLang.setBounds(BORDER_GAP+COMBO_WIDTH+SMALL_GAP+TEXT_WIDTH+BORDER_GAP, BORDER_GAP + ITEM_HEIGHT*4 + SMALL_GAP*4, COMBO_WIDTH, ITEM_HEIGHT);
		panelOptions.add(combo2ndOCRLang);
		try {
		    Font f = combo2ndOCRLang.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    combo2ndOCRLang.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		txtProfileName = new JTextField();
		// Besides trimming and stripping name characters, enables Save only while the name is
		// non-empty. A dialog opened without a profile therefore cannot Save until a name is
		// typed, and clearing the name disables Save again.
		txtProfileName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				String strProfile = txtProfileName.getText().trim();
				strProfile = validateFileName(strProfile, false);
				txtProfileName.setText(strProfile);
				if (strProfile.length()>0) { btnSave.setEnabled(true); } else { btnSave.setEnabled(false); }
		 }});
		txtProfileName.setBounds(BORDER_GAP, FRAME_HEIGHT-BORDER_GAP-ITEM_HEIGHT-RESERVE_HEIGHT, TEXT_BIG_WIDTH, ITEM_HEIGHT);
		txtProfileName.setText("");
		txtProfileName.setDocument(new JTextFieldLimit(30));
		frmSettings.getContentPane().add(txtProfileName);
		try {
		    Font f = txtProfileName.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    txtProfileName.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		btnSave = new JButton(docAction.stringTable.strSave);
		btnSave.setBounds(BORDER_GAP+TEXT_BIG_WIDTH+SMALL_GAP, FRAME_HEIGHT-BORDER_GAP-ITEM_HEIGHT-RESERVE_HEIGHT, BUTTON_SMALL_WIDTH, ITEM_HEIGHT);
		// Checks the folder through the listener first and, if it is not writable, shows an
		// OK-only error and keeps the dialog open. Next it asks about overwriting another profile.
		// Only after both pass does it store the settings, hide the frame and report the popup
		// closed.
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!ppListener.checkPathWritable(txtSaveTo.getText().trim())) {
					JOptionPane.showConfirmDialog(frmSettings, docAction.stringTable.strPathNotWritable, docAction.stringTable.strError, JOptionPane.DEFAULT_OPTION);
				} else if (checkProfileOverwrite()) {
					storeProp();
					frmSettings.setVisible(false);
					ppListener.popupClosed();
				}
			}
		});
		frmSettings.getContentPane().add(btnSave);
		try {
		    Font f = btnSave.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnSave.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		btnDelete = new JButton(docAction.stringTable.strDelete);
		btnDelete.setBounds(BORDER_GAP+TEXT_BIG_WIDTH+BUTTON_SMALL_WIDTH+SMALL_GAP*2, FRAME_HEIGHT-BORDER_GAP-ITEM_HEIGHT-RESERVE_HEIGHT, BUTTON_SMALL_WIDTH, ITEM_HEIGHT);
		// Deletes the profile that was opened (profileNameStr), not the text now in the name
		// field, after a yes/no confirmation. Choosing No leaves the dialog open.
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int rtn = JOptionPane.showConfirmDialog(frmSettings, docAction.stringTable.strSureToDeleteProfile, docAction.stringTable.strSure, JOptionPane.YES_NO_OPTION);
				if (JOptionPane.YES_OPTION == rtn) {
					ppListener.deleteProfile(profileNameStr, true);
					frmSettings.setVisible(false);
					ppListener.popupClosed();
				}
			}
		});
		frmSettings.getContentPane().add(btnDelete);
		try {
		    Font f = btnDelete.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnDelete.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		btnCancel = new JButton(docAction.stringTable.strCancel);
		btnCancel.setBounds(FRAME_WIDTH-BORDER_GAP-BUTTON_WIDTH, FRAME_HEIGHT-BORDER_GAP-ITEM_HEIGHT-RESERVE_HEIGHT, BUTTON_WIDTH, ITEM_HEIGHT);
		// Hides without storing. The next show() reloads every control from docAction.prop, so
		// edits are discarded.
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				frmSettings.setVisible(false);
				ppListener.popupClosed();
			}
		});
		frmSettings.getContentPane().add(btnCancel);
		try {
		    Font f = btnCancel.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnCancel.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		btnOk = new JButton(docAction.stringTable.strScan);
		btnOk.setBounds(FRAME_WIDTH-BORDER_GAP*2-BUTTON_WIDTH*2, FRAME_HEIGHT-BORDER_GAP-ITEM_HEIGHT-RESERVE_HEIGHT, BUTTON_WIDTH, ITEM_HEIGHT);
		// Labelled with the scan string. It runs the same checks and store as Save but finishes by
		// asking the listener to start a scan instead of reporting a plain close.
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (!ppListener.checkPathWritable(txtSaveTo.getText().trim())) {
					JOptionPane.showConfirmDialog(frmSettings, docAction.stringTable.strPathNotWritable, docAction.stringTable.strError, JOptionPane.DEFAULT_OPTION);
				} else if (checkProfileOverwrite()) {
					storeProp();
					frmSettings.setVisible(false);
					ppListener.startScan(false);
				}
			}
		});
		frmSettings.getContentPane().add(btnOk);
		try {
		    Font f = btnOk.getFont(); 
		    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize()*SCREEN_SCALE/100);
		    btnOk.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }

		// Unless this docAction flag is set, the page-count controls are hidden and the stored
		// page count is forced to 0. show() then leaves the checkbox clear, and storeProp() keeps
		// storing 0.
		if (!docAction.oemCangTian) {
			chkboxPageCountCheck.setVisible(false);
			textFieldPageCountCheck.setVisible(false);
			sliderPageCountCheck.setVisible(false);
			docAction.prop.pagecountcheck = 0;
		}
		
		// Initial bounds only; show() repositions the frame every time it opens.
		frmSettings.setBounds(10, 10, FRAME_WIDTH, FRAME_HEIGHT);
		frmSettings.setVisible(false);
		inited = true;

	}

	/**
	 * Enables the prefix/suffix text only for rules that use it and the digit count only for the
	 * prefix-index rule, relabelling the text as prefix or suffix to match. An index matching none
	 * of the four constants, such as -1 when nothing is selected, leaves the controls unchanged.
	 */
	private void comboNamingRuleSelected() {
		int idx = comboNamingRule.getSelectedIndex();
		if (idx == scanParam.NAME_RULE_DATETIME) {
			lblPreSufFix.setEnabled(false);
			txtPreSufFix.setEnabled(false);
			lblDigit.setEnabled(false);
			comboDigit.setEnabled(false);
		} else if (idx == scanParam.NAME_RULE_DATETIME_SUFFIX) {
			lblPreSufFix.setEnabled(true);
			txtPreSufFix.setEnabled(true);
			lblDigit.setEnabled(false);
			comboDigit.setEnabled(false);
			lblPreSufFix.setText(docAction.stringTable.strSuffix);
		} else if (idx == scanParam.NAME_RULE_PREFIX_DATETIME) {
			lblPreSufFix.setEnabled(true);
			txtPreSufFix.setEnabled(true);
			lblDigit.setEnabled(false);
			comboDigit.setEnabled(false);
			lblPreSufFix.setText(docAction.stringTable.strPrefix);
		} else if (idx == scanParam.NAME_RULE_PREFIX_INDEX) {
			lblPreSufFix.setEnabled(true);
			txtPreSufFix.setEnabled(true);
			lblDigit.setEnabled(true);
			comboDigit.setEnabled(true);
			lblPreSufFix.setText(docAction.stringTable.strPrefix);
		}
	}
	
	/**
	 * Applies what each output format allows: quality for JPG, TIF, PDF and OFD; multipage for
	 * TIF, PDF and OFD, restored from prop when allowed; searchable and OCR for PDF and OFD. A
	 * format outside a group disables that control and clears it.
	 */
	private void comboFormatSelected() {
		int idx = comboFormat.getSelectedIndex();
		if ((idx==scanParam.IMAGE_FORMAT_JPG)||
			(idx==scanParam.IMAGE_FORMAT_TIF)||
			(idx==scanParam.IMAGE_FORMAT_PDF)||
			(idx==scanParam.IMAGE_FORMAT_OFD)) {
			lblQuality.setEnabled(true);
			sliderQuality.setEnabled(true);
			textFieldQuality.setEnabled(true);
		} else {
			lblQuality.setEnabled(false);
			sliderQuality.setEnabled(false);
			textFieldQuality.setEnabled(false);
		}
		if ((idx==scanParam.IMAGE_FORMAT_TIF)||
			(idx==scanParam.IMAGE_FORMAT_PDF)||
			(idx==scanParam.IMAGE_FORMAT_OFD)) {
			chkboxMultipage.setEnabled(true);
			chkboxMultipage.setSelected(docAction.prop.multipage);
		} else {
			chkboxMultipage.setSelected(false);
			chkboxMultipage.setEnabled(false);
		}
		if ((idx==scanParam.IMAGE_FORMAT_PDF)||
			(idx==scanParam.IMAGE_FORMAT_OFD)) {
			chkboxSearchable.setEnabled(true);
			chkboxSearchable.setSelected(docAction.prop.searchable);
			// setSelected does not fire the searchable box's listener, so its handler is called
			// directly to set the OCR lists and split-blank.
			chkboxSearchableSelected();
		} else {
			chkboxSearchable.setSelected(false);
			chkboxSearchable.setEnabled(false);
			comboOCRLang.setEnabled(false);
			combo2ndOCRLang.setEnabled(false);
		}
		
		// Split-blank is decided from saved prop values, not the current checkboxes. It is enabled
		// only for a non-flatbed source with a multipage format when prop has multipage on,
		// remove-blank off and no multi-output.
		if (docAction.prop.source == scanParam.SOURCE_FLATBED) {
			chkboxSplitBlank.setEnabled(false);
			chkboxSplitBlank.setSelected(false);
		} else if ((idx==scanParam.IMAGE_FORMAT_PDF)||
			 	   (idx==scanParam.IMAGE_FORMAT_OFD)||
			 	   (idx==scanParam.IMAGE_FORMAT_TIF)) {
			if (((docAction.prop.ipFlag & scanParam.IP_FLAG_REMOVEBLANKPAGE)==0) && 
				docAction.prop.multipage &&
				!docAction.prop.multiOutputGray && 
				!docAction.prop.multiOutputBW) {
				chkboxSplitBlank.setEnabled(true);
				chkboxSplitBlank.setSelected(docAction.prop.splitblank);
			} else {
				chkboxSplitBlank.setSelected(false);
				chkboxSplitBlank.setEnabled(false);
			}
		} else {
			chkboxSplitBlank.setSelected(false);
			chkboxSplitBlank.setEnabled(false);
		}
	}
	
	/**
	 * When searchable is checked, enables both OCR lists and reselects the saved languages.
	 * prop.ocrLang counts from 1, while index 0 of the second list is None, so ocrLang 1 selects
	 * the first language and ocrLang2 0 selects None. While split-blank is enabled, searchable and
	 * split-blank exclude each other.
	 */
	private void chkboxSearchableSelected() {
		if (chkboxSearchable.isSelected()) {
			comboOCRLang.setEnabled(true);
			comboOCRLang.setSelectedIndex(docAction.prop.ocrLang-1);
			combo2ndOCRLang.setEnabled(true);
			combo2ndOCRLang.setSelectedIndex(docAction.prop.ocrLang2);
			if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(false);
		} else {
			comboOCRLang.setEnabled(false);
			combo2ndOCRLang.setEnabled(false);
			if (chkboxSplitBlank.isEnabled()) chkboxSplitBlank.setSelected(docAction.prop.splitblank);
		}
	}
	
	private void comboOCRLangSelected() {
	}
	
	/**
	 * Tells whether several color outputs per scan are allowed for the current format. JPG and BMP
	 * always allow them; TIF only when multipage is off or disabled; PDF or OFD only when
	 * multipage, searchable and split-blank are all off. Any other format gives false, so a
	 * searchable PDF returns false.
	 */
	private boolean canDoMultiOutput() {
		int fmtIdx = comboFormat.getSelectedIndex();
		if (fmtIdx==scanParam.IMAGE_FORMAT_JPG || 
			fmtIdx==scanParam.IMAGE_FORMAT_BMP  
			) {
			return true;
		} else if (fmtIdx==scanParam.IMAGE_FORMAT_TIF && 
				(!chkboxMultipage.isEnabled() || !chkboxMultipage.isSelected())
				) {
			return true;
		} else if ((fmtIdx==scanParam.IMAGE_FORMAT_PDF || fmtIdx==scanParam.IMAGE_FORMAT_OFD) && 
				!chkboxMultipage.isSelected() && !chkboxSearchable.isSelected() && !chkboxSplitBlank.isSelected()
				) {
			return true;
		}
		return false;
	}
	
	/**
	 * Allows extra outputs below the scanned mode: color allows both gray and BW, gray allows only
	 * BW, and BW or auto allow none. A box that gets disabled is also cleared, while an enabled
	 * box keeps its current selection. When the format forbids multi-output, both boxes are
	 * disabled and cleared.
	 */
	private void comboColorModeSelected() {
		if (canDoMultiOutput()) {
			// colorModeArray.get throws when the combo has no selection (index -1) or is out of
			// step with the list. In that case both boxes are disabled and cleared.
			try {
				int mode = colorModeArray.get(comboColorMode.getSelectedIndex());
				if (mode == scanParam.COLOR_MODE_COLOR) {
					chkboxMultiOutputGray.setEnabled(true);
					chkboxMultiOutputBW.setEnabled(true);
				} else if (mode == scanParam.COLOR_MODE_GRAY) {
					chkboxMultiOutputGray.setEnabled(false);
					chkboxMultiOutputBW.setEnabled(true);
					chkboxMultiOutputGray.setSelected(false);
				} else {
					chkboxMultiOutputGray.setEnabled(false);
					chkboxMultiOutputBW.setEnabled(false);
					chkboxMultiOutputGray.setSelected(false);
					chkboxMultiOutputBW.setSelected(false);
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
				chkboxMultiOutputGray.setEnabled(false);
				chkboxMultiOutputBW.setEnabled(false);
				chkboxMultiOutputGray.setSelected(false);
				chkboxMultiOutputBW.setSelected(false);
			}
		} else {
			chkboxMultiOutputGray.setEnabled(false);
			chkboxMultiOutputBW.setEnabled(false);
			chkboxMultiOutputGray.setSelected(false);
			chkboxMultiOutputBW.setSelected(false);
		}
	}
	
	/**
	 * Returns early while the list is empty or has no selection, as happens while
	 * comboSourceSelected() rebuilds it. Auto forces crop and deskew on and locks them; any other
	 * size restores both from the saved ipFlag bits and unlocks them.
	 */
	private void comboPaperSizeSelected() {
		if (comboPaperSize.getItemCount() <= 0) return;
		if (comboPaperSize.getSelectedIndex() < 0) return;
		if (comboPaperSize.getSelectedItem().toString().equalsIgnoreCase("Auto")) {
			chkboxAutoCrop.setSelected(true);
			chkboxAutoDeskew.setSelected(true);
			chkboxAutoCrop.setEnabled(false);
			chkboxAutoDeskew.setEnabled(false);
		} else {
			chkboxAutoCrop.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_AUTOCROP)!=0);
			chkboxAutoDeskew.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_AUTODESKEW)!=0);
			chkboxAutoCrop.setEnabled(true);
			chkboxAutoDeskew.setEnabled(true);
		}
	}
	
	/**
	 * Rebuilds the resolution, color-mode and paper lists and the multifeed and remove-blank boxes
	 * from docAction.scanCap for the chosen source, preselecting entries that match the saved prop
	 * values. Picking another scan mode of the same source returns early, so the lists and the
	 * user's choices in them are kept.
	 */
	private void comboSourceSelected() {
		int idx = comboSource.getSelectedIndex();
		// Returns when the index has no entry in sourcModeArray, for example when the listener
		// runs while items are being added to the combo before the parallel list is filled.
		if (idx<0 || idx>=sourcModeArray.size()) return;
		int source = sourcModeArray.get(idx).source;
		if (prevSelectedSource == source) return;
		prevSelectedSource = source;
		int maxDpi = docAction.scanCap.maxDPI[source];
		int res, defIdx;
		int dpiCnt;
		res = 200;
		defIdx = 0;
		dpiCnt = docAction.scanCap.dpiListCnt[source];
		comboResolution.removeAllItems();
		// Uses the capability's explicit DPI list when there is one; otherwise it offers 200
		// upward in steps of 100 up to maxDpi. maxDpi 600 gives 200, 300, 400, 500, 600, and a
		// maxDpi below 200 gives an empty list with nothing selected. The entry equal to
		// prop.scanDPI is preselected, else the first.
		if (dpiCnt>0) {
			for (int i=0; i<dpiCnt; i++) {
				res = docAction.scanCap.dpiList[source][i];
				comboResolution.addItem(Integer.toString(res));
				if (docAction.prop.scanDPI == res) defIdx = comboResolution.getItemCount()-1;
			}
		} else {
			for (; res<=maxDpi; res+=100) {
				comboResolution.addItem(Integer.toString(res));
				if (docAction.prop.scanDPI == res) defIdx = comboResolution.getItemCount()-1;
			}
		}
		if (comboResolution.getItemCount()>0) comboResolution.setSelectedIndex(defIdx);
		defIdx = 0;
		// Adds entries in the fixed order color, gray, BW, then auto, each only if the source's
		// capability bits include it; auto depends on the color bit. For the bits color|gray the
		// list is Color, Gray, Auto, and colorModeArray holds the matching constants. The saved
		// mode is preselected, else the first entry.
		comboColorMode.removeAllItems();
		colorModeArray.clear();
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_COLOR) != 0) {
			comboColorMode.addItem(docAction.stringTable.strColor);  
			colorModeArray.add(scanParam.COLOR_MODE_COLOR);
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_COLOR) defIdx = comboColorMode.getItemCount()-1;
		}
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_GRAY) != 0) {
			comboColorMode.addItem(docAction.stringTable.strGray);  
			colorModeArray.add(scanParam.COLOR_MODE_GRAY);
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_GRAY) defIdx = comboColorMode.getItemCount()-1;
		}
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_BW) != 0) {
			comboColorMode.addItem(docAction.stringTable.strBW); 
			colorModeArray.add(scanParam.COLOR_MODE_BW);   
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_BW) defIdx = comboColorMode.getItemCount()-1;
		}
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_COLOR) != 0) {
			comboColorMode.addItem(docAction.stringTable.strAuto);
			colorModeArray.add(scanParam.COLOR_MODE_AUTO);
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_AUTO) defIdx = comboColorMode.getItemCount()-1;
		}
		if (comboColorMode.getItemCount()>0) comboColorMode.setSelectedIndex(defIdx);
		// The multi-output boxes take their saved values here. comboColorModeSelected() later
		// disables and clears them if the mode or format does not allow them.
		chkboxMultiOutputGray.setSelected(docAction.prop.multiOutputGray);
		chkboxMultiOutputBW.setSelected(docAction.prop.multiOutputBW);
		defIdx = 0;
		// Shows display names but matches the saved size against the internal name at the same
		// index, ignoring case. A source with no sizes gets a single Auto entry.
		int paperSizeCnt = docAction.scanCap.paperSizeListCnt[source];
		comboPaperSize.removeAllItems();
		if (paperSizeCnt>0) {
			for (int i=0; i<paperSizeCnt; i++) {
				comboPaperSize.addItem(docAction.scanCap.paperSizeDisplayList[source][i]);
				if (docAction.prop.scanPaperSize.equalsIgnoreCase(docAction.scanCap.paperSizeList[source][i])) defIdx = comboPaperSize.getItemCount()-1;
			}
		} else {
			comboPaperSize.addItem("Auto");
		}
		if (comboPaperSize.getItemCount()>0) comboPaperSize.setSelectedIndex(defIdx);
		// Multifeed detection is offered only where the source supports it. Otherwise the box is
		// disabled and cleared.
		if (docAction.scanCap.multifeedDetect[source]) {
			chkboxMultifeedDetect.setEnabled(true);
			chkboxMultifeedDetect.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_MULTIFEEDDETECT)!=0);
		} else {
			chkboxMultifeedDetect.setEnabled(false);
			chkboxMultifeedDetect.setSelected(false);
		}
		// A flatbed cannot use remove-blank, so the box is disabled and cleared there; other
		// sources restore it from ipFlag.
		if (source == scanParam.SOURCE_FLATBED) {
			chkboxRemoveBlank.setEnabled(false);
			chkboxRemoveBlank.setSelected(false);
		} else {
			chkboxRemoveBlank.setEnabled(true);
			chkboxRemoveBlank.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_REMOVEBLANKPAGE)!=0);
		}
	}
	
	/**
	 * Returns true when saving may go ahead. An empty name, a name unchanged from the opened
	 * profile, or a name not yet in use needs no question. A name that belongs to another existing
	 * profile asks for confirmation and returns true only on Yes.
	 */
	private boolean checkProfileOverwrite () {
		String str = txtProfileName.getText().trim();
		if (profileNameStr.length() == 0) {
			if (str.length()>0 && ppListener.isProfileExist(str)) { 
				int rtn = JOptionPane.showConfirmDialog(frmSettings, docAction.stringTable.strOverwriteExistedProfile, docAction.stringTable.strSure, JOptionPane.YES_NO_OPTION);
				if (rtn == JOptionPane.YES_OPTION) { return true; }
				else { return false; }
			} else { return true; }
		} else {
			if (profileNameStr.equals(str)) { return true; }
			else if (str.length()>0 && ppListener.isProfileExist(str)) { 
				int rtn = JOptionPane.showConfirmDialog(frmSettings, docAction.stringTable.strOverwriteExistedProfile, docAction.stringTable.strSure, JOptionPane.YES_NO_OPTION);
				if (rtn == JOptionPane.YES_OPTION) { return true; }
				else return false;
			} else { return true; }
		}
	}
	
	/**
	 * Copies every control into docAction.prop, rebuilding ipFlag from zero so only checked boxes
	 * set bits, then stores or renames the profile through the listener. It runs after the path
	 * and overwrite checks and needs the source, color, resolution and paper combos to have a
	 * selection.
	 */
	private void storeProp() {
		// keep the previous folder so a change of it can reset the file index below
		String prevSavePath = docAction.prop.savePath;
		docAction.prop.savePath = txtSaveTo.getText().trim();
		int idx = comboSource.getSelectedIndex();
		docAction.prop.source = sourcModeArray.get(idx).source;
		docAction.prop.scanMode = sourcModeArray.get(idx).scanMode;
		// The resolution items are plain decimal strings, so the selected text parses directly as
		// the DPI.
		docAction.prop.scanDPI = Integer.parseInt(comboResolution.getSelectedItem().toString());
		idx = comboColorMode.getSelectedIndex();
		docAction.prop.colorMode = colorModeArray.get(idx);
		docAction.prop.multiOutputGray = chkboxMultiOutputGray.isSelected();
		docAction.prop.multiOutputBW = chkboxMultiOutputBW.isSelected();
		// Stores the internal paper name at the selected index for the newly stored source, not
		// the displayed text.
		docAction.prop.scanPaperSize = docAction.scanCap.paperSizeList[docAction.prop.source][comboPaperSize.getSelectedIndex()];
		docAction.prop.ipFlag = 0;
		// With Auto paper size the crop and deskew bits are always set, matching the checkboxes
		// that Auto locks on.
		if (!docAction.prop.scanPaperSize.equalsIgnoreCase("Auto")) {
			if (chkboxAutoCrop.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_AUTOCROP; }
			if (chkboxAutoDeskew.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_AUTODESKEW; }
		} else {
			docAction.prop.ipFlag |= scanParam.IP_FLAG_AUTOCROP;
			docAction.prop.ipFlag |= scanParam.IP_FLAG_AUTODESKEW;
		}
		if (chkboxRemoveBlank.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_REMOVEBLANKPAGE; }
		if (chkboxRemovePunchHole.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_REMOVEPUNCHHOLE; }
		if (chkboxMultifeedDetect.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_MULTIFEEDDETECT; }
		if (chkboxAutoRotate.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_AUTOROTATE; }
		if (chkboxDenoise.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_DENOISE; }
		if (chkboxRemoveBackground.isSelected()) { docAction.prop.ipFlag |= scanParam.IP_FLAG_REMOVEBACKGROUND; }
		boolean toreload = false;
		// Records a format change. An unchanged profile name is stored with the true flag only
		// when the format differs.
		if ( docAction.prop.format != comboFormat.getSelectedIndex() ) {
			docAction.prop.format = comboFormat.getSelectedIndex();
			toreload = true;
		}
		docAction.prop.quality = sliderQuality.getValue();
		docAction.prop.nameRule = comboNamingRule.getSelectedIndex();
		// For the prefix-index rule, the running file index restarts at 1 when the folder, the
		// prefix or the digit count changes. The comparisons use the old prop values, which is why
		// nameStr and nameDigit are written only after this check. Switching digits from 3 to 4
		// resets the index.
		if (docAction.prop.nameRule == scanParam.NAME_RULE_PREFIX_INDEX) {
			if (!prevSavePath.equals(txtSaveTo.getText().trim()) || 
				!docAction.prop.nameStr.equals(txtPreSufFix.getText().trim()) ||
				docAction.prop.nameDigit != (comboDigit.getSelectedIndex()+1)
				) { docAction.prop.nameIndex = 1; }
		}
		docAction.prop.nameStr = txtPreSufFix.getText().trim();
		docAction.prop.nameDigit = comboDigit.getSelectedIndex()+1;
		docAction.prop.overWrite = chkboxOverWrite.isSelected();
		docAction.prop.brightness = sliderBrightness.getValue();
		docAction.prop.contrast = sliderContrast.getValue();
		docAction.prop.borderfill = sliderBorderFill.getValue();
		docAction.prop.multipage = chkboxMultipage.isSelected();
		docAction.prop.splitblank = chkboxSplitBlank.isSelected();
		docAction.prop.searchable = chkboxSearchable.isSelected();
		// Converts back to stored numbering: the first list's index plus one, and the second
		// list's index as is, where 0 is None.
		docAction.prop.ocrLang = comboOCRLang.getSelectedIndex()+1;
		docAction.prop.ocrLang2 = combo2ndOCRLang.getSelectedIndex();
		docAction.prop.blanksensitivity = sliderBlankSensitivity.getValue();
		// Stores 0 when the check is off; otherwise it parses the number box, which the slider
		// keeps between 1 and 100.
		docAction.prop.pagecountcheck = chkboxPageCountCheck.isSelected() ? Integer.parseInt(textFieldPageCountCheck.getText().trim()) : 0;
		String str = txtProfileName.getText().trim();
		// With no opened profile, a typed name creates a new profile with its index restarted at
		// 1. With an opened profile, keeping the name stores it again, passing the format-change
		// flag; a new non-empty name deletes the old profile and stores the new one; an emptied
		// name stores no profile.
		if (profileNameStr.length() == 0) {
			if (str.length()>0) {
				docAction.prop.nameIndex = 1;
				ppListener.storeProfile(str, true);
			}
		} else {
			if (profileNameStr.equals(str)) {
				ppListener.storeProfile(str, toreload);
			} else if (str.length()>0) { 
				ppListener.deleteProfile(profileNameStr, false);
				ppListener.storeProfile(str, true);
			}
		}
	}
	
	/**
	 * Displays the dialog: binds the listener and profile name and centres the frame on (cx, cy).
	 * It then reloads every control from docAction.scanCap and docAction.prop, in an order where
	 * later steps override earlier ones, and finally shows the remembered tab.
	 */
	public void show(int cx, int cy, String profile, popupListener listener) {
		
		if (!inited) initialize();
		
		profileNameStr = profile;
		this.ppListener = listener;
		// The top-left corner is clamped to 0, so with a FRAME_WIDTH of 800 a centre at cx = 300
		// gives x = -100, which becomes 0.
		int x = cx-FRAME_WIDTH/2, y = cy-FRAME_HEIGHT/2;
		if (x<0) x=0;
		if (y<0) y=0;
		frmSettings.setBounds(x, y, FRAME_WIDTH, FRAME_HEIGHT);
		frmSettings.setVisible(true);
		frmSettings.toFront();
		
		// A dialog without a profile hides Delete and keeps Save disabled until a name is typed.
		if (profile.length()==0) {
			txtProfileName.setText("");
			btnSave.setEnabled(false);
			btnDelete.setVisible(false);
		} else {
			txtProfileName.setText(profileNameStr);
			btnSave.setEnabled(true);
			btnDelete.setVisible(true);
		}
		// --- Source ---
		sourcModeArray.clear();
		comboSource.removeAllItems();
		// Sources are listed ADF, sheet-fed, then flatbed, each only if its flag bit is set. A
		// duplex-capable source adds front, rear and duplex entries; otherwise it adds front only,
		// so a duplex ADF plus a simplex flatbed gives four entries. Combo items and
		// sourcModeArray entries are added in the same order.
		if ((docAction.scanCap.sourceFlag & scanParam.SOURCE_FLAG_ADF) != 0) {
			if (docAction.scanCap.duplex[scanParam.SOURCE_ADF]) {
				comboSource.addItem(docAction.stringTable.strADF+" - "+docAction.stringTable.strFront);
				comboSource.addItem(docAction.stringTable.strADF+" - "+docAction.stringTable.strRear);
				comboSource.addItem(docAction.stringTable.strADF+" - "+docAction.stringTable.strDuplex);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_FRONT));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_REAR));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_DUPLEX));
			} else {
				comboSource.addItem(docAction.stringTable.strADF+" - "+docAction.stringTable.strFront);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_FRONT));
			}
		}
		if ((docAction.scanCap.sourceFlag & scanParam.SOURCE_FLAG_SHEETFED) != 0) {
			if (docAction.scanCap.duplex[scanParam.SOURCE_SHEETFED]) {
				comboSource.addItem(docAction.stringTable.strSheetfed+" - "+docAction.stringTable.strFront);
				comboSource.addItem(docAction.stringTable.strSheetfed+" - "+docAction.stringTable.strRear);
				comboSource.addItem(docAction.stringTable.strSheetfed+" - "+docAction.stringTable.strDuplex);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_FRONT));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_REAR));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_DUPLEX));
			} else {
				comboSource.addItem(docAction.stringTable.strSheetfed+" - "+docAction.stringTable.strFront);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_FRONT));
			}
		}
		if ((docAction.scanCap.sourceFlag & scanParam.SOURCE_FLAG_FLATBED) != 0) {
			if (docAction.scanCap.duplex[scanParam.SOURCE_FLATBED]) {
				comboSource.addItem(docAction.stringTable.strFlatbed+" - "+docAction.stringTable.strFront);
				comboSource.addItem(docAction.stringTable.strFlatbed+" - "+docAction.stringTable.strRear);
				comboSource.addItem(docAction.stringTable.strFlatbed+" - "+docAction.stringTable.strDuplex);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_FRONT));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_REAR));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_DUPLEX));
			} else {
				comboSource.addItem(docAction.stringTable.strFlatbed+" - "+docAction.stringTable.strFront);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_FRONT));
			}
		}
		// Selects the entry that matches the saved source and scan mode, else the first.
		// prevSelectedSource is reset so comboSourceSelected() rebuilds the lists even for the
		// same source. It is also called directly in case the selection event did not run it.
		if (comboSource.getItemCount()>0) {
			int idx = 0;
			for (int i=0; i<comboSource.getItemCount(); i++) {
				if ((sourcModeArray.get(i).source==docAction.prop.source) &&
					(sourcModeArray.get(i).scanMode==docAction.prop.scanMode) ) {
					idx = i;
					break;
				}
			}
			prevSelectedSource = -1;
			comboSource.setSelectedIndex(idx);
			comboSourceSelected();
			prevSelectedSource = sourcModeArray.get(idx).source;
		}
		// Restores the image-processing boxes from ipFlag after the source rebuild, overriding
		// what comboPaperSizeSelected() set. Multifeed is restored only while the source supports
		// it, so an unsupported one stays cleared.
		chkboxAutoCrop.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_AUTOCROP)!=0);
		chkboxAutoDeskew.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_AUTODESKEW)!=0);
		chkboxRemoveBlank.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_REMOVEBLANKPAGE)!=0);
		chkboxRemovePunchHole.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_REMOVEPUNCHHOLE)!=0);
		if (chkboxMultifeedDetect.isEnabled()) chkboxMultifeedDetect.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_MULTIFEEDDETECT)!=0);
		chkboxAutoRotate.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_AUTOROTATE)!=0);
		chkboxDenoise.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_DENOISE)!=0);
		chkboxRemoveBackground.setSelected((docAction.prop.ipFlag & scanParam.IP_FLAG_REMOVEBACKGROUND)!=0);
		sliderBrightness.setValue(docAction.prop.brightness);
		textFieldBrightness.setText(Integer.toString(docAction.prop.brightness));
		sliderContrast.setValue(docAction.prop.contrast);
		textFieldContrast.setText(Integer.toString(docAction.prop.contrast));
		sliderBorderFill.setValue(docAction.prop.borderfill);
		textFieldBorderFill.setText(Integer.toString(docAction.prop.borderfill));
		sliderBlankSensitivity.setValue(docAction.prop.blanksensitivity);
		textFieldBlankSensitivity.setText(Integer.toString(docAction.prop.blanksensitivity));
		txtSaveTo.setText(docAction.prop.savePath);
		sliderQuality.setValue(docAction.prop.quality);
		textFieldQuality.setText(Integer.toString(sliderQuality.getValue()));
		// OCR language
		comboOCRLang.removeAllItems();
		// Fourteen languages. The second list repeats them after a None entry, so one language has
		// the same stored number in ocrLang and ocrLang2, and 0 in ocrLang2 means none.
		comboOCRLang.addItem(docAction.stringTable.strArabic);
		comboOCRLang.addItem(docAction.stringTable.strChinesePRC);
		comboOCRLang.addItem(docAction.stringTable.strChineseTWN);
		comboOCRLang.addItem(docAction.stringTable.strEnglish);
		comboOCRLang.addItem(docAction.stringTable.strFrench);
		comboOCRLang.addItem(docAction.stringTable.strGerman);
		comboOCRLang.addItem(docAction.stringTable.strItalian);
		comboOCRLang.addItem(docAction.stringTable.strJapanese);
		comboOCRLang.addItem(docAction.stringTable.strKorean);
		comboOCRLang.addItem(docAction.stringTable.strPolish);
		comboOCRLang.addItem(docAction.stringTable.strPortuguese);
		comboOCRLang.addItem(docAction.stringTable.strRussian);
		comboOCRLang.addItem(docAction.stringTable.strSpanish);
		comboOCRLang.addItem(docAction.stringTable.strTurkish);
		comboOCRLang.setSelectedIndex(docAction.prop.ocrLang-1);
		comboOCRLangSelected();
		// 2nd OCR language
		combo2ndOCRLang.removeAllItems();
		combo2ndOCRLang.addItem(docAction.stringTable.strNone);
		combo2ndOCRLang.addItem(docAction.stringTable.strArabic);
		combo2ndOCRLang.addItem(docAction.stringTable.strChinesePRC);
		combo2ndOCRLang.addItem(docAction.stringTable.strChineseTWN);
		combo2ndOCRLang.addItem(docAction.stringTable.strEnglish);
		combo2ndOCRLang.addItem(docAction.stringTable.strFrench);
		combo2ndOCRLang.addItem(docAction.stringTable.strGerman);
		combo2ndOCRLang.addItem(docAction.stringTable.strItalian);
		combo2ndOCRLang.addItem(docAction.stringTable.strJapanese);
		combo2ndOCRLang.addItem(docAction.stringTable.strKorean);
		combo2ndOCRLang.addItem(docAction.stringTable.strPolish);
		combo2ndOCRLang.addItem(docAction.stringTable.strPortuguese);
		combo2ndOCRLang.addItem(docAction.stringTable.strRussian);
		combo2ndOCRLang.addItem(docAction.stringTable.strSpanish);
		combo2ndOCRLang.addItem(docAction.stringTable.strTurkish);
		combo2ndOCRLang.setSelectedIndex(docAction.prop.ocrLang2);
		// Checkbox states are set before the format is applied, so comboFormatSelected() below has
		// the final say over which of them stay enabled and selected.
		chkboxMultipage.setSelected(docAction.prop.multipage);
		chkboxSplitBlank.setSelected(docAction.prop.splitblank);
		chkboxSearchable.setSelected(docAction.prop.searchable);
		chkboxSearchableSelected();
		// A positive saved page count checks the box and loads the count into both the slider and
		// the number box. Otherwise the box is cleared and both controls are disabled.
		if (docAction.prop.pagecountcheck > 0) {
			chkboxPageCountCheck.setSelected(true);
			textFieldPageCountCheck.setEnabled(true);
			sliderPageCountCheck.setEnabled(true);
			textFieldPageCountCheck.setText(Integer.toString(docAction.prop.pagecountcheck));
			sliderPageCountCheck.setValue(docAction.prop.pagecountcheck);
		} else {
			chkboxPageCountCheck.setSelected(false);
			textFieldPageCountCheck.setEnabled(false);
			sliderPageCountCheck.setEnabled(false);
		}
		
		comboFormat.removeAllItems();
		// Format entries come from scanParam in index order, so the combo index is itself the
		// stored format number. comboFormatSelected() is called directly as well as through the
		// selection event.
		for (int i=0; i<scanParam.IMAGE_FORMAT_MAX; i++) { comboFormat.addItem(scanParam.IMAGE_FORMAT_STR[i]); }
		comboFormat.setSelectedIndex(docAction.prop.format);
		comboFormatSelected();
		// --- Naming ---
		comboNamingRule.removeAllItems();
		// Four rules in a fixed order. The selected index is stored as prop.nameRule and compared
		// with the scanParam rule constants in comboNamingRuleSelected().
		comboNamingRule.addItem(docAction.stringTable.strDate+"-"+docAction.stringTable.strTime);
		comboNamingRule.addItem(docAction.stringTable.strPrefix+"-"+docAction.stringTable.strDate+"-"+docAction.stringTable.strTime);
		comboNamingRule.addItem(docAction.stringTable.strDate+"-"+docAction.stringTable.strTime+"-"+docAction.stringTable.strSuffix);
		comboNamingRule.addItem(docAction.stringTable.strPrefix+"-"+docAction.stringTable.strIndex);
		comboNamingRule.setSelectedIndex(docAction.prop.nameRule);
		comboNamingRuleSelected();
		
		txtPreSufFix.setText(docAction.prop.nameStr);
		comboDigit.removeAllItems();
		// Items run from 1 to NAME_DIGIT_MAX, so the index to select is the saved digit count
		// minus one.
		for (int i=0; i<scanParam.NAME_DIGIT_MAX; i++) { comboDigit.addItem(Integer.toString(i+1)); }
		comboDigit.setSelectedIndex(docAction.prop.nameDigit-1);
		chkboxOverWrite.setSelected(docAction.prop.overWrite);

		// Shows the tab in currTab. For the scan tab this also re-checks the multi-output boxes
		// against the format just applied.
		switchTab();
	}
	
	/**
	 * Returns false before initialize() has built the frame; otherwise returns the frame's
	 * visibility.
	 */
	public boolean isShow() {
		if (!inited) return false;
		return frmSettings.isVisible();
	}
	
	/**
	 * Raises the frame only when it has been built and is visible.
	 */
	public void toFront() {
		if (!inited) return;
		if (frmSettings.isVisible()) { frmSettings.toFront(); }
	}
	
	/**
	 * Resets all four tab buttons to normal bounds and hides every panel. It then raises the
	 * current tab's button by TABL_GAP, growing it upward so its bottom edge stays on the panel
	 * border, and shows that panel. At scale 100 the chosen button spans y 18 to 48 instead of 24
	 * to 48.
	 */
	private void switchTab() {
		btnNaming.setBounds(BORDER_GAP, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		btnSaveTo.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		btnScan.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH*2, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		btnOptions.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH*3, BORDER_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		
		panelNaming.setVisible(false);
		panelSaveTo.setVisible(false);
		panelScan.setVisible(false);
		panelOptions.setVisible(false);
		
		switch(currTab) {
			case 1:
				btnSaveTo.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH, BORDER_GAP-TABL_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT+TABL_GAP);
				panelSaveTo.setVisible(true);
				break;
			case 2:
				btnScan.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH*2, BORDER_GAP-TABL_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT+TABL_GAP);
				panelScan.setVisible(true);
				// Each time the scan tab opens, re-checks multi-output against the format and
				// checkboxes currently set on the Options tab.
				comboColorModeSelected();
				break;
			case 3:
				btnOptions.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH*3, BORDER_GAP-TABL_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT+TABL_GAP);
				panelOptions.setVisible(true);
				break;
			default:
				btnNaming.setBounds(BORDER_GAP, BORDER_GAP-TABL_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT+TABL_GAP);
				panelNaming.setVisible(true);
				break;
		}
		// Bounds and visibility were changed directly under a null layout, so the content pane and
		// frame are revalidated and repainted to show the new tab.
		frmSettings.getContentPane().revalidate();
		frmSettings.getContentPane().repaint();
		frmSettings.revalidate();
		frmSettings.repaint();
	}
}
