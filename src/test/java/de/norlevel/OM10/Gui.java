package de.norlevel.OM10;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/** Opens the program's window as Window.main does and finds its controls. */
class Gui {

	static final String TITLE = "ACME OM Micro Headend TS Tool V1.0.0";

	/** Closes every window left open, then starts the program and returns its main frame. */
	static JFrame open() throws Exception {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			w.dispose();
		}
		Window.main(new String[0]);
		EventQueue.invokeAndWait(() -> { });
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && TITLE.equals(f.getTitle())) {
				return (JFrame) f;
			}
		}
		throw new AssertionError("main window not shown");
	}

	private static <T extends Component> T find(Container in, Class<T> type, Predicate<T> match) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && match.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends Component> T get(Container in, Class<T> type, Predicate<T> match) {
		T found = find(in, type, match);
		assertNotNull(type.getSimpleName() + " not found", found);
		return found;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Clicks a button on the event thread; returns once it has acted, or once its modal dialog is up. */
	static void click(Container in, String button) throws Exception {
		JButton b = get(in, JButton.class, x -> x.getText().equals(button));
		EventQueue.invokeLater(b::doClick);
		EventQueue.invokeAndWait(() -> { });
	}

	/** Picks the file in the Import File dialog and returns the dialog's chooser once the import has been handled. */
	static JFileChooser importFile(Container frame, File file) throws Exception {
		click(frame, "Import File");
		JDialog dialog = (JDialog) Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof JDialog && w.isVisible()).findFirst().get();
		JFileChooser chooser = get(dialog, JFileChooser.class, x -> true);
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// The Import handler goes on once the dialog's own event loop has ended.
		EventQueue.invokeAndWait(() -> { });
		return chooser;
	}
}
