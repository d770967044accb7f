/*
 * Builds and shows a small, non-modal settings dialog for the file-browser launch option, the
 * power-saving timeout, calibration, the log and the cache. The controls are placed at fixed pixel
 * positions scaled by docAction.SCREEN_SCALE. show() builds the dialog on first use, centres it on
 * a point and loads the current values from docAction.prop. Closing the window writes the choices
 * back to docAction.prop and the preference store, then tells the popupListener passed to show().
 * The buttons only forward to that same listener, so show() must run before any of its callbacks
 * can fire.
 */
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class globalSetting {
	final int SCREEN_SCALE = docAction.SCREEN_SCALE; // screen scale in percent, 100 = no scale
	/**
	 * Every size is a percentage of the base pixel value; for example, at SCREEN_SCALE 150 the gap
	 * of 24 becomes 36.
	 */
	final int BORDER_GAP = (24*SCREEN_SCALE)/100;
	final int ITEM_HEIGHT = (24*SCREEN_SCALE)/100;
	final int SMALL_GAP = (6*SCREEN_SCALE)/100;
	
	final int BUTTON_BIG_WIDTH = (120*SCREEN_SCALE)/100;
	final int SLIDER_WIDTH = (120*SCREEN_SCALE)/100;
	final int TEXT_WIDTH = (40*SCREEN_SCALE)/100;
	
	final int RESERVE_HEIGHT = docAction.RESERVE_HEIGHT;
	final int FRAME_WIDTH = (320*SCREEN_SCALE) / 100;

	/**
	 * This value is replaced in initialize(), and show() uses that replaced value for the dialog
	 * height.
	 */
	int FRAME_HEIGHT = BORDER_GAP * 3 + ITEM_HEIGHT * 2 + RESERVE_HEIGHT;
	
	private JDialog frmGlobalSetting;

	JCheckBox chkboxLaunchFileBrowser;
	JButton btnCalibrate;
	JCheckBox chkboxPowerSaving;
	JSlider sliderPowerSaving;
	JTextField textFieldPowerSaving;
	JButton btnShowLog;
	JButton btnClearCache;
	
	popupListener ppListener;

	/**
	 * Static, so it is shared by all instances; the constructor clears it so that each new
	 * instance builds its own dialog.
	 */
	static boolean inited = false;
	int prevSelectedSource = -1;

	public globalSetting() {
		inited = false;
		initialize();
	}
	public void initialize() {
		if (inited == true)
			return;
		
		// There are five rows and five gaps; at scale 100 the last buttons start at
		// 4*24+4*24+6=198 and end at 222, and 24 more for the border gives 246, to which
		// RESERVE_HEIGHT is added.
		FRAME_HEIGHT = BORDER_GAP * 5 + ITEM_HEIGHT * 5 + SMALL_GAP + RESERVE_HEIGHT;
		
		frmGlobalSetting = new JDialog();
		
		// store the settings when the dialog is closed
		frmGlobalSetting.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				docAction.prop.fLaunchFileBrowser = chkboxLaunchFileBrowser.isSelected();
				docAction.prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_LAUNCH_FILE_BROWSER, 
						docAction.prop.fLaunchFileBrowser? 1 : 0);

				// An unchecked box is stored as 0, which show() reads back as power saving off.
				if (chkboxPowerSaving.isSelected()) {
					docAction.prop.powersaving = sliderPowerSaving.getValue();
				} else {
					docAction.prop.powersaving = 0;
				}
				docAction.prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_POWERSAVING, docAction.prop.powersaving);
				
				frmGlobalSetting.setVisible(false);
				// ppListener is set by show(), so the owner that opened the dialog is the one told
				// it closed.
				ppListener.popupClosed();
			}
		});
		frmGlobalSetting.setResizable(false);
		frmGlobalSetting.setTitle(docAction.stringTable.strSettings);
		
		// The layout is null, so every control relies on its own setBounds call for position and
		// size.
		frmGlobalSetting.getContentPane().setLayout(null);
		frmGlobalSetting.setBounds(10, 10, FRAME_WIDTH, FRAME_HEIGHT);
		
		if (docAction.iconImg != null)
			frmGlobalSetting.setIconImage(docAction.iconImg);
		else {
			try {
				// If the resource cannot be loaded, the exception is printed and the dialog keeps
				// its default icon.
				ImageIcon img = new ImageIcon( getClass().getClassLoader().getResource("res/settings_64x64_normal.png") );
				frmGlobalSetting.setIconImage(img.getImage());
			} catch(Exception ex) {
				System.out.println(ex);
			}
		}
		
		chkboxLaunchFileBrowser = new JCheckBox (docAction.stringTable.strLaunchFileBrowser);
		chkboxLaunchFileBrowser.setBounds(BORDER_GAP, BORDER_GAP, FRAME_WIDTH-2*BORDER_GAP, ITEM_HEIGHT);
		frmGlobalSetting.add(chkboxLaunchFileBrowser);
		try {
			//Label, checkbox: defFont
			Font f = chkboxLaunchFileBrowser.getFont();
			// Integer division truncates the scaled size; for example, a size of 12 at scale 125
			// becomes 15, and at 110 becomes 13.
			Font ff = new Font(f.getFontName(), f.getStyle(), ((f.getSize() * SCREEN_SCALE)/100));
			chkboxLaunchFileBrowser.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
			

		btnCalibrate = new JButton (docAction.stringTable.strCalibration);
		btnCalibrate.setBounds(BORDER_GAP, 2*BORDER_GAP+ITEM_HEIGHT, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		btnCalibrate.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ppListener.doCalibration();
			}
		});
		frmGlobalSetting.getContentPane().add(btnCalibrate);
		try {
			//Button: defFont
			Font f = btnCalibrate.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), ((f.getSize() * SCREEN_SCALE)/100));
			btnCalibrate.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
			
		chkboxPowerSaving = new JCheckBox(docAction.stringTable.strPowerSaving);
		chkboxPowerSaving.setBounds(BORDER_GAP, 3*BORDER_GAP+2*ITEM_HEIGHT, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		// enable the slider only while power saving is checked
		chkboxPowerSaving.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (chkboxPowerSaving.isSelected()) {
					sliderPowerSaving.setEnabled(true);
					textFieldPowerSaving.setEnabled(true);
				} else {
					sliderPowerSaving.setEnabled(false);
					textFieldPowerSaving.setEnabled(false);
				}
			}
		});
		
		frmGlobalSetting.add(chkboxPowerSaving);
		try {
			//Label, checkbox: defFont
			Font f = chkboxPowerSaving.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), ((f.getSize() * SCREEN_SCALE)/100));
			chkboxPowerSaving.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
			
		sliderPowerSaving = new JSlider();
		// The value is set while the range is still the default 0 to 100; the two setters below
		// then pull it into the range 1 to 30, so a stored 0 shows as 1.
		sliderPowerSaving.setValue(docAction.prop.powersaving);
		sliderPowerSaving.setMinimum(1);
		sliderPowerSaving.setMaximum(30);
		
		sliderPowerSaving.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				// This keeps the read-only text field equal to the slider value during dragging
				// and after show() sets it.
				int ps = sliderPowerSaving.getValue();
				textFieldPowerSaving.setText(Integer.toString(ps));
			}			
		});
		// The slider sits one row plus SMALL_GAP below the power-saving checkbox, directly under
		// it.
		sliderPowerSaving.setBounds(BORDER_GAP, 3*BORDER_GAP+2*ITEM_HEIGHT+ITEM_HEIGHT+SMALL_GAP, SLIDER_WIDTH, ITEM_HEIGHT);
		frmGlobalSetting.add(sliderPowerSaving);
		
		textFieldPowerSaving = new JTextField();
		textFieldPowerSaving.setHorizontalAlignment(SwingConstants.CENTER);
		// The field only displays the value; the slider is the single way to change it.
		textFieldPowerSaving.setEditable(false);
		textFieldPowerSaving.setText(Integer.toString(sliderPowerSaving.getValue()));
		textFieldPowerSaving.setBounds(BORDER_GAP+SMALL_GAP+SLIDER_WIDTH, 3*BORDER_GAP+2*ITEM_HEIGHT+ITEM_HEIGHT+SMALL_GAP, TEXT_WIDTH, ITEM_HEIGHT);
		frmGlobalSetting.add(textFieldPowerSaving);
		textFieldPowerSaving.setColumns(1);
		try {
			//Text field: defFont
			Font f = textFieldPowerSaving.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), ((f.getSize() * SCREEN_SCALE)/100));
			textFieldPowerSaving.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
			
		btnShowLog = new JButton(docAction.stringTable.strShowLog);
		// This row is one full row plus a gap below the slider row, and it matches the height
		// reserved in FRAME_HEIGHT.
		btnShowLog.setBounds(BORDER_GAP, 4*BORDER_GAP+3*ITEM_HEIGHT+ITEM_HEIGHT+SMALL_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		btnShowLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ppListener.showLog();
			}
		});
		frmGlobalSetting.getContentPane().add(btnShowLog);
		try {
			//Button: defFont
			Font f = btnShowLog.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), ((f.getSize() * SCREEN_SCALE)/100));
			btnShowLog.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
			

		btnClearCache = new JButton(docAction.stringTable.strClearCache);
		// This button is placed to the right of the log button, one button width plus SMALL_GAP
		// from the border.
		btnClearCache.setBounds(BORDER_GAP+BUTTON_BIG_WIDTH+SMALL_GAP, 4*BORDER_GAP+3*ITEM_HEIGHT+ITEM_HEIGHT+SMALL_GAP, BUTTON_BIG_WIDTH, ITEM_HEIGHT);
		btnClearCache.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ppListener.clearCache();
			}
		});
		frmGlobalSetting.getContentPane().add(btnClearCache);
		try {
			//Button: defFont
			Font f = btnClearCache.getFont();
			Font ff = new Font(f.getFontName(), f.getStyle(), ((f.getSize() * SCREEN_SCALE)/100));
			btnClearCache.setFont(ff);
		} catch (Exception e) { e.printStackTrace(); }
		
		frmGlobalSetting.setVisible(false);

		inited = true;

	}

	/**
	 * Opens the dialog centred on (cx, cy) and loads the stored settings into the controls.
	 */
	public void show(int cx, int cy, popupListener listener) {
		if (inited == false)
			initialize();

		// If the dialog is already open, it is only raised: its position, its control values and
		// the stored listener all stay as they were.
		if (frmGlobalSetting.isVisible()) {
			frmGlobalSetting.toFront();
			return;
		}
				
		ppListener = listener;

		int x = cx - FRAME_WIDTH / 2;
		int y = cy - FRAME_HEIGHT / 2;
		// Clamping keeps the dialog on screen near the top-left corner; for example, cx=100 with a
		// width of 320 gives x=-60, which becomes 0.
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		frmGlobalSetting.setBounds(x, y, FRAME_WIDTH, FRAME_HEIGHT);
		// A JDialog built with no owner is non-modal, so this call returns and the controls are
		// filled while the dialog is already showing.
		frmGlobalSetting.setVisible(true);

		chkboxLaunchFileBrowser.setSelected(docAction.prop.fLaunchFileBrowser);
		if (docAction.scanCap.supportPowerSaving) {
			if (docAction.prop.powersaving > 0) {
				// Values above the slider maximum are clamped, and the clamped value is written
				// back into docAction.prop.
				if (docAction.prop.powersaving > 30) docAction.prop.powersaving = 30;
				
				chkboxPowerSaving.setEnabled(true);
				chkboxPowerSaving.setSelected(true);
				
				sliderPowerSaving.setEnabled(true);
				textFieldPowerSaving.setEnabled(true);

				sliderPowerSaving.setValue(docAction.prop.powersaving);
				textFieldPowerSaving.setText(Integer.toString(docAction.prop.powersaving));
			} else {
				chkboxPowerSaving.setEnabled(true);
				chkboxPowerSaving.setSelected(false);
				
				sliderPowerSaving.setEnabled(false);
				textFieldPowerSaving.setEnabled(false);
			}
			
		} else {
			// Without scanner support, power saving is shown unchecked and cannot be changed, so
			// closing the dialog stores 0.
			chkboxPowerSaving.setSelected(false);
			chkboxPowerSaving.setEnabled(false);
			
			sliderPowerSaving.setEnabled(false);
			textFieldPowerSaving.setEnabled(false);
		}
		
	}

	public boolean isShow() {
		// This check avoids touching the dialog before initialize() has created it.
		if (inited == false)
			return false;
		else
			return frmGlobalSetting.isVisible();
	}

	public void toFront() {
		if (inited == false)
			return;
		if (frmGlobalSetting.isVisible())
			frmGlobalSetting.toFront();
	}

}
