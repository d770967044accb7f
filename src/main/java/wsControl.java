/*
 * Drives a scanning service over WebSocket. Each request opens a new connection to the configured
 * host, sends its command in the URI path, gathers the text replies until the connection closes,
 * and only then returns. Commands such as device listing, scan setup, calibration and PDF/OFD
 * merging go to the main port through wsSend, which fills wsMessage and wsSuccess. File transfer
 * goes to the file port through wsGetFile, which fills wsMessage2 and wsSuccess2. While scanning
 * is set, status replies are parsed into the static fileList, which GetFileList, RemoveFromList
 * and GetFile later read and shrink.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.HandshakeBuilder;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;

public class wsControl {

    /**
     * Text replies from the current main-port request, joined with "\n"; wsSend resets it, and a
     * connection error replaces it with "error:" plus the exception text.
     */
    String wsMessage = "";
    /**
     * Set once any text reply arrives on the main port, even an empty one; reset at the start of
     * each wsSend.
     */
    boolean wsSuccess = false;
    /**
     * Same reply text and success pair as above, but for the file-port transfer done by wsGetFile.
     */
    String wsMessage2 = "";
    boolean wsSuccess2 = false;
    /**
     * Host and ports are read from preferences once, when the object is created, with local
     * defaults; later preference changes do not alter these strings.
     */
    String strIP = docAction.prefCfg.getPrefString(prefIni.SEC_GLOBAL, prefIni.KEY_IP, "127.0.0.1");
    String strPortMain = docAction.prefCfg.getPrefString(prefIni.SEC_GLOBAL, prefIni.KEY_PORT_MAIN, "17777");
    String strPortFile = docAction.prefCfg.getPrefString(prefIni.SEC_GLOBAL, prefIni.KEY_PORT_FILE, "17776");
    /**
     * Header name and value that Draft_WebFxScan checks for and writes into every handshake.
     */
    static final String WS_PROTOCOL = "Sec-WebSocket-Protocol";
    static final String WEB_FX_SCAN = "webfxscan";
    /**
     * Platform flags filled by the constructor from os.name and /etc/os-release; isLinux decides
     * the temp path and the copy command in wsGetFile.
     */
    public boolean isLinux = true;
    public boolean isSuse = false;
    public boolean isKylin = false;
    public boolean isJuniper = false;
    public boolean isUos = false;
    /**
     * Folder where the service leaves scanned files, ending in a separator; the constructor
     * replaces this initial value, and wsGetFile copies from it for local transfers.
     */
    String tempPath = System.getProperty("user.home");

    public wsControl() {
        // Any os.name without "linux" (any case) takes the Windows branch for both the temp path
        // and the copy command.
        String osInfo = System.getProperty("os.name");
        if(osInfo.toLowerCase().indexOf("linux") < 0) {
           isLinux = false;
        } else {
            isLinux = true;
            String strLine = null;
            try {
                BufferedReader myReader= new BufferedReader(
                        new FileReader("/etc/os-release"));  //读取/etc/os-release文件
                // Every line holding "name" is tested, so NAME, PRETTY_NAME and VERSION_CODENAME
                // all count. A SUSE or UOS match stops reading. A Kylin or Loongnix match keeps
                // reading, so the later version check can still set isJuniper.
                while((strLine = myReader.readLine())!= null) {
                    System.out.println("/etc/os-release: " + strLine);
                    if(strLine.toLowerCase().indexOf("name") >= 0) { // 读取name字段
                        if (strLine.toLowerCase().indexOf("suse") >= 0) {
                            isSuse = true;
                            break;
                        }
                        if (strLine.toLowerCase().indexOf("kylin") >= 0 || strLine.toLowerCase().indexOf("loongnix") >= 0) {
                            isKylin = true;
                        } else if (strLine.toLowerCase().indexOf("uos") >= 0) {
                            isUos = true;
                            break;
                        }
                    }

                    // 判断版本和构建编号
                    if(strLine.toLowerCase().indexOf("version") >= 0) {
                        if (strLine.toLowerCase().indexOf("v10") >= 0 && strLine.toLowerCase().indexOf("juniper") >= 0) {
                            isKylin = true;
                            isJuniper = true;
                            break; //　版本判断完成后，剩余内容不需要再读取了
                        }
                    }
                }
                myReader.close();
            }catch(Exception e){
                System.err.println("Error: " + e.getMessage());
            }
        }

        if(isLinux) {
            tempPath = "/tmp/";
        } else {
            tempPath = System.getProperty("user.home");
            if(tempPath.lastIndexOf(File.separator) != (tempPath.length() - 1)) {
                tempPath += File.separator;
            }
            tempPath += "AppData\\Local\\Temp\\WebFXScan\\";
        }
    }

    /**
     * Handshake draft that adds one rule to the base draft's checks: Sec-WebSocket-Protocol must
     * equal webfxscan, ignoring case. It also writes that value into outgoing client requests and
     * server responses.
     */
    class Draft_WebFxScan extends Draft_17 {
        @Override
        public HandshakeState acceptHandshakeAsServer(ClientHandshake handshakedata) throws InvalidHandshakeException {
            if(super.acceptHandshakeAsServer(handshakedata) == HandshakeState.NOT_MATCHED)
            {
                return HandshakeState.NOT_MATCHED;
            }
            if(!handshakedata.hasFieldValue(WS_PROTOCOL))
            {
                return HandshakeState.NOT_MATCHED;
            }
            String requestedProtocol=handshakedata.getFieldValue(WS_PROTOCOL);
            if(requestedProtocol.equalsIgnoreCase(WEB_FX_SCAN)){
                return HandshakeState.MATCHED;
            }
            return HandshakeState.NOT_MATCHED;
        }

        @Override
        public HandshakeState acceptHandshakeAsClient(ClientHandshake request, ServerHandshake response) throws InvalidHandshakeException {
            if(super.acceptHandshakeAsClient(request,response) == HandshakeState.NOT_MATCHED){
                return HandshakeState.NOT_MATCHED;
            }
            if(!request.hasFieldValue(WS_PROTOCOL)){
                return HandshakeState.NOT_MATCHED;
            }
            String requestedProtocol=request.getFieldValue(WS_PROTOCOL);
            if(requestedProtocol.equalsIgnoreCase(WEB_FX_SCAN)){
                return HandshakeState.MATCHED;
            }
            return HandshakeState.NOT_MATCHED;
        }

        @Override
        public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
            super.postProcessHandshakeRequestAsClient(request);
            request.put(WS_PROTOCOL,WEB_FX_SCAN);
            return request;
        }

        @Override
        public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request, ServerHandshakeBuilder response) throws InvalidHandshakeException {
            HandshakeBuilder result = super.postProcessHandshakeResponseAsServer(request, response);
            result.put(WS_PROTOCOL, WEB_FX_SCAN);
            return result;
        }
    }

    private void wsSend(String msg) {
        // Reset before connecting so callers read only this request's replies.
        wsSuccess = false;
        wsMessage = "";
        final Object token = new Object();

        try {
            Draft_WebFxScan draft = new Draft_WebFxScan();
            WebSocketClient wsClient = new WebSocketClient(new URI("ws://"+strIP+":"+strPortMain+"/"+msg), draft) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    System.out.println("websocket open: " + msg);
                }

                @Override
                public void onMessage(String message) {
                    System.out.println("websocket message: " + message);
                    wsSuccess = true; //　千万别用　message.length()要大于0判断成功，有时候message会是空的
                    if(wsMessage.length() > 0) {
                        wsMessage += "\n";
                    }
                    wsMessage += message;
                    // During a scan or merge, each "status:" line without "###" lists output paths
                    // after its first comma. Only the part after the last backslash or slash is
                    // kept, so "status:done,C:\t\a.jpg,/tmp/b.jpg" adds "a.jpg" and "b.jpg".
                    if(scanning) {
                        String[] listTmp = null;
                        String file = "";
                        if(message.indexOf("status:") == 0 && message.indexOf("###") < 0) { // 这一行内容有逗号也会被分割到fileList里。所以格式校验要小心。
                            listTmp = message.split(",");
                            if (listTmp != null && listTmp.length > 1) {
                                for (int i = 1; i < listTmp.length; i++) {
                                    if (listTmp[i].lastIndexOf("\\") >= 0) {
                                        file = listTmp[i].substring(listTmp[i].lastIndexOf("\\") + 1);
                                    } else if (listTmp[i].lastIndexOf("/") >= 0) {
                                        file = listTmp[i].substring(listTmp[i].lastIndexOf("/") + 1);
                                    } else {
                                        file = listTmp[i];
                                    }
                                    // The client thread adds names while caller threads read or
                                    // remove them, so every access to fileList goes through this
                                    // instance's monitor.
                                    synchronized (wsControl.this) {
                                        System.out.println("websocket message: fileList.add(" + file + ")");
                                        fileList.add(file);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    System.out.println("websocket close: " + msg);
                    // Wakes wsSend, which is parked in token.wait(); this close is the normal end
                    // of every request.
                    synchronized (token) {
                        token.notify();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    ex.printStackTrace();
                    System.out.println("websocket error: " + ex.toString());
                    // Replaces any replies already gathered; the "error:" prefix is what
                    // StartScan, DoCalibrate and the merge methods look for.
                    wsMessage = "error:" + ex.toString();
                    synchronized (token) {
                        token.notify();
                    }
                }
            };
            // connect() returns at once and the client runs on its own thread. It is called while
            // this thread holds token, so even a quick close's notify comes after wait(), and
            // wsSend blocks until onClose or onError fires.
            synchronized (token) {
                wsClient.connect();
                token.wait(); // wait for the webSocketClient to close before the next request
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            wsMessage = "error:" + e.toString();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void wsGetFile(String filename, String fullname, boolean toDelete) {
        System.out.println("wsGetFile: " + filename + " -> " + fullname + " toDelete: " + toDelete);
        wsSuccess2 = false;
        wsMessage2 = "";
        if(strIP.trim().equals("127.0.0.1") && !toDelete) { // 本机copy，避免问题
            try {
                Process copy;
                if(isLinux) {
                    // The arguments are passed as an array, so cp gets paths containing spaces
                    // without any shell quoting.
                    copy = Runtime.getRuntime().exec(new String[] {"cp", "-f", tempPath + filename, fullname});
                } else {
                    copy = Runtime.getRuntime().exec(new String[] {"cmd", "/c", "copy", "/Y", tempPath + filename, fullname});
                }
                // Success means the copy finished without error.
                wsSuccess2 = (copy.waitFor() == 0);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        final Object token = new Object();
        try {
            Draft_WebFxScan draft = new Draft_WebFxScan();
            URI uri;
            if(toDelete) {
                // The service is asked to delete its copy after sending; filename is placed in the
                // query without encoding.
                uri = new URI("ws://" + strIP + ":" + strPortFile + "/GetFileData?filename=" + filename + "&thumbnail=false&delete=true");
            } else {
                uri = new URI("ws://" + strIP + ":" + strPortFile + "/GetFileData?filename=" + filename + "&thumbnail=false&delete=false");
            }
            WebSocketClient wsClient = new WebSocketClient(uri, draft) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    System.out.println("wsGetFile open: " + filename);
                }

                @Override
                public void onMessage(String message) {
                    System.out.println("wsGetFile message: " + message);
                    wsSuccess2 = true;
                    if(wsMessage2.length() > 0) {
                        wsMessage2 += "\n";
                    }
                    wsMessage2 += message;
                }

                @Override
                public void onMessage(ByteBuffer buf) {
                    System.out.println("wsGetFile ByteBuffer: " + buf.capacity() + " bytes");
                    OutputStream output = null;
                    try {
                        try {
                            output = new BufferedOutputStream(new FileOutputStream(fullname, true));
                            output.write(buf.array());
                        } finally {
                            if (output != null) {
                                output.close();
                            }
                        }
                        wsSuccess2 = true; //　千万别用　message.length()要大于0判断成功，有时候message会是空的
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        wsMessage2 = e.toString();
                        wsSuccess2 = false;
                        synchronized (token) {
                            token.notify();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        wsMessage2 = e.toString();
                        wsSuccess2 = false;
                        synchronized (token) {
                            token.notify();
                        }
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    System.out.println("wsGetFile close: " + filename);
                    synchronized (token) {
                        token.notify();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    ex.printStackTrace();
                    System.out.println("wsGetFile error: " + ex.toString());
                    // Unlike wsSend, no "error:" prefix is added; callers of wsGetFile only look
                    // at wsSuccess2.
                    wsMessage2 = ex.toString();
                    synchronized (token) {
                        token.notify();
                    }
                }
            };
            synchronized (token) { // connect while holding token, so the client's notify cannot come before wait()
                wsClient.connect();
                token.wait(); // wait for the webSocketClient to close before the next request
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            wsMessage2 = e.toString();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the device names from the GetDevicesList reply, or null when no text came back. Only
     * entries followed by a comma are taken, each trimmed: "A, B," gives "A" (idx=1) and then
     * substring(2,4)=" B" trimmed to "B", and the next search returns -1 and ends the loop.
     */
    public String[] GetDeviceList() {
        wsSend("GetDevicesList");
        if (wsSuccess && wsMessage.length() > 0) {
            int idx = 0;
            int strt = 0;
            String strDevice = "";
            List<String> listDevice = new ArrayList<>();
            do {
                idx = wsMessage.indexOf(',', strt);
                // An empty segment such as ",," is skipped because its comma sits at strt; a comma
                // at position 0 ends the loop, since it tests idx > 0.
                if (idx > strt) {
                    strDevice = wsMessage.substring(strt, idx).trim();
                    listDevice.add(strDevice);
                }
                strt = idx + 1;
            } while (idx > 0);
            return listDevice.toArray(new String[listDevice.size()]);
        }
        return null;
    }

    /**
     * Removes a fixed set of vendor and scanner-type words, matching case, then looks up what is
     * left in deviceCap. For example, "X Scanner" becomes "X". Because matching is case-sensitive,
     * "flatbed" does not touch "Flatbed & ADF", which has its own replace.
     */
    public scanParam.capability GetCapability(String deviceName) {
        String dev = deviceName.replace("Plustek", "");
        dev = dev.replace("Scanner","");
        dev = dev.replace("KeTu","");
        dev = dev.replace("flatbed","");
        dev = dev.replace("sheetfed","");
        dev = dev.replace("scanner","");
        dev = dev.replace("Flatbed & ADF","");
        deviceCap cap = new deviceCap();
        return cap.GetCapability(dev.trim());
    }

    /**
     * Turns prop into one SetParams query and runs it through wsSend with scanning set, so the
     * names of produced files fill fileList. Returns the text after the last "error:" up to the
     * end of its line, or "" when the reply holds no error.
     */
    public String StartScan(scanParam.property prop, boolean previewPdf, boolean removeOldFiles) {
        // Old files on the service are removed only when requested and no scan is running.
        if(removeOldFiles && !scanning) {
            wsSend("RmFiles=*");
        }
        String dev = prop.strModel;
        String sourceStr;
        // Source becomes "Flatbed", or "Sheetfed-" or "ADF-" followed by Front, Back or Duplex; an
        // ADF duplex scan gives "ADF-Duplex".
        if (prop.source == scanParam.SOURCE_FLATBED) {
            sourceStr = "Flatbed";
        } else {
            if (prop.source == scanParam.SOURCE_SHEETFED) {
                sourceStr = "Sheetfed-";
            } else {
                sourceStr = "ADF-";
            }
            if(prop.scanMode == scanParam.SCAN_MODE_FRONT) {
                sourceStr += "Front";
            } else if(prop.scanMode == scanParam.SCAN_MODE_REAR) {
                sourceStr += "Back";
            } else { // SCAN_MODE_DUPLEX
                sourceStr += "Duplex";
            }
        }

        String modeStr;
        if (prop.colorMode == scanParam.COLOR_MODE_BW) {
            modeStr = "Lineart";
        } else if (prop.colorMode == scanParam.COLOR_MODE_GRAY) {
            modeStr = "Gray";
        } else {
            modeStr = "Color";
        }

        // Multi-output is allowed for BMP and JPG, for single-page TIF, and for single-page PDF or
        // OFD without OCR or blank-page split. Auto colour turns it off again below.
        int multiOutParam = 0;
        boolean canDoMultiOutput = false;
        if(prop.format == scanParam.IMAGE_FORMAT_BMP || prop.format == scanParam.IMAGE_FORMAT_JPG) {
            canDoMultiOutput = true;
        }
        if(prop.format == scanParam.IMAGE_FORMAT_TIF && !prop.multipage) {
            canDoMultiOutput = true;
        }

        if((prop.format == scanParam.IMAGE_FORMAT_PDF || prop.format == scanParam.IMAGE_FORMAT_OFD) && !prop.multipage && !prop.searchable && !prop.splitblank) {
            // single-page PDF/OFD without OCR text and without blank-page split
            canDoMultiOutput = true;
        }
        if (prop.colorMode == scanParam.COLOR_MODE_AUTO) {
            canDoMultiOutput = false;
            multiOutParam = 0;
        }
        // For colour the value is 4, plus 2 for gray and 1 for BW, so both give 7. Gray gives 2,
        // or 3 with BW. Any other allowed mode gives 1.
        if(canDoMultiOutput) {
            if (prop.colorMode == scanParam.COLOR_MODE_COLOR) {
                if (prop.multiOutputGray && prop.multiOutputBW) {
                    multiOutParam = 7;
                } else if (prop.multiOutputGray) {
                    multiOutParam = 6;
                } else if (prop.multiOutputBW) {
                    multiOutParam = 5;
                } else {
                    multiOutParam = 4;
                }
            } else if (prop.colorMode == scanParam.COLOR_MODE_GRAY) {
                if (prop.multiOutputBW) {
                    multiOutParam = 3;
                } else {
                    multiOutParam = 2;
                }
            } else {
                multiOutParam = 1;
            }
        }

        // Also the value sent for JPG and for any format not matched below.
        String fmtStr = "jpg";

        if(prop.format == scanParam.IMAGE_FORMAT_BMP) {
            fmtStr = "bmp";
        } else if (prop.format == scanParam.IMAGE_FORMAT_TIF) {
            fmtStr = "tif";
        } else if (prop.format == scanParam.IMAGE_FORMAT_PNG) {
            fmtStr = "png";
        } else if (prop.format == scanParam.IMAGE_FORMAT_PDF) {
            // A multi-page PDF preview without blank split asks for JPG pages instead; the OCR
            // parameters below are then left out as well.
            if (previewPdf && prop.multipage && !prop.splitblank) {
                fmtStr = "jpg"; // path of jpg files
            } else {
                fmtStr = "pdf";
            }
        } else if (prop.format == scanParam.IMAGE_FORMAT_OFD) {
            if (previewPdf && prop.multipage && !prop.splitblank) {
                fmtStr = "jpg"; // path of jpg files
            } else {
                fmtStr = "ofd";
            }
        }
        if(fmtStr.equals("pdf") || fmtStr.equals("ofd")  || fmtStr.equals("tif")) {
            // Blank-page splitting needs multi-page output, so splitblank sets prop.multipage on
            // the caller's object. The later checks in this method see that change too.
            if(prop.splitblank) {
                prop.multipage = true;
            }
            if(prop.multipage) {
                // The multi-page flag rides after imagefmt's value, giving e.g.
                // "&imagefmt=pdf&multi-page=true".
                fmtStr = fmtStr + "&multi-page=true";
            }
        }

        String cropStr = "false";
        if ((prop.ipFlag & scanParam.IP_FLAG_AUTOCROP) != 0) {
            cropStr = "true";
        }

        String deskewStr = "false";
        if ((prop.ipFlag & scanParam.IP_FLAG_AUTODESKEW) != 0) {
            deskewStr = "true";
        }
        if(prop.scanPaperSize.equalsIgnoreCase("Auto")) { // Auto模式开启自动裁切、倾斜校正
            // Auto paper size overrides the crop and deskew flags, and paper-size is left out of
            // the query below.
            cropStr = "true";
            deskewStr = "true";
        }

        String densityStr = "false";
        if ((prop.ipFlag & scanParam.IP_FLAG_AUTODENSITY) != 0) {
            densityStr = "true";
        }

        String removeblankStr = "false";
        // Blank-page removal is not sent when blank pages are used to split the output.
        if ((prop.ipFlag & scanParam.IP_FLAG_REMOVEBLANKPAGE) != 0 && !prop.splitblank) {
            removeblankStr = "true";
        }

        String removeholekStr = "false";
        if ((prop.ipFlag & scanParam.IP_FLAG_REMOVEPUNCHHOLE) != 0) {
            removeholekStr = "true";
        }

        String multifeedStr = "false";
        if ((prop.ipFlag & scanParam.IP_FLAG_MULTIFEEDDETECT) != 0) {
            multifeedStr = "true";
        }

        // Model name and all other values are joined into the query without URL encoding, which
        // wsSend's URI must then accept.
        String cmd = "SetParams?device_name=" + dev;
        cmd += "&source=" + sourceStr;
        cmd += "&resolution=" + prop.scanDPI;
        cmd += "&mode=" + modeStr;
        if (!prop.scanPaperSize.equalsIgnoreCase("Auto")) { // Auto时不传纸张尺寸
            cmd += "&paper-size=" + prop.scanPaperSize;
        }
        cmd += "&imagefmt=" + fmtStr;
        // Quality is sent only for PDF, OFD, JPG and TIF; BMP and PNG omit it.
        if(prop.format == scanParam.IMAGE_FORMAT_PDF || prop.format == scanParam.IMAGE_FORMAT_OFD
                || prop.format == scanParam.IMAGE_FORMAT_JPG || prop.format == scanParam.IMAGE_FORMAT_TIF) {
            cmd += "&quality=" + prop.quality;
        }
        cmd += "&swcrop=" + cropStr;
        cmd += "&swdeskew=" + deskewStr;

        cmd += "&autodensity=" + densityStr;

        cmd += "&remove-blank-page=" + removeblankStr;
        cmd += "&remove-punch-hole=" + removeholekStr;

        cmd += "&multifeed-detect=" + multifeedStr;
        cmd += "&brightness=" + prop.brightness;
        cmd += "&contrast=" + prop.contrast;
        cmd += "&borderfill=" + prop.borderfill;

        // add ocr parameters if supported
        if ((prop.format == scanParam.IMAGE_FORMAT_PDF || prop.format == scanParam.IMAGE_FORMAT_OFD)
                && prop.searchable && (!previewPdf || !prop.multipage)) {
            // ocrLang is used as a 1-based index into OCR_LANG_CMD_STR, so it must be at least 1
            // here. A second language that is set and differs from the first is added after a
            // comma.
            cmd += "&lang=" + scanParam.OCR_LANG_CMD_STR[prop.ocrLang - 1];
            if ((prop.ocrLang2 > scanParam.OCR_LANG_NONE) && (prop.ocrLang2 != prop.ocrLang)) {
                cmd += "," + scanParam.OCR_LANG_CMD_STR[prop.ocrLang2 - 1];
            }
        }

        if (prop.source == scanParam.SOURCE_ADF) {
            cmd += "&feeder-mode=continuous";
        }
        cmd += "&power-save-time=" + prop.powersaving;

        // Auto colour sends autocolordetect in place of output, because multiOutParam was forced
        // to 0 above.
        if(prop.colorMode == scanParam.COLOR_MODE_AUTO) {
            cmd += "&autocolordetect=true";
        } else if(canDoMultiOutput && multiOutParam > 0) {
            cmd += "&output=" + multiOutParam;
        }

        // to support 'Auto Rotate' and 'Denoise'
        if ((prop.ipFlag & scanParam.IP_FLAG_AUTOROTATE) != 0) {
            cmd += "&autorotate=true";
        }

        if ((prop.ipFlag & scanParam.IP_FLAG_DENOISE) != 0) {
            cmd += "&denoise=3";
        }

        // to support 'Remove Background'
        if ((prop.ipFlag & scanParam.IP_FLAG_REMOVEBACKGROUND) != 0) {
            cmd += "&remove-background=true";
        }

        if(prop.splitblank) {
            cmd += "&blank-page-parted=true";
        }

        // to support 'Check Page Count'
        cmd += "&check-scanned-pages=" + prop.pagecountcheck;
        // Sensitivity is sent whenever blank pages are either removed or used for splitting.
        if(((prop.ipFlag & scanParam.IP_FLAG_REMOVEBLANKPAGE) != 0) || prop.splitblank) {
            cmd += "&blank-page-sensity=" + prop.blanksensitivity;
        }

        // Cleared before the scan so the list holds only this scan's files.
        synchronized (this) {
            fileList.clear();
        }
        // scanning is true only while wsSend runs. It turns on file-name parsing in onMessage, and
        // it makes DoCalibrate, GetFileList(true) and ClearTempFiles back off.
        scanning = true;
        wsSend(cmd);
        scanning = false;
        int p1;
        // The last "error:" wins: "status:1\nerror:no paper\n" returns "no paper". When no newline
        // follows the error, the rest of the reply is returned.
        p1 = wsMessage.lastIndexOf("error:");
        if(p1 >= 0) {
            p1 += 6;
            int p2 = wsMessage.indexOf("\n", p1);
            if(p2 <= p1) {
                p2 = wsMessage.length();
            }
            return wsMessage.substring(p1, p2);
        }
        return "";
    }

    /**
     * Returns "busy" without contacting the service while scanning is set; otherwise it calibrates
     * and returns an error text the same way StartScan does.
     */
    public String DoCalibrate(String strModel) {
        if(scanning) return "busy";
        scanning = true;
        String cmd = "DoCalibrate?device_name=" + strModel;
        wsSend(cmd);
        scanning = false;
        int p1;
        p1 = wsMessage.lastIndexOf("error:");
        if(p1 >= 0) {
            p1 += 6;
            int p2 = wsMessage.indexOf("\n", p1);
            if(p2 <= p1) {
                p2 = wsMessage.length();
            }
            return wsMessage.substring(p1, p2);
        }
        return "";
    }

    public void DoMemClean() {
        wsSend("MemClean");
    }

    /**
     * Builds MergePdf with the OCR languages first when searchable, then the caller's
     * file_angle_list passed through unchanged. Output names are gathered into fileList as in a
     * scan. Unlike StartScan, the first "error:" in the reply is returned.
     */
    public String MergePdf(String file_angle_list,  scanParam.property prop) {
        String cmd = "MergePdf?";
        if (prop.searchable) {
            cmd += "lang=" + scanParam.OCR_LANG_CMD_STR[prop.ocrLang - 1];
            if ((prop.ocrLang2 > scanParam.OCR_LANG_NONE) && (prop.ocrLang2 != prop.ocrLang)) {
                cmd += "," + scanParam.OCR_LANG_CMD_STR[prop.ocrLang2 - 1];
            }
            cmd += "&file_angle_list=" + file_angle_list;
        } else {
            cmd += "file_angle_list=" + file_angle_list;
        }
        synchronized (this) {
            fileList.clear();
        }
        scanning = true;
        wsSend(cmd);
        scanning = false;

        int p1;
        p1 = wsMessage.indexOf("error:");
        if(p1 >= 0) {
            p1 += 6;
            int p2 = wsMessage.indexOf("\n", p1);
            if(p2 <= p1) {
                p2 = wsMessage.length();
            }
            return wsMessage.substring(p1, p2);
        }
        return "";
    }

    /**
     * Same flow as MergePdf, but sends MergeOfd.
     */
    public String MergeOfd(String file_angle_list,  scanParam.property prop) {
        String cmd = "MergeOfd?";
        if(prop.searchable) {
            cmd += "lang=" + scanParam.OCR_LANG_CMD_STR[prop.ocrLang - 1];
            if ((prop.ocrLang2 > scanParam.OCR_LANG_NONE) && (prop.ocrLang2 != prop.ocrLang)) {
                cmd += "," + scanParam.OCR_LANG_CMD_STR[prop.ocrLang2 - 1];
            }
            cmd += "&file_angle_list=" + file_angle_list;
        } else {
            cmd += "file_angle_list=" + file_angle_list;
        }
        synchronized (this) {
            fileList.clear();
        }
        scanning = true;
        wsSend(cmd);
        scanning = false;

        int p1;
        p1 = wsMessage.indexOf("error:");
        if (p1 >= 0) {
            p1 += 6;
            int p2 = wsMessage.indexOf("\n", p1);
            if (p2 <= p1) {
                p2 = wsMessage.length();
            }
            return wsMessage.substring(p1, p2);
        }
        return "";
    }

    /**
     * With isPdf, asks the service for its file list and keeps only .pdf and .ofd names; it
     * returns null while scanning or when no text came back. Without isPdf, it returns the names
     * gathered during the last scan or merge.
     */
    public String[] GetFileList(boolean isPdf) {
        if(isPdf) {
            if(scanning) return null;
            wsSend("GetFileList");
            if (wsSuccess && wsMessage.length() > 0) {
                int idx = 0;
                int strt = 0;
                int extLen = 4;
                String strFile = "";
                List<String> listFile = new ArrayList<>();
                do {
                    idx = wsMessage.indexOf("data:", strt);
                    if (idx >= strt) {
                        idx = wsMessage.indexOf(',', idx);
                        strt = idx + 1;
                        // The name runs from after the comma following "data:" to the first '.',
                        // plus three extension characters, or four for "jpeg", cut at the end of the
                        // reply. For example, "data:1,scan1.pdf" gives "scan1.pdf".
                        idx = wsMessage.indexOf('.', strt);
                    }
                    // bk holds up to four characters after the dot, so "jpeg" keeps all four
                    // letters while other names keep three.
                    if (idx > strt) {
                        String bk = wsMessage.substring(idx+1, Math.min(idx+5, wsMessage.length()));
                        if(bk.equalsIgnoreCase("jpeg")){
                            extLen = 5;
                        } else {
                            extLen = 4;
                        }
                        strFile = wsMessage.substring(strt, Math.min(idx+extLen, wsMessage.length())).trim();
                        if(strFile.substring(strFile.lastIndexOf(".") + 1).equalsIgnoreCase("pdf")) {
                            listFile.add(strFile);
                        }
                        if(strFile.substring(strFile.lastIndexOf(".") + 1).equalsIgnoreCase("ofd")) {
                            listFile.add(strFile);
                        }
                        // The next search starts at this name's dot, so the following "data:"
                        // entry is found after it; the loop ends when no further "data:" exists.
                        strt = idx;
                    }
                } while (idx > 0);
                return listFile.toArray(new String[listFile.size()]);
            }
            return null;
        } else {
            synchronized (this) {
                // toArray returns a new array, so callers can walk it while the client thread
                // keeps adding names.
                return fileList.toArray(new String[fileList.size()]);
            }
        }
    }

    /**
     * Removes only the first matching entry; a name that is not listed is ignored.
     */
    public void RemoveFromList(String fileName) {
        synchronized (this) {
            int idx = fileList.indexOf(fileName);
            if(idx >= 0 && idx < fileList.size()) {
                fileList.remove(idx);
            }
        }
    }

    /**
     * Returns filename, or else the first "main_N.ext" with N counting from 1 that does not exist:
     * if "a.jpg" and "a_1.jpg" exist, it returns "a_2.jpg". The name must contain a dot, or
     * substring gets -1 and throws.
     */
    private String AddIdxToExistedFileName(String filename) {
        String main = filename.substring(0, filename.lastIndexOf("."));
        String ext = filename.substring(filename.lastIndexOf("."));
        String newName = filename;
        int idx = 0;
        File ff = new File(newName);
        while(ff.exists()) {
            idx ++;
            newName = main + "_" + idx + ext;
            ff = new File(newName);
        }
        return newName;
    }

    /**
     * Removes fileName from fileList, creates save2Path if needed, and builds the target from
     * save2Name when given, else from fileName. An existing target is deleted when overwrite is
     * set; otherwise a numbered name is used, because wsGetFile appends. Returns wsSuccess2 from
     * the transfer.
     */
    public boolean GetFile(String fileName, String save2Path, String save2Name, boolean overwrite, boolean delete) {
        RemoveFromList(fileName);

        File filePath = new File(save2Path);
        if(!filePath.exists()) {
            filePath.mkdirs();
        }
        String fullName = save2Path;
        // Adds a separator unless the folder path already ends with one.
        if (fullName.lastIndexOf(File.separator) != (fullName.length() - 1)) {
            fullName += File.separator;
        }
        if(save2Name == null || save2Name.length() <= 0) {
            fullName += fileName;
        } else {
            fullName += save2Name;
        }

        File target = new File(fullName);
        if(target.exists()) {
            if(overwrite) {
                target.delete();
                wsGetFile(fileName, fullName, delete);
            } else {
                wsGetFile(fileName, AddIdxToExistedFileName(fullName), delete);
            }
        } else {
            wsGetFile(fileName, fullName, delete);
        }
        return wsSuccess2;
    }

    /**
     * The two-argument form always asks StartScan to remove old files first, which StartScan still
     * skips while scanning.
     */
    public String StartScan(scanParam.property prop, boolean previewPdf) {
        return StartScan(prop, previewPdf, true);
    }

    /**
     * Static, so every wsControl instance shares one list, although each guards it with its own
     * monitor.
     */
    static List<String> fileList = new ArrayList<>();
    public boolean scanning = false;

    /**
     * Does nothing while scanning is set; otherwise it asks the service to remove all of its
     * files.
     */
    public void ClearTempFiles() {
        if(!scanning){
            wsSend("RmFiles=*");
        }
    }

}
