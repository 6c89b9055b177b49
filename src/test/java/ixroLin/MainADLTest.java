/*
 * Tests the MainADL launcher end to end, starting a fresh JVM for each run in a temporary work
 * folder while a loopback HTTP server serves zip bodies. Each test writes DLData.ini through ini,
 * registers responses through serve, and calls run, which returns the exit code and the child's
 * trimmed output. When the child is Launch, it closes the launcher's error view by click, Enter or
 * a window-closing event, then prints the texts of two labels at exit. setUp must run before serve
 * or url, since both read the server it starts.
 */
package ixroLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

// Each test runs the launcher as a child process in a folder of its own, with the stand-in app of stubs/.
public class MainADLTest {
	/**
	 * Absolute, so RUNFILE still resolves when the child's working directory is the temporary
	 * folder.
	 */
	private static final String APP = new File("stubs/ifis-app").getAbsolutePath() ;
	private static final String LAUNCH = Launch.class.getName() ;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder() ;
	private File dir ;
	private HttpServer server ;

	// the child: runs the launcher's main; at exit prints "LabelDL1|LabelDL2"; when an error is shown, closes it as -Dclose says
	public static class Launch {
		public static void main(String[] args) throws Exception {
			// Registered before MainADL.main, so the label texts are printed whenever the JVM
			// exits through return or System.exit, including an exit made by the launcher itself.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(text("LabelDL1") + "|" + text("LabelDL2")))) ;
			MainADL.main(args) ;
			// Takes the first frame and waits up to 100 × 50 ms = 5 s for focus, so a synthetic
			// Enter key reaches it.
			Frame frame = Frame.getFrames()[0] ;
			for (int i = 0 ; i < 100 && ! frame.isFocused() ; i++)
				Thread.sleep(50) ;
			Robot robot = new Robot() ;
			// Lets pending events finish before the robot sends input.
			robot.waitForIdle() ;
			String how = System.getProperty("close", "click") ;
			if (how.equals("window")) {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) ;
			} else if (how.equals("enter")) {
				robot.keyPress(KeyEvent.VK_ENTER) ;
				robot.keyRelease(KeyEvent.VK_ENTER) ;
			} else {
				// Clicks 10 pixels inside the top-left corner of the component named BtnClose.
				Point at = find(frame, "BtnClose").getLocationOnScreen() ;
				robot.mouseMove(at.x + 10, at.y + 10) ;
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK) ;
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK) ;
			}
			// If closing does not end the process within 20 s, exit code 3 fails the expected
			// "0|…" output instead of running into run's 60 s limit.
			Thread.sleep(20000) ;
			System.exit(3) ;
		}
		private static String text(String name) {
			// Assumes the named component is a java.awt.Label; a name that is not found gives a
			// NullPointerException inside the shutdown hook.
			return ((java.awt.Label)find(Frame.getFrames()[0], name)).getText() ;
		}
	}

	/**
	 * Depth-first search in component order that returns the first match, or null if none. A
	 * matching container is returned without searching inside it.
	 */
	private static Component find(Container parent, String name) {
		for (Component c : parent.getComponents()) {
			Component found = name.equals(c.getName()) ? c : c instanceof Container ? find((Container)c, name) : null ;
			if (found != null)
				return found ;
		}
		return null ;
	}

	@Before
	public void setUp() throws Exception {
		dir = tmp.newFolder("work") ;
		// Port 0 lets the system pick a free port; url reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0) ;
		server.start() ;
	}

	@After
	public void tearDown() {
		server.stop(0) ;
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name ;
	}

	private String serve(String name, byte[] body) {
		server.createContext("/" + name, exchange -> {
			// A length of -1 tells HttpServer that no body follows, which the empty-download test
			// relies on.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length) ;
			exchange.getResponseBody().write(body) ;
			exchange.close() ;
		}) ;
		return url(name) ;
	}

	/**
	 * Takes name and text pairs, so an odd count throws ArrayIndexOutOfBoundsException. A name
	 * ending in "/" with empty text makes a directory entry.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			for (int i = 0 ; i < namesAndTexts.length ; i += 2) {
				zos.putNextEntry(new ZipEntry(namesAndTexts[i])) ;
				zos.write(namesAndTexts[i + 1].getBytes()) ;
			}
		}
		return bytes.toByteArray() ;
	}

	private void ini(String... lines) throws Exception {
		// Replaces any earlier DLData.ini, so one test can run the launcher several times with new
		// settings.
		Files.write(new File(dir, "DLData.ini").toPath(), Arrays.asList(lines)) ;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath())) ;
	}

	// runs java with these arguments in dir; returns "exit code|what it printed"
	private String run(String... args) throws Exception {
		// Uses the same java.home and classpath, so the child finds Launch and MainADL.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"))) ;
		cmd.addAll(Arrays.asList(args)) ;
		// Stderr goes to the test's own output; only stdout is captured.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start() ;
		assertTrue("the launcher did not exit", p.waitFor(60, TimeUnit.SECONDS)) ;
		// For example, exit 0 with output "Run iFIS App|" followed by a newline gives "0|Run iFIS
		// App|".
		return p.exitValue() + "|" + new String(p.getInputStream().readAllBytes()).trim() ;
	}

	@Test
	public void versionOptionPrintsAndWritesTheVersion() throws Exception {
		// Runs MainADL directly, so no label line follows the version.
		assertEquals("0|VERSION=10.01.01.01", run("ixroLin.MainADL", "-v")) ;
		assertEquals("VERSION=10.01.01.01", read("version")) ;
	}

	@Test
	public void downloadsUnpacksChecksTheVersionAndStartsTheApp() throws Exception {
		ini("# launcher settings", "DLVER=2.5", "FDOWNLOAD=" + serve("app.zip", zip("app.version", "2.5\n", "readme.txt", "readme")),
			"UFDOWNLOAD=Y", "RUNFILE=" + APP, "CMDGETVER=-v") ;
		// The arguments are passed on to the app, which writes them to app.log after the launcher
		// may already have exited, hence the wait of up to 50 × 100 ms.
		assertEquals("0|Run iFIS App|", run(LAUNCH, "one", "two")) ;
		assertFalse(new File(dir, "DLData.ini").exists()) ;
		assertFalse(new File(dir, "temp.zip").exists()) ;
		assertEquals("readme", read("readme.txt")) ;
		File log = new File(dir, "app.log") ;
		for (int i = 0 ; i < 50 && ! log.exists() ; i++)
			Thread.sleep(100) ;
		assertEquals("one two\n", read("app.log")) ;
	}

	@Test
	public void refusesAMissingAppOrAnotherVersion() throws Exception {
		String url = serve("app.zip", zip("app.version", "2.4\n")) ;
		ini("DLVER=2.5", "FDOWNLOAD=" + url, "UFDOWNLOAD=Y", "RUNFILE=" + APP + ".none", "CMDGETVER=-v") ;
		// The first run names a missing file. The second finds the app but is served version 2.4
		// against DLVER 2.5.
		assertEquals("0|Error : iFIS App File not found|", run(LAUNCH)) ;
		ini("DLVER=2.5", "FDOWNLOAD=" + url, "UFDOWNLOAD=Y", "RUNFILE=" + APP, "CMDGETVER=-v") ;
		assertEquals("0|iFIS App Version Invalid|", run(LAUNCH)) ;
		assertFalse(new File(dir, "app.log").exists()) ;
	}

	@Test
	public void errorIsClosedByClickEnterOrClosingTheWindow() throws Exception {
		for (String how : new String[] {"click", "enter", "window"})
			assertEquals(how, "0|Error : not find parameter for download|", run("-Dclose=" + how, LAUNCH)) ;
	}

	@Test
	public void downloadErrorsStayAndKeepTheOldFile() throws Exception {
		Files.write(new File(dir, "temp.zip").toPath(), "old".getBytes()) ;
		// No context is registered for this path, so the server answers 404.
		ini("FDOWNLOAD=" + url("missing")) ;
		assertEquals("0|Error : cann't connect (404)|", run(LAUNCH)) ;
		ini("FDOWNLOAD=" + serve("empty", new byte[0])) ;
		assertEquals("0|Error : size of file download wrong|", run(LAUNCH)) ;
		// Announces 10 bytes but sends 5, so the transfer ends short.
		server.createContext("/short", exchange -> {
			exchange.sendResponseHeaders(200, 10) ;
			exchange.getResponseBody().write("12345".getBytes()) ;
			exchange.close() ;
		}) ;
		ini("FDOWNLOAD=" + url("short")) ;
		assertEquals("0|Error : download error|", run(LAUNCH)) ;
		assertEquals("old", read("temp.zip")) ;
	}

	@Test
	public void largeDownloadReplacesTheOldFileAndALeftoverTempAndCountsTo100() throws Exception {
		Files.write(new File(dir, "temp.zip").toPath(), "old".getBytes()) ;
		// The leftover file is 100 bytes longer than the download, so the length check shows that
		// it was replaced rather than reused.
		Files.write(new File(dir, "temp.zip.tmp").toPath(), new byte[30000100]) ;
		ini("FDOWNLOAD=" + serve("big", new byte[30000000])) ;
		assertEquals("0|Download File|100% 30000000 of 30000000", run(LAUNCH)) ;
		assertEquals(30000000, new File(dir, "temp.zip").length()) ;
		assertFalse(new File(dir, "temp.zip.tmp").exists()) ;
	}

	@Test
	public void unpacksIntoTheFolderOfTheZipOnly() throws Exception {
		// SFDOWNLOAD puts the zip under dl, and entries must be unpacked relative to that folder.
		ini("FDOWNLOAD=" + serve("app.zip", zip("sub/deep/", "", "sub/deep/readme.txt", "readme", "app.version", "2.5")),
			"SFDOWNLOAD=dl/app.zip", "UFDOWNLOAD=Y") ;
		assertEquals("0|UnZip File|", run(LAUNCH)) ;
		assertEquals("readme", read("dl/sub/deep/readme.txt")) ;
		assertEquals("2.5", read("dl/app.version")) ;
		assertFalse(new File(dir, "sub").exists()) ;
		assertFalse(new File(dir, "dl/app.zip").exists()) ;
		// dl/../../evil.txt resolves to the temporary root, outside the work folder.
		ini("FDOWNLOAD=" + serve("evil.zip", zip("../../evil.txt", "x")), "SFDOWNLOAD=dl/app.zip", "UFDOWNLOAD=Y") ;
		assertEquals("0|Error : cann't unzip file|", run(LAUNCH)) ;
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists()) ;
	}
}
