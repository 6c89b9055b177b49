/*
 * A small AWT window that downloads a file over HTTP, optionally unpacks it as a zip, and then
 * starts a program only after checking the version that program reports. main either writes its
 * own version file and exits (with -v), or shows the frame at the top-right of the screen and
 * calls runFrameADL. readFileDownload fills the settings fields from DLData.ini, and startDL then
 * runs downloadFile, unzipFile and runFileExe in that order. Any stage can stop the rest by
 * calling setShowError, which sets fShowErr and reveals the Close button. After an error the
 * process stays open so the message can be read; otherwise main exits once the chain ends.
 */
package ixroLin;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;

public class MainADL extends Frame {
	/**
	 * Written by main with -v in the form VERSION=value, the same line format that runFileExe
	 * parses from the launched program.
	 */
	private static final String VERSION_FIS_ADL = "10.01.01.01" ;
	/**
	 * Shared exchange file: main writes it, and runFileExe deletes it before asking the program to
	 * write it, then reads it and deletes it again.
	 */
	private static final String FILE_VERSION = "version" ;
	
	/**
	 * Read from the working directory and deleted after reading, so each settings file is used for
	 * one run only.
	 */
	private final String DL_DATA_FILE = "DLData.ini" ;		

	/**
	 * Expected version, compared without regard to case against the VERSION= value the launched
	 * program writes.
	 */
	private String fdlVersion = null ;
	private String fileDL = null ;
	private String saveDL = null ;
	/**
	 * Set to saveDL plus ".tmp" only when saveDL already exists; null means the download was
	 * written straight to saveDL.
	 */
	private String saveDL_TMP = null ;	
	private boolean runUnzip = false ;
	private String runExe = null ;
	private String cmdGetVer = null ;
	private String cmdMode = null ;
	private String cmdArgs = null ;

	private java.awt.Panel ivjContentsPane = null;
	IvjEventHandler ivjEventHandler = new IvjEventHandler();
	private java.awt.Label ivjLabelDL1 = null;
	private java.awt.Label ivjLabelDL2 = null;
	private java.awt.Button ivjBtnClose = null;
	/**
	 * Set by setShowError; each stage checks it to stop the chain, and main checks it to decide
	 * whether to exit.
	 */
	private boolean fShowErr = false ;
	/**
	 * Forwards only key and click events from the Close button and window closing of this frame;
	 * every other event is ignored.
	 */
	class IvjEventHandler implements java.awt.event.KeyListener, java.awt.event.MouseListener, java.awt.event.WindowListener {
		public void keyPressed(java.awt.event.KeyEvent e) {
			if (e.getSource() == MainADL.this.getBtnClose())
				connEtoC2(e);
		};
		public void keyReleased(java.awt.event.KeyEvent e) {};
		public void keyTyped(java.awt.event.KeyEvent e) {};
		public void mouseClicked(java.awt.event.MouseEvent e) {
			if (e.getSource() == MainADL.this.getBtnClose())
				connEtoC3(e);
		};
		public void mouseEntered(java.awt.event.MouseEvent e) {};
		public void mouseExited(java.awt.event.MouseEvent e) {};
		public void mousePressed(java.awt.event.MouseEvent e) {};
		public void mouseReleased(java.awt.event.MouseEvent e) {};
		public void windowActivated(java.awt.event.WindowEvent e) {};
		public void windowClosed(java.awt.event.WindowEvent e) {};
		public void windowClosing(java.awt.event.WindowEvent e) {
			if (e.getSource() == MainADL.this)
				connEtoC1(e);
		};
		public void windowDeactivated(java.awt.event.WindowEvent e) {};
		public void windowDeiconified(java.awt.event.WindowEvent e) {};
		public void windowIconified(java.awt.event.WindowEvent e) {};
		public void windowOpened(java.awt.event.WindowEvent e) {};
	};
public MainADL() {
	super();
	initialize();
}
/**
 * Skips initialize, so a frame built this way has no components or listeners.
 */
public MainADL(String title) {
	super(title);
}
public void btnClose_KeyPressed(java.awt.event.KeyEvent keyEvent) {
	// While the button is hidden (no error shown) input is ignored, and only Enter exits.
	if (! getBtnClose().isVisible())
		return ;
	if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
		System.exit(0) ;
	}	
}
public void btnClose_MouseClicked(java.awt.event.MouseEvent mouseEvent) {
	if (! getBtnClose().isVisible())
		return ;
	// Exact equality means only a plain left click exits; a shift-click carries an extra modifier
	// bit and is ignored.
	if (mouseEvent.getModifiers() == InputEvent.BUTTON1_MASK) {
		System.exit(0) ;	
	}
}
private void connEtoC1(java.awt.event.WindowEvent arg1) {
	try {
		// Only disposes the window; the WindowAdapter added in main is what ends the process on
		// closing.
		this.dispose();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC2(java.awt.event.KeyEvent arg1) {
	try {
		this.btnClose_KeyPressed(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void connEtoC3(java.awt.event.MouseEvent arg1) {
	try {
		this.btnClose_MouseClicked(arg1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
private void downloadFile() {
	File f = null ;	
	RandomAccessFile raf = null ;
	InputStream ips = null ;
	try {
		java.net.HttpURLConnection huc = (java.net.HttpURLConnection)new URL(fileDL).openConnection() ;
		// The open-ended range asks for the whole content from byte 0; dividing the code by 100
		// accepts any 2xx, so both 200 and 206 give 2.
		huc.setRequestProperty("Range", "bytes=0-") ;
		huc.connect() ;
		if (huc.getResponseCode()/100 != 2) {
			setShowError("Error : cann't connect ("+huc.getResponseCode()+")") ;
			return ;
		}

		int dlSize = 0 ;
		// An unknown length comes back as -1 and is rejected along with zero.
		int fileMaxSize = huc.getContentLength() ;
		if (fileMaxSize < 1) {
			setShowError("Error : size of file download wrong") ;
			return ;
		}
		// an existing target is kept until the download into a temp file is complete
		f = new File(saveDL) ;
		if (f.exists()) {
			saveDL_TMP = saveDL + ".tmp" ;
			f = new File(saveDL_TMP) ;
		} else {
			saveDL_TMP = null ;
			// With p > 0, a path with no separator, or one whose only separator is the first
			// character, creates no folder.
			int p = saveDL.lastIndexOf(File.separatorChar) ;
			if (p > 0) {
				File folder = new File(saveDL.substring(0, p)) ;
				if (! folder.exists())
					folder.mkdirs() ;
			}
		}
		raf = new RandomAccessFile(f, "rw") ;
		// dlSize is still 0, so any leftover content in the file is cut off and writing starts at
		// the beginning.
		raf.setLength(dlSize) ;
		raf.seek(dlSize) ;

		getLabelDL1().setText("Download File") ;
		int	max_buff = 1024;
		byte[] b ;
		ips = huc.getInputStream() ;
		while (dlSize != fileMaxSize) {
			// Sizing the buffer to what remains means reads never pass the content length, so the
			// loop ends exactly at fileMaxSize; for 2500 bytes the buffers are 1024, 1024, then
			// 452.
			if (fileMaxSize - dlSize > max_buff)
				b = new byte[max_buff] ;
			else
				b = new byte[fileMaxSize - dlSize] ;
			int read = ips.read(b) ;
			if (read == -1)
				throw new java.io.IOException("download incomplete") ;

			raf.write(b, 0, read);
			
			dlSize+= read ;
			// The long product avoids int overflow past about 21.4 million bytes; for example 512
			// of 2048 gives 51200 / 2048 = 25.
			int dlpercent = (int)(dlSize * 100L / fileMaxSize) ;
	        getLabelDL2().setText(dlpercent + "% " + dlSize + " of " + fileMaxSize);
		}
		ips.close(); 
		raf.close();
		// The old file is replaced by the temp file only after the full length has arrived.
		if (saveDL_TMP != null) {
			File oldf = new File(saveDL) ;
			oldf.delete() ;
			f.renameTo(oldf) ;
			f.delete() ;
		}
	} catch (Exception ex) {
		setShowError("Error : download error") ;
		// On failure only f is deleted; when f is the temp file, an existing saveDL stays
		// untouched.
		try { if (raf != null) raf.close() ; if (ips != null) ips.close() ; } catch (Exception e) {}
		if ((f != null) && f.exists()) {
			f.delete() ;
		}
	}
}
private java.awt.Button getBtnClose() {
	// Each component getter builds its component once on first call; the button starts hidden
	// until an error is shown.
	if (ivjBtnClose == null) {
		try {
			ivjBtnClose = new java.awt.Button();
			ivjBtnClose.setName("BtnClose");
			ivjBtnClose.setBounds(175, 76, 100, 23);
			ivjBtnClose.setVisible(false);
			ivjBtnClose.setLabel("Close");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjBtnClose;
}
private java.awt.Panel getContentsPane() {
	if (ivjContentsPane == null) {
		try {
			ivjContentsPane = new java.awt.Panel();
			ivjContentsPane.setName("ContentsPane");
			// A null layout makes the setBounds values of each child the final positions.
			ivjContentsPane.setLayout(null);
			// The recursive call returns the panel just stored in the field, so it does not build
			// a second one.
			getContentsPane().add(getLabelDL1(), getLabelDL1().getName());
			getContentsPane().add(getLabelDL2(), getLabelDL2().getName());
			getContentsPane().add(getBtnClose(), getBtnClose().getName());
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjContentsPane;
}
private java.awt.Label getLabelDL1() {
	if (ivjLabelDL1 == null) {
		try {
			ivjLabelDL1 = new java.awt.Label();
			ivjLabelDL1.setName("LabelDL1");
			ivjLabelDL1.setFont(new java.awt.Font("dialog", java.awt.Font.PLAIN, 18));
			ivjLabelDL1.setAlignment(java.awt.Label.CENTER);
			ivjLabelDL1.setText("Label1");
			ivjLabelDL1.setBounds(0, 10, 450, 23);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabelDL1;
}
private java.awt.Label getLabelDL2() {
	if (ivjLabelDL2 == null) {
		try {
			ivjLabelDL2 = new java.awt.Label();
			ivjLabelDL2.setName("LabelDL2");
			ivjLabelDL2.setFont(new java.awt.Font("dialog", java.awt.Font.PLAIN, 18));
			ivjLabelDL2.setAlignment(java.awt.Label.CENTER);
			ivjLabelDL2.setText("Label2");
			ivjLabelDL2.setBounds(0, 40, 450, 23);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjLabelDL2;
}
/**
 * Empty, so exceptions from UI setup and the event wrappers are dropped.
 */
private void handleException(java.lang.Throwable exception) {
}
private void initConnections() throws java.lang.Exception {
	this.addWindowListener(ivjEventHandler);
	getBtnClose().addKeyListener(ivjEventHandler);
	getBtnClose().addMouseListener(ivjEventHandler);
}
private void initialize() {
	try {
		setName("MainADL");
		setLayout(new java.awt.BorderLayout());
		// The 450 width matches the bounds of both labels.
		setSize(450, 112);
		add(getContentsPane(), "Center");
		initConnections();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
public static void main(String[] args) {
	// With -v no window is built; the version is written to the file and printed.
	if ((args != null) && (args.length > 0) && (args[0].trim().equalsIgnoreCase("-v"))) {
		String str = "VERSION=" + VERSION_FIS_ADL ;
		try {
			File fi = new File(FILE_VERSION);
			FileOutputStream fos = new FileOutputStream(fi);
			// The string is plain ASCII, so its character count equals its byte count.
			fos.write(str.getBytes(), 0, str.length()) ;
			fos.close() ;
		} catch (Exception e) {}
		System.out.println(str) ;	
		return ;
	}
	try {
		MainADL aMainADL;
		aMainADL = new MainADL();
		aMainADL.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				System.exit(0);
			};
		});
		// Places the frame at the top-right corner of the screen.
		aMainADL.setLocation(aMainADL.getToolkit().getScreenSize().width - aMainADL.getSize().width, 0);
		aMainADL.show();
		java.awt.Insets insets = aMainADL.getInsets();
		// The insets are only known once the frame is shown; growing by them keeps the intended
		// content area inside the borders.
		aMainADL.setSize(aMainADL.getWidth() + insets.left + insets.right, aMainADL.getHeight() + insets.top + insets.bottom);
		aMainADL.setVisible(true);
		
		// Runs on the main thread; the label updates show progress while it works.
		aMainADL.runFrameADL(args);
		// After an error the process keeps running until the user closes it.
		if (! aMainADL.fShowErr)
			System.exit(0) ;
	} catch (Throwable exception) {
		System.err.println("Exception occurred in main() of java.awt.Frame");
		exception.printStackTrace(System.out);
	}
}
// reads KEY=VALUE lines, '#' starts a comment; the file is deleted afterwards
private void readFileDownload() {
	File f = new File(DL_DATA_FILE) ;
	if (f.exists()) {
		BufferedReader bfr = null ;
		try {
			FileInputStream fis = new FileInputStream(f) ;
			InputStreamReader isr = new InputStreamReader(fis) ;
			bfr = new BufferedReader(isr) ;
			String str = null ;
			int p = -1 ;
			while ((str=bfr.readLine()) != null) {
				// Text after # is dropped; lines with no = or with = as the first character are
				// then skipped.
				p = str.indexOf("#") ;
				if (p >= 0) {
					str = str.substring(0, p).trim() ;
				}
				if (str.length() < 0)
					continue ;
				p = str.indexOf("=") ;
				if (p <= 0)
					continue ;
				
				String key = str.substring(0, p).trim() ;
				String val = str.substring(p+1).trim() ;
				if (key.length() == 0)
					continue ;
				// Keys match without regard to case, a later duplicate overwrites an earlier one,
				// and unknown keys are ignored.
				if (key.equalsIgnoreCase("DLVER"))
					fdlVersion = val ;
				else if (key.equalsIgnoreCase("FDOWNLOAD"))
					fileDL = val ;
				else if (key.equalsIgnoreCase("SFDOWNLOAD"))
					saveDL = val ;
				else if (key.equalsIgnoreCase("UFDOWNLOAD"))
					if (val.toUpperCase().charAt(0) == 'Y')
						runUnzip = true ;
					else
						runUnzip = false ;
				else if (key.equalsIgnoreCase("RUNFILE"))
					runExe = val ;
				else if (key.equalsIgnoreCase("CMDGETVER"))
					cmdGetVer = val ;
				else if (key.equalsIgnoreCase("CMDMODE"))
					cmdMode = val;
				else if (key.equalsIgnoreCase("CMDARGS"))
					cmdArgs = val ;
			}
			// Default target name when SFDOWNLOAD is missing or blank.
			if ((saveDL == null) || (saveDL.trim().length() == 0))
				saveDL = "temp.zip" ;

			bfr.close() ;
			isr.close() ;
			fis.close() ;
		} catch (Exception e) {
			setShowError("Error : Read parameter for download") ;
			try { if (bfr != null) bfr.close() ; } catch (Exception ex) {}
		} 
		// The file is deleted whether or not reading succeeded.
		f.delete() ;
	} else {
		setShowError("Error : not find parameter for download") ;
	}		
}
// asks the app to write its version file, and starts it only if that version matches
private void runFileExe(String[] args) {
	// A missing or empty RUNFILE ends the chain without an error.
	if ((runExe != null) && (! runExe.trim().equalsIgnoreCase(""))) {
		Runtime rt = Runtime.getRuntime() ;
		try {
			getLabelDL1().setText("Run iFIS App") ;
			getLabelDL2().setText("") ;
			File f = new File(runExe) ;
			if (! f.exists()) {
				setShowError("Error : iFIS App File not found") ;
				return ;
			}
			// Removing a stale version file means only a file written during this run can pass the
			// check.
			new File(FILE_VERSION).delete() ;
			// The program runs with cmdGetVer appended, and the wait ensures it has finished
			// before its version file is read.
			Process p = rt.exec(runExe + " " + cmdGetVer);
			p.waitFor();

			File fversion = new File(FILE_VERSION) ;
			if (! fversion.exists()) {
				setShowError("Error : iFIS App can not check version") ;
				return ;
			}
			FileInputStream fis = new FileInputStream(fversion) ;
			InputStreamReader isr = new InputStreamReader(fis) ;
			BufferedReader bfr = new BufferedReader(isr) ;
			String strv = null ;
			boolean fVersion = false ;
			int pv = -1 ;
			while ((strv=bfr.readLine()) != null) {
				pv = strv.indexOf("#") ;
				if (pv >= 0) {
					strv = strv.substring(0, pv).trim() ;
				}
				if (strv.length() < 0)
					continue ;
				// Only lines starting with VERSION= (in any case) count; the rest of the line is
				// the reported version.
				if (! strv.trim().toUpperCase().startsWith("VERSION="))
					continue ;
				fVersion = true ;
				String ver = strv.substring("VERSION=".length()) ;
				// On a match the program starts again with this launcher's own arguments joined by
				// spaces; each further matching line would start it once more.
				if (ver.trim().equalsIgnoreCase(fdlVersion)) {
					String runArgs = "" ;
					if ((args != null) && (args.length > 0)) {
						for (int i=0 ; i<args.length ; i++) {
							runArgs = runArgs + " " + args[i] ;
						}
					}

					p = rt.exec(runExe + runArgs) ;
				} else {
					// A mismatch shows the error and stops reading further lines.
					setShowError("iFIS App Version Invalid") ;
					break ;
				}
			}
			bfr.close() ;
			isr.close() ;
			fis.close() ;
			fversion.delete() ;
			// The file existed but held no VERSION= line.
			if (! fVersion)
				setShowError("Error : iFIS App can not check version") ;
		} catch (Exception e) {
			setShowError("Error : iFIS App can not run") ;
			e.printStackTrace() ;
		}
	}
}
/**
 * Resets the labels, button and error flag first, so it can be called again on the same frame.
 */
public void runFrameADL(String[] args) {
	getLabelDL1().setText("") ;
	getLabelDL2().setText("") ;
	getBtnClose().setVisible(false) ;
	fShowErr = false ;
	readFileDownload() ;
	if (fShowErr)
		return ;
	startDL(args) ;
}
/**
 * Besides showing the text, it reveals Close and focuses it so Enter can exit.
 */
private void setShowError(String text) {
	fShowErr = true ;
	getLabelDL1().setText(text) ;
	getLabelDL2().setText("") ;
	getBtnClose().setVisible(true) ;
	getBtnClose().requestFocus() ;
}
private void startDL(String[] args) {
	downloadFile() ;
	if (fShowErr)
		return ;
	unzipFile() ;
	if (fShowErr)
		return ;
	runFileExe(args) ;
}
/**
 * Canonical paths resolve .. and links; the trailing separator keeps /a/bc from counting as inside
 * /a/b, and a null folder means the current directory.
 */
private static boolean isWithinFolder(String folder, String target) throws java.io.IOException {
	String base = new File(folder == null ? "." : folder).getCanonicalPath() ;
	String dest = new File(target).getCanonicalPath() ;
	String prefix = base.endsWith(File.separator) ? base : base + File.separator ;
	return dest.equals(base) || dest.startsWith(prefix) ;
}
private void unzipFile() {
	if (! runUnzip)
		return ;
	int p = 0 ;
	String path = null ;
	java.util.zip.ZipEntry entry ;
	java.io.BufferedOutputStream bos = null ;
	getLabelDL1().setText("UnZip File") ;
	getLabelDL2().setText("") ;
	
	// path keeps its trailing separator so that path plus the entry name joins correctly; for
	// example dl/app.zip gives dl/.
	p = saveDL.lastIndexOf(File.separatorChar) ;
	if (p > 0) {
		path = saveDL.substring(0, p+1) ;
		File folder = new File(path) ;
		if (! folder.exists())
			folder.mkdirs() ;
	}
	File f = new File(saveDL) ;
	java.util.zip.ZipFile zf = null ;
	try {
		zf = new java.util.zip.ZipFile(f) ;
		java.util.Enumeration entries = zf.entries() ;
		while (entries.hasMoreElements()) {
			entry = (java.util.zip.ZipEntry)entries.nextElement() ;
			if (entry.isDirectory()) {
				// Directory entries face the same containment check as files before anything is
				// created.
				if (! isWithinFolder(path, new File(path, entry.getName()).getPath()))
					throw new java.io.IOException("Invalid entry: " + entry.getName()) ;
				new File(path, entry.getName()).mkdirs() ;
				continue ;
			}		
			String fileName = null ;
			// path is null when saveDL has no folder part, so entries go to the working directory,
			// matching the "." default in isWithinFolder.
			if (path != null)
				fileName = path + entry.getName() ;
			else
				fileName = entry.getName() ;
			if (! isWithinFolder(path, fileName))
				throw new java.io.IOException("Invalid entry: " + entry.getName()) ;
			InputStream ips = zf.getInputStream(entry) ;
			bos = new BufferedOutputStream(new FileOutputStream(fileName)) ;
			byte[] buffer = new byte[1024] ;
			int len ;
			while ((len = ips.read(buffer)) > 0) {
				bos.write(buffer, 0, len) ;
			}
			bos.close() ;
			ips.close() ;
		}
		zf.close() ;
		// The archive is deleted only after every entry has been extracted.
		f.delete() ;
	} catch (Exception e) {
		setShowError("Error : cann't unzip file") ;	
		try { if (zf != null) zf.close() ; if (bos != null) bos.close() ; } catch (Exception ex) {}
	}
}

}
