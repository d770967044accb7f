/**
 * Defines shared integer codes and plain data holders for a scanning program. The codes cover
 * source indices with matching one-bit flags, scan sides, color and image-processing bit masks,
 * output formats with a name table, naming rules, OCR languages with command strings, and driver
 * return codes. The three inner classes are non-static, so each must be created through a
 * scanParam instance, as in outer.new property(). capability indexes its per-source arrays by
 * source index and records available sources as flag bits in sourceFlag.
 */
public class scanParam {
    //-----------source define below    
    static public int SOURCE_ADF = 0;
    /**
     * Sources are consecutive indices counted from SOURCE_ADF, 0 through 4. SOURCE_MAX equals
     * their count and is used as the first dimension of every per-source array in capability.
     */
    static public int SOURCE_SHEETFED = SOURCE_ADF + 1;
    static public int SOURCE_FLATBED = SOURCE_ADF + 2;
    static public int SOURCE_POSITIVE = SOURCE_ADF + 3;
    static public int SOURCE_NEGATIVE = SOURCE_ADF + 4;
    static public int SOURCE_MAX = 5;

    /**
     * Each flag sets the single bit at its source's index, so FLATBED at index 2 gives 1 << 2 = 4.
     * Flags can be ORed to describe several sources in one int. These fields are declared after
     * the indices so that static initialization reads the index values already assigned.
     */
    static public int SOURCE_FLAG_ADF = 1 << SOURCE_ADF;
    static public int SOURCE_FLAG_SHEETFED = 1 << SOURCE_SHEETFED;
    static public int SOURCE_FLAG_FLATBED = 1 << SOURCE_FLATBED;
    static public int SOURCE_FLAG_POSITIVE = 1 << SOURCE_POSITIVE;
    static public int SOURCE_FLAG_NEGATIVE = 1 << SOURCE_NEGATIVE;

    /**
     * Pairs a source index with one of the SCAN_MODE values. Both fields are assigned only by the
     * constructor.
     */
    public class sourceMode {
        public int source;
        public int scanMode;

        public sourceMode(int src, int mode) {
            source = src;
            scanMode = mode;
        }
    }

    /**
     * DUPLEX is 3, which equals FRONT | REAR, so a mode can also be tested as bits: 1 is the front
     * side and 2 the rear.
     */
    static public int SCAN_MODE_FRONT = 1;
    static public int SCAN_MODE_REAR = 2;
    static public int SCAN_MODE_DUPLEX = 3;

    /**
     * Holds the settings for one scan job: source, side, resolution and color, followed by
     * image-processing, file naming, output and OCR options.
     */
    public class property implements Cloneable {
        public String strModel;
        public String strProfileName;
        public int source;
        public int scanMode;
        public int scanDPI;
        public int colorMode;
        public boolean multiOutputGray;
        public boolean multiOutputBW;
        public String scanPaperSize;
        //Image process setting below
        public int ipFlag;
        public int format;
        public int quality;
        public int nameRule;
        public String nameStr;
        public int nameIndex;
        public int nameDigit;
        public boolean overWrite;
        public int brightness;
        public int contrast;
        public int borderfill;
        public String savePath;
        public boolean multipage;
        public boolean splitblank;
        public boolean searchable;
        public int ocrLang;
        public int ocrLang2;
        public int powersaving;
        public boolean fLaunchFileBrowser;
        public int blanksensitivity;
        public int pagecountcheck;

        /**
         * super.clone succeeds because the class implements Cloneable, and it copies fields one by
         * one. Every field is a primitive or an immutable String, so the copy shares no mutable
         * state with the original.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
    //-----------source define above

    //----------capablility define below
    static public int COLOR_MODE_BW = 1;
    static public int COLOR_MODE_GRAY = 2;
    static public int COLOR_MODE_COLOR = 4;
    static public int COLOR_MODE_AUTO = 8;
    /**
     * Evaluates to 1 | 2 | 4 = 7, so AUTO (8) is not part of ALL.
     */
    static public int COLOR_MODE_ALL =
            ((COLOR_MODE_BW) |
                    (COLOR_MODE_GRAY) |
                    (COLOR_MODE_COLOR));

    /**
     * The flags are distinct powers of two from 1 to 256, so they combine with | in one int and
     * are tested with &. For example, AUTOCROP | AUTODESKEW = 3, and 3 & IP_FLAG_AUTODESKEW is
     * nonzero.
     */
    static public int IP_FLAG_AUTOCROP = 1;
    static public int IP_FLAG_AUTODESKEW = 2;
    static public int IP_FLAG_AUTODENSITY = 4;
    static public int IP_FLAG_REMOVEBLANKPAGE = 8;
    static public int IP_FLAG_REMOVEPUNCHHOLE = 16;
    static public int IP_FLAG_MULTIFEEDDETECT = 32;
    static public int IP_FLAG_AUTOROTATE = 64;
    static public int IP_FLAG_DENOISE = 128;
    static public int IP_FLAG_REMOVEBACKGROUND = 256;

    /**
     * These bound the second dimension of dpiList and the two paper size tables. The matching
     * count arrays record how many of those slots are filled for each source.
     */
    static public int DPI_LIST_MAX = 12;
    static public int PAPER_SIZE_LIST_MAX = 12;

    /**
     * Describes what one scanner model supports, with one slot per source index from 0 to
     * SOURCE_MAX - 1. Every array is allocated when the object is built, so unset entries read as
     * 0, false or null until filled.
     */
    public class capability {
        public String strModel;
        public String strFriendlyName;
        public boolean supportPowerSaving;
        public int sourceFlag;
        public boolean[] duplex = new boolean[SOURCE_MAX];
        public int[] maxDPI = new int[SOURCE_MAX];
        public int[] colorMode = new int[SOURCE_MAX];
        public boolean[] multifeedDetect = new boolean[SOURCE_MAX];

        /**
         * dpiListCnt[s] is the number of valid leading entries in dpiList[s] and cannot usefully
         * exceed DPI_LIST_MAX. Entries past the count keep their default 0.
         */
        public int[] dpiListCnt = new int[SOURCE_MAX];
        public int[][] dpiList = new int[SOURCE_MAX][DPI_LIST_MAX];

        public int[] paperSizeListCnt = new int[SOURCE_MAX];
        public String[][] paperSizeList = new String[SOURCE_MAX][PAPER_SIZE_LIST_MAX];
        /**
         * Parallel to paperSizeList: the same source and position give the display text for the
         * same paper size, and paperSizeListCnt covers both tables.
         */
        public String[][] paperSizeDisplayList = new String[SOURCE_MAX][PAPER_SIZE_LIST_MAX];

    }
    //--------capability define above

    //-------Save as define below
    static public int IMAGE_FORMAT_JPG = 0;
    static public int IMAGE_FORMAT_PDF = 1;
    static public int IMAGE_FORMAT_OFD = 2;
    static public int IMAGE_FORMAT_BMP = 3;
    static public int IMAGE_FORMAT_TIF = 4;
    /**
     * IMAGE_FORMAT_STR has one entry for each format index 0 to MAX - 1, PNG included.
     */
    static public int IMAGE_FORMAT_MAX = 6;
    /**
     * PNG is declared after MAX but its value 5 stays below it. The string table is ordered by
     * format value, so IMAGE_FORMAT_STR[IMAGE_FORMAT_TIF] is "TIF" and
     * IMAGE_FORMAT_STR[IMAGE_FORMAT_PNG] is "PNG".
     */
    static public int IMAGE_FORMAT_PNG = 5;
    static public String[] IMAGE_FORMAT_STR =
            {
                    "JPG",
                    "PDF",
                    "OFD",
                    "BMP",
                    "TIF",
                    "PNG",
            };
    /**
     * Naming rules are consecutive indices 0 through 3, and NAME_RULE_MAX is their count, suitable
     * as a loop or range bound.
     */
    static public int NAME_RULE_DATETIME = 0;          //datetime
    static public int NAME_RULE_PREFIX_DATETIME = 1;   //prefix datetime
    static public int NAME_RULE_DATETIME_SUFFIX = 2;   //datetime suffix
    static public int NAME_RULE_PREFIX_INDEX = 3;      //prefix index
    static public int NAME_RULE_MAX = 4;

    static public int NAME_DIGIT_MAX = 5;

    //------ocr
    static public int OCR_LANG_NONE = 0;
    static public int OCR_LANG_ARA = 1;
    static public int OCR_LANG_CHS = 2;
    static public int OCR_LANG_CHT = 3;
    static public int OCR_LANG_ENG = 4;
    static public int OCR_LANG_FRE = 5;
    static public int OCR_LANG_GER = 6;
    static public int OCR_LANG_ITA = 7;
    static public int OCR_LANG_JAP = 8;
    static public int OCR_LANG_KOR = 9;
    static public int OCR_LANG_POL = 10;
    static public int OCR_LANG_POR = 11;
    static public int OCR_LANG_RUS = 12;
    static public int OCR_LANG_SPA = 13;
    static public int OCR_LANG_TUR = 14;
    static public int OCR_LANG_MAX = 15;
    /**
     * OCR_LANG_NONE has no entry here, so the command string for language code n sits at index n -
     * 1. For example, OCR_LANG_ENG (4) maps to index 3, "English". The table holds 14 entries, one
     * fewer than OCR_LANG_MAX.
     */
    static public String[] OCR_LANG_CMD_STR =
            {
                    "Arabic",
                    "ChinesePRC",
                    "ChineseTaiwan",
                    "English",
                    "French",
                    "German",
                    "Italian",
                    "Japanese",
                    "Korean",
                    "Polish",
                    "PortugueseStandard",
                    "Russian",
                    "Spanish",
                    "Turkish",
            };
    //-----Save as define above

    //SCANAPI_RET defined here
    static public int SCANAPI_RET_DRIVER_BUSY = -100;
    /**
     * Error codes rise by one from -100, so the last, CHECK_SCANNED_PAGES_ERROR_MORE, is -100 + 25
     * = -75. Every error in this block is therefore negative, and a new error must stay below zero
     * to keep that split.
     */
    static public int SCANAPI_RET_DRIVER_MODULE_STALL = SCANAPI_RET_DRIVER_BUSY + 1;
    static public int SCANAPI_RET_DRIVER_PAPER_JAM = SCANAPI_RET_DRIVER_BUSY + 2;
    static public int SCANAPI_RET_DRIVER_PAPER_NOT_READY = SCANAPI_RET_DRIVER_BUSY + 3;
    static public int SCANAPI_RET_DRIVER_BAD_FUNCTION = SCANAPI_RET_DRIVER_BUSY + 4;
    static public int SCANAPI_RET_DRIVER_BAD_PARAMETER = SCANAPI_RET_DRIVER_BUSY + 5;
    static public int SCANAPI_RET_DRIVER_BAD_SEQUENCE = SCANAPI_RET_DRIVER_BUSY + 6;
    static public int SCANAPI_RET_DRIVER_DRIVER_VERSION_MISMATCH = SCANAPI_RET_DRIVER_BUSY + 7;
    static public int SCANAPI_RET_DRIVER_RESOURCE_LACK = SCANAPI_RET_DRIVER_BUSY + 8;
    static public int SCANAPI_RET_SCANNER_MALFUNCTION = SCANAPI_RET_DRIVER_BUSY + 9;
    static public int SCANAPI_RET_SCANNER_NOT_FOUND = SCANAPI_RET_DRIVER_BUSY + 10;
    static public int SCANAPI_RET_GENERAL_ERROR = SCANAPI_RET_DRIVER_BUSY + 11;
    static public int SCANAPI_RET_SCANNER_NO_CALIBRATION_DATA = SCANAPI_RET_DRIVER_BUSY + 12;
    static public int SCANAPI_RET_SCANNER_NOT_FOUND_SOURCE = SCANAPI_RET_DRIVER_BUSY + 13;
    static public int SCANAPI_RET_SCANNER_LOCK = SCANAPI_RET_DRIVER_BUSY + 14;
    static public int SCANAPI_RET_MULTIFEED_FAILED = SCANAPI_RET_DRIVER_BUSY + 15;
    static public int SCANAPI_RET_MULTIFEED_ENCOUNTED = SCANAPI_RET_DRIVER_BUSY + 16;
    static public int SCANAPI_RET_DRIVER_REGISTRY_ERROR = SCANAPI_RET_DRIVER_BUSY + 17;
    static public int SCANAPI_RET_ADF_COVER_OPENED = SCANAPI_RET_DRIVER_BUSY + 18;
    static public int SCANAPI_RET_ADF_ERROR_FEEDING = SCANAPI_RET_DRIVER_BUSY + 19;
    static public int SCANAPI_RET_ADF_XFER_CONDITION = SCANAPI_RET_DRIVER_BUSY + 20;
    static public int SCANAPI_RET_LENGTH_MULTIFEED_ENCOUNTED = SCANAPI_RET_DRIVER_BUSY + 21;
    static public int SCANAPI_RET_ADF_PAPER_OUT_SHORT_PAPER = SCANAPI_RET_DRIVER_BUSY + 22;
    static public int SCANAPI_RET_ADF_PAPER_OUT_LONG_PAPER = SCANAPI_RET_DRIVER_BUSY + 23;
    static public int SCANAPI_RET_CHECK_SCANNED_PAGES_ERROR_LESS = SCANAPI_RET_DRIVER_BUSY + 24;
    static public int SCANAPI_RET_CHECK_SCANNED_PAGES_ERROR_MORE = SCANAPI_RET_DRIVER_BUSY + 25;

    /**
     * Success is 0 and the status codes above it run from 1 to 12. A result below zero is an
     * error, and one at or above zero is success or a status report such as ABORT or PAPER_OUT.
     */
    static public int SCANAPI_RET_SUCCESS = 0;
    static public int SCANAPI_RET_ABORT = SCANAPI_RET_SUCCESS + 1;
    static public int SCANAPI_RET_NO_MORE_DATA = SCANAPI_RET_SUCCESS + 2;
    static public int SCANAPI_RET_PAPER_LOADING = SCANAPI_RET_SUCCESS + 3;
    static public int SCANAPI_RET_PAPER_EJECTING = SCANAPI_RET_SUCCESS + 4;
    static public int SCANAPI_RET_PAPER_NOT_ON_DOCUMENT_TRAY = SCANAPI_RET_SUCCESS + 5;
    static public int SCANAPI_RET_PAPER_OUT = SCANAPI_RET_SUCCESS + 6;
    static public int SCANAPI_RET_MODULE_FOREWARDING = SCANAPI_RET_SUCCESS + 7;
    static public int SCANAPI_RET_MODULE_BACKWARDING = SCANAPI_RET_SUCCESS + 8;
    static public int SCANAPI_RET_SKIP = SCANAPI_RET_SUCCESS + 9;
    static public int SCANAPI_RET_NOEXTCAPS = SCANAPI_RET_SUCCESS + 10;
    static public int SCANAPI_RET_STOP_SCAN = SCANAPI_RET_SUCCESS + 11;
    static public int SCANAPI_RET_PAPER_NO_DOCUMENT_ON_FLATBED = SCANAPI_RET_SUCCESS + 12;


}
