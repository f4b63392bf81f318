package de.norlevel.OM10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, as Window's Start handler runs it, with Debian's ffmpeg under the name the program runs. */
public class VideoProcessingTest {

	private static final File CLIP = new File("clip.mkv").getAbsoluteFile();

	@BeforeClass
	public static void makeClip() throws Exception {
		new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=25",
				"-f", "lavfi", "-i", "sine=duration=1", "-y", CLIP.toString()).inheritIO().start().waitFor();
	}

	/** A folder, ending in a separator, holding ffmpeg.exe linked to the given program. */
	private static String ffmpegFolder(String name, String program) throws IOException {
		Path exe = Paths.get(name, "ffmpeg.exe").toAbsolutePath();
		Files.createDirectories(exe.getParent());
		Files.deleteIfExists(exe);
		Files.createSymbolicLink(exe, Paths.get(program));
		return exe.getParent() + File.separator;
	}

	/** Runs Start on the input with the given preset (0..3 as in the window) and returns the message line. */
	private static String start(File input, String ffmpegFolder, int preset, int rate, String service) throws Exception {
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(input);
		JSlider slider = new JSlider(1, 6, rate);
		JRadioButton[] presets = new JRadioButton[4];
		for (int i = 0; i < 4; i++) {
			presets[i] = new JRadioButton("", i == preset);
		}
		JLabel message = new JLabel("Process running...");
		VideoProcessing Vprocess = new VideoProcessing(ffmpegFolder, fc, new JTextField(service), message, slider, presets[0], presets[1], presets[2], presets[3]);
		Vprocess.start();
		Vprocess.join();
		return message.getText();
	}

	private static void convertsAndRepacks(int preset, int rate, String service, String video) throws Exception {
		new File("out.omts").delete();
		assertTrue(start(CLIP, ffmpegFolder("ffmpeg-bin", "/usr/bin/ffmpeg"), preset, rate, service).endsWith("Process done"));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=codec_name,width,height", "-of", "csv=p=0", "tmp.ts").start();
		assertTrue(new Scanner(probe.getInputStream()).nextLine().startsWith(video));
		byte[] ts = Files.readAllBytes(Paths.get("tmp.ts"));
		assertTrue(new String(ts, StandardCharsets.ISO_8859_1).contains(service));
		ByteBuffer om = ByteBuffer.wrap(Files.readAllBytes(Paths.get("out.omts")));
		assertEquals(165139, om.getInt());
		assertEquals(1, om.getInt());
		assertEquals(om.capacity() / 192 - 1, om.getInt());
		assertEquals((rate * 500 + 192 + 512) * 1000 / 1504, om.getInt());
		assertEquals(0, om.capacity() % 192);
		assertTrue(om.capacity() > 192);
		for (int i = 0; i < om.capacity() / 192 - 1; i++) {
			byte[] record = new byte[192];
			record[0] = 0x47;
			record[1] = record[2] = record[3] = record[4] = 0x0b;
			System.arraycopy(ts, i * 188 + 1, record, 5, 187);
			assertArrayEquals(record, java.util.Arrays.copyOfRange(om.array(), 192 + i * 192, 384 + i * 192));
		}
	}

	@Test
	public void startConvertsWithAnMpeg4Preset() throws Exception {
		convertsAndRepacks(1, 3, "Service Four", "h264,1280,720");
	}

	@Test
	public void startConvertsWithAnMpeg2Preset() throws Exception {
		convertsAndRepacks(3, 1, "Service Two", "mpeg2video,720,576");
	}

	@Test
	public void startReportsAnFfmpegFailure() throws Exception {
		// FFmpeg can't read a text file: once with no tmp.ts, once with one left from an earlier run.
		File text = new File("notes.txt").getAbsoluteFile();
		Files.write(text.toPath(), "not a video".getBytes());
		String ffmpeg = ffmpegFolder("ffmpeg-bin", "/usr/bin/ffmpeg");
		new File("tmp.ts").delete();
		new File("out.omts").delete();
		assertTrue(start(text, ffmpeg, 1, 2, "S").startsWith("Process failed"));
		Files.write(Paths.get("tmp.ts"), new byte[188]);
		assertTrue(start(text, ffmpeg, 1, 2, "S").startsWith("Process failed"));
		assertFalse(new File("out.omts").exists());
	}

	/**
	 * Writes tmp.ts of the given packets, each {PID, adaptation field control, continuity
	 * counter} at its index, null packets elsewhere, runs Start and returns the records written.
	 */
	private static int repack(int packets, int[][] at, int trailingBytes) throws Exception {
		ByteBuffer ts = ByteBuffer.allocate(packets * 188 + trailingBytes);
		for (int i = 0; i < packets; i++) {
			int[] p = new int[] { 0x1FFF, 1, 15 };
			for (int[] a : at) {
				p = a[0] == i ? new int[] { a[1], a[2], a[3] } : p;
			}
			// The payload unit start bit is set beside the PID.
			ts.put((byte) 0x47).put((byte) (0x40 | p[0] >> 8)).put((byte) p[0]).put((byte) (p[1] << 4 | p[2])).put(new byte[184]);
		}
		Files.write(Paths.get("tmp.ts"), ts.array());
		assertEquals("Process done", start(CLIP, ffmpegFolder("ffmpeg-none", "/bin/true"), 1, 2, "S"));
		ByteBuffer om = ByteBuffer.wrap(Files.readAllBytes(Paths.get("out.omts")));
		// The header's packet count is the number of records.
		assertEquals(om.capacity() / 192 - 1, om.getInt(8));
		return om.capacity() / 192 - 1;
	}

	@Test
	public void repackEndsBeforeTheVideoCounterWraps() throws Exception {
		// The first video packet (PID 0x0300) with payload has counter 0, so the file ends on the
		// first one after it with counter 15 and payload among the last 50 packets.
		assertEquals(71, repack(100, new int[][] {
				{ 0, 0x300, 2, 9 }, // no payload: its counter is not the first
				{ 1, 0x300, 1, 0 },
				{ 20, 0x300, 1, 15 }, // before the last 50
				{ 55, 0x301, 1, 15 }, // another PID
				{ 60, 0x300, 2, 15 }, // no payload
				{ 70, 0x300, 3, 15 },
				{ 80, 0x300, 1, 15 } }, 0));
		// The last 50 start at packet 50.
		assertEquals(51, repack(100, new int[][] { { 1, 0x300, 1, 4 }, { 49, 0x300, 1, 3 }, { 50, 0x300, 1, 3 } }, 0));
		// With no such packet every whole packet is kept, and a trailing partial one is dropped.
		assertEquals(100, repack(100, new int[][] { { 0, 0x300, 1, 5 }, { 70, 0x300, 1, 5 }, { 80, 0x300, 1, 6 } }, 100));
	}
}
