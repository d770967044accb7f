/*
 * Shows a fixed-size quick-scan window where the user picks a scan source and side, resolution,
 * color mode, paper size and save folder, then starts a scan. The source list comes from the
 * scanner capabilities in docAction.scanCap. Picking a source rebuilds the resolution, color and
 * paper lists for that physical source, preselecting the values already stored in docAction.prop.
 * Pressing Scan checks that the path is writable through the listener, writes the choices back
 * into docAction.prop, hides the window and calls the listener's startScan. Callers use show() to
 * open the window, passing the listener that gets the scan and close callbacks.
 */
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class quickScan {

	/**
	 * Every size below is a percentage of a base pixel value, using integer division; at
	 * SCREEN_SCALE 125, BORDER_GAP is 24*125/100 = 30.
	 */
	final int SCREEN_SCALE                  = docAction.SCREEN_SCALE;
	final int BORDER_GAP					= 24 * SCREEN_SCALE / 100;
	final int ITEM_HEIGHT					= 24 * SCREEN_SCALE / 100;
	final int ITEM_SPACE_HEIGHT             = 36 * SCREEN_SCALE / 100;
	final int LABEL_WIDTH					= 100 * SCREEN_SCALE / 100;
	final int COMBO_WIDTH					= 400 * SCREEN_SCALE / 100;
	final int COMBO_LEFT					= BORDER_GAP + LABEL_WIDTH;
	final int SMALL_GAP						= 6 * SCREEN_SCALE / 100;
	final int BUTTON_WIDTH					= 90 * SCREEN_SCALE / 100;
	final int BUTTON_BIG_WIDTH              = 120 * SCREEN_SCALE / 100;
	final int RESERVE_HEIGHT                = docAction.RESERVE_HEIGHT;
	/**
	 * At scale 100 the width is 24*2 + 100 + 400 = 548, so the label column and the combo column
	 * fill the space between the two borders.
	 */
	final int FRAME_WIDTH					= BORDER_GAP * 2 + LABEL_WIDTH + COMBO_WIDTH;
	/**
	 * Five rows of controls, plus the Scan button row, plus RESERVE_HEIGHT taken from docAction.
	 */
	final int FRAME_HEIGHT					= BORDER_GAP * 2 + ITEM_SPACE_HEIGHT * 5 + ITEM_HEIGHT + RESERVE_HEIGHT;

	private JFrame frmQuickScan;

	JLabel lblSource;
	JLabel lblResolution;
	JLabel lblColorMode;
	JLabel lblPaperSize;
	JLabel lblPath;

	JComboBox<String> comboSource;
	JComboBox<String> comboResolution;
	JComboBox<String> comboColorMode;
	JComboBox<String> comboPaperSize;

	JTextField txtPath;
	JButton btnBrowse;
	JButton btnScan;

	popupListener ppListener;

	/**
	 * Holds one entry per comboSource item in the same order, so an item's index maps to its
	 * source and scan side.
	 */
	ArrayList<scanParam.sourceMode> sourcModeArray = new ArrayList<scanParam.sourceMode>();
	/**
	 * Holds one entry per comboColorMode item in the same order, mapping the shown text to its
	 * color mode value.
	 */
	ArrayList<Integer> colorModeArray = new ArrayList<Integer>();

	/**
	 * Static, so it is shared by every instance; the constructor clears it so that a new instance
	 * builds its own frame.
	 */
	static boolean inited = false;
	/**
	 * Holds the physical source whose lists are shown now; -1 means none, which makes the next
	 * selection rebuild them.
	 */
	int prevSelectedSource = -1;

	public quickScan() {
		inited = false;
		initialize();
	}

	/**
	 * Builds all controls once, using absolute positions, and leaves the window hidden; show()
	 * fills in the combo contents later.
	 */
	public void initialize() {
		if (inited)
			return;
		frmQuickScan = new JFrame();
		// Closing the window only hides it so it can be shown again, and tells the listener the
		// popup has closed.
		frmQuickScan.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				frmQuickScan.setVisible(false);
				ppListener.popupClosed();
			}
		});
		frmQuickScan.setResizable(false);
		frmQuickScan.setTitle(docAction.stringTable.strQuickScan);
		// The null layout is why each control below gets explicit bounds made from the scaled
		// constants.
		frmQuickScan.getContentPane().setLayout(null);
		frmQuickScan.setBounds(10, 10, FRAME_WIDTH, FRAME_HEIGHT);
		
		// Falls back to the icon bundled on the classpath when docAction has no icon set.
		if (docAction.iconImg != null)
			frmQuickScan.setIconImage(docAction.iconImg);
		else {
			javax.swing.ImageIcon img = new javax.swing.ImageIcon(getClass().getClassLoader().getResource("res/quickscan_64x64_normal.png"));
			frmQuickScan.setIconImage(img.getImage());
		}

		lblSource = new JLabel(docAction.stringTable.strSource);
		lblSource.setBounds(BORDER_GAP, BORDER_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(lblSource);
		// Each control's default font size is scaled the same way as the layout, so a 12 pt font
		// at scale 150 becomes 18 pt; a failure only prints a trace and keeps the default font.
		try {
			Font f = lblSource.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			lblSource.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		lblResolution = new JLabel(docAction.stringTable.strResolution);
		lblResolution.setBounds(BORDER_GAP, BORDER_GAP + ITEM_SPACE_HEIGHT, LABEL_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(lblResolution);
		try {
			Font f = lblResolution.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			lblResolution.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		lblColorMode = new JLabel(docAction.stringTable.strColorMode);
		lblColorMode.setBounds(BORDER_GAP, BORDER_GAP + ITEM_SPACE_HEIGHT * 2, LABEL_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(lblColorMode);
		try {
			Font f = lblColorMode.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			lblColorMode.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		lblPaperSize = new JLabel(docAction.stringTable.strPaperSize);
		lblPaperSize.setBounds(BORDER_GAP, BORDER_GAP + ITEM_SPACE_HEIGHT * 3, LABEL_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(lblPaperSize);
		try {
			Font f = lblPaperSize.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			lblPaperSize.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		lblPath = new JLabel(docAction.stringTable.strSavePath);
		lblPath.setBounds(BORDER_GAP, BORDER_GAP + ITEM_SPACE_HEIGHT * 4, LABEL_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(lblPath);
		try {
			Font f = lblPath.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			lblPath.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		comboSource = new JComboBox<String>();
		// Every selection event reaches comboSourceSelected, including those fired while show() is
		// refilling the list.
		comboSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				comboSourceSelected();
			}
		});
		comboSource.setBounds(COMBO_LEFT, BORDER_GAP, COMBO_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(comboSource);
		try {
			Font f = comboSource.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			comboSource.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		comboResolution = new JComboBox<String>();
		comboResolution.setBounds(COMBO_LEFT, BORDER_GAP + ITEM_SPACE_HEIGHT, COMBO_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(comboResolution);
		try {
			Font f = comboResolution.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			comboResolution.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		comboColorMode = new JComboBox<String>();
		comboColorMode.setBounds(COMBO_LEFT, BORDER_GAP + ITEM_SPACE_HEIGHT * 2, COMBO_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(comboColorMode);
		try {
			Font f = comboColorMode.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			comboColorMode.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		comboPaperSize = new JComboBox<String>();
		comboPaperSize.setBounds(COMBO_LEFT, BORDER_GAP + ITEM_SPACE_HEIGHT * 3, COMBO_WIDTH, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(comboPaperSize);
		try {
			Font f = comboPaperSize.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			comboPaperSize.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The path can't be typed into; only the Browse dialog changes it, and the value reaches
		// docAction.prop.savePath only when Scan is pressed.
		txtPath = new JTextField();
		txtPath.setText(docAction.prop.savePath);
		// The text field is narrowed by the button width and a small gap, so the field and Browse
		// together span exactly the combo column.
		txtPath.setBounds(COMBO_LEFT, BORDER_GAP + ITEM_SPACE_HEIGHT * 4, COMBO_WIDTH - BUTTON_WIDTH - SMALL_GAP, ITEM_HEIGHT);
		frmQuickScan.getContentPane().add(txtPath);
		txtPath.setColumns(1);
		txtPath.setEditable(false);
		try {
			Font f = txtPath.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			txtPath.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		btnBrowse = new JButton(docAction.stringTable.strBrowse);
		btnBrowse.setBounds(COMBO_LEFT + COMBO_WIDTH - BUTTON_WIDTH, BORDER_GAP + ITEM_SPACE_HEIGHT * 4, BUTTON_WIDTH, ITEM_HEIGHT);
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Opens in the current saved path and lets the user pick only a directory; if the
				// dialog is cancelled, the text is left unchanged.
				JFileChooser fc = new JFileChooser();
				fc.setCurrentDirectory(new File(docAction.prop.savePath));
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = fc.showSaveDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File folder = fc.getSelectedFile();
					txtPath.setText(folder.toString());
				}
			}
		});
		frmQuickScan.getContentPane().add(btnBrowse);
		try {
			Font f = btnBrowse.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			btnBrowse.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		btnScan = new JButton(docAction.stringTable.strScan);
		// Centred horizontally in the frame on the row below the five input rows.
		btnScan.setBounds((FRAME_WIDTH - BUTTON_BIG_WIDTH) / 2, BORDER_GAP + ITEM_SPACE_HEIGHT * 5, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		btnScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The trimmed path is checked first; if it fails, an error dialog is shown and
				// nothing is copied into prop.
				if (!ppListener.checkPathWritable(txtPath.getText().trim())) {
					JOptionPane.showConfirmDialog(frmQuickScan, docAction.stringTable.strPathNotWritable, docAction.stringTable.strError, JOptionPane.DEFAULT_OPTION);
					return;
				}
				int idx = comboSource.getSelectedIndex();
				// The source index maps through sourcModeArray, which gives both the physical
				// source and the front, rear or duplex mode.
				docAction.prop.source = sourcModeArray.get(idx).source;
				docAction.prop.scanMode = sourcModeArray.get(idx).scanMode;
				// The resolution items are plain decimal strings made by Integer.toString, so they
				// parse straight back into the DPI number.
				docAction.prop.scanDPI = Integer.parseInt(comboResolution.getSelectedItem().toString());
				idx = comboColorMode.getSelectedIndex();
				docAction.prop.colorMode = colorModeArray.get(idx).intValue();
				// The paper size is stored by its internal name from paperSizeList, at the same
				// index as the shown display name.
				docAction.prop.scanPaperSize = docAction.scanCap.paperSizeList[docAction.prop.source][comboPaperSize.getSelectedIndex()];
				docAction.prop.savePath = txtPath.getText();
				// The window is hidden before startScan is called; true is passed as the only
				// argument.
				frmQuickScan.setVisible(false);
				ppListener.startScan(true);

			}
		});
		frmQuickScan.getContentPane().add(btnScan);
		try {
			Font f = btnScan.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
			btnScan.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}

		frmQuickScan.setVisible(false);

		inited = true;
	}

	/**
	 * Refills the resolution, color and paper lists for the physical source now selected,
	 * preselecting the entries that match docAction.prop.
	 */
	private void comboSourceSelected() {
		int idx = comboSource.getSelectedIndex();
		// Events also fire while the lists are being refilled; for example, removeAllItems leaves
		// index -1, and show() adds combo text before the matching sourcModeArray entry, so
		// out-of-range indexes are ignored here.
		if (idx < 0 || idx >= sourcModeArray.size())
			return;
		int source = sourcModeArray.get(idx).source;
		// Only rebuild the dependent lists when the physical source changes
		if (prevSelectedSource != source) {
			prevSelectedSource = source;
		} else {
			return;
		}
		// Starts at 200 DPI, which is used by the stepped fallback below when the scanner gives no
		// explicit DPI list.
		int maxDpi = docAction.scanCap.maxDPI[source];
        int res = 200;
        int defIdx = 0;
        int dpiCnt = docAction.scanCap.dpiListCnt[source];
        comboResolution.removeAllItems();
        // With an explicit list, every listed DPI is shown and the entry equal to prop.scanDPI is
        // preselected; otherwise index 0 is used.
        if (dpiCnt > 0) {
	        for (int i = 0; i < dpiCnt; i++) {
				res = docAction.scanCap.dpiList[source][i];
				comboResolution.addItem(Integer.toString(res));
				if (docAction.prop.scanDPI == res) {
					defIdx = comboResolution.getItemCount() - 1;
				}
			}
        } else {
        	// Fallback steps by 100 up to maxDpi: with maxDpi 600 this lists 200, 300, 400, 500
        	// and 600, and a stored 300 selects index 1; if maxDpi is below 200 the list stays
        	// empty and nothing is selected.
        	while (res <= maxDpi) {
				comboResolution.addItem(Integer.toString(res));
				if (docAction.prop.scanDPI == res) {
					defIdx = comboResolution.getItemCount() - 1;
				}
				res += 100;
			}
        }
		if (comboResolution.getItemCount() > 0) {
			comboResolution.setSelectedIndex(defIdx);
		}

		defIdx = 0;
		// The combo and colorModeArray are cleared and filled together so their indexes stay
		// aligned.
		comboColorMode.removeAllItems();
		colorModeArray.clear();
		// Modes are added in the fixed order Color, Gray, B/W, Auto, each only when its bit is set
		// in the source's colorMode mask.
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_COLOR) != 0) {
			comboColorMode.addItem(docAction.stringTable.strColor);
			colorModeArray.add(scanParam.COLOR_MODE_COLOR);
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_COLOR) {
				defIdx = comboColorMode.getItemCount() - 1;
			}
		}
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_GRAY) != 0) {
			comboColorMode.addItem(docAction.stringTable.strGray);
			colorModeArray.add(scanParam.COLOR_MODE_GRAY);
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_GRAY) {
				defIdx = comboColorMode.getItemCount() - 1;
			}
		}
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_BW) != 0) {
			comboColorMode.addItem(docAction.stringTable.strBW);
			colorModeArray.add(scanParam.COLOR_MODE_BW);
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_BW) {
				defIdx = comboColorMode.getItemCount() - 1;
			}
		}
		// Auto is offered when the color bit is set; it stores COLOR_MODE_AUTO.
		if ((docAction.scanCap.colorMode[source] & scanParam.COLOR_MODE_COLOR) != 0) {
			comboColorMode.addItem(docAction.stringTable.strAuto);
			colorModeArray.add(scanParam.COLOR_MODE_AUTO);
			if (docAction.prop.colorMode == scanParam.COLOR_MODE_AUTO) {
				defIdx = comboColorMode.getItemCount() - 1;
			}
		}
		if (comboColorMode.getItemCount() > 0) {
			comboColorMode.setSelectedIndex(defIdx);
		}

		defIdx = 0;
		// The display names are shown, but matching against prop.scanPaperSize uses the internal
		// names at the same index, ignoring case.
		int paperSizeCnt = docAction.scanCap.paperSizeListCnt[source];
		comboPaperSize.removeAllItems();
		if (paperSizeCnt > 0) {
			for (int i = 0; i < paperSizeCnt; i++) {
				comboPaperSize.addItem(docAction.scanCap.paperSizeDisplayList[source][i]);
				if (docAction.prop.scanPaperSize.equalsIgnoreCase(docAction.scanCap.paperSizeList[source][i])) {
					defIdx = comboPaperSize.getItemCount() - 1;
				}
			}
		} else {
			// With no paper sizes reported, a single "Auto" entry is shown.
			comboPaperSize.addItem("Auto");
		}
		if (comboPaperSize.getItemCount() > 0) {
			comboPaperSize.setSelectedIndex(defIdx);
		}
	}

	/**
	 * Centres the window on (cx, cy), clamped so it never starts left of or above the screen
	 * origin; for example, cx 200 with width 548 gives x -74, which becomes 0.
	 */
	public void show(int cx, int cy, popupListener listener) {
		if (!inited)
			initialize();
		// If the window is already showing, it is only raised, and the listener and lists are left
		// as they are.
		if (frmQuickScan.isVisible()) {
			frmQuickScan.toFront();
			return;
		}
		ppListener = listener;
		int x = cx - FRAME_WIDTH / 2;
		int y = cy - FRAME_HEIGHT / 2;
		if (x < 0)
			x = 0;
		if (y < 0)
			y  = 0;
		frmQuickScan.setBounds(x, y, FRAME_WIDTH, FRAME_HEIGHT);
		frmQuickScan.setVisible(true);

		// The source list is rebuilt on every show so it reflects the current scanner
		// capabilities, in the order ADF, sheet-fed, flatbed.
		sourcModeArray.clear();
		comboSource.removeAllItems();
		// A source that supports duplex gets three entries (front, rear, duplex); otherwise it
		// gets front only.
		if ((docAction.scanCap.sourceFlag & scanParam.SOURCE_FLAG_ADF) != 0) {
			if (docAction.scanCap.duplex[scanParam.SOURCE_ADF]) {
				comboSource.addItem(docAction.stringTable.strADF + " - " + docAction.stringTable.strFront);
				comboSource.addItem(docAction.stringTable.strADF + " - " + docAction.stringTable.strRear);
				comboSource.addItem(docAction.stringTable.strADF + " - " + docAction.stringTable.strDuplex);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_FRONT));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_REAR));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_DUPLEX));
			} else {
				comboSource.addItem(docAction.stringTable.strADF + " - " + docAction.stringTable.strFront);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_ADF, scanParam.SCAN_MODE_FRONT));
			}
		}
		if ((docAction.scanCap.sourceFlag & scanParam.SOURCE_FLAG_SHEETFED) != 0) {
			if (docAction.scanCap.duplex[scanParam.SOURCE_SHEETFED]) {
				comboSource.addItem(docAction.stringTable.strSheetfed + " - " + docAction.stringTable.strFront);
				comboSource.addItem(docAction.stringTable.strSheetfed + " - " + docAction.stringTable.strRear);
				comboSource.addItem(docAction.stringTable.strSheetfed + " - " + docAction.stringTable.strDuplex);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_FRONT));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_REAR));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_DUPLEX));
			} else {
				comboSource.addItem(docAction.stringTable.strSheetfed + " - " + docAction.stringTable.strFront);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_SHEETFED, scanParam.SCAN_MODE_FRONT));
			}
		}
		if ((docAction.scanCap.sourceFlag & scanParam.SOURCE_FLAG_FLATBED) != 0) {
			if (docAction.scanCap.duplex[scanParam.SOURCE_FLATBED]) {
				comboSource.addItem(docAction.stringTable.strFlatbed + " - " + docAction.stringTable.strFront);
				comboSource.addItem(docAction.stringTable.strFlatbed + " - " + docAction.stringTable.strRear);
				comboSource.addItem(docAction.stringTable.strFlatbed + " - " + docAction.stringTable.strDuplex);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_FRONT));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_REAR));
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_DUPLEX));
			} else {
				comboSource.addItem(docAction.stringTable.strFlatbed + " - " + docAction.stringTable.strFront);
				sourcModeArray.add(docAction.param.new sourceMode(scanParam.SOURCE_FLATBED, scanParam.SCAN_MODE_FRONT));
			}
		}
		// Preselects the entry matching both the stored source and scan mode, falling back to the
		// first entry.
		if (comboSource.getItemCount() > 0) {
	        int idx = 0;
	        for(int i = 0; i < comboSource.getItemCount(); i++) {
	        	if (sourcModeArray.get(i).source == docAction.prop.source && sourcModeArray.get(i).scanMode == docAction.prop.scanMode) {
	        		idx = i;
	        		break;
	        	}
	        }
	        // Resetting to -1 makes the explicit comboSourceSelected call below rebuild the
	        // dependent lists, even when the source is the same as last time.
	        prevSelectedSource = -1;
			comboSource.setSelectedIndex(idx);
			comboSourceSelected();
			// Records the source that is shown so that later picks of another side of the same
			// source keep the current lists and choices.
			prevSelectedSource = sourcModeArray.get(idx).source;
		}
	}

	/**
	 * Reports false before the frame exists instead of touching a null frame.
	 */
	public boolean isShow() {
		if (!inited)
			return false;
		return frmQuickScan.isVisible();
	}
	
	/**
	 * Raises the window only when it has been built and is visible.
	 */
	public void toFront() {
		if (!inited)
			return;
		if (frmQuickScan.isVisible())
			frmQuickScan.toFront();
	}
}
