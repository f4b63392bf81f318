package de.norlevel.OM10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/** The window built as on 64-bit Windows, with a small FFmpeg build archive in the working folder. */
public class WindowsHostTest {

	private static final String BUILD = "ffmpeg-20161004-be1d324-win64-shared";
	private static final byte[] FFPLAY = "#!/bin/sh\ncp \"$1\" played.ts\n".getBytes();
	private static final String destDir = Paths.get("").toAbsolutePath() + "\\";
	/** Where the program unpacks the archive's ffplay.exe: destDir + entry name. */
	private static final Path UNPACKED = Paths.get(destDir + BUILD + "/bin/ffplay.exe");
	/** The folder the program runs ffmpeg.exe and ffplay.exe from: its FFMPEGPath. */
	private static final String FFMPEG_PATH = destDir + BUILD + "\\bin\\";
	private static JFrame frame;

	@BeforeClass
	public static void openAsOnWindows() throws Exception {
		// Linux reads "<working folder>\" as a name beside the working folder.
		Path link = Paths.get(destDir);
		if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
			Files.createSymbolicLink(link, Paths.get("").toAbsolutePath());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(BUILD + ".zip"))) {
			zip.putNextEntry(new ZipEntry(BUILD + "/"));
			zip.putNextEntry(new ZipEntry(BUILD + "/bin/"));
			zip.putNextEntry(new ZipEntry(BUILD + "/bin/ffplay.exe"));
			zip.write(FFPLAY);
		}
		Files.deleteIfExists(UNPACKED);
		// Fonts are set up first: the JDK on Linux can't set them up while os.name says Windows.
		new JLabel("ACME").getPreferredSize();
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		System.setProperty("os.name", "Windows 10");
		System.setProperty("os.arch", "amd64");
		try {
			frame = Gui.open();
		} finally {
			System.setProperty("os.name", osName);
			System.setProperty("os.arch", osArch);
		}
	}

	@Test
	public void startUpUnpacksTheArchive() throws Exception {
		assertArrayEquals(FFPLAY, Files.readAllBytes(UNPACKED));
	}

	@Test
	public void playOpensTmpTsInFfplay() throws Exception {
		UNPACKED.toFile().setExecutable(true);
		Path ffplay = Paths.get(FFMPEG_PATH + "ffplay.exe");
		Files.deleteIfExists(ffplay);
		Files.createSymbolicLink(ffplay, UNPACKED);
		Files.deleteIfExists(Paths.get("played.ts"));
		byte[] ts = "a transport stream".getBytes();
		Files.write(Paths.get("tmp.ts"), ts);
		Gui.click(frame, "Play");
		Gui.waitFor(() -> new File("played.ts").length() == ts.length);
		assertArrayEquals(ts, Files.readAllBytes(Paths.get("played.ts")));
	}

	@Test
	public void startRunsOneConversionAtATime() throws Exception {
		// An ffmpeg.exe that takes a second.
		Path ffmpeg = Paths.get(FFMPEG_PATH + "ffmpeg.exe");
		Files.deleteIfExists(ffmpeg);
		Files.write(ffmpeg, "#!/bin/sh\nsleep 1\n".getBytes());
		ffmpeg.toFile().setExecutable(true);
		Gui.importFile(frame, new File("clip.mkv").getAbsoluteFile());
		Gui.click(frame, "Start");
		Gui.click(frame, "Start");
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof VideoProcessing).count());
		JButton start = Gui.get(frame, JButton.class, b -> b.getText().equals("Start"));
		Gui.waitFor(start::isEnabled);
	}
}
