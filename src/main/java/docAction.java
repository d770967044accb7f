/*
 * Runs the main window of a document scanner front end. The window has a device picker and a grid
 * of tiles: quick scan, one tile per saved profile of the selected model, and an add tile. Any
 * scan or merge goes through doScan, which starts ScanAndGetFileRunnable. That thread starts the
 * scan (inline, or on DoScanRunnable) or a merge (MergePdfRunnable), then polls wsCtl for finished
 * files, names and copies each into prop.savePath, and either feeds the preview dialog or opens a
 * file manager. The static prop and scanCap hold the current settings and device capability, and
 * the flags gettingFiles, gettingPdf and getFileRunning coordinate the threads. Given a profile
 * name on the command line, it runs one scan without the window and exits when collection ends.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * The dialogs opened from here get `window` as their listener, so they call back into popupClosed,
 * startScan and the profile methods on the same instance.
 */
public class docAction implements popupListener {
    /**
     * All user-visible text is read from this table, chosen by the JVM's user.language and
     * user.country properties.
     */
    public static StringTable stringTable = new StringTable(System.getProperty("user.language"), System.getProperty("user.country"));
	/**
	 * Must stay above logPath: static initializers run in textual order, and startLog reads
	 * prefCfg.prefFileStr, which would otherwise fail on a null prefCfg.
	 */
	public static prefIni prefCfg = new prefIni();
	/**
	 * What the program prints also goes to docAction.log, in the home folder beside perf.ini.
	 */
	static String logPath = startLog();
	
	/**
	 * Percent scale applied to every size below as value * SCREEN_SCALE / 100 in integer math; at
	 * 150, a 24 pixel gap becomes 36 and 570 becomes 855.
	 */
	public static int SCREEN_SCALE = prefCfg.getPrefInt(prefIni.SEC_GLOBAL, prefIni.KEY_SCREEN_SCALE, 100);
	
	/**
	 * Layout sizes in pixels at 100 percent scale; each is scaled once when the instance is built,
	 * so a changed SCREEN_SCALE only takes effect on the next start.
	 */
	final int BORDER_GAP = 24 * SCREEN_SCALE / 100;
	final int SMALL_GAP = 12 * SCREEN_SCALE / 100;
	final int ITEM_HEIGHT = 24 * SCREEN_SCALE / 100;
	final int ITEM_SPACE_HEIGHT = 36 * SCREEN_SCALE / 100;
	final int BUTTON_WIDTH = 32 * SCREEN_SCALE / 100;
	final int BUTTON_HEIGHT = 32 * SCREEN_SCALE / 100;
	final int ICON_WIDTH = 120 * SCREEN_SCALE / 100;
	final int ICON_HEIGHT = 120 * SCREEN_SCALE / 100;
	/**
	 * At 100 percent the frame is 800 by 570; at 150 percent it is 1200 by 855.
	 */
	public static final int FRAME_WIDTH = 800 * SCREEN_SCALE / 100;
	public static final int FRAME_HEIGHT = 570 * SCREEN_SCALE / 100;
	
	final int ICON_GAP = 24 * SCREEN_SCALE / 100;
	/**
	 * The status popup is three quarters of the frame width, 600 pixels at 100 percent, and is
	 * centred on the frame by displayMessage.
	 */
	final int MESSAGE_WIDTH = FRAME_WIDTH * 3 / 4;
	final int MESSAGE_HEIGHT = 96 * SCREEN_SCALE / 100;
	
	/**
	 * At 100 percent: the device panel is 800 - 48 = 752 wide and 48 + 24 = 72 high, and the combo
	 * box width is 752 - 72 - 64 - 12 = 604. That leaves room on its right for the two 32 pixel
	 * buttons and their gaps.
	 */
	final int PANEL_WIDTH = FRAME_WIDTH - BORDER_GAP * 2;
	final int PANEL_HEIGHT = BORDER_GAP * 2 + ITEM_HEIGHT;
	final int LABEL_WIDTH = PANEL_WIDTH - BORDER_GAP * 3 - BUTTON_WIDTH * 2 - SMALL_GAP;
	/**
	 * Set once in initialize, either from an icon.png next to the code location or from the
	 * bundled quick-scan image.
	 */
	public static Image iconImg = null;
	/**
	 * Every call that reaches the scanner, such as device list, capability, scan, calibrate, merge
	 * and file transfer, goes through this object. Its scanning flag is what the collection loop
	 * polls.
	 */
	wsControl wsCtl = new wsControl();
	
    /**
     * These flags are read once when the instance is built. fPreviewPdf is forced off for a
     * command-line scan and re-read if that run falls back to the window.
     */
    public static boolean oemCangTian = (prefCfg.getPrefInt(prefIni.SEC_GLOBAL, prefIni.KEY_OEM_CANGTIAN, 0) == 1);
	boolean fPreviewPdf = (prefCfg.getPrefInt(prefIni.SEC_GLOBAL, prefIni.KEY_PREVIEW_PDF, 1) != 0);
	boolean fWaitScan = (prefCfg.getPrefInt(prefIni.SEC_GLOBAL, prefIni.KEY_WAIT_SCAN, 0) != 0);
	boolean fSingleClickScan = (prefCfg.getPrefInt(prefIni.SEC_GLOBAL, prefIni.KEY_SINGLE_CLICK_SCAN, 0) != 0);
	/**
	 * Height left free below the profile panel, 24 before scaling by default; it is taken off the
	 * panel height in initialize.
	 */
	public static int RESERVE_HEIGHT = prefCfg.getPrefInt(prefIni.SEC_GLOBAL, prefIni.KEY_RESERVE_HEIGHT, 24) * SCREEN_SCALE / 100;
	
	String szTitleName = prefCfg.getPrefString(prefIni.SEC_GLOBAL, prefIni.KEY_TITLE_NAME, stringTable.strProductVersion);
	/**
	 * Only the value "pdf", case-insensitive, makes the quick-scan tile produce a multipage PDF;
	 * any other value gives single JPG files.
	 */
	String szQuickscanType = prefCfg.getPrefString(prefIni.SEC_GLOBAL, prefIni.KEY_QUICKSCAN_TYPE, "jpg");
	/**
	 * The single instance, set in main; it is handed to the dialogs as their listener.
	 */
	static docAction window;
	private JFrame frmDocaction;

	JPanel panelProfile;
	
	quickScan qsDlg;
	settingDialog settingDlg;
	previewDialog previewDlg;
	globalSetting globalSettingDlg;
	
	JComboBox<String> comboDevice;
	JButton btnRefresh;
	JButton btnGlobalSetting;
	
	JLabel lblQuickScan;
	JLabel lblSettings;
	/**
	 * Selected position in the combo box, kept across refreshes and reset to 0 when the new device
	 * list is shorter.
	 */
	int deviceIdx = 0;
	/**
	 * Null or empty means no scanner was found; every scan entry checks this before doing
	 * anything.
	 */
	String[] listDevice;
	/**
	 * The pending files last reported by wsCtl. The collection loop keeps running while this is
	 * non-empty even after gettingFiles is cleared, so late files are still collected.
	 */
	String[] listFile;
	
	/**
	 * gettingFiles tells the collection loop to keep polling, and clearing it asks that loop to
	 * stop. gettingPdf marks a run that merges existing files (from getPdf) instead of scanning.
	 */
	boolean gettingFiles = false;
	boolean gettingPdf = false;
	
	/**
	 * Monitor that guards getFileRunning: doScan waits on it, and the collection thread notifies
	 * it as it ends.
	 */
	Object getFileToken = new Object();
	// Set while a ScanAndGetFileRunnable is running, until its notify on getFileToken.
	boolean getFileRunning = false;
	/**
	 * A worker thread waits on this, with a time limit, until the event thread has shown the
	 * status popup.
	 */
	Object showMessageToken = new Object();

	/**
	 * Held open for the life of the window and closed in windowClosing.
	 */
	static ServerSocket ss;
	
	/**
	 * property and capability are inner classes of scanParam, so they need an instance to be built
	 * from. prop is replaced whole when a profile is loaded or cloned.
	 */
	public static scanParam param = new scanParam();
	public static scanParam.property prop = param.new property();
	public static scanParam.capability scanCap = param.new capability();
	/**
	 * The current status popup, or null when none is shown.
	 */
	JDialog msgDialog = null;
	
	/**
	 * Comma-separated list passed to getPdf. The merge receives it whole, and after a finished
	 * merge the entries at even positions (0, 2, 4, …) are deleted from savePath as file names.
	 */
	static String strFileAngleList = "";
	
	/**
	 * Filled in by defaultProp from the home folder and from the capability of the current device.
	 */
	public static String defaultSavePath = "";
	public static int defaultSource = scanParam.SOURCE_ADF;
	public static int defaultScanMode = scanParam.SCAN_MODE_FRONT;
	
	/**
	 * doScanTick is the time in milliseconds of the last scan started from a tile; clicks less
	 * than 1000 ms after it are ignored.
	 */
	static boolean nonUImode = false;
	static String szNonUIprofile = "";
	static long doScanTick = 0;
	
	
	/**
	 * Any first argument is taken as a profile name and switches to windowless mode; building the
	 * window is posted to the Swing event thread.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			nonUImode = true;
			szNonUIprofile = args[0];
		}
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only the windowed start claims the port, so command-line runs can overlap with
				// an open window. A bind failure is a SocketException (BindException extends it)
				// and ends the process with status 1.
				if (nonUImode == false) {
					// the listening socket keeps a second instance from starting
					try {
						ss = new ServerSocket(65535);
						System.out.println("docAction started");
					} catch (SocketException e1) {
						System.out.println("docAction already running");
						System.exit(1);
					} catch (Exception e1) {
						System.out.println("docAction encountered some problem.");
						System.exit(1);
					}
				}
				try {
					window = new docAction();
					// A command-line run keeps the frame hidden; the constructor itself shows it
					// if that run finds no scanner.
					window.frmDocaction.setVisible(nonUImode == false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * The order matters: initialize creates comboDevice and panelProfile, refreshDeviceList fills
	 * them and sets scanCap, and defaultProp reads scanCap. Only then are the dialogs built.
	 * closeMessage then removes the start-up popup and re-enables the frame. A command-line run
	 * loads the named profile for the current model, turns preview off and scans. With no device,
	 * it falls back to the normal window.
	 */
	public docAction() {
		initialize();
		refreshDeviceList();
		defaultProp();
		loadProfilePanel();
		qsDlg = new quickScan();
		settingDlg = new settingDialog();
		previewDlg = new previewDialog();
		globalSettingDlg = new globalSetting();
		closeMessage();
		if (nonUImode) {
			if (listDevice != null && listDevice.length > 0) {
				prop = prefCfg.loadProfile(scanCap.strModel, szNonUIprofile);
				fPreviewPdf = false;
				doScan();
			} else {
				fPreviewPdf = (prefCfg.getPrefInt(prefIni.SEC_GLOBAL, prefIni.KEY_PREVIEW_PDF, 1) != 0);
				nonUImode = false;
				frmDocaction.setVisible(true);
			}
		}
	}
	
	/**
	 * The label's font is enlarged by SCREEN_SCALE; if that fails, the plain string is shown
	 * instead. The dialog is modal, so the caller blocks until it is dismissed.
	 */
	public void ShowMessage(String szMsg) {
		try {
			JLabel lblmsg = new JLabel(szMsg);
            Font f = lblmsg.getFont();
            Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
        	lblmsg.setFont(ff);
			JOptionPane.showMessageDialog(frmDocaction, lblmsg);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frmDocaction, szMsg);
		}
	}
	/**
	 * Same scaling and fallback as ShowMessage, with the error icon and the localized error title.
	 */
	public void ShowErrorMessage(String szMsg) {
		try {
			JLabel lblmsg = new JLabel(szMsg);
            Font f = lblmsg.getFont();
            Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
        	lblmsg.setFont(ff);
			JOptionPane.showMessageDialog(frmDocaction, lblmsg, stringTable.strError, JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frmDocaction, szMsg, stringTable.strError, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Undoes what a dialog did before opening: the frame is shown, enabled and raised again.
	 */
	public void popupClosed() {
		frmDocaction.setVisible(true);
		frmDocaction.setEnabled(true);
		frmDocaction.toFront();
		frmDocaction.repaint();
	}
	/**
	 * Always a scan, never a merge. With isDefault set, the current prop is also written as the
	 * default settings right after the scan thread is started.
	 */
	public void startScan(boolean isDefault) {
		frmDocaction.setEnabled(true);
		frmDocaction.setVisible(true);
		gettingPdf = false;
		doScan();
		if (isDefault)
			saveProp();
	}
	/**
	 * defaultProp resets prop first, so calibration runs on the default source and discards any
	 * loaded profile. A flatbed starts at once; any other source first asks for the calibration
	 * sheet, and only OK (result 0) proceeds.
	 */
	public void doCalibration() {
		if (listDevice != null && listDevice.length > 0) {
			if (wsCtl.scanning) {
				ShowMessage(stringTable.strScanning);
			} else {
				defaultProp();
				if (prop.source == scanParam.SOURCE_FLATBED) {
					new Thread(new DoCalibrateRunnable()).start();
				} else if (JOptionPane.showConfirmDialog(
						frmDocaction, stringTable.strPutCaliPaper, stringTable.strHint, JOptionPane.OK_CANCEL_OPTION) == 0) {
					new Thread(new DoCalibrateRunnable()).start();
				}
			}
		} else {
			ShowMessage(stringTable.strNotFound);
		}
	}
	/**
	 * Reads the whole log into memory and puts the caret at the end, so the newest lines are in
	 * view. A read error is only printed.
	 */
	public void showLog() {
		try {
			JTextArea txtLog = new JTextArea(new String(Files.readAllBytes(new File(logPath).toPath())));
			txtLog.setEditable(false);
			txtLog.setCaretPosition(txtLog.getDocument().getLength());
			try {
				Font f = txtLog.getFont();
				Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
				txtLog.setFont(ff);
			} catch (Exception e) {
				e.printStackTrace();
			}
			JScrollPane scrollLog = new JScrollPane(txtLog);
			scrollLog.setPreferredSize(new Dimension(FRAME_WIDTH, FRAME_HEIGHT * 2 / 3));
			JOptionPane.showMessageDialog(frmDocaction, scrollLog, stringTable.strShowLog, JOptionPane.PLAIN_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends System.out and System.err to the console and to the log file both.
	 */
	static String startLog() {
		// The log sits in the parent folder of the preferences file. Opening in append mode keeps
		// earlier runs. If opening fails, output stays on the console only, but the path is still
		// returned.
		String path = new File(prefCfg.prefFileStr).getParent() + File.separator + "docAction.log";
		try {
			OutputStream log = new FileOutputStream(path, true);
			System.setOut(tee(System.out, log));
			System.setErr(tee(System.err, log));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	/**
	 * Every byte goes to the console stream and then to the log stream. The autoflush flag makes
	 * each println reach both streams.
	 */
	static PrintStream tee(PrintStream console, OutputStream log) {
		return new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				console.write(b);
				log.write(b);
			}
			public void write(byte[] b, int off, int len) throws IOException {
				console.write(b, off, len);
				log.write(b, off, len);
			}
		}, true);
	}
	public void clearCache() {
		wsCtl.DoMemClean();
	}

	/**
	 * A null or empty list does nothing. Otherwise the list is stored and the run is marked as a
	 * merge. doScan then starts MergePdfRunnable by way of ScanAndGetFileRunnable.
	 */
	public void getPdf(String file_angle_list) {
		if (file_angle_list == null)
			return;
		if (file_angle_list.length() <= 0) {
			return;
		}
		strFileAngleList = file_angle_list;
		gettingPdf = true;
		frmDocaction.setEnabled(true);
		frmDocaction.setVisible(true);
		doScan();
	}
	/**
	 * Profiles are stored per device model, keyed by scanCap.strModel, so the same name can exist
	 * under several models.
	 */
	public boolean isProfileExist(String profile) {
		return prefCfg.isProfileExist(scanCap.strModel, profile);
	}
	/**
	 * The tile grid is rebuilt only when the removal succeeded and the caller asked for it.
	 */
	public boolean deleteProfile(String profile, boolean toReload) {
		boolean rtn = prefCfg.removeProfile(scanCap.strModel, profile);
		if (rtn) {
			if (toReload)
				loadProfilePanel();
		}
		return rtn;
	}
	/**
	 * Saves the whole current prop under the given name for the current model.
	 */
	public boolean storeProfile(String profile, boolean toReload) {
		boolean rtn = prefCfg.storeProfile(scanCap.strModel, profile, prop);
		if (rtn) {
			if (toReload)
				loadProfilePanel();
		}
		return rtn;
	}
	/**
	 * Missing folders are created first. The result of mkdirs is not checked; the writability test
	 * alone decides the return value.
	 */
	public boolean checkPathWritable(String szPath) {
		File filePath = new File(szPath);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		if (Files.isWritable(filePath.toPath())) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Does nothing when no scanner is listed.
	 */
	void doScan() {
		if (listDevice != null && listDevice.length > 0) {
			// A collection loop is still running. Flatbed returns so the running scan finishes.
			// Otherwise clearing gettingFiles tells that loop to end, and the calling thread
			// blocks here until ScanAndGetFileRunnable has ended, unless it already has.
			if (gettingFiles) {
				if (prop.source == scanParam.SOURCE_FLATBED)  // let the running flatbed scan finish
					return;
				gettingFiles = false;
				synchronized(getFileToken) {
					try {
						while (getFileRunning)
							getFileToken.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Both flags are set before the thread starts, so a doScan that follows at once sees a
			// running loop and waits for it.
			gettingFiles = true;
			getFileRunning = true;
			new Thread(new ScanAndGetFileRunnable()).start();
		}
	}
	/**
	 * Writes the current prop as the default settings. Quality is stored only for the four listed
	 * formats, and OCR languages only when searchable is on; otherwise the stored values are kept.
	 * Source is not stored, because defaultProp recomputes it from the capability.
	 */
	void saveProp() {
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_DUPLEX, prop.scanMode);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_RESOLUTION, prop.scanDPI);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_COLOR_MODE, prop.colorMode);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_MULTIOUTPUT_GRAY, prop.multiOutputGray?1:0);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_MULTIOUTPUT_BW, prop.multiOutputBW?1:0);
		prefCfg.putPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_PAPER_SIZE, prop.scanPaperSize);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_IP_FLAG, prop.ipFlag);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_FORMAT, prop.format);
		if (prop.format == scanParam.IMAGE_FORMAT_JPG
				|| prop.format == scanParam.IMAGE_FORMAT_TIF
				|| prop.format == scanParam.IMAGE_FORMAT_PDF
				|| prop.format == scanParam.IMAGE_FORMAT_OFD)
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_QUALITY, prop.quality);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_RULE, prop.nameRule);
		prefCfg.putPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_STR, prop.nameStr);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_INDEX, prop.nameIndex);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_DIGIT, prop.nameDigit);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_OVERWRITE, prop.overWrite?1:0);

		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_BRIGHTNESS, prop.brightness);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_CONTRAST, prop.contrast);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_BORDERFILL, prop.borderfill);
		prefCfg.putPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_SAVE_PATH, prop.savePath);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_MULTIPAGE, prop.multipage?1:0);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_SPLITBLANK, prop.splitblank?1:0);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_SEARCHABLE, prop.searchable?1:0);
		if (prop.searchable) {
			prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_OCR_LANG, prop.ocrLang);
			prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_OCR_LANG_2, prop.ocrLang2);
		}
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_POWERSAVING, prop.powersaving);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_LAUNCH_FILE_BROWSER, prop.fLaunchFileBrowser?1:0);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_BLANKSENTIVITY, prop.blanksensitivity);
		prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_PAGECOUNTCHECK, prop.pagecountcheck);
	}
	private void defaultProp() {
		defaultSavePath = System.getProperty("user.home");
		if (defaultSavePath.lastIndexOf(File.separator) != (defaultSavePath.length()-1))
			defaultSavePath += File.separator;
		if (!wsCtl.isLinux)
			defaultSavePath += "Documents" + File.separator;
		defaultSavePath += "LinuxAction" + File.separator + "ScanDoc";
		
		// Bit i of sourceFlag marks source i as available, and the lowest available index from
		// SOURCE_ADF up wins. If no bit is set, defaultSource keeps its earlier value.
		for(int i = scanParam.SOURCE_ADF; i < scanParam.SOURCE_MAX; i++) {		// find first enabled source
			if((scanCap.sourceFlag & (1 << i)) != 0) {
				defaultSource = i;
				break;
			}
		}
		
		// Duplex support is looked up per source. A stored KEY_DUPLEX value still overrides this
		// default.
		if (scanCap.duplex[defaultSource]) {
			defaultScanMode = scanParam.SCAN_MODE_DUPLEX;
		} else {
			defaultScanMode = scanParam.SCAN_MODE_FRONT;
		}
		// Each field below falls back to the literal shown when the preferences hold no value,
		// e.g. 200 dpi, colour, quality 75, auto crop plus deskew, date-time names and power
		// saving 5.
		prop.savePath = prefCfg.getPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_SAVE_PATH, defaultSavePath);
		prop.source = defaultSource;
		prop.scanMode = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_DUPLEX, defaultScanMode);		
		prop.scanDPI = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_RESOLUTION, 200);			
		prop.colorMode = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_COLOR_MODE, scanParam.COLOR_MODE_COLOR);		
		prop.multiOutputGray = (prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_MULTIOUTPUT_GRAY, 0)==1);		
		prop.multiOutputBW = (prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_MULTIOUTPUT_BW, 0)==1);		
		prop.scanPaperSize = prefCfg.getPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_PAPER_SIZE, "Auto");		
		prop.format = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_FORMAT, scanParam.IMAGE_FORMAT_JPG);			
		prop.quality = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_QUALITY, 75);			
		prop.ipFlag = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_IP_FLAG, scanParam.IP_FLAG_AUTOCROP+scanParam.IP_FLAG_AUTODESKEW);			
		prop.brightness = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_BRIGHTNESS, 0);				
		prop.contrast = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_CONTRAST, 0);				
		prop.borderfill = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_BORDERFILL, 0);				
		
		prop.nameRule = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_RULE, scanParam.NAME_RULE_DATETIME);		
		prop.nameStr = prefCfg.getPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_STR, "IMG");			
		prop.nameIndex = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_INDEX, 1);			
		prop.nameDigit = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_DIGIT, 3);			
		prop.overWrite = (prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_OVERWRITE, 1)==1);			
		
		prop.multipage = (prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_MULTIPAGE, 1)==1);			
		prop.splitblank = (prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_SPLITBLANK, 0)==1);			
		prop.searchable = (prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_SEARCHABLE, 0)==1);			
		prop.ocrLang = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_OCR_LANG, scanParam.OCR_LANG_ENG);			
		prop.ocrLang2 = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_OCR_LANG_2, scanParam.OCR_LANG_NONE);			
		prop.powersaving = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_POWERSAVING, 5);

		prop.fLaunchFileBrowser = (prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_LAUNCH_FILE_BROWSER, 1)==1);
		prop.blanksensitivity = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_BLANKSENTIVITY, 7);
		prop.pagecountcheck = prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_PAGECOUNTCHECK, 0);
	}
	/**
	 * The frame uses absolute positioning (null layout) and cannot be resized, so every child is
	 * placed by the scaled constants.
	 */
	private void initialize() {
		frmDocaction = new JFrame();
		// When the frame gains focus, an open quick-scan or settings dialog is brought back above
		// it.
		frmDocaction.addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent arg0) {
				if (qsDlg.isShow())
					qsDlg.toFront();
				else if (settingDlg.isShow())
					settingDlg.toFront();
			}
			public void windowLostFocus(WindowEvent arg0) {
			}
		});
		
		frmDocaction.setTitle(szTitleName);
		// Closing stops the collection loop, saves the default settings and the window position,
		// and releases the port. EXIT_ON_CLOSE then ends the process.
		frmDocaction.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				gettingFiles = false;
				saveProp();
				Rectangle rect = frmDocaction.getBounds();
				prefCfg.putPrefInt(prefIni.SEC_UI, prefIni.KEY_COOR_X, rect.x);
				prefCfg.putPrefInt(prefIni.SEC_UI, prefIni.KEY_COOR_Y, rect.y);
				try {
					if (ss != null)
						ss.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		int coorX = prefCfg.getPrefInt(prefIni.SEC_UI, prefIni.KEY_COOR_X, 100);
		int coorY = prefCfg.getPrefInt(prefIni.SEC_UI, prefIni.KEY_COOR_Y, 100);
		frmDocaction.setBounds(coorX, coorY, FRAME_WIDTH, FRAME_HEIGHT);
		frmDocaction.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmDocaction.getContentPane().setLayout(null);
		frmDocaction.setResizable(false);
		
        // Looks for icon.png joined to the path of the code location, adding a separator when
        // missing. Without it, the bundled quick-scan image is used.
        String iconPath = docAction.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        if (iconPath.lastIndexOf(File.separator) != (iconPath.length()-1))
        	iconPath += File.separator;
        iconPath += "icon.png";
		File iconFile = new File(iconPath);
		if (iconFile.exists()) {
			System.out.println("load icon from " + iconPath);
	        try {
	            iconImg = ImageIO.read(iconFile);
	            frmDocaction.setIconImage(iconImg);
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
		} else {
			System.out.println("load icon from resource");
		 	ImageIcon imgIcon = new ImageIcon(getClass().getClassLoader().getResource("res/quickscan_64x64_normal.png"));
		 	iconImg = imgIcon.getImage();
	        frmDocaction.setIconImage(iconImg);
		}
		JPanel panelDevice = new JPanel();
		panelDevice.setBorder(new LineBorder(Color.GRAY));
		panelDevice.setBounds(BORDER_GAP, BORDER_GAP, PANEL_WIDTH, PANEL_HEIGHT);
		frmDocaction.getContentPane().add(panelDevice);
		panelDevice.setLayout(null);
		
		comboDevice = new JComboBox<String>();
		// Switching devices queries the new device's capability and rebuilds prop and the tile
		// grid for its model.
		comboDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// fired while the list is emptied on refresh
				if (listDevice == null || listDevice.length <= 0)
					return;
				deviceIdx = comboDevice.getSelectedIndex();
				if (deviceIdx < 0 || deviceIdx >= listDevice.length)
					deviceIdx = 0;
				scanCap = wsCtl.GetCapability(listDevice[deviceIdx]);
				defaultProp();
				loadProfilePanel();
			}
		});
		comboDevice.setBounds(BORDER_GAP, BORDER_GAP, LABEL_WIDTH, ITEM_HEIGHT);
		panelDevice.add(comboDevice);
		try {
            Font f = comboDevice.getFont();
            Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
        	comboDevice.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		btnRefresh = new JButton();
		try{
			Image refreshImg = ImageIO.read(getClass().getResource("res/ic_refresh_32x32_normal.png"));
			btnRefresh.setIcon(new ImageIcon(refreshImg));
			btnRefresh.setBackground(new Color(192, 192, 192));
		}catch(Exception ex){
			System.out.println(ex);
		}
		// At 100 percent the refresh button sits at x = 752 - 24 - 64 - 12 = 652 and the settings
		// button at 752 - 24 - 32 = 696. Both sit at y = (72 - 32) / 2 = 20, clear of the combo
		// box, which ends at 24 + 604 = 628.
		btnRefresh.setBounds(PANEL_WIDTH - BORDER_GAP - BUTTON_WIDTH * 2 - SMALL_GAP, (PANEL_HEIGHT - BUTTON_HEIGHT)/ 2, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Defaults and tiles are rebuilt even when no scanner is found, so the grid then
				// shows only quick scan and add.
				refreshDeviceList();
				if (listDevice == null || listDevice.length <= 0) {
					ShowMessage(stringTable.strNotFound);
				}
				defaultProp();
				loadProfilePanel();

			}
		});
		panelDevice.add(btnRefresh);
		
		btnGlobalSetting = new JButton();		
		try{
			Image img = ImageIO.read(getClass().getResource("res/ic_setting_32x32_normal.png"));
			btnGlobalSetting.setIcon(new ImageIcon(img));
			btnGlobalSetting.setBackground(new Color(192, 192, 192));
		}catch(Exception ex){
			System.out.println(ex);
		}
		btnGlobalSetting.setBounds(PANEL_WIDTH - BORDER_GAP - BUTTON_WIDTH, (PANEL_HEIGHT - BUTTON_HEIGHT)/ 2, BUTTON_WIDTH, BUTTON_HEIGHT);
		btnGlobalSetting.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Global settings are blocked while wsCtl reports a scan. The frame centre is
				// passed so the dialog centres on it, and the frame stays disabled until the
				// dialog calls back.
				if (wsCtl.scanning) {
					ShowMessage(stringTable.strScanning);
				} else {
					Rectangle rect = frmDocaction.getBounds();
					int cx = rect.x + rect.width / 2;
					int cy = rect.y + rect.height / 2;
					frmDocaction.setEnabled(false);
					globalSettingDlg.initialize();
					globalSettingDlg.show(cx, cy, window);				
				}
			}
		});
		panelDevice.add(btnGlobalSetting);
		
		panelProfile = new JPanel();
		panelProfile.setBorder(new LineBorder(Color.GRAY));
		// At 100 percent the panel is 752 by 570 - 48 - 72 - 24 = 426, directly under the device
		// panel.
		panelProfile.setBounds(BORDER_GAP, BORDER_GAP + PANEL_HEIGHT, FRAME_WIDTH - BORDER_GAP * 2, FRAME_HEIGHT - BORDER_GAP * 2 - PANEL_HEIGHT - RESERVE_HEIGHT);
		panelProfile.setLayout(null);
		frmDocaction.getContentPane().add(panelProfile);
		
        // show an initializing message while startup completes
        if (msgDialog == null) {
        	// The popup has no buttons (empty options array) and cannot be closed by the user; the
        	// constructor's closeMessage removes it.
        	JOptionPane optionPane = new JOptionPane(" Initializing", JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
    		msgDialog = new JDialog(frmDocaction);
    		msgDialog.setUndecorated(true);
            msgDialog.setModal(false);
            msgDialog.setContentPane(optionPane);
    		msgDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    		msgDialog.getRootPane().setBorder(BorderFactory.createRaisedBevelBorder());
            Rectangle rect = frmDocaction.getBounds();
            msgDialog.setBounds(rect.x + (rect.width - MESSAGE_WIDTH)/2,
            		rect.y + (rect.height - MESSAGE_HEIGHT)/2, MESSAGE_WIDTH, MESSAGE_HEIGHT);
            msgDialog.setVisible(true);
            msgDialog.setTitle("");
            msgDialog.setName("");
        }
	}

	/**
	 * One adapter is shared by all profile tiles. The label text is the profile name and is used
	 * as the lookup key. Pressing shows the highlighted icon for the profile's format, and
	 * releasing restores the normal one.
	 */
	MouseAdapter profileMouseAdapter = new MouseAdapter(){
		@Override
		public void mousePressed(MouseEvent arg0) {
			JLabel lbl = (JLabel)arg0.getSource();
			String strName = lbl.getText();
			Icon icon;
			scanParam.property profileProp = prefCfg.loadProfile(scanCap.strModel, strName);
				if (profileProp.format == scanParam.IMAGE_FORMAT_PDF) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_pdf_64x64_selected.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_OFD) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_ofd_64x64_selected.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_PNG) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_png_64x64_selected.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_TIF) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_tiff_64x64_selected.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_BMP) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_bmp_64x64_selected.png"));
				} else {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_jpg_64x64_selected.png"));
				}
				lbl.setIcon(icon);
		}
		@Override
		public void mouseReleased(MouseEvent arg0) {
			JLabel lbl = (JLabel)arg0.getSource();
			String strName = lbl.getText();
			try {
				// Every release makes this profile current, even when no scan follows. clone gives
				// prop its own copy, so later edits to prop do not touch the object loadProfile
				// returned.
				prop = (scanParam.property)prefCfg.loadProfile(scanCap.strModel, strName).clone();
			  	Icon icon;
				if (prop.format == scanParam.IMAGE_FORMAT_PDF) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_pdf_64x64_normal.png"));
				} else if (prop.format == scanParam.IMAGE_FORMAT_OFD) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_ofd_64x64_normal.png"));
				} else if (prop.format == scanParam.IMAGE_FORMAT_PNG) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_png_64x64_normal.png"));
				} else if (prop.format == scanParam.IMAGE_FORMAT_TIF) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_tiff_64x64_normal.png"));
				} else if (prop.format == scanParam.IMAGE_FORMAT_BMP) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_bmp_64x64_normal.png"));
				} else {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_jpg_64x64_normal.png"));
				}
			  	lbl.setIcon(icon);
		  	  
		  	  // A right-click opens the settings dialog for this profile and hides the frame. A
		  	  // double-click, or any click in single-click mode, starts a scan. The tile is
		  	  // disabled while this runs.
		  	  boolean isRightClick = false, isDoubleClick = false;
		  	  
			  long currTick = System.currentTimeMillis();
			  if (arg0.getButton() == MouseEvent.BUTTON3) {
				  isRightClick = true;
			  } else if (arg0.getClickCount() == 2) {
				  isDoubleClick = true;
			  }
			  if (isRightClick || isDoubleClick || fSingleClickScan) {
				lbl.setEnabled(false);
			  	if (listDevice != null && listDevice.length > 0) {
			  		if (isRightClick) {
						Rectangle rect = frmDocaction.getBounds();
						int cx = rect.x + rect.width / 2;
						int cy = rect.y + rect.height / 2;
						frmDocaction.setEnabled(false);
						frmDocaction.setVisible(false);
						settingDlg.initialize();
			  			settingDlg.show(cx, cy, strName, window);				
			  		} else if (currTick - doScanTick > 1000 || currTick < doScanTick) {
						gettingPdf = false;
						doScan();
						doScanTick = currTick;
			  		}
			  	} else {
	  				ShowMessage(stringTable.strNotFound);
			  	}
			  	lbl.setEnabled(true);
			  }
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
    };

	/**
	 * Lays tiles out in a grid: rowCnt counts tiles across and colCnt counts tiles down. At 100
	 * percent that is 752 / 120 = 6 across and 426 / 120 = 3 down, with gaps of (752 - 720) / 7 =
	 * 4 and (426 - 360) / 4 = 16. That gives 18 slots: quick scan in slot 0 and profiles from slot
	 * 1.
	 */
	private void loadProfilePanel() {
		Rectangle rect = panelProfile.getBounds();
		int rowCnt = rect.width / ICON_WIDTH;
		int colCnt = rect.height / ICON_HEIGHT;
		int rowGap = (rect.width - ICON_WIDTH * rowCnt) / (rowCnt + 1);
		int colGap = (rect.height - ICON_HEIGHT * colCnt) / (colCnt + 1);
		
		int maxIconCnt = rowCnt * colCnt;			//  last icon for settings
		// Every call rebuilds all tiles and their listeners from scratch.
		panelProfile.removeAll();
		Icon icon = new ImageIcon(getClass().getClassLoader().getResource("res/quickscan_64x64_normal.png"));
		lblQuickScan = new JLabel(icon);
		lblQuickScan.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent arg0) {
				Icon icon = new ImageIcon(getClass().getClassLoader().getResource("res/quickscan_64x64_selected.png"));
				lblQuickScan.setIcon(icon);
			}
			@Override
			public void mouseReleased(MouseEvent arg0) {
				Icon icon = new ImageIcon(getClass().getClassLoader().getResource("res/quickscan_64x64_normal.png"));
				lblQuickScan.setIcon(icon);
			  	
			  	boolean isRightClick = false, isDoubleClick = false;
			  	  
			  	long currTick = System.currentTimeMillis();
				if (arg0.getButton() == MouseEvent.BUTTON3) {
					isRightClick = true;
				} else if (arg0.getClickCount() == 2) {
					isDoubleClick = true;
				}
				if (!isRightClick && !isDoubleClick && !fSingleClickScan) {
					return;
				}
				lblQuickScan.setEnabled(false);
				if (listDevice == null || listDevice.length <= 0) {
					ShowMessage(stringTable.strNotFound);
				} else {
	      			defaultProp();
	      			if (szQuickscanType.equalsIgnoreCase("pdf")) {
	      				prop.format = scanParam.IMAGE_FORMAT_PDF;
	      				prop.multipage = true;
	      			}
	      			else {
	      				prop.format = scanParam.IMAGE_FORMAT_JPG;	      			
	      				prop.multipage = false;
	      			}
	      			prop.quality = 75;
	      			// Auto crop and deskew are used only when the paper size is "Auto" (any case);
	      			// a fixed size turns all image processing flags off.
	      			if (prop.scanPaperSize.equalsIgnoreCase("Auto")) {
	      				prop.ipFlag = scanParam.IP_FLAG_AUTOCROP + scanParam.IP_FLAG_AUTODESKEW;	      		      	
	      			}else {
	      				prop.ipFlag = 0;
	      			}
	      			prop.brightness = 0;
	      			prop.contrast = 0;
	      			prop.borderfill = 0;
	      			prop.nameRule = scanParam.NAME_RULE_DATETIME;
	      			prop.overWrite = true;
	      			prop.searchable = false;
	      			prop.powersaving = 5;
	      			prop.multiOutputGray = false;
	      			prop.multiOutputBW = false;
	      			prop.blanksensitivity = 7;
	      			prop.pagecountcheck = 0;
	      			if (isRightClick) {
						Rectangle rect = frmDocaction.getBounds();
						int cx = rect.x + rect.width / 2;
						int cy = rect.y + rect.height / 2;
						frmDocaction.setEnabled(false);
	      				qsDlg.initialize();
	      				qsDlg.show(cx, cy, window);
	      			}
	      			else if (isDoubleClick || fSingleClickScan)
	      			{
	      				if (currTick - doScanTick > 1000 || currTick < doScanTick) {
	      					gettingPdf = false;
	      					doScan();
	      					doScanTick = currTick;
	      				}
	      			}
				}
				lblQuickScan.setEnabled(true);
			}
		});
		lblQuickScan.setText(stringTable.strQuickScan);
		lblQuickScan.setBounds(rowGap, colGap, ICON_WIDTH, ICON_HEIGHT);
		lblQuickScan.setIcon(icon);
		lblQuickScan.setHorizontalTextPosition(SwingConstants.CENTER);
		lblQuickScan.setVerticalTextPosition(SwingConstants.BOTTOM);
		panelProfile.add(lblQuickScan);
		try {
            Font f = lblQuickScan.getFont();
            Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
        	lblQuickScan.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		int profileCnt = 0;
		if (listDevice != null && listDevice.length > 0) {
			// Only profiles of the current model are listed, at most maxIconCnt - 1, i.e. 17 at
			// 100 percent. Profile i goes into slot i + 1: profile 5 lands in column 6 % 6 = 0,
			// row 6 / 6 = 1, at x = 4 and y = 16 + 136 = 152.
			prop.strModel = scanCap.strModel;
			String[] listProfile = prefCfg.getProfileList(scanCap.strModel);
			profileCnt = listProfile.length;
			if (profileCnt > (maxIconCnt - 1))
				profileCnt = maxIconCnt - 1;
			for(int i = 0; i < profileCnt; i++) {
				String profileName = listProfile[i];
				scanParam.property profileProp = prefCfg.loadProfile(scanCap.strModel, profileName);
				int idxX = (i + 1) % rowCnt;
				int idxY = (i + 1) / rowCnt;
				if (profileProp.format == scanParam.IMAGE_FORMAT_PDF) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_pdf_64x64_normal.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_OFD) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_ofd_64x64_normal.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_PNG) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_png_64x64_normal.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_TIF) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_tiff_64x64_normal.png"));
				} else if (profileProp.format == scanParam.IMAGE_FORMAT_BMP) {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_bmp_64x64_normal.png"));
				} else {
					icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_jpg_64x64_normal.png"));
				}
				JLabel lbl = new JLabel(icon);
				lbl.setText(profileName);
				lbl.setBounds(rowGap + (ICON_WIDTH + rowGap) * idxX, colGap + (ICON_HEIGHT + colGap) * idxY, ICON_WIDTH, ICON_HEIGHT);
				lbl.setIcon(icon);
				lbl.setHorizontalTextPosition(SwingConstants.CENTER);
				lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
				lbl.addMouseListener(profileMouseAdapter);
				panelProfile.add(lbl);
				try {
                    Font f = lbl.getFont();
                    Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
                    lbl.setFont(ff);
				} catch (Exception e) {
					e.printStackTrace();			
				}
			}
		}
		// The add tile takes the slot after the last profile and is left out when the profiles
		// fill every slot.
		if (profileCnt < (maxIconCnt - 1)) {
			int idxX = (profileCnt + 1) % rowCnt;
			int idxY = (profileCnt + 1) / rowCnt;
			icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_add_64x64_normal.png"));
			lblSettings = new JLabel(icon);
			lblSettings.addMouseListener(new MouseAdapter(){
				@Override
				public void mousePressed(MouseEvent arg0) {
					Icon icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_add_64x64_selected.png"));
					lblSettings.setIcon(icon);
				}
				@Override
				public void mouseReleased(MouseEvent arg0) {
					Icon icon = new ImageIcon(getClass().getClassLoader().getResource("res/ic_add_64x64_normal.png"));
					lblSettings.setIcon(icon);
			  	  	if (listDevice != null && listDevice.length > 0) {
			  	  		try {
							// Starts from the model's default property, and the settings dialog
							// opens with an empty profile name.
							prop = (scanParam.property)prefCfg.defaultProperty(scanCap.strModel).clone();
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
						Rectangle rect = frmDocaction.getBounds();
						int cx = rect.x + rect.width / 2;
						int cy = rect.y + rect.height / 2;
						frmDocaction.setEnabled(false);
						frmDocaction.setVisible(false);
				  		settingDlg.initialize();
				  		settingDlg.show(cx, cy, "", window);				
			  		} else {
			  			ShowMessage(stringTable.strNotFound);
			  		}
				}
			});
			lblSettings.setText(stringTable.strAdd);
			lblSettings.setBounds(rowGap + (ICON_WIDTH + rowGap) * idxX, colGap + (ICON_HEIGHT + colGap) * idxY, ICON_WIDTH, ICON_HEIGHT);
			lblSettings.setIcon(icon);
			lblSettings.setHorizontalTextPosition(SwingConstants.CENTER);
			lblSettings.setVerticalTextPosition(SwingConstants.BOTTOM);
			panelProfile.add(lblSettings);
			try {
                Font f = lblSettings.getFont();
                Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
                lblSettings.setFont(ff);
			} catch (Exception e) {
				e.printStackTrace();			
			}
		}
		// Needed because the children were replaced under a null layout; otherwise the old tiles
		// can stay on screen.
		panelProfile.invalidate();
		panelProfile.repaint();
	}

	/**
	 * Each device's capability is queried to get its friendly name, and scanCap ends on the
	 * selected device. With no devices, the combo box is emptied and scanCap keeps whatever it
	 * held. Setting the selected index can fire the combo box listener, which reloads prop and the
	 * tiles.
	 */
	public
	void refreshDeviceList() {
		listDevice = wsCtl.GetDeviceList();
		comboDevice.removeAllItems();
		if (listDevice == null || listDevice.length <= 0) {
			return;
		}
		for(int i = 0; i < listDevice.length; i++) {
			scanCap = wsCtl.GetCapability(listDevice[i]);
			comboDevice.addItem(scanCap.strFriendlyName);
		}
		if (deviceIdx >= listDevice.length)
			deviceIdx = 0;
		scanCap = wsCtl.GetCapability(listDevice[deviceIdx]);
		comboDevice.setSelectedIndex(deviceIdx);
	}
	
	/**
	 * Collects the output of one scan or merge. It shows a status popup, starts the work, then
	 * polls wsCtl for finished files and copies each to savePath under a name built from the
	 * naming rule. It signals getFileToken when done.
	 */
	public class ScanAndGetFileRunnable implements Runnable {
		public void run() {
			frmDocaction.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// The popup is built on the event thread, which then notifies this thread. The 3000 ms
			// limit covers a notify that fires before this thread starts waiting.
			SwingUtilities.invokeLater(new Runnable() {
	             public void run() {
	     			if (gettingPdf) {
		            	displayMessage(stringTable.strProcessing);
	     			} else {
		            	displayMessage(stringTable.strScanning);
	     			}
					synchronized(showMessageToken) {
						showMessageToken.notify();
					}
	             }
			});
			synchronized(showMessageToken) {
				try {
					showMessageToken.wait(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Limit on idle polling rounds. Each round without a file raises the count and a
			// received file resets it. Each round sleeps 2000 ms while gettingFiles is set, so 90
			// rounds is about three minutes; the limit is 900 for searchable (OCR) PDF or OFD
			// output and merges.
			int nMaxTimeoutCnt = 90;
			if (gettingPdf) {
				if (prop.searchable)
					nMaxTimeoutCnt = 900;
				new Thread(new MergePdfRunnable()).start();
			} else {
				if ((prop.format == scanParam.IMAGE_FORMAT_PDF || prop.format == scanParam.IMAGE_FORMAT_OFD)
						&& prop.searchable) {
					nMaxTimeoutCnt = 900;
				}
				// With fWaitScan set, the scan runs on this thread and polling starts only after
				// StartScan returns; otherwise it runs on its own thread and polling overlaps it.
				if (fWaitScan) {
					ScanRoutine();
				} else {
					new Thread(new DoScanRunnable()).start();
				}
			}
			try {
				// Gives the scan or merge five seconds before the first poll.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int timeoutCnt = 0;
			// With nameDigit 3, maxIndex is 999 and idxFmt is "%03d", so index 7 becomes "007". An
			// index past 999 goes back to 1.
			int maxIndex = (int)Math.pow(10, prop.nameDigit) - 1;

			String dstName = "";
			String dtStr = "";
			String extStr = "";
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-SSS");
			String idxFmt = "%0" + prop.nameDigit + "d";
		  	int fileCount = 0;
		  	final int FIRST_MERGE_FILE = 1;
		  	// Separate counter from 1 for page images that arrive in a PDF or OFD run under index
		  	// naming, so they do not advance the saved nameIndex.
		  	int nTmpIndex = FIRST_MERGE_FILE;
			while (gettingFiles || (listFile != null && listFile.length > 0)) {
				timeoutCnt++;
				listFile = wsCtl.GetFileList(gettingPdf);
				int idx = 0;
				while (listFile != null && listFile.length > 0 && idx < listFile.length) {
					LocalDateTime now = LocalDateTime.now();
					dtStr = now.format(formatter);
					// extStr keeps the leading dot, e.g. ".jpg", and is matched against ".pdf" and
					// ".ofd" below.
					extStr = listFile[idx].substring(listFile[idx].lastIndexOf("."));
					// Without preview or multipage, a PDF or OFD run only takes the finished
					// document. Page images are dropped from wsCtl's list without copying, and
					// each one resets the idle count.
					if (!fPreviewPdf || !prop.multipage) {
						if (prop.format != scanParam.IMAGE_FORMAT_PDF && prop.format != scanParam.IMAGE_FORMAT_OFD) {
							;	// single-image formats are taken as they arrive
						} else if (!extStr.equals(".pdf") && !extStr.equals(".ofd")){
							// wait for PDF
							wsCtl.RemoveFromList(listFile[idx]);
							timeoutCnt = 0;
							idx++;
							continue;
						}
					}
					// Date-time names use the formatter pattern above with milliseconds. With
					// nameStr "IMG", the prefix rule gives "IMG-<time>.jpg", the suffix rule
					// "<time>-IMG.jpg" and the index rule "IMG-007.pdf".
					if (prop.nameRule == scanParam.NAME_RULE_DATETIME) {
						dstName = dtStr + extStr;
					} else if (prop.nameRule == scanParam.NAME_RULE_PREFIX_DATETIME) {
						dstName = prop.nameStr + "-" + dtStr + extStr;
					} else if (prop.nameRule == scanParam.NAME_RULE_DATETIME_SUFFIX) {
						dstName = dtStr + "-" + prop.nameStr + extStr;
					} else if (prop.nameRule == scanParam.NAME_RULE_PREFIX_INDEX) {
						if (prop.nameIndex > maxIndex)
							prop.nameIndex = 1;
						if ((prop.format != scanParam.IMAGE_FORMAT_PDF && prop.format != scanParam.IMAGE_FORMAT_OFD)
								|| extStr.equals(".pdf") || extStr.equals(".ofd")) {
							dstName = prop.nameStr + "-" + String.format(idxFmt, prop.nameIndex) + extStr;
							prop.nameIndex++;
						} else {
							dstName = prop.nameStr + "-" + String.format(idxFmt, nTmpIndex) + extStr;
							nTmpIndex++;
						}
						// The index is written to the profile's own ini after each file, so
						// numbering carries on across runs.
						prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_NAME_INDEX, prop.nameIndex,
								prefCfg.getProfileIni(scanCap.strModel, prop.strProfileName));
					}
					// Multi-output copies are told apart by a marker in the source name, and the
					// colour kind is put in front of the new name.
					if (listFile[idx].lastIndexOf("-color") >= 0)
						dstName = "color" + dstName;
					else if (listFile[idx].lastIndexOf("-gray") >= 0)
						dstName = "gray" + dstName;
					else if (listFile[idx].lastIndexOf("-bw") >= 0)
						dstName = "bw" + dstName;
					
					fileCount++;
					final String dstNameStr = dstName;
					final int fCnt = fileCount;
					 SwingUtilities.invokeLater(new Runnable() {
			             public void run() {
					             displayMessage(stringTable.strGettingFile + " " + fCnt + ": " + dstNameStr);
			             }
					});
					// toDelete means the source is removed after the copy. It is kept only for a
					// PDF or OFD scan with preview and multipage on and no blank split; that copy
					// also keeps the source's own name.
					boolean toDelete = ((prop.format != scanParam.IMAGE_FORMAT_PDF && prop.format != scanParam.IMAGE_FORMAT_OFD)
							|| gettingPdf);
					if (!fPreviewPdf  || !prop.multipage || prop.splitblank) {
						toDelete = true;
					}
					if (!toDelete)
						dstName = listFile[idx];
					try {
						// Short pause before each transfer: 10 ms when the scan ran on this
						// thread, 100 ms otherwise.
						if (fWaitScan) {
							Thread.sleep(10);
						} else {
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (wsCtl.GetFile(listFile[idx], prop.savePath, dstName, prop.overWrite, toDelete)) {
						String fullName = prop.savePath;
						if (fullName.lastIndexOf(File.separator) != (fullName.length()-1)) {
							fullName += File.separator;
						}
						fullName += dstName;
						// Preview path: the preview dialog is opened once at the frame centre, or
						// with -1, -1 when wsCtl reports Kylin. Each file is then added to it on
						// the event thread.
						if (fPreviewPdf && prop.multipage && !prop.splitblank && (prop.format == scanParam.IMAGE_FORMAT_PDF || prop.format == scanParam.IMAGE_FORMAT_OFD)
								&& !gettingPdf) {
							if (!previewDlg.isShow() && !nonUImode) {
								Rectangle rect = frmDocaction.getBounds();
								int cx = rect.x + rect.width / 2;
								int cy = rect.y + rect.height / 2;
								if(wsCtl.isKylin){
									cx = -1;
									cy = -1;
								}
								previewDlg.initialize();
								previewDlg.show(cx, cy, window);
							}
							final String addFileName = fullName;
							SwingUtilities.invokeLater(new Runnable() {
					             public void run() {
							            previewDlg.addFile(addFileName);
					             }
							});
						} else {
							// Opening the save folder is skipped in windowless mode or when the
							// profile turns it off. Most branches open it only for the first file.
							// The last Linux branch runs for every file with that file's full
							// path.
							if (!nonUImode && prop.fLaunchFileBrowser) {
								try {
									if (wsCtl.isLinux) {
										if (wsCtl.isSuse) {
											if (fileCount <= 1)
												Runtime.getRuntime().exec(new String[] {"dolphin", prop.savePath});
										} else if (wsCtl.isKylin) {
											if (fileCount <= 1) {
												if(wsCtl.isJuniper){
													System.out.println("open file browser: caja " + prop.savePath);
													Runtime.getRuntime().exec(new String[] {"caja", prop.savePath});
												}else{
													System.out.println("open file browser: peony " + prop.savePath);													
													Runtime.getRuntime().exec(new String[] {"peony", prop.savePath});
												}
											}
										} else if (wsCtl.isUos) {
											if (fileCount <= 1)
												Runtime.getRuntime().exec(new String[] {"dde-file-manager", prop.savePath});
										} else {
											Runtime.getRuntime().exec(new String[] {"nautilus", fullName});
										}
									} else {
										Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "", prop.savePath}); // "" is the title, so a quoted path is not taken as one
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if ((prop.format != scanParam.IMAGE_FORMAT_PDF && prop.format != scanParam.IMAGE_FORMAT_OFD)
									|| !prop.multipage || prop.splitblank) {
							}
							else {
								// A finished PDF or OFD without preview ends the run. After a
								// merge, the even-position entries of strFileAngleList are deleted
								// from savePath. Both flags are cleared and wsCtl's temp files
								// removed.
								if (gettingPdf) {
									String tmpPath = prop.savePath;
									if (tmpPath.lastIndexOf(File.separator) !=  (tmpPath.length()-1))
										tmpPath += File.separator;
									String[] tempList = strFileAngleList.split(",");
									for(int i = 0;i< tempList.length;i++) {
										if(i%2 == 0) {
											File tmpFile = new File(tmpPath + tempList[i]);
											if (tmpFile.exists()) {
												tmpFile.delete();
											}
									    }
									}
								}
							    gettingPdf = false;
							    gettingFiles = false;
								wsCtl.ClearTempFiles();
							}
						}
						// A received file resets the idle count, and the first file of a run is
						// followed by a three second pause.
						timeoutCnt = 0;
		  				if (fileCount <= 1) {
		  					try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		  				}
			  			idx++;
					}
					SwingUtilities.invokeLater(new Runnable() {
			             public void run() {
			     					closeMessage();
			             }
					});
				}
				// Wait between polls only while still collecting; a drain round after a stop goes
				// straight on.
				if (gettingFiles) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Once the scanner is idle, the count jumps to one below the limit, so polling
				// ends two rounds later. With limit 90 and the count at 5, it becomes 89, then 90,
				// then 91, which is over the limit and clears gettingFiles.
				if (!wsCtl.scanning && timeoutCnt < nMaxTimeoutCnt) {
					timeoutCnt = nMaxTimeoutCnt - 1;
				}
				if (timeoutCnt > nMaxTimeoutCnt)
					gettingFiles = false;
				// A flatbed run takes one page, so the first file ends the collection.
				if (prop.source == scanParam.SOURCE_FLATBED && fileCount > 0)
					gettingFiles = false;
				// Re-read so the loop condition sees files that arrived during this round.
				listFile = wsCtl.GetFileList(gettingPdf);
			}
			SwingUtilities.invokeLater(new Runnable() {
	             public void run() {
	            	 closeMessage();
	             }
			});
			timeoutCnt = 0;
			// Releases a doScan that is waiting to start the next run.
			synchronized(getFileToken) {
				getFileRunning = false;
				getFileToken.notify();
			}
			// A windowless run ends the process with status 1 once collection is done, posted to
			// the event thread.
			if (nonUImode) {
				SwingUtilities.invokeLater(new Runnable() {
		             public void run() {
		            	 System.exit(1);
		             }
				});
			}
			frmDocaction.setCursor(Cursor.getDefaultCursor());
			if (previewDlg.isShow() && !nonUImode) {
				SwingUtilities.invokeLater(new Runnable() {
		             public void run() {
		            	 previewDlg.scanDone();
		             }
				});
			}
		}
	}
	/**
	 * Old files are removed for image formats or single-page runs. The second StartScan argument
	 * is true exactly when the preview path applies. A non-empty return means failure: collection
	 * is stopped and the error is printed or shown.
	 */
	private void ScanRoutine() {
		prop.strModel = scanCap.strModel;
		
		boolean removeOldFiles = (prop.format != scanParam.IMAGE_FORMAT_PDF && prop.format != scanParam.IMAGE_FORMAT_OFD)
				|| !prop.multipage;
		String errStr = wsCtl.StartScan(prop, (fPreviewPdf && prop.multipage && !prop.splitblank), removeOldFiles);
		if(errStr.length() > 0) {
			gettingFiles = false;
			if (nonUImode) {
				System.out.println(errStr);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						closeMessage();
						ShowErrorMessage(parseErrString(errStr));
					}
				});
			}
	  	}
	}
	/**
	 * Runs ScanRoutine off the collection thread when fWaitScan is off.
	 */
	public class DoScanRunnable implements Runnable {
		public void run() {
			ScanRoutine();
		}
	}
	/**
	 * Any non-empty return is an error string for parseErrString. On success, the calibrating
	 * popup is closed and the frame enabled again.
	 */
	private void CalibrateRoutine() {
		prop.strModel = scanCap.strModel;
		String errStr = wsCtl.DoCalibrate(prop.strModel);
		if(errStr.length() > 0) {
			if (nonUImode) {
				System.out.println(errStr);
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						closeMessage();
						ShowErrorMessage(parseErrString(errStr));
					}
				});
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					closeMessage();
				}
			});
		}
	}

	/**
	 * Shows the calibrating popup and waits up to 1000 ms for it before calling the blocking
	 * calibration.
	 */
	public class DoCalibrateRunnable implements Runnable {
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
	             public void run() {
	            	 displayMessage(stringTable.strCalibrating);
	            	 synchronized(showMessageToken) {
	            		 showMessageToken.notify();
	            	 }
	             }
			});
			synchronized(showMessageToken) {
				try {
					showMessageToken.wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			CalibrateRoutine();
		}
	}

	/**
	 * OFD output goes to MergeOfd and every other format to MergePdf, both with the stored list. A
	 * failure clears both flags, so the collection loop stops once the list is empty.
	 */
	public class MergePdfRunnable implements Runnable {
		public void run() {
			prop.strModel = scanCap.strModel;
			String errStr;
			if (prop.format == scanParam.IMAGE_FORMAT_OFD) {
				errStr = wsCtl.MergeOfd(strFileAngleList, prop);
			} else {
				errStr = wsCtl.MergePdf(strFileAngleList, prop);
			}

			if(errStr.length() > 0) {
				gettingFiles = false;
				gettingPdf = false;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						closeMessage();
						ShowErrorMessage(parseErrString(errStr));
					}
				});
			}
		}
	}
	/**
	 * Windowless runs only print the text. Otherwise the frame is disabled and any earlier popup
	 * is disposed before a new buttonless one is centred on the frame. Worker threads post these
	 * calls through invokeLater.
	 */
	void displayMessage(String msg) {
		if (nonUImode) {
			System.out.println(msg);
			return;
		}
		if (frmDocaction.isEnabled()) {
			frmDocaction.setEnabled(false);
		}
		if (msgDialog != null) {
			msgDialog.dispose();
		}
		msgDialog = new JDialog(frmDocaction);
        JOptionPane optionPane = null;
		try {
			JLabel lblmsg = new JLabel(" " + msg);
            Font f = lblmsg.getFont();
            Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
        	lblmsg.setFont(ff);
			optionPane = new JOptionPane(lblmsg, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
		} catch (Exception e) {
			e.printStackTrace();			
	        optionPane = new JOptionPane(" " + msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
		}
		msgDialog.setContentPane(optionPane);

		msgDialog.setUndecorated(true);
        msgDialog.setModal(false);
        msgDialog.setContentPane(optionPane);
		msgDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		msgDialog.getRootPane().setBorder(BorderFactory.createRaisedBevelBorder());
		try {
            Font f = optionPane.getFont();
            Font ff = new Font(f.getFontName(), f.getStyle(), f.getSize() * SCREEN_SCALE / 100);
        	optionPane.setFont(ff);
		} catch (Exception e) {
			e.printStackTrace();
		}
        Rectangle rect = frmDocaction.getBounds();
        msgDialog.setBounds(rect.x + (rect.width - MESSAGE_WIDTH)/2,
        		rect.y + (rect.height - MESSAGE_HEIGHT)/2, MESSAGE_WIDTH, MESSAGE_HEIGHT);
        msgDialog.setVisible(true);
        msgDialog.setTitle("");
        msgDialog.setName("");
        msgDialog.revalidate();
	}
	/**
	 * Safe to call with no popup open. The frame is always re-enabled, which also undoes the
	 * disable from displayMessage.
	 */
	void closeMessage() {
		if (msgDialog != null) {
			if (msgDialog.isVisible())
				msgDialog.setVisible(false);
			msgDialog.dispose();
			msgDialog = null;
		}
		if (!frmDocaction.isEnabled()) {
			frmDocaction.setEnabled(true);
		}
	}
	/**
	 * Numeric codes with a known meaning become localized text, and SKIP (9) is treated like a
	 * not-found scanner. Other numbers come back as the trimmed number. Non-numeric text fails to
	 * parse and comes back trimmed.
	 */
	String parseErrString(String strErr) {
		String strRtn = strErr.trim();
		int nErr;
		try {
			nErr = Integer.parseInt(strRtn);
			if (nErr == scanParam.SCANAPI_RET_MULTIFEED_ENCOUNTED) {
				strRtn = stringTable.strErrorMultifeed;
			} else if (nErr == scanParam.SCANAPI_RET_PAPER_NOT_ON_DOCUMENT_TRAY) {
				strRtn = stringTable.strErrorNoPaper;
			} else if (nErr == scanParam.SCANAPI_RET_DRIVER_PAPER_JAM) {
				strRtn = stringTable.strErrorPaperJam;
			} else if (nErr == scanParam.SCANAPI_RET_ADF_COVER_OPENED) {
				strRtn = stringTable.strErrorCoverOpened;
			} else if (nErr == scanParam.SCANAPI_RET_SCANNER_NOT_FOUND || nErr == scanParam.SCANAPI_RET_SKIP) {
				strRtn = stringTable.strNotFound;
			} else if (nErr == scanParam.SCANAPI_RET_ADF_ERROR_FEEDING) {
				strRtn = stringTable.strErrorFeeding;
			} else if (nErr == scanParam.SCANAPI_RET_CHECK_SCANNED_PAGES_ERROR_MORE) {
				strRtn = stringTable.strErrorPageCountOver;
			} else if (nErr == scanParam.SCANAPI_RET_CHECK_SCANNED_PAGES_ERROR_LESS) {
				strRtn = stringTable.strErrorPageCountUnder;
			}
		} catch (Exception e)
		{
			// Parse failures are printed, so they also land in the log file.
			System.out.println(e.toString());
		}
		return strRtn;
	}
}
