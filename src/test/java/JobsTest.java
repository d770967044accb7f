/*
 * Each test drives the program as a user would, through the shared window from AppFixture, and
 * then checks the saved files, the requests the scan service recorded, the stored preferences and
 * the messages shown. Clicks on labels and buttons start scans; waitScan and settle hold the test
 * until background work and window updates have finished. Message boxes are answered with answer,
 * and calls that open one are queued with invokeLater so the test thread stays free. Start-up and
 * no-window behaviour are tested by running the program as a separate java process with its own
 * user home and an output file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

/** One test for each job of the program, driven as a user drives it. */
class JobsTest extends AppFixture {
	/**
	 * Matches four digits, then five two-digit groups, then three digits, all joined by hyphens:
	 * the date-time part of saved file names.
	 */
	static final String DATE_TIME = "\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}";

	static Process program(File home, File classes, String... args) throws Exception {
		// Runs the same Java runtime with user.home pointed at home, so the child gets its own
		// preference folder. The classpath uses the ':' separator and adds every jar in
		// target/lib. Extra arguments go to the program.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home, "-cp", classes + ":target/lib/*", "docAction"));
		cmd.addAll(Arrays.asList(args));
		home.mkdirs();
		// Standard error is merged into out.txt, which tests read with output. The folder is made
		// first so the redirect file can be created.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
	}

	static String output(File home) throws Exception {
		return new String(Files.readAllBytes(new File(home, "out.txt").toPath()));
	}

	static int pages(File file) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			// Uses the first ImageIO reader for the file; next() throws if none is found.
			// getNumImages(true) lets the reader scan the whole file to count frames, as
			// multi-page TIFFs need.
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			return reader.getNumImages(true);
		}
	}

	@Test
	void secondStartSaysAlreadyRunningAndExits() throws Exception {
		// Deleted first so the home from an earlier run cannot affect this start.
		File home = new File(TARGET, "home-start");
		delete(home);
		File classes = new File(TARGET, "class folder");
		// Copies the compiled classes into a folder with a space in its name, and the first
		// instance runs from there. cp -rT copies the contents of the source folder straight into
		// that folder.
		assertEquals(0, new ProcessBuilder("cp", "-rT", "target/classes", classes.getPath()).start().waitFor());
		Process first = program(home, classes);
		try {
			// Reading fails until the child has created out.txt; a failure counts as not started
			// yet.
			waitFor(() -> {
				try {
					return output(home).contains("docAction started");
				} catch (Exception e) {
					return false;
				}
			});
			assertTrue(new String(Files.readAllBytes(new File(home, "LinuxAction/perf.ini").toPath())).contains("oemCangTian"));
			File home2 = new File(TARGET, "home-start2");
			// Uses a different user home and the normal class folder, yet the test expects this
			// start to see the first instance, print its message and exit with 1 within 60 seconds
			// while the first one keeps running.
			Process second = program(home2, new File("target/classes"));
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, second.exitValue());
			assertTrue(output(home2).contains("docAction already running"));
			assertTrue(first.isAlive());
		} finally {
			// Kills the first JVM even if an assertion failed, so it does not outlive the test.
			first.destroyForcibly();
		}
	}

	@Test
	void deviceListShowsFriendlyNamesAndRefreshWithoutServiceSaysNotFound() throws Exception {
		assertEquals(2, app.comboDevice.getItemCount());
		assertEquals("Stand-in ADF Scanner", app.comboDevice.getItemAt(0));
		assertEquals("Stand-in Flatbed Scanner", app.comboDevice.getItemAt(1));
		service.stop();
		try {
			// Queued rather than waited for, because the refresh opens a modal "Device not found"
			// box that answer has to close.
			SwingUtilities.invokeLater(() -> app.btnRefresh.doClick());
			assertEquals("Device not found", answer(JOptionPane.OK_OPTION));
			assertEquals(0, app.comboDevice.getItemCount());
		} finally {
			// Restarted in finally so later tests have a service even if this one fails. The
			// refresh after it brings the two devices back.
			service = new ScanService(2);
		}
		onEdt(() -> app.btnRefresh.doClick());
		assertEquals(2, app.comboDevice.getItemCount());
	}

	@Test
	void choosingAnotherDeviceReloadsItsCapabilitiesAndProfiles() throws Exception {
		selectDevice(1);
		newProp();
		// Stores "Photos" under the flatbed model, with settings cloned from that model's
		// defaults.
		onEdt(() -> app.storeProfile("Photos", true));
		selectDevice(0);
		// Choosing device 0 reloads the capabilities and the default property source for the ADF
		// model. The profile panel shows only that model's profiles, so "Photos" disappears until
		// device 1 is chosen again.
		assertEquals("StandInADF", docAction.scanCap.strModel);
		assertEquals(scanParam.SOURCE_ADF, docAction.prop.source);
		assertNull(profileIcon("Photos"));
		selectDevice(1);
		assertEquals("StandInFlatbed", docAction.scanCap.strModel);
		assertEquals(scanParam.SOURCE_FLATBED, docAction.prop.source);
		assertEquals(1200, docAction.scanCap.maxDPI[scanParam.SOURCE_FLATBED]);
		assertNotNull(profileIcon("Photos"));
	}

	@Test
	void quickScanOnSingleClickSettingSavesDateTimeNamedJpgsAndLaunchesFileBrowser() throws Exception {
		File bin = new File(TARGET, "bin");
		bin.mkdirs();
		File browserLog = new File(bin, "nautilus.log");
		browserLog.delete();
		File nautilus = new File(bin, "nautilus");
		// A script that appends its arguments to nautilus.log next to itself; the test expects it
		// to receive the save folder once the file browser option is on.
		Files.write(nautilus.toPath(), "#!/bin/sh\necho \"$@\" >> \"$(dirname \"$0\")/nautilus.log\"\n".getBytes());
		nautilus.setExecutable(true);
		docAction.prefCfg.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_LAUNCH_FILE_BROWSER, 1);
		File dir = saveFolder("quick");
		// With single-click scan off, one click must not start collecting files; the same click
		// after the flag is turned on does.
		click(app.lblQuickScan, MouseEvent.BUTTON1, 1);
		assertFalse(app.gettingFiles);
		app.fSingleClickScan = true;
		click(app.lblQuickScan, MouseEvent.BUTTON1, 1);
		assertTrue(app.gettingFiles);
		waitScan();
		List<String> saved = files(dir);
		// Four files: the request shows ADF-Duplex, and the service is set to two sheets.
		assertEquals(4, saved.size(), saved.toString());
		for (String name : saved)
			assertTrue(name.matches("color" + DATE_TIME + "\\.jpg"), name);
		assertTrue(request("SetParams").contains("&source=ADF-Duplex&resolution=200&mode=Color&imagefmt=jpg&quality=75&"));
		waitFor(() -> browserLog.exists());
		assertTrue(new String(Files.readAllBytes(browserLog.toPath())).contains(dir.getPath()));
	}

	@Test
	void quickScanDialogStoresItsChoicesAndRefusesAnUnwritableFolder() throws Exception {
		File dir = saveFolder("qsdlg");
		// Written as an empty regular file, so a path below it can never be a writable folder.
		File notFolder = new File(TARGET, "not-a-folder");
		Files.write(notFolder.toPath(), new byte[0]);
		quickScan q = app.qsDlg;
		click(app.lblQuickScan, MouseEvent.BUTTON3, 1);
		waitFor(() -> q.isShow());
		onEdt(() -> {
			q.comboSource.setSelectedIndex(0);
			q.comboResolution.setSelectedItem("150");
			q.comboColorMode.setSelectedIndex(1);
			q.comboPaperSize.setSelectedIndex(3);
			q.txtPath.setText(new File(notFolder, "sub").getPath());
		});
		// Queued so the "not writable" box can be answered. The test then expects the dialog to
		// stay open for a new path.
		SwingUtilities.invokeLater(() -> q.btnScan.doClick());
		assertEquals("The folder is not writable", answer(JOptionPane.OK_OPTION));
		assertTrue(q.isShow());
		onEdt(() -> q.txtPath.setText(dir.getPath()));
		onEdt(() -> q.btnScan.doClick());
		waitScan();
		// Front side only with two sheets gives two files. After the scan, each choice made in the
		// dialog must be stored as a preference.
		assertEquals(2, files(dir).size());
		assertTrue(request("SetParams").contains("source=ADF-Front&resolution=150&mode=Gray&paper-size=A5&"));
		assertEquals(150, docAction.prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_RESOLUTION, 0));
		assertEquals(scanParam.COLOR_MODE_GRAY, docAction.prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_COLOR_MODE, 0));
		assertEquals(scanParam.SCAN_MODE_FRONT, docAction.prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_DUPLEX, 0));
		assertEquals("A5", docAction.prefCfg.getPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_PAPER_SIZE, ""));
		assertEquals(dir.getPath(), docAction.prefCfg.getPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_SAVE_PATH, ""));
	}

	@Test
	void addAsShortcutStoresANamedProfileAndAsksBeforeOverwriting() throws Exception {
		settingDialog s = app.settingDlg;
		click(app.lblSettings, MouseEvent.BUTTON1, 1);
		waitFor(() -> s.isShow());
		assertFalse(s.btnDelete.isVisible());
		assertFalse(s.btnSave.isEnabled());
		// This name is 33 characters long. The test expects the field to end up empty, so the
		// whole insert is refused rather than cut short.
		typeName(s, "A name longer than thirty letters");
		assertEquals("", s.txtProfileName.getText());
		typeName(s, "Letters");
		assertTrue(s.btnSave.isEnabled());
		onEdt(() -> s.comboFormat.setSelectedIndex(scanParam.IMAGE_FORMAT_PDF));
		onEdt(() -> s.btnSave.doClick());
		assertFalse(s.isShow());
		// Saving stores the profile under the current model with format value "1" for PDF, and its
		// icon uses the PDF image.
		assertTrue(docAction.prefCfg.isProfileExist("StandInADF", "Letters"));
		assertEquals("1", profileValue("Letters", prefIni.KEY_FORMAT));
		assertTrue(((ImageIcon) profileIcon("Letters").getIcon()).getDescription().endsWith("res/ic_pdf_64x64_normal.png"));

		click(app.lblSettings, MouseEvent.BUTTON1, 1);
		waitFor(() -> s.isShow());
		typeName(s, "Letters");
		onEdt(() -> s.comboFormat.setSelectedIndex(scanParam.IMAGE_FORMAT_PNG));
		// Saving a name that already exists asks first. NO keeps the dialog open and leaves the
		// stored format at "1"; YES replaces it with "5" for PNG.
		SwingUtilities.invokeLater(() -> s.btnSave.doClick());
		assertEquals("Overwrite existed profile?", answer(JOptionPane.NO_OPTION));
		assertTrue(s.isShow());
		assertEquals("1", profileValue("Letters", prefIni.KEY_FORMAT));
		SwingUtilities.invokeLater(() -> s.btnSave.doClick());
		answer(JOptionPane.YES_OPTION);
		waitFor(() -> !s.isShow());
		assertEquals("5", profileValue("Letters", prefIni.KEY_FORMAT));
		assertTrue(((ImageIcon) profileIcon("Letters").getIcon()).getDescription().endsWith("res/ic_png_64x64_normal.png"));
		// After the overwrite, the name appears only once in the model's profile list.
		assertEquals(1, Collections.frequency(Arrays.asList(docAction.prefCfg.getProfileList("StandInADF")), "Letters"));
	}

	@Test
	void profileScanNamesFilesByPrefixIndexWrapsAndStoresTheIndex() throws Exception {
		File dir = saveFolder("profile");
		service.sheets = 1;
		scanParam.property p = newProp();
		p.savePath = dir.getPath();
		p.multiOutputGray = true;
		p.multiOutputBW = true;
		p.nameRule = scanParam.NAME_RULE_PREFIX_INDEX;
		p.nameStr = "DOC";
		// One digit starting at 8 with overwriting off. The worked result: the first page gets
		// color 8, gray 9, black-and-white 1, and the second page gets color 2, gray 3,
		// black-and-white 4, so the index wraps from 9 to 1.
		p.nameDigit = 1;
		p.nameIndex = 8;
		p.overWrite = false;
		onEdt(() -> app.storeProfile("Indexed", true));
		dir.mkdirs();
		// colorDOC-8.jpg already exists with three bytes, so the new color page 8 is saved as
		// colorDOC-8_1.jpg and the old file keeps its length of 3.
		Files.write(new File(dir, "colorDOC-8.jpg").toPath(), "old".getBytes());
		click(profileIcon("Indexed"), MouseEvent.BUTTON1, 2);
		waitScan();
		assertTrue(request("SetParams").contains("&output=7&"));
		assertEquals(Arrays.asList("bwDOC-1.jpg", "bwDOC-4.jpg", "colorDOC-2.jpg", "colorDOC-8.jpg", "colorDOC-8_1.jpg",
				"grayDOC-3.jpg", "grayDOC-9.jpg"), files(dir));
		assertEquals(3, new File(dir, "colorDOC-8.jpg").length());
		// After the six new files, the next index, 5, is written back to the profile.
		assertEquals("5", profileValue("Indexed", prefIni.KEY_NAME_INDEX));
	}

	@Test
	void editingAProfileRenamesScansAndDeletesIt() throws Exception {
		File dir = saveFolder("edit");
		scanParam.property p = newProp();
		p.savePath = dir.getPath();
		p.format = scanParam.IMAGE_FORMAT_TIF;
		p.multipage = true;
		onEdt(() -> app.storeProfile("Draft", true));
		settingDialog s = app.settingDlg;
		// A right click on a profile icon opens its settings filled in and with Delete shown.
		// Saving under a new name removes the old profile and its icon.
		click(profileIcon("Draft"), MouseEvent.BUTTON3, 1);
		waitFor(() -> s.isShow());
		assertEquals("Draft", s.txtProfileName.getText());
		assertTrue(s.btnDelete.isVisible());
		typeName(s, "Final");
		onEdt(() -> s.btnSave.doClick());
		assertFalse(docAction.prefCfg.isProfileExist("StandInADF", "Draft"));
		assertTrue(docAction.prefCfg.isProfileExist("StandInADF", "Final"));
		assertNull(profileIcon("Draft"));

		click(profileIcon("Final"), MouseEvent.BUTTON3, 1);
		waitFor(() -> s.isShow());
		onEdt(() -> {
			s.comboFormat.setSelectedIndex(scanParam.IMAGE_FORMAT_PNG);
			s.btnCancel.doClick();
		});
		// Cancel throws away the format change, so the stored value stays "4" for TIF.
		assertEquals("4", profileValue("Final", prefIni.KEY_FORMAT));

		click(profileIcon("Final"), MouseEvent.BUTTON3, 1);
		waitFor(() -> s.isShow());
		onEdt(() -> {
			s.comboNamingRule.setSelectedIndex(scanParam.NAME_RULE_PREFIX_DATETIME);
			s.txtPreSufFix.setText("TAX");
			// Ok scans with the edited rule and prefix and also stores the rule ("1"). With
			// multipage TIF, the four pages land in one TAX- named file.
			s.btnOk.doClick();
		});
		waitScan();
		List<String> saved = files(dir);
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).matches("TAX-" + DATE_TIME + "\\.tif"), saved.get(0));
		assertEquals(4, pages(new File(dir, saved.get(0))));
		assertEquals("1", profileValue("Final", prefIni.KEY_NAME_RULE));

		click(profileIcon("Final"), MouseEvent.BUTTON3, 1);
		waitFor(() -> s.isShow());
		// Queued because Delete asks for confirmation in a modal box.
		SwingUtilities.invokeLater(() -> s.btnDelete.doClick());
		assertEquals("Are you sure to delete this profile?", answer(JOptionPane.YES_OPTION));
		waitFor(() -> !s.isShow());
		assertFalse(docAction.prefCfg.isProfileExist("StandInADF", "Final"));
		assertNull(profileIcon("Final"));
	}

	@Test
	void scanFromNewSettingsUsesThemWithoutStoringAProfile() throws Exception {
		File dir = saveFolder("new");
		int profiles = docAction.prefCfg.getProfileList("StandInADF").length;
		settingDialog s = app.settingDlg;
		click(app.lblSettings, MouseEvent.BUTTON1, 1);
		waitFor(() -> s.isShow());
		onEdt(() -> {
			s.comboFormat.setSelectedIndex(scanParam.IMAGE_FORMAT_BMP);
			s.comboSource.setSelectedIndex(0);
			s.comboNamingRule.setSelectedIndex(scanParam.NAME_RULE_DATETIME_SUFFIX);
			s.txtPreSufFix.setText("scan");
			s.txtSaveTo.setText(dir.getPath());
			// Ok scans with these settings without saving a profile; the profile count read before
			// must not change.
			s.btnOk.doClick();
		});
		waitScan();
		List<String> saved = files(dir);
		assertEquals(2, saved.size());
		for (String name : saved)
			assertTrue(name.matches("color" + DATE_TIME + "-scan\\.bmp"), name);
		assertEquals(profiles, docAction.prefCfg.getProfileList("StandInADF").length);
	}

	static void closeGlobalSettings() throws Exception {
		JDialog d = field(app.globalSettingDlg, "frmGlobalSetting");
		// The dialog stores its values in its closing handler, so a WINDOW_CLOSING event is sent
		// instead of just hiding it.
		onEdt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
	}

	@Test
	void globalSettingsStoreTheirValuesWhenClosed() throws Exception {
		globalSetting g = app.globalSettingDlg;
		onEdt(() -> app.btnGlobalSetting.doClick());
		assertTrue(g.isShow());
		onEdt(() -> {
			g.chkboxLaunchFileBrowser.setSelected(false);
			g.chkboxPowerSaving.setSelected(true);
			// With the box ticked, the slider value 12 is what gets stored; turning off the file
			// browser option stores 0.
			g.sliderPowerSaving.setValue(12);
		});
		closeGlobalSettings();
		assertFalse(g.isShow());
		assertEquals(0, docAction.prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_LAUNCH_FILE_BROWSER, 1));
		assertEquals(12, docAction.prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_POWERSAVING, 0));

		selectDevice(1);
		onEdt(() -> app.btnGlobalSetting.doClick());
		// The test expects power saving to be disabled for the flatbed device and stored as 0 when
		// the dialog closes, replacing the earlier 12.
		assertFalse(g.chkboxPowerSaving.isEnabled());
		closeGlobalSettings();
		assertEquals(0, docAction.prefCfg.getPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_POWERSAVING, 5));
	}

	void calibrate(String device) throws Exception {
		// Waits for the newest calibration request to name the device, then for scanning to stop,
		// then clears the list so the next step only sees its own requests.
		waitFor(() -> ("DoCalibrate?device_name=" + device).equals(request("DoCalibrate")));
		waitFor(() -> !app.wsCtl.scanning);
		service.requests.clear();
	}

	@Test
	void calibrationAsksForTheSheetOnlyOnTheAdfAndShowsErrors() throws Exception {
		service.requests.clear();
		selectDevice(1);
		onEdt(() -> app.doCalibration());
		// The flatbed starts calibration without any message box.
		assertNull(modalPane());
		calibrate("StandInFlatbed");

		selectDevice(0);
		SwingUtilities.invokeLater(() -> app.doCalibration());
		assertEquals("Put calibration paper on tray", answer(JOptionPane.OK_OPTION));
		calibrate("StandInADF");

		service.sheets = 0;
		SwingUtilities.invokeLater(() -> app.doCalibration());
		// With no sheets, the tray prompt comes first and a "No Paper" box follows it.
		answer(JOptionPane.OK_OPTION);
		assertEquals("No Paper", answer(JOptionPane.OK_OPTION));
		calibrate("StandInADF");

		// While a scan is marked as running, calibration only shows "Scanning" and sends no
		// request; the flag is reset in finally either way.
		app.wsCtl.scanning = true;
		try {
			SwingUtilities.invokeLater(() -> app.doCalibration());
			assertEquals("Scanning", answer(JOptionPane.OK_OPTION));
		} finally {
			app.wsCtl.scanning = false;
		}
		assertNull(request("DoCalibrate"));
	}

	@Test
	void clearCacheAsksTheServiceToFreeItsMemory() throws Exception {
		service.requests.clear();
		onEdt(() -> app.btnGlobalSetting.doClick());
		onEdt(() -> app.globalSettingDlg.btnClearCache.doClick());
		// The list is cleared first, so exactly one MemClean request is expected.
		assertEquals(Arrays.asList("MemClean"), service.requests);
		closeGlobalSettings();
	}

	@Test
	void showLogShowsTheRequestsAndRepliesOfAScan() throws Exception {
		saveFolder("log");
		service.sheets = 1;
		click(app.lblQuickScan, MouseEvent.BUTTON1, 2);
		waitScan();
		onEdt(() -> app.btnGlobalSetting.doClick());
		// Queued because the log opens in a modal box that answer closes afterwards.
		SwingUtilities.invokeLater(() -> app.globalSettingDlg.btnShowLog.doClick());
		waitFor(() -> modalPane() != null);
		JTextArea log = find(modalPane(), JTextArea.class);
		assertFalse(log.isEditable());
		// The log has to contain the SetParams request line and a reply with status 2 and a /tmp/
		// path.
		assertTrue(log.getText().contains("websocket open: " + request("SetParams")));
		assertTrue(log.getText().contains("websocket message: status:2,/tmp/"));
		answer(JOptionPane.OK_OPTION);
		closeGlobalSettings();
	}

	/** Waits until the preview has no reload pending and has handled every window event it caused. */
	static void settle(previewDialog pv) throws Exception {
		// Robot.waitForIdle waits until the event queue has been fully processed.
		Robot robot = new Robot();
		BooleanSupplier idle = () -> {
			// The pending reload is read from the private scheduledFuture field; null or finished
			// counts as idle.
			Future<?> reload = field(pv, "scheduledFuture");
			return reload == null || reload.isDone();
		};
		// Repeats because handling queued events can schedule a new reload after the first check
		// passed.
		do {
			waitFor(idle);
			robot.waitForIdle();
		} while (!idle.getAsBoolean());
	}

	/** Clicks a preview button once the preview has settled. */
	static void press(JButton button) throws Exception {
		settle(app.previewDlg);
		onEdt(() -> button.doClick());
	}

	static void clickPage(String path) throws Exception {
		settle(app.previewDlg);
		String name = new File(path).getName();
		JLabel[] lbl = new JLabel[1];
		waitFor(() -> {
			// Assumes every child of panelPreview is a JLabel. Polls until a page label with the
			// file's name appears; if several match, the last one wins.
			for (Component c : app.previewDlg.panelPreview.getComponents())
				if (name.equals(((JLabel) c).getText()))
					lbl[0] = (JLabel) c;
			return lbl[0] != null;
		});
		click(lbl[0], MouseEvent.BUTTON1, 1);
	}

	static void pageShown(String page) throws Exception {
		settle(app.previewDlg);
		assertEquals(page, app.previewDlg.lblPage.getText());
	}

	File scanToPreview(String name) throws Exception {
		File dir = saveFolder(name);
		scanParam.property p = newProp();
		p.savePath = dir.getPath();
		p.format = scanParam.IMAGE_FORMAT_PDF;
		p.multipage = true;
		onEdt(() -> app.storeProfile(name, true));
		click(profileIcon(name), MouseEvent.BUTTON1, 2);
		waitScan();
		// Multi-page PDF with preview on (startApp sets fPreviewPdf) opens the preview. Its Save
		// button being enabled marks the preview as ready; the four page files are still kept
		// separately at that point.
		waitFor(() -> app.previewDlg.isShow() && app.previewDlg.btnSave.isEnabled());
		assertEquals(4, previewDialog.listFiles.size());
		assertEquals(4, files(dir).size());
		return dir;
	}

	@Test
	void previewTurnsMovesDeletesAndMergesThePagesIntoOnePdf() throws Exception {
		File dir = scanToPreview("Merged");
		previewDialog pv = app.previewDlg;
		List<String> p = new ArrayList<String>(previewDialog.listFiles);
		// Four pages show as "2/2" in this preview; the first, next, previous and last buttons
		// move between "1/2" and "2/2".
		pageShown("2/2");
		press(pv.btnFirstPage);
		pageShown("1/2");
		press(pv.btnNextPage);
		pageShown("2/2");
		press(pv.btnPrevPage);
		pageShown("1/2");
		press(pv.btnLastPage);
		pageShown("2/2");
		// Edits, traced: page 2 is turned right (90) and moved forward, page 3 is turned left
		// (270), page 1 is deleted, and page 0 is moved back. That leaves the order 2, 0, 3.
		clickPage(p.get(2));
		press(pv.btnTurnRight);
		press(pv.btnOrderForward);
		press(pv.btnNextPage);
		clickPage(p.get(3));
		press(pv.btnTurnLeft);
		clickPage(p.get(1));
		press(pv.btnDelete);
		press(pv.btnFirstPage);
		clickPage(p.get(0));
		press(pv.btnOrderBackward);
		// iconWidth is static, and the zoom buttons must change it in the expected direction.
		int width = previewDialog.iconWidth;
		press(pv.btnZoomIn);
		assertTrue(previewDialog.iconWidth > width);
		width = previewDialog.iconWidth;
		press(pv.btnZoomOut);
		assertTrue(previewDialog.iconWidth < width);

		press(pv.btnSave);
		waitScan();
		// The merge request lists each remaining file with its angle in the new order: 2 at 90, 0
		// at 0, 3 at 270.
		String name = new File(p.get(2)).getName() + ",90," + new File(p.get(0)).getName() + ",0,"
				+ new File(p.get(3)).getName() + ",270";
		assertEquals("MergePdf?file_angle_list=" + name, request("MergePdf"));
		List<String> saved = files(dir);
		assertEquals(1, saved.size(), saved.toString());
		assertTrue(saved.get(0).matches(DATE_TIME + "\\.pdf"), saved.get(0));
		try (PDDocument pdf = Loader.loadPDF(new File(dir, saved.get(0)))) {
			assertEquals(3, pdf.getNumberOfPages());
			PDRectangle turned = pdf.getPage(0).getMediaBox();
			PDRectangle upright = pdf.getPage(1).getMediaBox();
			// The page turned by 90 is wider than it is tall, while the unturned page stays taller
			// than it is wide.
			assertTrue(turned.getWidth() > turned.getHeight());
			assertTrue(upright.getWidth() < upright.getHeight());
		}
	}

	@Test
	void closingThePreviewDiscardsItsPages() throws Exception {
		File dir = scanToPreview("Discarded");
		File grayAlpha = new File(dir, "grayalpha.png");
		// A gray image with an alpha channel, 60 by 80 pixels, added as a fifth page.
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		ImageIO.write(new BufferedImage(cm, cm.createCompatibleWritableRaster(60, 80), false, null), "png", grayAlpha);
		onEdt(() -> app.previewDlg.addFile(grayAlpha.getPath()));
		clickPage(grayAlpha.getPath());
		JFrame f = field(app.previewDlg, "frmPreview");
		onEdt(() -> { // closed while the page turn's reload is still pending: it stays closed
			app.previewDlg.btnFirstPage.doClick();
			f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		});
		// settle lets the pending reload run, after which the window must still be hidden. All
		// five files in the folder are removed, and the static page list is empty.
		settle(app.previewDlg);
		assertFalse(app.previewDlg.isShow());
		assertEquals(0, files(dir).size());
		assertEquals(0, previewDialog.listFiles.size());
	}

	@Test
	void withoutPreviewAMultiPagePdfIsSavedAsOneDocument() throws Exception {
		File dir = saveFolder("nopreview");
		// With preview off and the pdf quick-scan type, the four pages are saved directly as one
		// PDF.
		app.fPreviewPdf = false;
		app.szQuickscanType = "pdf";
		click(app.lblQuickScan, MouseEvent.BUTTON1, 2);
		waitScan();
		assertTrue(request("SetParams").contains("&imagefmt=pdf&multi-page=true&"));
		List<String> saved = files(dir);
		assertEquals(1, saved.size(), saved.toString());
		assertTrue(saved.get(0).matches(DATE_TIME + "\\.pdf"), saved.get(0));
		try (PDDocument pdf = Loader.loadPDF(new File(dir, saved.get(0)))) {
			assertEquals(4, pdf.getNumberOfPages());
		}
	}

	@Test
	void noWindowModeScansWithTheProfileAndExits() throws Exception {
		File home = new File(TARGET, "home-nowindow");
		delete(home);
		File dir = new File(home, "docs");
		File profiles = new File(home, "LinuxAction/profile/StandInADF");
		profiles.mkdirs();
		// Gives the child's home a profile list and a Docs profile (format value 4, multipage on)
		// for the ADF model before it starts.
		Files.write(new File(profiles.getParentFile(), "list.ini").toPath(),
				"[StandInADF]\ncount = 1\nname_0 = Docs\n".getBytes());
		Files.write(new File(profiles, "Docs.ini").toPath(),
				("[DEFAULT]\nimage_format = 4\nmultipage = 1\nsave_path = " + dir + "\n").getBytes());
		// The profile name as argument runs the program without a window; the test expects it to
		// scan, write one four-page TIF and exit within 90 seconds. The child's output is used as
		// the failure message.
		Process p = program(home, new File("target/classes"), "Docs");
		assertTrue(p.waitFor(90, TimeUnit.SECONDS), output(home));
		List<String> saved = files(dir);
		assertEquals(1, saved.size(), output(home));
		assertTrue(saved.get(0).matches(DATE_TIME + "\\.tif"), saved.get(0));
		assertEquals(4, pages(new File(dir, saved.get(0))));
	}

	@Test
	void noWindowModeWithoutDeviceOpensTheNormalWindow() throws Exception {
		// With the service stopped, no device is found, so the program clears nonUImode and shows
		// its normal window. finally resets the flag and starts a new service.
		service.stop();
		docAction.nonUImode = true;
		docAction.szNonUIprofile = "Docs";
		try {
			docAction d = onEdt(() -> new docAction());
			assertTrue(frame(d).isVisible());
			assertFalse(docAction.nonUImode);
			onEdt(() -> frame(d).dispose());
		} finally {
			docAction.nonUImode = false;
			service = new ScanService(2);
		}
	}

	@Test
	void scanErrorsAreShownAsMessages() throws Exception {
		saveFolder("error");
		service.sheets = 0;
		click(app.lblQuickScan, MouseEvent.BUTTON1, 2);
		// With no sheets, a quick scan shows "No Paper". Two sheets against a page-count check of
		// 3 shows the page-count-under message.
		assertEquals("No Paper", answer(JOptionPane.OK_OPTION));
		waitScan();
		service.sheets = 2;
		scanParam.property p = newProp();
		p.pagecountcheck = 3;
		onEdt(() -> app.storeProfile("Counted", true));
		click(profileIcon("Counted"), MouseEvent.BUTTON1, 2);
		assertEquals(docAction.stringTable.strErrorPageCountUnder, answer(JOptionPane.OK_OPTION));
		waitScan();
		// With the service stopped, the message box has to contain "Connection refused"; the
		// service is restarted in finally.
		service.stop();
		try {
			click(app.lblQuickScan, MouseEvent.BUTTON1, 2);
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Connection refused"));
			waitScan();
		} finally {
			service = new ScanService(2);
		}
	}

	@Test
	void windowTextsComeFromTheBundleWithEnglishWhenNoneFits() throws Exception {
		// A German locale gets the English text, so there is no German bundle for this key.
		assertEquals("Add as shortcut", new StringTable("de", "DE").strAdd);
		assertEquals(java.util.ResourceBundle.getBundle("res/MessagesBundle").getString("strQuickScan"),
				app.lblQuickScan.getText());
		assertEquals("Add as shortcut", app.lblSettings.getText());
	}

	@Test
	void windowPlacesAreStoredAndReadBackAtTheNextStart() throws Exception {
		JFrame f = frame(app);
		docAction.prop.scanDPI = 300;
		onEdt(() -> {
			f.setLocation(140, 90);
			// The listeners are called directly, so the main window's closing code stores its
			// place and the current scan DPI without the window being closed.
			for (WindowListener l : f.getWindowListeners())
				l.windowClosing(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		});
		// Set to 300 before the preview opens and to 1 after it closes, so reading 300 back at the
		// next start proves the stored value was used.
		previewDialog.iconWidth = 300;
		onEdt(() -> app.previewDlg.show(-2, 5, app));
		JFrame pf = field(app.previewDlg, "frmPreview");
		Rectangle bounds = new Rectangle(50, 60, 900, 700);
		// settle before and after setBounds so window events from opening and resizing are handled
		// and the new bounds are stored when the window closes.
		settle(app.previewDlg);
		onEdt(() -> pf.setBounds(bounds));
		settle(app.previewDlg);
		assertEquals(bounds, pf.getBounds());
		onEdt(() -> pf.dispatchEvent(new WindowEvent(pf, WindowEvent.WINDOW_CLOSING)));
		previewDialog.iconWidth = 1;
		// A second docAction reads the stored values: the main window location, the DPI, the icon
		// width and the preview bounds. Its windows are disposed in finally.
		docAction next = onEdt(() -> new docAction());
		try {
			assertEquals(new Point(140, 90), frame(next).getLocation());
			assertEquals(300, docAction.prop.scanDPI);
			assertEquals(300, previewDialog.iconWidth);
			onEdt(() -> next.previewDlg.show(0, 0, next));
			settle(next.previewDlg);
			assertEquals(bounds, ((JFrame) field(next.previewDlg, "frmPreview")).getBounds());
		} finally {
			onEdt(() -> {
				((JFrame) field(next.previewDlg, "frmPreview")).dispose();
				frame(next).dispose();
			});
		}
	}

	@Test
	void flatbedScansOneBatchAndOffersNoBlankPageOptions() throws Exception {
		selectDevice(1);
		File dir = saveFolder("flatbed");
		scanParam.property p = newProp();
		p.savePath = dir.getPath();
		p.format = scanParam.IMAGE_FORMAT_OFD;
		p.multipage = false;
		onEdt(() -> app.storeProfile("Flat", true));
		click(profileIcon("Flat"), MouseEvent.BUTTON1, 2);
		waitScan();
		// The flatbed source is sent, and OFD without multipage gives one color file from the
		// flatbed's single batch.
		assertTrue(request("SetParams").contains("source=Flatbed&"));
		List<String> saved = files(dir);
		assertEquals(1, saved.size(), saved.toString());
		assertTrue(saved.get(0).matches("color" + DATE_TIME + "\\.ofd"), saved.get(0));

		settingDialog s = app.settingDlg;
		click(profileIcon("Flat"), MouseEvent.BUTTON3, 1);
		waitFor(() -> s.isShow());
		// The test expects both blank-page options to be disabled for the flatbed, even after PDF
		// and multipage are chosen; the dialog is then cancelled.
		assertFalse(s.chkboxRemoveBlank.isEnabled());
		onEdt(() -> {
			s.comboFormat.setSelectedIndex(scanParam.IMAGE_FORMAT_PDF);
			if (!s.chkboxMultipage.isSelected())
				s.chkboxMultipage.doClick();
		});
		assertFalse(s.chkboxSplitBlank.isEnabled());
		onEdt(() -> s.btnCancel.doClick());
	}
}
