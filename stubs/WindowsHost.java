/*
 * Stand-in for the Windows host and its FFmpeg build archive, so that the program's own Windows
 * branch runs on Linux; Debian's ffmpeg and ffplay do FFmpeg's real work. Not part of the program.
 * Run from a working folder under target/:
 *   java -cp <the program's classes or jar> stubs/WindowsHost.java [amd64|x86]
 */

import java.awt.EventQueue;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

public class WindowsHost {

	public static void main(String[] args) throws IOException {
		String arch = args.length > 0 ? args[0] : "amd64";
		String build = arch.equals("x86") ? "ffmpeg-20161015-9082603-win32-shared" : "ffmpeg-20161004-be1d324-win64-shared";
		Path workDir = Paths.get("").toAbsolutePath();
		// The archive that the Windows build ships as, holding Debian's programs under the .exe names.
		if (!Files.exists(workDir.resolve(build + ".zip"))) {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(build + ".zip"))) {
				for (String name : new String[] { build + "/", build + "/bin/", build + "/bin/ffmpeg.exe", build + "/bin/ffplay.exe" }) {
					zip.putNextEntry(new ZipEntry(name));
					if (name.endsWith(".exe")) {
						Files.copy(Paths.get("/usr/bin", name.substring(name.lastIndexOf('/') + 1, name.length() - 4)), zip);
					}
					zip.closeEntry();
				}
			}
		}
		// The program's destDir is "<working folder>\", which Linux reads as one name beside the folder.
		Path destDir = Paths.get(workDir + "\\");
		if (!Files.exists(destDir, LinkOption.NOFOLLOW_LINKS)) {
			Files.createSymbolicLink(destDir, workDir);
		}
		// Fonts are set up before os.name says Windows, as the JDK on Linux can't set them up after.
		new JLabel("ACME").getPreferredSize();
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		System.setProperty("os.name", "Windows 10");
		System.setProperty("os.arch", arch);
		de.norlevel.OM10.Window.main(args);
		// Runs right after the window is built: processes can only start once os.name is restored.
		EventQueue.invokeLater(() -> {
			System.setProperty("os.name", osName);
			System.setProperty("os.arch", osArch);
			try {
				for (String exe : new String[] { "ffmpeg.exe", "ffplay.exe" }) {
					Path unpacked = Paths.get(destDir + build, "bin", exe);
					unpacked.toFile().setExecutable(true);
					Path runName = Paths.get(destDir + build + "\\bin\\" + exe);
					Files.deleteIfExists(runName);
					Files.createSymbolicLink(runName, unpacked);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}
}
