/*
 * Stand-in for the scan service and its scanners, which this machine lacks. It is not the real
 * service: it answers docAction's wsControl requests on 127.0.0.1:17777 (commands) and :17776
 * (files) and makes its pages itself. Two devices: StandInADF (ADF with duplex, multi-feed
 * detection and power saving) and StandInFlatbed. The ADF feeds the number of sheets given on the
 * command line (default 2). Pages are images of the paper size at the resolution, in the colour
 * mode, showing their page number and side, written into /tmp/.
 * An .ofd file written here is a plain stand-in container, a zip of the page images, not an OFD
 * document. OCR and the image-processing flags are the device's work: taken, not done.
 * Start: java -cp "target/test-classes:target/lib/*" ScanService [sheets]
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ScanService {
	static final String TMP = "/tmp/";
	static final String ADF = "StandInADF";
	static final String FLATBED = "StandInFlatbed";

	/** Sheets in the ADF's feeder. */
	public volatile int sheets;
	/** Every request received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The files this service wrote into /tmp/ and still holds, with their resolution. */
	final Map<String, Integer> held = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	final List<WebSocketServer> servers = new ArrayList<WebSocketServer>();
	volatile Exception failed;

	public static void main(String[] args) throws Exception {
		new ScanService(args.length > 0 ? Integer.parseInt(args[0]) : 2);
	}

	public ScanService(int sheets) throws InterruptedException {
		this.sheets = sheets;
		CountDownLatch started = new CountDownLatch(2);
		for (int port : new int[] {17777, 17776}) {
			WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
				@Override
				public void onOpen(WebSocket conn, ClientHandshake handshake) {
					String req = handshake.getResourceDescriptor().substring(1);
					System.out.println("ScanService request: " + req);
					requests.add(req);
					new Thread(() -> {
						try {
							answer(conn, req);
						} catch (Exception e) {
							e.printStackTrace();
							conn.send("error:-89");
						}
						conn.close();
					}).start();
				}
				@Override
				public void onStart() {
					started.countDown();
				}
				@Override
				public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				}
				@Override
				public void onMessage(WebSocket conn, String message) {
				}
				@Override
				public void onError(WebSocket conn, Exception ex) {
					ex.printStackTrace();
					if (conn == null) { // the server itself, such as a port in use
						failed = ex;
						started.countDown();
					}
				}
			};
			server.start();
			servers.add(server);
		}
		started.await();
		if (failed != null)
			throw new IllegalStateException("ScanService cannot listen", failed);
		System.out.println("ScanService listening on 127.0.0.1:17777 and :17776, " + sheets + " sheets in the ADF");
	}

	public void stop() throws Exception {
		for (WebSocketServer server : servers)
			server.stop(1000);
	}

	static Map<String, String> query(String req) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		int p = req.indexOf('?');
		if (p < 0)
			return q;
		for (String pair : req.substring(p + 1).split("&")) {
			int e = pair.indexOf('=');
			q.put(e < 0 ? pair : pair.substring(0, e), e < 0 ? "" : pair.substring(e + 1));
		}
		return q;
	}

	void answer(WebSocket conn, String req) throws Exception {
		Map<String, String> q = query(req);
		String cmd = req.replaceAll("[?=].*", "");
		if (cmd.equals("GetDevicesList")) {
			conn.send(ADF + " Scanner," + FLATBED + " Scanner,");
		} else if (cmd.equals("SetParams")) {
			scan(conn, q);
		} else if (cmd.equals("DoCalibrate")) {
			Thread.sleep(1000);
			String err = feedError(q.get("device_name"));
			conn.send(err != null ? err : "ok");
		} else if (cmd.equals("GetFileData")) {
			String name = q.get("filename");
			conn.send(Files.readAllBytes(new File(TMP + name).toPath()));
			if ("true".equals(q.get("delete")))
				remove(name);
		} else if (cmd.equals("GetFileList")) {
			int n = 0;
			for (String name : new ArrayList<String>(held.keySet())) {
				if (name.endsWith(".pdf") || name.endsWith(".ofd"))
					conn.send("data:" + (++n) + "," + name + "," + new File(TMP + name).length());
			}
		} else if (cmd.equals("MergePdf") || cmd.equals("MergeOfd")) {
			String[] list = q.get("file_angle_list").split(",");
			List<BufferedImage> pages = new ArrayList<BufferedImage>();
			int dpi = 200;
			for (int i = 0; i + 1 < list.length; i += 2) {
				if (!held.containsKey(list[i])) {
					conn.send("error:-95");
					return;
				}
				dpi = held.get(list[i]);
				pages.add(turn(ImageIO.read(new File(TMP + list[i])), Integer.parseInt(list[i + 1])));
			}
			String name = "merged" + serial.incrementAndGet() + (cmd.equals("MergePdf") ? ".pdf" : ".ofd");
			writeDocument(pages, name, dpi, 75);
			conn.send("status:1," + TMP + name);
		} else if (cmd.equals("RmFiles")) {
			for (String name : new ArrayList<String>(held.keySet()))
				remove(name);
			conn.send("ok");
		} else if (cmd.equals("MemClean")) {
			conn.send("ok");
		} else {
			conn.send("error:-96");
		}
	}

	/** The error a scan or calibration on this device ends with before feeding, or null. */
	String feedError(String device) {
		if (!ADF.equals(device) && !FLATBED.equals(device))
			return "error:-90";
		if (ADF.equals(device) && sheets <= 0)
			return "error:5";
		return null;
	}

	void remove(String name) {
		held.remove(name);
		new File(TMP + name).delete();
	}

	void scan(WebSocket conn, Map<String, String> q) throws Exception {
		String device = q.get("device_name");
		String err = feedError(device);
		if (err != null) {
			conn.send(err);
			return;
		}
		int fed = FLATBED.equals(device) ? 1 : sheets;
		int check = Integer.parseInt(q.getOrDefault("check-scanned-pages", "0"));
		if (check > 0 && fed != check) {
			conn.send("error:" + (fed < check ? -76 : -75));
			return;
		}
		String source = q.get("source");
		List<String> sides = new ArrayList<String>();
		if (!source.endsWith("Back"))
			sides.add("Front");
		if (source.endsWith("Back") || source.endsWith("Duplex"))
			sides.add("Back");
		// output bits 4, 2, 1 ask for a colour, gray and black-and-white file of each page side
		Map<String, String> variants = new LinkedHashMap<String, String>();
		int output = Integer.parseInt(q.getOrDefault("output", "0"));
		if (output == 0)
			variants.put("", q.get("mode"));
		if ((output & 4) != 0)
			variants.put("-color", "Color");
		if ((output & 2) != 0)
			variants.put("-gray", "Gray");
		if ((output & 1) != 0)
			variants.put("-bw", "Lineart");
		String fmt = q.get("imagefmt");
		boolean multi = "true".equals(q.get("multi-page")) && !fmt.matches("jpg|png|bmp");
		int dpi = Integer.parseInt(q.get("resolution"));
		int quality = Integer.parseInt(q.getOrDefault("quality", "75"));
		long run = serial.incrementAndGet();
		Map<String, List<BufferedImage>> docs = new LinkedHashMap<String, List<BufferedImage>>();
		int no = 0;
		for (int sheet = 1; sheet <= fed; sheet++) {
			for (String side : sides) {
				no++;
				for (Map.Entry<String, String> v : variants.entrySet()) {
					BufferedImage img = page(q.get("paper-size"), dpi, v.getValue(), "Page " + no + " " + side);
					if (multi) {
						docs.computeIfAbsent(v.getKey(), k -> new ArrayList<BufferedImage>()).add(img);
						continue;
					}
					String name = "scan" + run + "_" + no + side + v.getKey() + "." + fmt;
					write(Collections.singletonList(img), name, fmt, dpi, quality);
					conn.send("status:" + no + "," + TMP + name);
				}
				Thread.sleep(200);
			}
		}
		for (Map.Entry<String, List<BufferedImage>> doc : docs.entrySet()) {
			String name = "scan" + run + doc.getKey() + "." + fmt;
			write(doc.getValue(), name, fmt, dpi, quality);
			conn.send("status:" + no + "," + TMP + name);
		}
	}

	/** Width and height in inches; "_Landscape" swaps them, long paper is A4 wide. */
	static double[] paperInches(String paper) {
		String p = paper == null ? "A4" : paper.toLowerCase();
		double[] in = {8.27, 11.69};
		if (p.startsWith("a5"))
			in = new double[] {5.83, 8.27};
		else if (p.startsWith("a3"))
			in = new double[] {11.69, 16.54};
		else if (p.startsWith("letter"))
			in = new double[] {8.5, 11};
		else if (p.startsWith("legal"))
			in = new double[] {8.5, 14};
		else if (p.startsWith("long_paper_"))
			in = new double[] {8.27, Integer.parseInt(p.substring(11))};
		if (p.endsWith("_landscape"))
			in = new double[] {in[1], in[0]};
		return in;
	}

	static BufferedImage page(String paper, int dpi, String mode, String text) {
		double[] in = paperInches(paper);
		int type = "Gray".equals(mode) ? BufferedImage.TYPE_BYTE_GRAY
				: "Lineart".equals(mode) ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_RGB;
		BufferedImage img = new BufferedImage((int) (in[0] * dpi), (int) (in[1] * dpi), type);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(new Color(0, 0, 160));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, dpi / 2));
		g.drawString(text, dpi / 2, dpi);
		g.drawRect(dpi / 4, dpi / 4, img.getWidth() - dpi / 2, img.getHeight() - dpi / 2);
		g.dispose();
		return img;
	}

	/** Turns the image clockwise by angle degrees, in steps of 90. */
	static BufferedImage turn(BufferedImage img, int angle) {
		int q = (angle / 90 % 4 + 4) % 4;
		if (q == 0)
			return img;
		int w = img.getWidth(), h = img.getHeight();
		BufferedImage out = new BufferedImage(q == 2 ? w : h, q == 2 ? h : w,
				img.getType() == 0 ? BufferedImage.TYPE_INT_RGB : img.getType());
		Graphics2D g = out.createGraphics();
		g.rotate(Math.toRadians(90 * q), out.getWidth() / 2.0, out.getHeight() / 2.0);
		g.drawImage(img, (out.getWidth() - w) / 2, (out.getHeight() - h) / 2, null);
		g.dispose();
		return out;
	}

	/** JPEG holds no 1-bit images, so those are drawn into a gray one first. */
	static BufferedImage jpegReady(BufferedImage img) {
		if (img.getType() != BufferedImage.TYPE_BYTE_BINARY)
			return img;
		BufferedImage gray = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		gray.createGraphics().drawImage(img, 0, 0, null);
		return gray;
	}

	void write(List<BufferedImage> pages, String name, String fmt, int dpi, int quality) throws Exception {
		if (fmt.equals("pdf") || fmt.equals("ofd")) {
			writeDocument(pages, name, dpi, quality);
			return;
		}
		File file = new File(TMP + name);
		file.delete();
		ImageWriter writer = ImageIO.getImageWritersByFormatName(fmt.equals("tif") ? "tiff" : fmt).next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (fmt.equals("jpg")) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality / 100f);
			}
			if (fmt.equals("tif")) {
				writer.prepareWriteSequence(null);
				for (BufferedImage img : pages)
					writer.writeToSequence(new IIOImage(img, null, null), param);
				writer.endWriteSequence();
			} else {
				writer.write(null, new IIOImage(fmt.equals("jpg") ? jpegReady(pages.get(0)) : pages.get(0), null, null), param);
			}
		}
		writer.dispose();
		held.put(name, dpi);
	}

	void writeDocument(List<BufferedImage> pages, String name, int dpi, int quality) throws Exception {
		File file = new File(TMP + name);
		if (name.endsWith(".ofd")) {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
				for (int i = 0; i < pages.size(); i++) {
					zip.putNextEntry(new ZipEntry("page" + (i + 1) + ".png"));
					ImageIO.write(pages.get(i), "png", zip);
					zip.closeEntry();
				}
			}
		} else {
			try (PDDocument doc = new PDDocument()) {
				for (BufferedImage img : pages) {
					float w = img.getWidth() * 72f / dpi, h = img.getHeight() * 72f / dpi;
					PDPage page = new PDPage(new PDRectangle(w, h));
					doc.addPage(page);
					PDImageXObject image = img.getType() == BufferedImage.TYPE_BYTE_BINARY
							? LosslessFactory.createFromImage(doc, img) : JPEGFactory.createFromImage(doc, img, quality / 100f);
					try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
						content.drawImage(image, 0, 0, w, h);
					}
				}
				doc.save(file);
			}
		}
		held.put(name, dpi);
	}
}
