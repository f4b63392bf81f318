/*
 * Checks the main window through Gui. Each test opens a fresh window with Gui.open, which first
 * disposes any windows left by earlier tests, then finds controls by type and by text or position.
 * Changes to controls go through EventQueue.invokeAndWait, so their listeners have run before the
 * assertions read the result. The tests cover the controls shown at start, the rate slider, the
 * four presets, Import File, About and Start without a chosen file.
 */
package de.norlevel.OM10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.Test;

public class WindowTest {

	/**
	 * The message line is found by its y position, 197, because its text changes from test to
	 * test; moving it in the layout breaks every lookup that uses this.
	 */
	private static JLabel messageLine(JFrame frame) {
		return Gui.get(frame, JLabel.class, l -> l.getY() == 197);
	}

	@Test
	public void mainWindowOpensWithItsControls() throws Exception {
		JFrame frame = Gui.open();
		assertNotNull(frame.getIconImage());
		for (String b : new String[] { "Import File", "Start", "Play", "About" }) {
			Gui.get(frame, JButton.class, x -> x.getText().equals(b));
		}
		assertEquals("insert Service Name", Gui.get(frame, JTextField.class, x -> true).getText());
		Gui.get(frame, JSlider.class, x -> true);
	}

	@Test
	public void sliderShowsRateTimes500() throws Exception {
		JFrame frame = Gui.open();
		JSlider slider = Gui.get(frame, JSlider.class, x -> true);
		JLabel rate = Gui.get(frame, JLabel.class, l -> l.getText().endsWith(" kbit/s"));
		assertEquals("1000 kbit/s", rate.getText());
		assertEquals(1, slider.getMinimum());
		assertEquals(6, slider.getMaximum());
		// At the maximum, 6 × 500 gives 3000; the label must be updated by the slider's change
		// handling, which has run by the time invokeAndWait returns.
		EventQueue.invokeAndWait(() -> slider.setValue(6));
		assertEquals("3000 kbit/s", rate.getText());
	}

	@Test
	public void choosingAPresetClearsTheOtherThree() throws Exception {
		JFrame frame = Gui.open();
		List<JRadioButton> presets = Arrays.asList("HD (1920x1080) MPEG4", "HD (1280x720) MPEG4", "HD (1280x720) MPEG2", "SD (720x576) MPEG2")
				.stream().map(t -> Gui.get(frame, JRadioButton.class, r -> r.getText().equals(t))).collect(java.util.stream.Collectors.toList());
		assertTrue(presets.get(1).isSelected());
		// Each preset is chosen after another one that is selected at that time.
		for (int i : new int[] { 3, 0, 2, 1 }) {
			EventQueue.invokeAndWait(presets.get(i)::doClick);
			for (int j = 0; j < 4; j++) {
				assertEquals(i == j, presets.get(j).isSelected());
			}
		}
	}

	@Test
	public void importFileShowsItsNameAndClearsTheMessage() throws Exception {
		JFrame frame = Gui.open();
		// Setting a message beforehand shows that importing clears it, not merely that it was
		// already empty.
		EventQueue.invokeAndWait(() -> messageLine(frame).setText("empty File!"));
		JFileChooser chooser = Gui.importFile(frame, new File("clip.mkv").getAbsoluteFile());
		FileNameExtensionFilter filter = (FileNameExtensionFilter) chooser.getFileFilter();
		assertEquals("Video", filter.getDescription());
		assertEquals(Arrays.asList("mp4", "avi", "mpeg", "mkv", "wmv", "ts"), Arrays.asList(filter.getExtensions()));
		Gui.get(frame, JLabel.class, l -> l.getText().equals("clip.mkv"));
		assertEquals("", messageLine(frame).getText());
	}

	@Test
	public void aboutShowsTheFfmpegVersion() throws Exception {
		JFrame frame = Gui.open();
		Gui.click(frame, "About");
		// About opens a separate frame titled "about", so it is looked up among the visible frames
		// rather than inside the main window.
		Frame about = Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && f.getTitle().equals("about")).findFirst().get();
		assertTrue(Gui.get(about, TextArea.class, x -> true).getText().contains("20161004-be1d324 (x64) or 20161015-9082603 (x86)"));
	}

	@Test
	public void startWithoutFileConvertsNothing() throws Exception {
		new File("out.omts").delete();
		JFrame frame = Gui.open();
		Gui.click(frame, "Start");
		// Polls every 100 ms for up to a minute, because the message need not be set yet when
		// click returns.
		Gui.waitFor(() -> messageLine(frame).getText().equals("empty File!"));
		assertFalse(new File("out.omts").exists());
	}
}
