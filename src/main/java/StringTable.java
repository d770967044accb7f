/*
 * Holds every user-visible text of the scanning program as public String fields, so other classes
 * read labels and messages straight off one shared instance (deviceCap reads
 * docAction.stringTable). Each field starts with an English text, and either constructor then
 * calls loadStrings, which looks up the resource bundle for the chosen language and country and
 * overwrites the fields. Each field's name is also its key in the bundle. Calling loadStrings
 * again on the same instance switches the whole table to another locale in place.
 */
import java.util.Locale;
import java.util.ResourceBundle;

public class StringTable {
	/**
	 * loadStrings never assigns this field, so it keeps this text whatever locale is loaded.
	 */
	public String strProductVersion = "LinuxAction v1.0.44.21405" ;
	/**
	 * These initial values are only seen before loadStrings runs; since both constructors call it,
	 * a constructed table holds the bundle's values. The key looked up for each field is exactly
	 * the field's name, so renaming a field means renaming its key in every bundle.
	 */
	public String strScan = "Scan" ;
	public String strQuickScan = "Quick Scan" ;
	public String strSettings = "Settings" ;
	public String strRefresh = "Refresh" ;
	public String strNotFound = "Device not found" ;
	public String strScanning = "Scanning" ;
	public String strProcessing = "Processing" ;
	public String strGettingFile = "Getting file" ;
	public String strNaming = "Naming" ;
	public String strSaveTo = "Save to" ;
	public String strOptions = "Options" ;
	public String strOK = "OK" ;
	public String strCancel = "Cancel" ;
	public String strSave = "Save" ;
	public String strDelete = "Delete" ;
	public String strNamingRule = "Naming Rule" ;
	public String strPrefix = "Prefix" ;
	public String strSuffix = "Suffix" ;
	public String strDigits = "Digits" ;
	public String strOverwrite = "Overwrite" ;
	public String strDate = "Date" ;
	public String strTime = "Time" ;
	public String strIndex = "Index" ;
	public String strSavePath = "Save to Folder" ;
	public String strBrowse = "Browse" ;
	public String strSource = "Source" ;
	public String strResolution = "Resolution" ;
	public String strColorMode = "Color Mode" ;
	public String strPaperSize = "Paper Size" ;
	public String strAutoCrop = "Auto Crop" ;
	public String strAutoDeskew = "Auto Deskew" ;
	public String strAutoDensity = "Auto Density" ;
	public String strRemoveBlankPage = "Remove Blank Page" ;
	public String strRemovePunchHole = "Remove Punch Hole" ;
	public String strMultifeedDetect = "Multi-feed Detect" ;
	public String strADF = "ADF" ;
	public String strSheetfed = "Sheetfed" ;
	public String strFlatbed = "Flatbed" ;
	public String strFront = "Front" ;
	public String strRear = "Rear" ;
	public String strDuplex = "Duplex" ;
	public String strColor = "Color" ;
	public String strGray = "Gray" ;
	public String strBW = "BW" ;
	public String strFileFormat = "File Format" ;
	public String strQuality = "Quality" ;
	public String strMultiPage = "Multiple Page" ;
	public String strError = "Error" ;
	public String strBrightness = "Brightness" ;
	public String strContrast = "Contrast" ;
	public String strBorderFill = "Border Fill" ;
	public String strPreview = "Preview" ;
	public String strSureToDeleteProfile = "Are you sure to delete this profile?" ;
	public String strSure = "Confirm" ;
	public String strOverwriteExistedProfile = "Overwrite existed profile?" ;
	public String strAdd = "Add as shortcut" ;
	public String strSearchable = "Searchable" ;
	public String strOCRLang = "OCR Language" ;
	public String str2ndOCRLang = "Secondary OCR Language";
	public String strNone = "None" ;
	public String strArabic = "Arabic";
	public String strChinesePRC = "Chinese (Simplified)" ;
	public String strChineseTWN = "Chinese (Traditional)" ;
	public String strEnglish = "English" ;
	public String strFrench = "French" ;
	public String strGerman = "German" ;
	public String strItalian = "Italian" ;
	public String strJapanese = "Japanese" ;
	public String strKorean = "Korean" ;
	public String strPolish = "Polish";
	public String strPortuguese = "Portuguese";
	public String strRussian = "Russian";
	public String strSpanish = "Spanish";
	public String strTurkish = "Turkish";
	public String strPutCaliPaper = "Put calibration paper on tray";
	public String strHint = "Hint";
	public String strErrorMultifeed = "Multifeed";
	public String strErrorNoPaper = "No Paper" ;
	public String strErrorPaperJam = "Paper Jam" ;
	public String strErrorCoverOpened = "Cover Opened";
	public String strErrorFeeding = "Feeding Error" ;
	public String strErrorCommunication = "Error communicating with scanner";
	public String strPathNotWritable = "The folder is not writable";
	public String strCalibration = "Calibration";
	public String strPowerSaving = "Power Saving";
	public String strShowLog = "Show Log";
	public String strMultiOutput = "Multi-output";
	public String strCalibrating = "Calibrating scanner...";
	public String strLaunchFileBrowser = "Launch file browser when scan finished";
	public String strAuto = "Auto";
	public String strAutoRotate = "Auto Rotate" ;
	public String strDenoise = "Denoise" ;
	public String strRemoveBackground = "Remove Background" ;
	public String strClearCache = "Clear Cache" ;
	public String strSplitBlank = "Split Files by Blank Page" ;
	public String strBlankSensitivity = "Sensitivity" ;
	public String strPageCountCheck = "Page Counts Verification" ;
	public String strErrorPageCountNotMatch = "The number of pages does not match!";
	public String strErrorPageCountUnder = "The number of scanned pages is less than the specified number of pages!";
	public String strErrorPageCountOver = "The number of scanned pages exceeds the specified number of pages!" ;
	/**
	 * deviceCap appends this text to paper names that end in "_landscape", for example
	 * "A4_landscape" is shown as "A4 " followed by this field.
	 */
	public String strLandscape = "Landscape";
	/**
	 * deviceCap shows these four texts for the ini paper names long_paper_50, long_paper_100,
	 * long_paper_150 and long_paper_200, matched without regard to case.
	 */
	public String strLongPaper50 = "Long Paper (50 inch)";
	public String strLongPaper100 = "Long Paper (100 inch)";
	public String strLongPaper150 = "Long Paper (150 inch)";
	public String strLongPaper200 = "Long Paper (200 inch)";

	/**
	 * Package-private, so classes in the same package can set both and then call the no-argument
	 * loadStrings. Both keep the requested values even when the bundle lookup fell back to en_US.
	 */
	String strLanguage = "en";
	String strCountry = "US";

	/**
	 * Loads the en_US texts from the bundle, replacing the built-in defaults above.
	 */
	public StringTable(){
		strLanguage = "en";
		strCountry = "US";
		loadStrings();
	}

	/**
	 * Both values go straight into a Locale. A null makes the Locale constructor throw;
	 * loadStrings catches that and loads en_US, but these fields keep the null.
	 */
	public StringTable(String language, String country){
		strLanguage = language;
		strCountry = country;
		
		loadStrings();
	}
	
	/**
	 * Reloads using whatever strLanguage and strCountry hold now, so it picks up values set
	 * directly on the fields.
	 */
	public void loadStrings(){
		loadStrings(strLanguage, strCountry);
	}
	
	/**
	 * The locale is stored before the lookup, so the fields show the request even if the lookup
	 * fails and the en_US bundle is used instead.
	 */
	public void loadStrings(String language, String country) {
		strLanguage = language;
		strCountry = country;
		ResourceBundle messages;
		try{
			// This changes the default locale for the whole JVM, not just this table, so it also
			// affects later locale-sensitive formatting elsewhere in the process. getBundle falls
			// back through the default locale when the requested one has no bundle. Setting en_US
			// here makes that fallback en_US rather than the host's locale.
			Locale.setDefault(new Locale("en", "US")); 
			Locale currentLocale = new Locale(language, country);
			// The base name is resolved on the classpath. For example, de and DE try
			// MessagesBundle_de_DE, then MessagesBundle_de, then the en_US and en candidates, then
			// the base MessagesBundle. The first one found becomes the child at the head of that
			// chain.
			messages = ResourceBundle.getBundle("res/MessagesBundle",  currentLocale);
		}
		catch (Exception e){
			e.printStackTrace();
			System.out.println("loadStrings("+language+", "+country+") fail");
			Locale currentLocale = new Locale("en", "US");
			messages = ResourceBundle.getBundle("res/MessagesBundle",  currentLocale);
		}
		
		// getString searches the bundle and its parents, so a key defined only in the base bundle
		// still resolves. A key found in none of them throws MissingResourceException, which
		// nothing here catches. The method then stops at that line: fields above it hold the new
		// texts and fields below keep their previous ones.
		strScan = messages.getString("strScan");
		strQuickScan = messages.getString("strQuickScan");
		strSettings = messages.getString("strSettings");
		strRefresh = messages.getString("strRefresh");
		strNotFound = messages.getString("strNotFound");
		strScanning = messages.getString("strScanning");
		strProcessing = messages.getString("strProcessing");
		strGettingFile = messages.getString("strGettingFile");
		strNaming = messages.getString("strNaming");
		strSaveTo = messages.getString("strSaveTo");
		strOptions = messages.getString("strOptions");
		strOK = messages.getString("strOK");
		strCancel = messages.getString("strCancel");
		strSave = messages.getString("strSave");
		strDelete = messages.getString("strDelete");
		strNamingRule = messages.getString("strNamingRule");
		strPrefix = messages.getString("strPrefix");
		strSuffix = messages.getString("strSuffix");
		strDigits = messages.getString("strDigits");
		strOverwrite = messages.getString("strOverwrite");
		strDate = messages.getString("strDate");
		strTime = messages.getString("strTime");
		strIndex = messages.getString("strIndex");
		strSavePath = messages.getString("strSavePath");
		strBrowse = messages.getString("strBrowse");
		strSource = messages.getString("strSource");
		strResolution = messages.getString("strResolution");
		strColorMode = messages.getString("strColorMode");
		strPaperSize = messages.getString("strPaperSize");
		strAutoCrop = messages.getString("strAutoCrop");
		strAutoDeskew = messages.getString("strAutoDeskew");
		strAutoDensity = messages.getString("strAutoDensity");
		strRemoveBlankPage = messages.getString("strRemoveBlankPage");
		strRemovePunchHole = messages.getString("strRemovePunchHole");
		strMultifeedDetect = messages.getString("strMultifeedDetect");
		strADF = messages.getString("strADF");
		strSheetfed = messages.getString("strSheetfed");
		strFlatbed = messages.getString("strFlatbed");
		strFront = messages.getString("strFront");
		strRear = messages.getString("strRear");
		strDuplex = messages.getString("strDuplex");
		strColor = messages.getString("strColor");
		strGray = messages.getString("strGray");
		strBW = messages.getString("strBW");
		strFileFormat = messages.getString("strFileFormat");
		strQuality = messages.getString("strQuality");
		strMultiPage = messages.getString("strMultiPage");
		strError = messages.getString("strError");
		strBrightness = messages.getString("strBrightness");
		strContrast = messages.getString("strContrast");
		strBorderFill = messages.getString("strBorderFill");
		strPreview = messages.getString("strPreview");
		strSureToDeleteProfile = messages.getString("strSureToDeleteProfile");
		strSure = messages.getString("strSure");
		strOverwriteExistedProfile = messages.getString("strOverwriteExistedProfile");
		strAdd = messages.getString("strAdd");
		strSearchable = messages.getString("strSearchable");
		strOCRLang = messages.getString("strOCRLang");
		str2ndOCRLang = messages.getString("str2ndOCRLang");
		strNone = messages.getString("strNone");
		strArabic = messages.getString("strArabic");
		strChinesePRC = messages.getString("strChinesePRC");
		strChineseTWN = messages.getString("strChineseTWN");
		strEnglish = messages.getString("strEnglish");
		strFrench = messages.getString("strFrench");
		strGerman = messages.getString("strGerman");
		strItalian = messages.getString("strItalian");
		strJapanese = messages.getString("strJapanese");
		strKorean = messages.getString("strKorean");
		strPolish = messages.getString("strPolish");
		strPortuguese = messages.getString("strPortuguese");
		strRussian = messages.getString("strRussian");
		strSpanish = messages.getString("strSpanish");
		strTurkish = messages.getString("strTurkish");
		strPutCaliPaper = messages.getString("strPutCaliPaper");
		strHint = messages.getString("strHint");
		strErrorMultifeed = messages.getString("strErrorMultifeed");
		strErrorNoPaper = messages.getString("strErrorNoPaper");
		strErrorPaperJam = messages.getString("strErrorPaperJam");
		strErrorCoverOpened = messages.getString("strErrorCoverOpened");
		strErrorFeeding = messages.getString("strErrorFeeding");
		strErrorCommunication = messages.getString("strErrorCommunication");
		strPathNotWritable = messages.getString("strPathNotWritable");
		strCalibration = messages.getString("strCalibration");
		strPowerSaving = messages.getString("strPowerSaving");
		strShowLog = messages.getString("strShowLog");
		strMultiOutput = messages.getString("strMultiOutput");
		strCalibrating = messages.getString("strCalibrating");
		strLaunchFileBrowser = messages.getString("strLaunchFileBrowser");
		strAuto = messages.getString("strAuto");
		strAutoRotate = messages.getString("strAutoRotate");
		strDenoise = messages.getString("strDenoise");
		strRemoveBackground = messages.getString("strRemoveBackground");
		strClearCache = messages.getString("strClearCache");		
		strSplitBlank = messages.getString("strSplitBlank");
		strBlankSensitivity = messages.getString("strBlankSensitivity");
		strPageCountCheck = messages.getString("strPageCountCheck");
		strErrorPageCountNotMatch = messages.getString("strErrorPageCountNotMatch") ;
		strErrorPageCountUnder = messages.getString("strErrorPageCountUnder") ;
		strErrorPageCountOver = messages.getString("strErrorPageCountOver");
		strLandscape = messages.getString("strLandscape");
		strLongPaper50 = messages.getString("strLongPaper50") ;
		strLongPaper100 = messages.getString("strLongPaper100") ;
		strLongPaper150 = messages.getString("strLongPaper150") ;
		strLongPaper200 = messages.getString("strLongPaper200") ;
	}
}
