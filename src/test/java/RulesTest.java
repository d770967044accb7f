import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: the scan command, reply parsing, capabilities, profiles, messages, settings. */
class RulesTest extends AppFixture {
	/**
	 * The reply server reads this when a connection opens, on its own thread, so a test sets it
	 * before the call it shapes; volatile makes the new list visible there.
	 */
	static volatile List<String> replies = Collections.emptyList();
	static WebSocketServer replyServer;

	/** A wsControl whose requests get the lines of replies, to try its parsing. */
	static wsControl replying() throws Exception {
		// The server is started once and kept for the whole run; later calls only make a new
		// wsControl.
		if (replyServer == null) {
			CountDownLatch up = new CountDownLatch(1);
			replyServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 17790)) {
				public void onOpen(WebSocket conn, ClientHandshake handshake) {
					// Every connection gets all lines in order and is then closed, whatever it
					// asked, so each request sees one complete answer.
					for (String line : replies)
						conn.send(line);
					conn.close();
				}
				public void onStart() {
					up.countDown();
				}
				public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				}
				public void onMessage(WebSocket conn, String message) {
				}
				public void onError(WebSocket conn, Exception ex) {
				}
			};
			replyServer.start();
			// Blocks until onStart has fired, so no request is made before the port listens.
			up.await();
		}
		wsControl w = new wsControl();
		w.strPortMain = "17790";
		return w;
	}

	/** The SetParams request that StartScan sends for p; the empty feeder ends it at once. */
	static String setParams(scanParam.property p, boolean preview) {
		// With no sheets, ScanService.feedError answers StandInADF with error:5 before making any
		// page, which is the "5" expected next; only the query matters here.
		service.sheets = 0;
		p.strModel = "StandInADF";
		assertEquals("5", app.wsCtl.StartScan(p, preview, false));
		return request("SetParams");
	}

	@Test
	void scanCommandNamesSourceSideAndColourMode() throws Exception {
		scanParam.property p = newProp();
		p.scanMode = scanParam.SCAN_MODE_REAR;
		p.colorMode = scanParam.COLOR_MODE_GRAY;
		String cmd = setParams(p, false);
		// The ADF source with the rear side becomes ADF-Back and gray becomes Gray; resolution 200
		// comes from the property newProp gives.
		assertTrue(cmd.startsWith("SetParams?device_name=StandInADF&source=ADF-Back&resolution=200&mode=Gray&"), cmd);
		assertTrue(cmd.contains("&feeder-mode=continuous&"));
		p.source = scanParam.SOURCE_SHEETFED;
		p.scanMode = scanParam.SCAN_MODE_DUPLEX;
		p.colorMode = scanParam.COLOR_MODE_BW;
		assertTrue(setParams(p, false).contains("&source=Sheetfed-Duplex&resolution=200&mode=Lineart&"));
		p.source = scanParam.SOURCE_FLATBED;
		p.colorMode = scanParam.COLOR_MODE_AUTO;
		cmd = setParams(p, false);
		assertTrue(cmd.contains("&source=Flatbed&resolution=200&mode=Color&"), cmd);
		// Flatbed drops feeder-mode, and auto colour is sent as plain Color.
		assertFalse(cmd.contains("feeder-mode"));
	}

	@Test
	void scanCommandFormatFollowsMultiPagePreviewAndSplit() throws Exception {
		scanParam.property p = newProp();
		p.format = scanParam.IMAGE_FORMAT_PDF;
		p.multipage = true;
		// A preview of a multi-page PDF is asked for as one jpg with no multi-page flag.
		assertTrue(setParams(p, true).contains("&imagefmt=jpg&quality=75&"));
		assertTrue(setParams(p, false).contains("&imagefmt=pdf&multi-page=true&quality=75&"));
		p.format = scanParam.IMAGE_FORMAT_TIF;
		String cmd = setParams(p, true);
		// TIF keeps multi-page even in preview, and no output parameter is sent.
		assertTrue(cmd.contains("&imagefmt=tif&multi-page=true&quality=75&"), cmd);
		assertFalse(cmd.contains("&output="));
		p.format = scanParam.IMAGE_FORMAT_PNG;
		// PNG carries no quality, so swcrop follows imagefmt directly.
		assertTrue(setParams(p, false).contains("&imagefmt=png&swcrop="));
		p.format = scanParam.IMAGE_FORMAT_OFD;
		p.multipage = false;
		p.splitblank = true;
		// Split blank on OFD turns multi-page on both in the request and in p itself, so StartScan
		// changes the property it is given.
		cmd = setParams(p, true);
		assertTrue(cmd.contains("&imagefmt=ofd&multi-page=true&"), cmd);
		assertTrue(cmd.contains("&blank-page-parted=true&"));
		assertTrue(p.multipage);
	}

	@Test
	void scanCommandAsksForOneOutputBitPerColourFile() throws Exception {
		scanParam.property p = newProp();
		p.multiOutputGray = true;
		p.multiOutputBW = true;
		// Bits 4, 2 and 1 ask for a colour, gray and black-and-white file: 4+2+1 = 7, without gray
		// 4+1 = 5, and in gray mode 2+1 = 3.
		assertTrue(setParams(p, false).contains("&output=7&"));
		p.multiOutputGray = false;
		assertTrue(setParams(p, false).contains("&output=5&"));
		p.colorMode = scanParam.COLOR_MODE_GRAY;
		assertTrue(setParams(p, false).contains("&output=3&"));
		p.colorMode = scanParam.COLOR_MODE_AUTO;
		// Auto colour detection replaces output altogether, and a searchable PDF drops it even
		// with multiOutputBW still set.
		String cmd = setParams(p, false);
		assertTrue(cmd.contains("&autocolordetect=true&"));
		assertFalse(cmd.contains("&output="));
		p.colorMode = scanParam.COLOR_MODE_COLOR;
		p.format = scanParam.IMAGE_FORMAT_PDF;
		p.searchable = true;
		assertFalse(setParams(p, false).contains("&output="));
	}

	@Test
	void scanCommandAddsOcrLanguagesOnlyForSearchableDocuments() throws Exception {
		scanParam.property p = newProp();
		p.format = scanParam.IMAGE_FORMAT_PDF;
		p.searchable = true;
		p.ocrLang = scanParam.OCR_LANG_ENG;
		p.ocrLang2 = scanParam.OCR_LANG_GER;
		// Two languages go comma-joined; the same language twice goes once.
		assertTrue(setParams(p, false).contains("&lang=English,German&"));
		p.ocrLang2 = scanParam.OCR_LANG_ENG;
		assertTrue(setParams(p, false).contains("&lang=English&"));
		p.multipage = true;
		// Preview drops lang even for a searchable multi-page PDF, and JPG drops it though
		// searchable is still on.
		assertFalse(setParams(p, true).contains("&lang="));
		p.format = scanParam.IMAGE_FORMAT_JPG;
		assertFalse(setParams(p, false).contains("&lang="));
	}

	@Test
	void scanCommandAutoPaperForcesCropAndDeskewAndBlankPageOptions() throws Exception {
		scanParam.property p = newProp();
		p.ipFlag = 0;
		// With newProp's paper size, paper-size is left out and swcrop and swdeskew go true
		// although ipFlag is 0.
		String cmd = setParams(p, false);
		assertTrue(cmd.contains("&imagefmt=jpg&quality=75&swcrop=true&swdeskew=true&"), cmd);
		assertFalse(cmd.contains("paper-size"));
		assertFalse(cmd.contains("blank-page-sensity"));
		p.scanPaperSize = "A4_Landscape";
		p.ipFlag = scanParam.IP_FLAG_REMOVEBLANKPAGE;
		p.blanksensitivity = 9;
		p.pagecountcheck = 3;
		cmd = setParams(p, false);
		// A named paper follows mode, and crop and deskew now follow ipFlag, which holds only the
		// remove-blank-page bit, so both are false.
		assertTrue(cmd.contains("&mode=Color&paper-size=A4_Landscape&imagefmt=jpg&"), cmd);
		assertTrue(cmd.contains("&swcrop=false&swdeskew=false&"));
		assertTrue(cmd.contains("&remove-blank-page=true&"));
		// check-scanned-pages and blank-page-sensity close the command, in that order.
		assertTrue(cmd.endsWith("&check-scanned-pages=3&blank-page-sensity=9"), cmd);
		p.format = scanParam.IMAGE_FORMAT_PDF;
		p.splitblank = true;
		// Split blank on PDF sends remove-blank-page=false though the flag is set, and
		// blank-page-parted goes just before the page check.
		cmd = setParams(p, false);
		assertTrue(cmd.contains("&remove-blank-page=false&"));
		assertTrue(cmd.endsWith("&blank-page-parted=true&check-scanned-pages=3&blank-page-sensity=9"), cmd);
	}

	@Test
	void deviceListNeedsACommaAfterEachName() throws Exception {
		wsControl w = replying();
		replies = Arrays.asList("A Scanner,B Scanner");
		// A name counts only when a comma follows it, so the unterminated B Scanner is lost.
		assertArrayEquals(new String[] {"A Scanner"}, w.GetDeviceList());
		replies = Arrays.asList("A Scanner,,B Scanner,");
		// The empty entry between two commas is skipped; assertTimeoutPreemptively runs the call
		// on its own thread and fails after 30 seconds instead of letting a stuck parse hang the
		// run.
		assertArrayEquals(new String[] {"A Scanner", "B Scanner"},
				assertTimeoutPreemptively(Duration.ofSeconds(30), () -> w.GetDeviceList()));
		replies = Collections.emptyList();
		// No reply lines at all give null, not an empty array.
		assertNull(w.GetDeviceList());
	}

	@Test
	void scanRepliesGiveTheFileNamesOfStatusLinesAndTheLastError() throws Exception {
		wsControl w = replying();
		// Status lines give the part after the last / or \, so a.jpg, b.jpg and e.jpg; status:2###
		// and the note line add nothing.
		replies = Arrays.asList("status:1,C:\\scan\\a.jpg,/tmp/b.jpg", "status:2###,/tmp/c.jpg", "note:/tmp/d.jpg",
				"error:-76", "status:3,e.jpg", "error:-75");
		// StartScan returns the code of the last error line, -75, after the file names have been
		// gathered.
		assertEquals("-75", w.StartScan(newProp(), false, false));
		assertArrayEquals(new String[] {"a.jpg", "b.jpg", "e.jpg"}, w.GetFileList(false));
		w.RemoveFromList("b.jpg");
		assertArrayEquals(new String[] {"a.jpg", "e.jpg"}, w.GetFileList(false));
		// MergePdf, fed the same lines, returns the first error, -76, not the last.
		assertEquals("-76", w.MergePdf("a.jpg,0", newProp()));
	}

	@Test
	void fileListKeepsOnlyPdfAndOfdNames() throws Exception {
		wsControl w = replying();
		replies = Arrays.asList("data:1,scan1.pdf,100", "data:2,page.jpeg,5", "data:3,page.jpg,7", "data:4,book.ofd,9");
		// Only .pdf and .ofd names are kept; the size field is not needed, as the size-less
		// last.pdf shows.
		assertArrayEquals(new String[] {"scan1.pdf", "book.ofd"}, w.GetFileList(true));
		replies = Arrays.asList("data:1,scan1.pdf,100", "data:2,last.pdf");
		assertArrayEquals(new String[] {"scan1.pdf", "last.pdf"}, w.GetFileList(true));
	}

	@Test
	void getFileFailsWhenTheCopyOrTheWriteFails() throws Exception {
		File dir = new File(TARGET, "saved/getfile" + System.nanoTime());
		// nanoTime keeps names apart between runs; a file the service cannot read must give false.
		assertFalse(app.wsCtl.GetFile("absent" + System.nanoTime() + ".jpg", dir.getPath(), null, true, false));
		File page = new File("/tmp/rules" + System.nanoTime() + ".jpg");
		Files.write(page.toPath(), new byte[] {1, 2, 3});
		// A non-empty directory named inTheWay sits in the target folder; the page exists, so only
		// the write can fail, and that must give false too.
		new File(dir, "inTheWay/child").mkdirs();
		assertFalse(app.wsCtl.GetFile(page.getName(), dir.getPath(), "inTheWay", true, true));
		page.delete();
	}

	@Test
	void capabilitiesFilterDpiByMaximumAndNamePaperSizes() throws Exception {
		File ini = new File(TARGET, "cap.ini");
		// Source 0: 1200 exceeds maxDPI0 and is dropped, leaving 150, 300, 600. Source 2: duplex2
		// = 0 and an empty dpi list.
		Files.write(ini.toPath(), ("[Cap]\nfriendlyName = Cap One\nsupportPowerSaving = 0\nsourceFlag = 5\n"
				+ "maxDPI0 = 600\ndpiList0 = 150,1200,300,600\npaperSizeList0 = A4,a4_landscape,Long_Paper_100\n"
				+ "duplex2 = 0\ndpiList2 =\npaperSizeList2 = auto,A5\n").getBytes());
		deviceCap cap = new deviceCap();
		cap.iniPath = ini.getPath();
		scanParam.capability c = cap.GetCapability("Cap");
		assertEquals("Cap One", c.strFriendlyName);
		assertFalse(c.supportPowerSaving);
		assertTrue(c.duplex[0]);
		assertFalse(c.duplex[2]);
		assertArrayEquals(new int[] {150, 300, 600}, Arrays.copyOf(c.dpiList[0], c.dpiListCnt[0]));
		assertEquals(0, c.dpiListCnt[2]);
		// Underscores become spaces, Landscape is capitalised, Long_Paper_100 becomes Long Paper
		// (100 inch), and Auto is appended when the list lacks it.
		assertEquals(Arrays.asList("A4", "a4 Landscape", "Long Paper (100 inch)", "Auto"),
				Arrays.asList(c.paperSizeDisplayList[0]).subList(0, c.paperSizeListCnt[0]));
		assertEquals("Auto", c.paperSizeList[0][3]);
		// Source 2 already lists auto, so it keeps its two entries.
		assertEquals(2, c.paperSizeListCnt[2]);
		// A section missing from the ini gives its own name, power saving on and sourceFlag 1.
		c = cap.GetCapability("Unlisted");
		assertEquals("Unlisted", c.strFriendlyName);
		assertTrue(c.supportPowerSaving);
		assertEquals(1, c.sourceFlag);
		cap.iniPath = new File(TARGET, "absent.ini").getPath();
		// A missing ini file likewise falls back to the model name.
		assertEquals("Cap", cap.GetCapability("Cap").strFriendlyName);
	}

	@Test
	void profilesKeepQualityMultiPageAndOcrOnlyWhereTheyApply() throws Exception {
		prefIni pref = docAction.prefCfg;
		// The default section's power saving reaches every loaded profile, as 17 shows.
		pref.putPrefInt(prefIni.SEC_DEFAULT, prefIni.KEY_POWERSAVING, 17);
		scanParam.property p = newProp();
		p.format = scanParam.IMAGE_FORMAT_PDF;
		p.quality = 50;
		p.multipage = true;
		p.splitblank = true;
		p.searchable = true;
		p.ocrLang = scanParam.OCR_LANG_FRE;
		pref.storeProfile("RuleModel", "One", p);
		p.format = scanParam.IMAGE_FORMAT_JPG;
		p.quality = 90;
		p.multipage = false;
		p.splitblank = false;
		p.searchable = false;
		p.ocrLang = scanParam.OCR_LANG_ENG;
		// Storing JPG leaves multi-page and split blank of the PDF store in place, and with
		// searchable off the OCR language is not rewritten.
		pref.storeProfile("RuleModel", "One", p);
		p.format = scanParam.IMAGE_FORMAT_BMP;
		p.quality = 20;
		// BMP keeps no quality, so the 90 of the JPG store survives.
		pref.storeProfile("RuleModel", "One", p);
		scanParam.property loaded = pref.loadProfile("RuleModel", "One");
		assertEquals(scanParam.IMAGE_FORMAT_BMP, loaded.format);
		assertEquals(90, loaded.quality);
		assertTrue(loaded.multipage);
		assertTrue(loaded.splitblank);
		assertFalse(loaded.searchable);
		assertEquals(scanParam.OCR_LANG_FRE, loaded.ocrLang);
		assertEquals(17, loaded.powersaving);
		// Three stores under one name list it once.
		assertArrayEquals(new String[] {"One"}, pref.getProfileList("RuleModel"));
	}

	@Test
	void profileListAddsEachNameOnceAndRemovesByName() throws Exception {
		prefIni pref = docAction.prefCfg;
		scanParam.property p = newProp();
		pref.storeProfile("ListModel", "A", p);
		pref.storeProfile("ListModel", "B", p);
		pref.storeProfile("ListModel", "A", p);
		// A repeated store keeps the name once, in first-stored order.
		assertArrayEquals(new String[] {"A", "B"}, pref.getProfileList("ListModel"));
		// Profile names are matched case-sensitively.
		assertFalse(pref.isProfileExist("ListModel", "a"));
		assertTrue(pref.removeProfile("ListModel", "A"));
		assertFalse(pref.removeProfile("ListModel", "Z"));
		assertArrayEquals(new String[] {"B"}, pref.getProfileList("ListModel"));
		// A model with no profiles gives an empty array, not null.
		assertArrayEquals(new String[0], pref.getProfileList("OtherModel"));
	}

	@Test
	void errorCodesBecomeMessages() {
		StringTable t = docAction.stringTable;
		Object[][] cases = {{scanParam.SCANAPI_RET_MULTIFEED_ENCOUNTED, t.strErrorMultifeed},
				{scanParam.SCANAPI_RET_PAPER_NOT_ON_DOCUMENT_TRAY, t.strErrorNoPaper},
				{scanParam.SCANAPI_RET_DRIVER_PAPER_JAM, t.strErrorPaperJam},
				{scanParam.SCANAPI_RET_ADF_COVER_OPENED, t.strErrorCoverOpened},
				{scanParam.SCANAPI_RET_SCANNER_NOT_FOUND, t.strNotFound}, {9, t.strNotFound},
				{scanParam.SCANAPI_RET_ADF_ERROR_FEEDING, t.strErrorFeeding},
				{scanParam.SCANAPI_RET_CHECK_SCANNED_PAGES_ERROR_MORE, t.strErrorPageCountOver},
				{scanParam.SCANAPI_RET_CHECK_SCANNED_PAGES_ERROR_LESS, t.strErrorPageCountUnder},
				{scanParam.SCANAPI_RET_GENERAL_ERROR, "-89"}};
		for (Object[] c : cases)
			assertEquals(c[1], app.parseErrString(" " + c[0] + "\r"));
		// Text that is no known code comes back trimmed, as it is.
		assertEquals("busy", app.parseErrString(" busy "));
	}

	@Test
	void settingsExcludeSplitBlankFromMultiOutputSearchableAndRemoveBlank() throws Exception {
		settingDialog s = app.settingDlg;
		// A left click on the settings label opens the dialog; waitFor polls until it shows.
		click(app.lblSettings, MouseEvent.BUTTON1, 1);
		waitFor(() -> s.isShow());
		// The clicks run on the Swing event thread, and the assertions read the result after onEdt
		// returns.
		onEdt(() -> {
			s.btnScan.doClick();
			s.chkboxMultiOutputGray.doClick();
			s.btnOptions.doClick();
			s.comboFormat.setSelectedIndex(scanParam.IMAGE_FORMAT_PDF);
			s.chkboxMultipage.doClick();
			s.chkboxSplitBlank.doClick();
		});
		assertTrue(s.chkboxSplitBlank.isSelected());
		// Turning split blank on cleared the gray multi-output chosen earlier on the scan page.
		assertFalse(s.chkboxMultiOutputGray.isSelected());
		onEdt(() -> s.chkboxSearchable.doClick());
		// Searchable, split blank and remove-blank exclude each other in turn: each click clears
		// the other box.
		assertFalse(s.chkboxSplitBlank.isSelected());
		onEdt(() -> s.chkboxSplitBlank.doClick());
		assertFalse(s.chkboxSearchable.isSelected());
		onEdt(() -> s.chkboxRemoveBlank.doClick());
		assertFalse(s.chkboxSplitBlank.isSelected());
		onEdt(() -> s.btnScan.doClick());
		// Back on the scan page with a PDF, gray multi-output stays disabled.
		assertFalse(s.chkboxMultiOutputGray.isEnabled());
		onEdt(() -> {
			s.comboFormat.setSelectedIndex(scanParam.IMAGE_FORMAT_JPG);
			s.comboColorMode.setSelectedIndex(1);
		});
		assertFalse(s.chkboxMultiOutputGray.isEnabled());
		// JPG with colour-mode index 1 keeps gray disabled but enables black-and-white output.
		assertTrue(s.chkboxMultiOutputBW.isEnabled());
		onEdt(() -> s.btnCancel.doClick());
	}

	@Test
	void settingsLockCropAndDeskewOnForAutoPaperSize() throws Exception {
		// ipFlag 0 is set on the property newProp returns before NoCrop is stored, so the profile
		// starts with crop and deskew off.
		newProp().ipFlag = 0;
		onEdt(() -> app.storeProfile("NoCrop", true));
		settingDialog s = app.settingDlg;
		// A right click on the profile's icon opens its settings.
		click(profileIcon("NoCrop"), MouseEvent.BUTTON3, 1);
		waitFor(() -> s.isShow());
		onEdt(() -> s.comboPaperSize.setSelectedIndex(1));
		// Paper index 1 leaves both boxes free and as stored, that is, off.
		assertTrue(s.chkboxAutoCrop.isEnabled());
		assertFalse(s.chkboxAutoCrop.isSelected());
		assertFalse(s.chkboxAutoDeskew.isSelected());
		onEdt(() -> s.comboPaperSize.setSelectedIndex(0));
		// Paper index 0 disables both boxes and forces them on, as the scan command does.
		assertFalse(s.chkboxAutoCrop.isEnabled());
		assertFalse(s.chkboxAutoDeskew.isEnabled());
		assertTrue(s.chkboxAutoCrop.isSelected());
		assertTrue(s.chkboxAutoDeskew.isSelected());
		onEdt(() -> s.btnCancel.doClick());
	}
}
