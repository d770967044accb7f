/*
 * Keeps scanner settings in INI files through ini4j. The global perf.ini is copied into a
 * LinuxAction folder under the user's home, and per-model profile files sit under its profile
 * subfolder, indexed by list.ini. The constructor must run first because it settles every path.
 * Each get or put reopens the file, and each put stores the whole file again. Profile loads and
 * defaults fill one shared static property object. The static profileList caches one model's
 * names: it is rebuilt from list.ini before listing and written back by restoreProfileList.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Profile;
import org.ini4j.Wini;

public class prefIni {
	/**
	 * GLOBAL keys live in perf.ini, and the DEFAULT section is used inside each profile file; the
	 * UI keys are only declared here.
	 */
	public static String SEC_GLOBAL = "GLOBAL";
	public static String KEY_IP = "server_ip";
	public static String KEY_PORT_MAIN = "port_main";
	public static String KEY_PORT_FILE = "port_file";
	public static String KEY_PREVIEW_PDF = "preview_pdf";
	public static String KEY_WAIT_SCAN = "wait_scan";
	public static String KEY_SINGLE_CLICK_SCAN = "singleclick_scan";
	public static String KEY_LAUNCH_FILE_BROWSER = "launch_file_browser";
	public static String KEY_RESERVE_HEIGHT = "reserve_height";
	public static String KEY_SCREEN_SCALE = "screen_scale";
	public static String KEY_TITLE_NAME = "title_name";
	public static String KEY_QUICKSCAN_TYPE = "quickscan_type";
	public static String KEY_OEM_CANGTIAN = "oemCangTian";

	public static String SEC_UI = "UI";
	public static String KEY_COOR_X = "coor_x";
	public static String KEY_COOR_Y = "coor_y";
	public static String KEY_PREVIEW_COOR_X = "preview_coor_x";
	public static String KEY_PREVIEW_COOR_Y = "preview_coor_y";
	public static String KEY_PREVIEW_COOR_WIDTH = "preview_coor_width";
	public static String KEY_PREVIEW_COOR_HEIGHT = "preview_coor_height";
	public static String KEY_PREVIEW_ICON_WIDTH = "preview_icon_width";

	public static String SEC_DEFAULT = "DEFAULT";
	public static String KEY_SOURCE = "source";
	/**
	 * "deplex_mode" is the key text already stored on disk for the duplex setting, so renaming it
	 * would hide values written earlier.
	 */
	public static String KEY_DUPLEX = "deplex_mode";
	public static String KEY_RESOLUTION = "resolution";
	public static String KEY_COLOR_MODE = "color_mode";
	public static String KEY_MULTIOUTPUT_GRAY = "multioutput_gray";
	public static String KEY_MULTIOUTPUT_BW = "multioutput_bw";
	public static String KEY_PAPER_SIZE = "paper_size";
	public static String KEY_FORMAT = "image_format";
	public static String KEY_QUALITY = "quality";
	public static String KEY_IP_FLAG = "ip_flag";
	public static String KEY_SAVE_PATH = "save_path";
	public static String KEY_NAME_RULE = "name_rule";
	public static String KEY_NAME_STR = "name_string";
	public static String KEY_NAME_INDEX = "name_index";
	public static String KEY_NAME_DIGIT = "name_digit";
	public static String KEY_NAME_OVERWRITE = "name_overwrite";
	public static String KEY_MULTIPAGE = "multipage";
	public static String KEY_SPLITBLANK = "splitblank";
	public static String KEY_SEARCHABLE = "searchable";
	public static String KEY_OCR_LANG = "OCR_language";
	public static String KEY_OCR_LANG_2 = "OCR_language_2";
	public static String KEY_BRIGHTNESS = "brightness";
	public static String KEY_CONTRAST = "contrast";
	public static String KEY_BORDERFILL = "borderfill";
	public static String KEY_POWERSAVING = "powersaving";
	/**
	 * Per-model keys in list.ini: count holds the number of names, and name_0, name_1 and so on
	 * hold the names in order.
	 */
	public static String KEY_PROFILE_COUNT = "count";
	public static String KEY_PROFILE_NAME_ = "name_";
	public static String KEY_BLANKSENTIVITY = "blanksensitivity";
	public static String KEY_PAGECOUNTCHECK = "pagecountcheck";
	/**
	 * Starts as the path of the location docAction's code was loaded from; the constructor appends
	 * perf.ini, then switches this to the home copy.
	 */
	String prefFileStr = new java.io.File(java.net.URI.create(docAction.class.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();
	String prefProfilePath;
	/**
	 * Static, so it is shared by all instances and holds the names of whichever model was
	 * refreshed last.
	 */
	static List<String> profileList = new ArrayList<String>();

	public static scanParam param = new scanParam();
	/**
	 * The single property object that defaultProperty and loadProfile overwrite and return, so an
	 * object returned earlier changes along with later calls.
	 */
	public static scanParam.property perfProp = param.new property();
	
	public prefIni() {
		// Adds a separator only when the path does not already end in one, e.g. "/opt/app" becomes
		// "/opt/app/perf.ini" while "/opt/app/" just gains "perf.ini".
		if (prefFileStr.lastIndexOf(java.io.File.separator) != prefFileStr.length() - 1) {
			prefFileStr = prefFileStr + java.io.File.separator;
		}
		prefFileStr = prefFileStr + "perf.ini";
		String homePath = System.getProperty("user.home");
		if (homePath.lastIndexOf(java.io.File.separator) != homePath.length() - 1) {
			homePath = homePath + java.io.File.separator;
		}
		homePath = homePath + "LinuxAction" + java.io.File.separator;
		java.io.File fileHomePath = new java.io.File(homePath);
		if (!fileHomePath.exists()) {
			fileHomePath.mkdirs();
		}
		prefProfilePath = homePath;

		homePath += "perf.ini";
		fileHomePath = new java.io.File(homePath);
		// On the first run the bundled perf.ini is copied over whole.
		if (!fileHomePath.exists()) {
			java.io.File filePerf = new java.io.File(prefFileStr);
			try {
				Files.copy(filePerf.toPath(), fileHomePath.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
            // When a home copy exists, each listed GLOBAL key is overwritten with the bundled
            // file's value, or with the literal default if the bundled file lacks it, so these
            // bundled values replace user edits at every start. GLOBAL keys not listed here keep
            // the user's values.
            putPrefString(SEC_GLOBAL, KEY_IP,getPrefString(SEC_GLOBAL, KEY_IP,"127.0.0.1", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_PORT_MAIN,getPrefString(SEC_GLOBAL, KEY_PORT_MAIN,"17777", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_PORT_FILE,getPrefString(SEC_GLOBAL, KEY_PORT_FILE,"17776", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_PREVIEW_PDF,getPrefString(SEC_GLOBAL, KEY_PREVIEW_PDF,"1", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_WAIT_SCAN,getPrefString(SEC_GLOBAL, KEY_WAIT_SCAN,"0", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_SINGLE_CLICK_SCAN,getPrefString(SEC_GLOBAL, KEY_SINGLE_CLICK_SCAN,"0", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_RESERVE_HEIGHT,getPrefString(SEC_GLOBAL, KEY_RESERVE_HEIGHT,"24", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_SCREEN_SCALE,getPrefString(SEC_GLOBAL, KEY_SCREEN_SCALE,"100", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_TITLE_NAME,getPrefString(SEC_GLOBAL, KEY_TITLE_NAME, docAction.stringTable.strProductVersion, prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_QUICKSCAN_TYPE,getPrefString(SEC_GLOBAL, KEY_QUICKSCAN_TYPE, "jpg", prefFileStr), homePath);
            putPrefString(SEC_GLOBAL, KEY_OEM_CANGTIAN,getPrefString(SEC_GLOBAL, KEY_OEM_CANGTIAN, "0", prefFileStr), homePath);
		}
		// From here on, the overloads without a file argument read and write the home copy.
		prefFileStr = homePath;
		// Profiles end up under <home>/LinuxAction/profile/, and a subfolder per model is created
		// later by storeProfile.
		prefProfilePath += "profile" + java.io.File.separator;
		java.io.File profilePath = new java.io.File(prefProfilePath);
		if (!profilePath.exists()) {
			profilePath.mkdirs();
		}
	}

	/**
	 * Any failure returns defStr unchanged: a missing file, a parse error, or a missing section,
	 * where ini.get gives null and the next call throws.
	 */
	public String getPrefString(String secStr, String keyStr, String defStr, String iniFile) {
		String rtnStr = defStr;
		try {
            Wini ini = new Wini(new File(iniFile));
            Profile.Section sec = ini.get(secStr);
            rtnStr = sec.get(keyStr, defStr);
		} catch (Exception e) {
		}
		return rtnStr;
	}
	
	public String getPrefString(String secStr, String keyStr, String defStr) {
		return getPrefString(secStr, keyStr, defStr, prefFileStr);
	}
	
	/**
	 * Integer.valueOf is outside any try, so a stored non-numeric value such as "abc" throws
	 * NumberFormatException to the caller.
	 */
	public int getPrefInt(String secStr, String keyStr, int defVal, String iniFile) {
		String rtnStr = getPrefString(secStr, keyStr, Integer.toString(defVal), iniFile);
		return Integer.valueOf(rtnStr);
	}

	public int getPrefInt(String secStr, String keyStr, int defVal) {
		return getPrefInt(secStr, keyStr, defVal, prefFileStr);
	}

	/**
	 * Wini(File) loads the file, so an empty file is created first when none exists. Every call
	 * reads, changes and stores the full file, and all errors are silently dropped.
	 */
	public void putPrefString(String sec, String key, String val, String iniFile) {
		java.io.File fileIni = new java.io.File(iniFile);
		if (!fileIni.exists()) {
			try {
				fileIni.createNewFile();
			} catch (IOException e1) {}
		}
		try {
            Wini ini = new Wini(new File(iniFile));
            ini.put(sec, key, val);
            ini.store();
		} catch (Exception e) {
		}
	}
	
	public void putPrefString(String sec, String key, String val) {
		putPrefString(sec, key, val, prefFileStr);
	}

	public void putPrefInt(String sec, String key, int val, String iniFile) {
		putPrefString(sec, key, Integer.toString(val), iniFile);
	}
	
	public void putPrefInt(String sec, String key, int val) {
		putPrefInt(sec, key, val, prefFileStr);
	}
	
	
	/**
	 * Reads count, then name_0 through name_{count-1} from the model's section; a missing name
	 * becomes "", and a missing section or a count of 0 leaves the list empty.
	 */
	private void refreshProfile(String model) {
		String listIni = prefProfilePath + "list.ini";
		int count = getPrefInt(model, KEY_PROFILE_COUNT, 0, listIni);
		profileList.clear();
		for (int i=0; i<count; i++) {
			profileList.add(getPrefString(model, KEY_PROFILE_NAME_+i, "", listIni));
		}
	}

	public String[] getProfileList(String model) {
		refreshProfile(model);
		return profileList.toArray(new String[profileList.size()]);
	} 
	
	/**
	 * Refreshes first so the check reflects list.ini on disk rather than an older cache.
	 */
	public boolean isProfileExist(String model, String profileName) {
		refreshProfile(model);
		boolean exist = false;
		for (int i=0; i<profileList.size(); i++) {
			if (profileList.get(i).equals(profileName)) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Leaves strModel and strProfileName untouched; ipFlag is the sum of the autocrop and
	 * autodeskew flag constants.
	 */
	public scanParam.property defaultProperty(String model) {
		perfProp.savePath = docAction.defaultSavePath;
		perfProp.source = docAction.defaultSource;
		perfProp.scanMode =  docAction.defaultScanMode;
		perfProp.scanDPI = 200;
		perfProp.colorMode = scanParam.COLOR_MODE_COLOR;
		perfProp.multiOutputGray = false;
		perfProp.multiOutputBW = false;
		perfProp.scanPaperSize = "Auto";
		perfProp.format = scanParam.IMAGE_FORMAT_JPG;
		perfProp.quality = 75;
		perfProp.ipFlag = scanParam.IP_FLAG_AUTOCROP + scanParam.IP_FLAG_AUTODESKEW;
		perfProp.brightness = 0;
		perfProp.contrast = 0;
		perfProp.borderfill = 0;
		perfProp.nameRule = scanParam.NAME_RULE_DATETIME;
		perfProp.nameStr = "IMG";
		perfProp.nameIndex = 1;
		perfProp.nameDigit = 3;
		perfProp.overWrite = true;
		perfProp.multipage = false;
		perfProp.splitblank = false;
		perfProp.searchable = false;
		perfProp.ocrLang = scanParam.OCR_LANG_ENG;
		perfProp.ocrLang2 = scanParam.OCR_LANG_NONE;
		perfProp.powersaving = 0;
		perfProp.fLaunchFileBrowser = true;
		perfProp.blanksensitivity = 7;
		perfProp.pagecountcheck = 0;
		return perfProp;
	}

	/**
	 * For example, model "X1" and profile "Office" give <home>/LinuxAction/profile/X1/Office.ini.
	 */
	public String getProfileIni(String model, String profileName) {
		return prefProfilePath+model+java.io.File.separator+profileName+".ini";
	}

	/**
	 * Keys absent from the profile fall back to the given defaults. These differ from
	 * defaultProperty in places, for instance 100 dpi instead of 200, multipage on, and ipFlag 0.
	 */
	public scanParam.property loadProfile(String model, String profileName) {
		String profileIni = getProfileIni(model, profileName);
		perfProp.strModel = model;
		perfProp.strProfileName = profileName;
		perfProp.savePath = getPrefString(SEC_DEFAULT, KEY_SAVE_PATH, docAction.defaultSavePath, profileIni);
		perfProp.source = getPrefInt(SEC_DEFAULT, KEY_SOURCE, docAction.defaultSource, profileIni);
		perfProp.scanMode = getPrefInt(SEC_DEFAULT, KEY_DUPLEX, docAction.defaultScanMode, profileIni);
		perfProp.scanDPI = getPrefInt(SEC_DEFAULT, KEY_RESOLUTION, 100, profileIni);
		perfProp.colorMode = getPrefInt(SEC_DEFAULT, KEY_COLOR_MODE, scanParam.COLOR_MODE_COLOR, profileIni);
		perfProp.multiOutputGray = (getPrefInt(SEC_DEFAULT, KEY_MULTIOUTPUT_GRAY, 0, profileIni) == 1);
		perfProp.multiOutputBW = (getPrefInt(SEC_DEFAULT, KEY_MULTIOUTPUT_BW, 0, profileIni) == 1);
		perfProp.scanPaperSize = getPrefString(SEC_DEFAULT, KEY_PAPER_SIZE, "Auto", profileIni);
		perfProp.format = getPrefInt(SEC_DEFAULT, KEY_FORMAT, scanParam.IMAGE_FORMAT_JPG, profileIni);
		perfProp.quality = getPrefInt(SEC_DEFAULT, KEY_QUALITY, 75, profileIni);
		perfProp.ipFlag = getPrefInt(SEC_DEFAULT, KEY_IP_FLAG, 0, profileIni);
		perfProp.brightness = getPrefInt(SEC_DEFAULT, KEY_BRIGHTNESS, 0, profileIni);
		perfProp.contrast = getPrefInt(SEC_DEFAULT, KEY_CONTRAST, 0, profileIni);
		perfProp.borderfill = getPrefInt(SEC_DEFAULT, KEY_BORDERFILL, 0, profileIni);
		perfProp.nameRule = getPrefInt(SEC_DEFAULT, KEY_NAME_RULE, scanParam.NAME_RULE_DATETIME, profileIni);
		perfProp.nameStr = getPrefString(SEC_DEFAULT, KEY_NAME_STR, "IMG", profileIni);
		perfProp.nameIndex = getPrefInt(SEC_DEFAULT, KEY_NAME_INDEX, 1, profileIni);
		perfProp.nameDigit = getPrefInt(SEC_DEFAULT, KEY_NAME_DIGIT, 3, profileIni);
		perfProp.overWrite = getPrefInt(SEC_DEFAULT, KEY_NAME_OVERWRITE, 1, profileIni) == 1;
		perfProp.multipage = getPrefInt(SEC_DEFAULT, KEY_MULTIPAGE, 1, profileIni) == 1;
		perfProp.splitblank = getPrefInt(SEC_DEFAULT, KEY_SPLITBLANK, 0, profileIni) == 1;
		perfProp.searchable = getPrefInt(SEC_DEFAULT, KEY_SEARCHABLE, 0, profileIni) == 1;
		perfProp.ocrLang = getPrefInt(SEC_DEFAULT, KEY_OCR_LANG, scanParam.OCR_LANG_ENG, profileIni);
		perfProp.ocrLang2 = getPrefInt(SEC_DEFAULT, KEY_OCR_LANG_2, scanParam.OCR_LANG_NONE, profileIni);
		// These two calls use the overload without a file argument, so they read the global
		// perf.ini and not the profile file, with defaults 5 and on.
		perfProp.powersaving = getPrefInt(SEC_DEFAULT, KEY_POWERSAVING, 5);
		perfProp.fLaunchFileBrowser = getPrefInt(SEC_DEFAULT, KEY_LAUNCH_FILE_BROWSER, 1) == 1;
		perfProp.blanksensitivity = getPrefInt(SEC_DEFAULT, KEY_BLANKSENTIVITY, 7, profileIni);
		perfProp.pagecountcheck =  getPrefInt(SEC_DEFAULT, KEY_PAGECOUNTCHECK, 0, profileIni);
		return perfProp;
	}
	
	/**
	 * Returns false only when the model folder still does not exist after mkdirs; otherwise every
	 * write error is swallowed and true is returned.
	 */
	public boolean storeProfile(String model, String profileName, scanParam.property prop) {
		String profileIni = prefProfilePath + model;
		java.io.File profilePath = new java.io.File(profileIni);
		if (!profilePath.exists()) {
			profilePath.mkdirs();
			profilePath = new java.io.File(profileIni);
			if (!profilePath.exists()) {
				return false;
			}
		}
		profileIni += java.io.File.separator+profileName+".ini";
		putPrefInt(SEC_DEFAULT, KEY_SOURCE, prop.source, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_DUPLEX, prop.scanMode, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_RESOLUTION, prop.scanDPI, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_COLOR_MODE, prop.colorMode, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_MULTIOUTPUT_GRAY, prop.multiOutputGray?1:0, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_MULTIOUTPUT_BW, prop.multiOutputBW?1:0, profileIni);
		putPrefString(SEC_DEFAULT, KEY_PAPER_SIZE, prop.scanPaperSize, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_IP_FLAG, prop.ipFlag, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_FORMAT, prop.format, profileIni);
		// Quality is saved only for JPG, TIF, PDF and OFD, so other formats keep whatever quality
		// an earlier save left in the file.
		if (prop.format == scanParam.IMAGE_FORMAT_JPG || 
			prop.format == scanParam.IMAGE_FORMAT_TIF ||
			prop.format == scanParam.IMAGE_FORMAT_PDF ||
			prop.format == scanParam.IMAGE_FORMAT_OFD) {
			putPrefInt(SEC_DEFAULT, KEY_QUALITY, prop.quality, profileIni);
		}
		putPrefInt(SEC_DEFAULT, KEY_NAME_RULE, prop.nameRule, profileIni);
		putPrefString(SEC_DEFAULT, KEY_NAME_STR, prop.nameStr, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_NAME_INDEX, prop.nameIndex, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_NAME_DIGIT, prop.nameDigit, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_NAME_OVERWRITE, prop.overWrite?1:0, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_BRIGHTNESS, prop.brightness, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_CONTRAST, prop.contrast, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_BORDERFILL, prop.borderfill, profileIni);
		putPrefString(SEC_DEFAULT, KEY_SAVE_PATH, prop.savePath, profileIni);
		// Multipage and split-blank apply only to the multi-page formats TIF, PDF and OFD; for
		// other formats the older stored values stay.
		if (prop.format == scanParam.IMAGE_FORMAT_TIF ||
			prop.format == scanParam.IMAGE_FORMAT_PDF ||
			prop.format == scanParam.IMAGE_FORMAT_OFD) {
			putPrefInt(SEC_DEFAULT, KEY_MULTIPAGE, prop.multipage?1:0, profileIni);
			putPrefInt (SEC_DEFAULT, KEY_SPLITBLANK, prop.splitblank ? 1 : 0, profileIni);
		}		
		putPrefInt(SEC_DEFAULT, KEY_SEARCHABLE, prop.searchable?1:0, profileIni);
		// OCR languages are written only when searchable is set, so turning searchable off keeps
		// the previous languages on disk.
		if (prop.searchable == true) {
			putPrefInt(SEC_DEFAULT, KEY_OCR_LANG, prop.ocrLang, profileIni);
			putPrefInt(SEC_DEFAULT, KEY_OCR_LANG_2, prop.ocrLang2, profileIni);
		}
		// isProfileExist reloads profileList for this model, so a new name is appended at index
		// count and the whole list is written back.
		if (!isProfileExist(model, profileName)) {
			profileList.add(profileName);
			restoreProfileList(model);
		}
		putPrefInt(SEC_DEFAULT, KEY_BLANKSENTIVITY, prop.blanksensitivity, profileIni);
		putPrefInt(SEC_DEFAULT, KEY_PAGECOUNTCHECK, prop.pagecountcheck, profileIni);
		return true;
	}

	/**
	 * Writes count and name_0 through name_{size-1}. Higher-numbered name_ keys left from a longer
	 * list are not deleted, but refreshProfile ignores them because they lie past count.
	 */
	private void restoreProfileList(String model) {
		String listIni = prefProfilePath + "list.ini";
		putPrefInt(model, KEY_PROFILE_COUNT, profileList.size(), listIni);
		for (int j=0; j<profileList.size(); j++) { 
			putPrefString(model, KEY_PROFILE_NAME_+j, profileList.get(j), listIni);
		}
	}
	
	/**
	 * Works on profileList as it was last refreshed, so a getProfileList or isProfileExist call
	 * for the same model should come first. It only removes the first matching name and leaves the
	 * profile's .ini file on disk.
	 */
	public boolean removeProfile(String model, String profileName) {
		for (int i=0; i<profileList.size(); i++) {
			if (profileList.get(i).equals(profileName)) {
				profileList.remove(i);
				restoreProfileList(model);
				return true;
			}
		}
		return false;
	}
}
