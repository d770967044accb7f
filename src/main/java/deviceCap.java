/*
 * Builds the capability record for a named scanner from deviceCap.ini, placed next to the code
 * location of docAction. It reads the source bits first, then, for each enabled source, the
 * duplex, DPI, colour, multifeed, resolution-list and paper-size settings. Paper names get
 * localized display texts from docAction.stringTable. param and scanCapability are static, so
 * every instance and every call writes into the same object and returns it. Sources whose bit is
 * clear keep whatever an earlier call stored for them.
 */
import java.io.File;

import org.ini4j.Profile;
import org.ini4j.Wini;

public class deviceCap {
	/**
	 * The code source location can be a directory or a jar file. The constructor then adds a
	 * separator unless the path already ends in one, and appends the file name.
	 */
	String iniPath = new File(java.net.URI.create(docAction.class.getProtectionDomain().getCodeSource().getLocation().toString())).getPath();
	static scanParam param = new scanParam();
	static scanParam.capability scanCapability = param.new capability();

	public deviceCap() {
		if(iniPath.lastIndexOf(File.separator) != iniPath.length()-1){
			iniPath += File.separator;
		}
		
		iniPath += "deviceCap.ini";
	}
	
	/**
	 * Names like "A4_Landscape" give p = 2 and return "A4 " plus strLandscape, keeping the
	 * original case of the prefix. If "_landscape" is absent or starts the name (p <= 0), the name
	 * is returned unchanged.
	 */
	private String parsePaperSizeString(String szPaperSize) {
		if(szPaperSize.equalsIgnoreCase("auto"))
			return docAction.stringTable.strAuto;
		else if(szPaperSize.equalsIgnoreCase("long_paper_50"))
			return docAction.stringTable.strLongPaper50;
		else if(szPaperSize.equalsIgnoreCase("long_paper_100"))
			return docAction.stringTable.strLongPaper100;
		else if(szPaperSize.equalsIgnoreCase("long_paper_150"))
			return docAction.stringTable.strLongPaper150;
		else if(szPaperSize.equalsIgnoreCase("long_paper_200"))
			return docAction.stringTable.strLongPaper200;
		else{

			String lowStr = szPaperSize.toLowerCase();
			int p;
			p = lowStr.lastIndexOf("_landscape");
			if(p <= 0)
				return szPaperSize;
			
			return szPaperSize.substring(0, p) + " " + docAction.stringTable.strLandscape;
		}
	}
	
	public scanParam.capability GetCapability(String deviceName){
		scanCapability.strModel = deviceName;
		
		//if available, read from record for more update
		try {
			// A missing file or section gives the defaults below.
			File iniFile = new File(iniPath);
			Wini ini = new Wini();
			if (iniFile.exists())
				ini.load(iniFile);
			// A device with no section gets an empty section that exists only in this in-memory
			// Wini, so every get below returns its default.
			Profile.Section sec = ini.get(deviceName);
			if (sec == null)
				sec = ini.add(deviceName);
			scanCapability.strFriendlyName = sec.get("friendlyName", deviceName);
			
			String tmpStr = sec.get("supportPowerSaving", "1");
			scanCapability.supportPowerSaving = (Integer.parseInt(tmpStr) == 1)?true:false;
			
			// Bit i of this value enables source i; the default "1" sets only bit 0.
			tmpStr = sec.get("sourceFlag", "1");
			scanCapability.sourceFlag = Integer.parseInt(tmpStr);
			for (int i = scanParam.SOURCE_ADF; i < scanParam.SOURCE_MAX; i++) {
				int flag = 1 << i;
				if ((scanCapability.sourceFlag & flag) != 0) {
					//capable for scan source i
					tmpStr = sec.get("duplex"+i, "1");
					scanCapability.duplex[i] = Integer.parseInt(tmpStr) == 0 ? false : true;
					tmpStr = sec.get("maxDPI"+i, "600");
					scanCapability.maxDPI[i] = Integer.parseInt(tmpStr);
					tmpStr = sec.get("colorMode"+i, "7");
					scanCapability.colorMode[i] = Integer.parseInt(tmpStr);
					tmpStr = sec.get("multifeedDetect"+i, "0");
					scanCapability.multifeedDetect[i] = Integer.parseInt(tmpStr) == 0 ? false : true;
					tmpStr = sec.get("dpiList"+i, "");
					String[] listDpi = tmpStr.split(",");
					int idx, cnt, res;
					// Splitting "" yields one empty element, which breaks the loop at once and
					// leaves a count of 0. With "150,300,1200" and maxDPI 600, the entries 150 and
					// 300 are kept (cnt 2) and 1200 is skipped. A non-numeric entry throws
					// NumberFormatException into the catch below.
					if(listDpi != null && listDpi.length > 0){
						cnt = 0;
						for(idx = 0; idx < listDpi.length; ++idx){
							if(cnt >= scanParam.DPI_LIST_MAX)
								break;
							
							if(listDpi[idx] != null && listDpi[idx].length() > 0){
								res = Integer.parseInt(listDpi[idx]);
								if(res > 0 && res <= scanCapability.maxDPI[i]){
									scanCapability.dpiList[i][cnt++] = res;
								}
							}
							else
								break;
						}//for
						
						scanCapability.dpiListCnt[i] = cnt;
					}
					else{
						scanCapability.dpiListCnt[i] = 0;
					}

					boolean foundAuto = false;
					tmpStr = sec.get("paperSizeList"+i, "");
					String[] listPaperSize = tmpStr.split(",");
					if(listPaperSize != null && listPaperSize.length > 0){
						for(idx = 0; idx < listPaperSize.length; ++idx){
							if(idx >= scanParam.PAPER_SIZE_LIST_MAX)
								break;
							
							if(listPaperSize[idx] != null && listPaperSize[idx].length() > 0){
								scanCapability.paperSizeList[i][idx] = listPaperSize[idx];
								scanCapability.paperSizeDisplayList[i][idx] = parsePaperSizeString(listPaperSize[idx]);
								if(listPaperSize[idx].equalsIgnoreCase("Auto"))
									foundAuto = true;
							}
							else
								break;
						}//for
						
						// The loop ends at the first empty entry or at the cap, so idx equals the
						// number of names stored.
						scanCapability.paperSizeListCnt[i] = idx;
					}
					else{
						scanCapability.paperSizeListCnt[i] = 0;
					}
					
					// Makes Auto always available: "A4,Letter" becomes A4, Letter, Auto with a
					// count of 3.
					if(!foundAuto){
						scanCapability.paperSizeList[i][scanCapability.paperSizeListCnt[i]] = "Auto";
						scanCapability.paperSizeDisplayList[i][scanCapability.paperSizeListCnt[i]] = parsePaperSizeString("Auto");
						scanCapability.paperSizeListCnt[i]++;
					}
				}
			}
		} catch (Exception e) {
			// unreadable ini or malformed entry: keep the values read so far
			e.printStackTrace();
		}
		
		return scanCapability;
	}
}
