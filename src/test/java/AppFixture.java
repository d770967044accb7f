/*
 * Starts one ScanService and one docAction window that every test shares, and gives tests ways to
 * drive that window the way a user would. Before each test, startApp clears the default preference
 * section, resets the flags that tests change, waits for earlier work to stop and selects the
 * first device. Most helpers either run code on the Swing event thread and wait for it, or poll a
 * condition every 100 ms for up to two minutes. Modal message boxes are found among the open
 * windows and answered by setting their value. Fields that are not public are read by reflection.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.ini4j.Wini;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in scan service and one docAction, as main() does, and drives its windows.
 */
abstract class AppFixture {
	/**
	 * Created once and kept across tests; tests that stop it assign a new one before they end.
	 */
	static ScanService service;
	/**
	 * Also stored in docAction.window when it is created, so code that reads that static field
	 * sees this same instance.
	 */
	static docAction app;
	/**
	 * The parent of user.home; scratch folders and child program homes are placed here, outside
	 * the home that gets deleted.
	 */
	static final File TARGET = new File(System.getProperty("user.home")).getParentFile();

	static {
		// Runs once when the class loads, so the program sees an empty user home and has to create
		// its preference files from scratch.
		delete(new File(System.getProperty("user.home")));
	}

	/**
	 * Deletes depth first, because a folder can only be removed once it is empty. For a plain
	 * file, listFiles returns null and only the file itself is deleted. Failed deletes are
	 * ignored.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	@BeforeEach
	void startApp() throws Exception {
		// Drops the whole default section and writes the file back, so values that an earlier test
		// stored do not leak into this one.
		Wini perf = new Wini(new File(docAction.prefCfg.prefFileStr));
		perf.remove(prefIni.SEC_DEFAULT);
		perf.store();
		if (service == null)
			service = new ScanService(2);
		if (app == null)
			onEdt(() -> docAction.window = app = new docAction());
		// Tests change the page supply, so it goes back to 2 each time.
		service.sheets = 2;
		// A scan or file collection left over from the previous test must finish before its flags
		// are reset below.
		waitFor(() -> !app.gettingFiles && !app.wsCtl.scanning);
		app.fPreviewPdf = true;
		app.szQuickscanType = "jpg";
		app.fSingleClickScan = false;
		// Only asks for devices when none are loaded yet; a test that empties the list refreshes
		// it again itself.
		if (app.listDevice == null)
			onEdt(() -> app.refreshDeviceList());
		selectDevice(0);
	}

	static void selectDevice(int idx) throws Exception {
		onEdt(() -> app.comboDevice.setSelectedIndex(idx));
	}

	/** A new empty save folder, stored as the default one. */
	static File saveFolder(String name) {
		// The nanoTime suffix gives every call a new path. The folder is not created here.
		File dir = new File(TARGET, "saved/" + name + System.nanoTime());
		docAction.prefCfg.putPrefString(prefIni.SEC_DEFAULT, prefIni.KEY_SAVE_PATH, dir.getPath());
		return dir;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * The lambda cannot assign a local variable, so the result goes through a one-element array. A
	 * checked exception from the call is wrapped in a RuntimeException, which invokeAndWait then
	 * reports as an InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] out = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				out[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Deadline of 120000 ms (two minutes). The condition is checked before each 100 ms sleep,
		// so one that is already true returns at once.
		long end = System.currentTimeMillis() + 120000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** Waits until the scan that was started has collected its files and its threads have ended. */
	static void waitScan() throws Exception {
		// Done only when file collection has stopped and no live thread has a stack frame in a
		// docAction nested class whose name ends in Runnable.
		waitFor(() -> !app.gettingFiles && Thread.getAllStackTraces().values().stream().noneMatch(
				s -> Arrays.stream(s).anyMatch(f -> f.getClassName().matches("docAction\\$\\w+Runnable"))));
		// An empty task queued behind anything those threads posted to the event queue, so their
		// updates are applied before the test reads results.
		onEdt(() -> {});
	}

	static JFrame frame(docAction d) {
		return field(d, "frmDocaction");
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			// getDeclaredField only searches the object's own class, not its superclasses. Lookup
			// or access failures are rethrown unchecked.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Releases the mouse on the label: BUTTON3 for a right click, count 2 for a double click. Returns
	 * once the handler has run, or has opened a modal dialog.
	 */
	static void click(JLabel lbl, int button, int count) throws Exception {
		// Only a MOUSE_RELEASED event at (1,1) is sent, so the component has to act on release.
		// invokeLater keeps the test thread free if the handler opens a modal dialog. The empty
		// onEdt after it returns once the event has been handled, or once a modal dialog's own
		// event loop starts processing events.
		SwingUtilities.invokeLater(() -> lbl.dispatchEvent(new MouseEvent(lbl, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 1, 1, count, false, button)));
		onEdt(() -> {});
	}

	static void typeName(settingDialog s, String name) throws Exception {
		onEdt(() -> {
			s.txtProfileName.setText(name);
			// setText alone fires no key event, so a fake key release follows to make the dialog's
			// key listener check the new name.
			s.txtProfileName.dispatchEvent(new KeyEvent(s.txtProfileName, KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		});
	}

	/** Starts settings for a new profile from the device's defaults, as the Add icon does. */
	static scanParam.property newProp() throws Exception {
		// Clones the default property for the current model so that edits to the result do not
		// change those defaults. Setting docAction.prop makes the clone what storeProfile will
		// save.
		return docAction.prop = (scanParam.property) docAction.prefCfg.defaultProperty(docAction.scanCap.strModel).clone();
	}

	static String profileValue(String profile, String key) {
		// Reads the key from the default section of the named profile's ini for the current model,
		// with null as the fallback.
		return docAction.prefCfg.getPrefString(prefIni.SEC_DEFAULT, key, null,
				docAction.prefCfg.getProfileIni(docAction.scanCap.strModel, profile));
	}

	static JLabel profileIcon(String name) throws Exception {
		return onEdt(() -> {
			// Assumes every child of panelProfile is a JLabel. Returns null when no label text
			// equals the name.
			for (Component c : app.panelProfile.getComponents())
				if (name.equals(((JLabel) c).getText()))
					return (JLabel) c;
			return null;
		});
	}

	/** Waits for a modal message box, answers it with option and returns its text. */
	static String answer(int option) throws Exception {
		JOptionPane[] pane = new JOptionPane[1];
		// Polls until a showing modal dialog holds a JOptionPane; the one-element array carries
		// that pane out of the lambda.
		waitFor(() -> (pane[0] = modalPane()) != null);
		Object msg = pane[0].getMessage();
		String text = msg instanceof JLabel ? ((JLabel) msg).getText() : String.valueOf(msg);
		// Setting the value makes the showXxx call that opened the pane return this option.
		onEdt(() -> pane[0].setValue(option));
		// Waits for the box to go away so the next answer call cannot pick up this same pane.
		waitFor(() -> modalPane() == null);
		return text;
	}

	static JOptionPane modalPane() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing()) {
				JOptionPane p = find(w, JOptionPane.class);
				if (p != null)
					return p;
			}
		return null;
	}

	/**
	 * Searches depth first and returns the first component of the given type, checking each child
	 * before looking inside it.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static List<String> files(File dir) {
		String[] names = dir.list();
		// list returns null for a missing folder, which becomes an empty list. Names are sorted so
		// tests can compare whole lists.
		List<String> list = new ArrayList<String>(names == null ? Arrays.asList() : Arrays.asList(names));
		list.sort(null);
		return list;
	}

	/** The last request of the stand-in that starts with the prefix. */
	static String request(String prefix) {
		// Holds the list's lock while reading it and walks from the end, so the newest matching
		// request is returned; null when none matches.
		synchronized (service.requests) {
			for (int i = service.requests.size() - 1; i >= 0; i--)
				if (service.requests.get(i).startsWith(prefix))
					return service.requests.get(i);
		}
		return null;
	}
}
