/*
 * Builds the tool's single window after first making sure a bundled FFmpeg build is unpacked next
 * to the program. The constructor runs check_Environment, which sets FFMPEGPath, and then
 * initialize, whose listeners read that path later. An extraction failure is only printed, so the
 * window still opens. Import fills the shared file chooser, the slider and radio buttons set rate
 * and format, and Start hands all these controls to a VideoProcessing thread while a timer
 * animates the progress bar. Play opens the intermediate stream with ffplay from the same folder.
 */
package de.norlevel.OM10;

import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Window {

	private JFrame frmWisiOmTsinsertion;
	/**
	 * Both properties are matched only by substring, in check_Environment.
	 */
	private String platformString = System.getProperty("os.name");
	private String platformArch = System.getProperty("os.arch");
	/**
	 * This is the bin folder with a trailing backslash, set only on the two supported Windows
	 * architectures; elsewhere it stays null.
	 */
	private String FFMPEGPath = null;

    /**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Window window = new Window();
					window.frmWisiOmTsinsertion.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Window() {
		try {
			// Runs before initialize, so FFMPEGPath is set before any listener can read it.
			check_Environment();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initialize();
	}

	/*
	 * check and extract FFMPEG files
	 */
	private void check_Environment() throws IOException {
		// This is the working directory plus a backslash; extracted entry names are appended to it
		// as Windows paths.
		String destDir = Paths.get("").toAbsolutePath().toString() + "\\";
		String FFMPEGPathZIP = "";
		// Only Windows on amd64 or x86 selects an archive; every other platform returns without
		// extracting.
		if (platformString.contains("Windows") && platformArch.contains("amd64")) {
			FFMPEGPathZIP += "ffmpeg-20161004-be1d324-win64-shared";
			FFMPEGPath = destDir + "ffmpeg-20161004-be1d324-win64-shared\\bin\\";
		} else if (platformString.contains("Windows") && platformArch.contains("x86")) {
			FFMPEGPathZIP += "ffmpeg-20161015-9082603-win32-shared";
			FFMPEGPath = destDir + "ffmpeg-20161015-9082603-win32-shared\\bin\\";
		} else {
			//others not supported
			return;
		}
		File dir = new File(destDir);
		/* find FFMPEG prog */
		for (String find : dir.list()) {
			if (find.equalsIgnoreCase(FFMPEGPathZIP))
				return;
		}
		/* extract FFMPEG prog to the App folder*/
		ZipInputStream zip = new ZipInputStream(new FileInputStream(FFMPEGPathZIP + ".zip"));
		OutputStream os = null;
		byte[] readBuff = new byte[4096];
		ZipEntry entry = null;
		while ((entry = zip.getNextEntry()) != null) {
			// Directory entries are created together with their parents; file entries each get a
			// fresh output stream.
			if (entry.isDirectory()) {
				new File(destDir + entry.getName()).mkdirs();
				continue;
			}
			os = new FileOutputStream(new File(destDir + entry.getName()));
			int len;
			// read returns bytes of the current entry only, so this loop copies one file and stops
			// at its end.
			while ((len = zip.read(readBuff)) > 0) {
				os.write(readBuff, 0, len);
			}
			os.close();
		}
		zip.close();
	}
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() 
	{
		
		/* Initialize User-Interface components */
		frmWisiOmTsinsertion = new JFrame();
		frmWisiOmTsinsertion.setIconImage(Toolkit.getDefaultToolkit().getImage(Window.class.getResource("/img/WISI_Logo.png")));
		frmWisiOmTsinsertion.setResizable(false);
		frmWisiOmTsinsertion.setTitle("ACME OM Micro Headend TS Tool V1.0.0");
		frmWisiOmTsinsertion.setBounds(100, 100, 379, 250);
		frmWisiOmTsinsertion.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout, every component is placed by its own setBounds call.
		frmWisiOmTsinsertion.getContentPane().setLayout(null);
		final JFileChooser fc = new JFileChooser();
		final JRadioButton rdbtn1920_1080_MPEG4 = new JRadioButton("HD (1920x1080) MPEG4");
		final JRadioButton rdbtn1280_720_MPEG4 = new JRadioButton("HD (1280x720) MPEG4");
		final JRadioButton rdbtn1280_720_MPEG2 = new JRadioButton("HD (1280x720) MPEG2");
		rdbtn1280_720_MPEG2.setHorizontalAlignment(SwingConstants.LEFT);
		final JRadioButton rdbtn720_576_MPEG2 = new JRadioButton("SD (720x576) MPEG2");
		rdbtn720_576_MPEG2.setHorizontalAlignment(SwingConstants.LEFT);
		final JTextField txtServiceName = new JTextField();
		final JLabel lblUserMessage = new JLabel("");
		final JSlider slider = new JSlider();
		final JProgressBar progressBar = new JProgressBar();
		FileFilter Ffilter = new FileNameExtensionFilter("Video", "mp4", "avi", "mpeg", "mkv", "wmv", "ts");
		fc.setFileFilter(Ffilter);
		/*-----------------------------*/
		slider.setMinimum(1);
		slider.setValue(2);
		slider.setMaximum(6);
		slider.setBounds(10, 70, 154, 23);
		frmWisiOmTsinsertion.getContentPane().add(slider);
		JLabel lblDataRate = new JLabel("Video data rate");
		lblDataRate.setBounds(10, 45, 86, 14);
		frmWisiOmTsinsertion.getContentPane().add(lblDataRate);
		final JLabel label_datarate = new JLabel( String.valueOf( slider.getValue() * 500 ) + " kbit/s" );
		label_datarate.setBounds(113, 45, 70, 14);
		frmWisiOmTsinsertion.getContentPane().add(label_datarate);
		JButton btnImportFile = new JButton("Import File");
		btnImportFile.setBounds(10, 11, 154, 23);
		frmWisiOmTsinsertion.getContentPane().add(btnImportFile);
		lblUserMessage.setBounds(10, 197, 353, 14);
		frmWisiOmTsinsertion.getContentPane().add(lblUserMessage);
		txtServiceName.setText("insert Service Name");
		txtServiceName.setBounds(188, 56, 171, 20);
		frmWisiOmTsinsertion.getContentPane().add(txtServiceName);
		txtServiceName.setColumns(10);
		final JLabel lblFileName = new JLabel("");
		lblFileName.setBounds(174, 15, 150, 14);
		frmWisiOmTsinsertion.getContentPane().add(lblFileName);
		final JButton btnStart = new JButton("Start");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
						

				// This runs on the event thread, and the slow conversion is left to the worker so
				// the window stays responsive.
				lblUserMessage.setText("Process running...");
				progressBar.setVisible(true);
				btnStart.setEnabled(false);
				/* Execute Process */
				VideoProcessing Vprocess = new VideoProcessing(FFMPEGPath, fc, txtServiceName, lblUserMessage, slider, rdbtn1920_1080_MPEG4, rdbtn1280_720_MPEG4, rdbtn1280_720_MPEG2, rdbtn720_576_MPEG2);
				// Each click starts its own worker thread and its own timer. Start stays disabled
				// until the worker has ended.
				Vprocess.start();
			    /* progressBar */
				/* run progressBar until Video process is done */
				Timer tim = new Timer();
			    // Every 100 ms the bar steps from 0 to 99 and wraps, as a busy indicator that
			    // shows no real progress. Once the worker thread has ended, Start is enabled again
			    // and the timer cancelled.
			    tim.scheduleAtFixedRate(new TimerTask() {
			        int progValue = 0;
			        @Override
			        
			        public void run() {
			                // progValue counts up without limit, and the modulo keeps the bar
			                // between 0 and 99.
			                progressBar.setValue(progValue++ % 100);
			                if (!Vprocess.isAlive()) {
			                	progressBar.setVisible(false);
			                	btnStart.setEnabled(true);
			                	tim.cancel();
			                }
			        }
			    }, 100, 100);
			}
		});
		btnStart.setBounds(10, 152, 154, 23);
		frmWisiOmTsinsertion.getContentPane().add(btnStart);

		/*RDB BUTTONS*/
		rdbtn1920_1080_MPEG4.setBounds(10, 95, 172, 23);
		frmWisiOmTsinsertion.getContentPane().add(rdbtn1920_1080_MPEG4);
		// No ButtonGroup links the four format buttons, so each listener clears the other three
		// instead; clicking a selected button again can leave none selected, which VideoProcessing
		// treats as SD MPEG-2.
		rdbtn1920_1080_MPEG4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdbtn1280_720_MPEG4.setSelected(false);
				rdbtn1280_720_MPEG2.setSelected(false);
				rdbtn720_576_MPEG2.setSelected(false);
			}
		});
		rdbtn1280_720_MPEG4.setBounds(10, 121, 172, 23);
		frmWisiOmTsinsertion.getContentPane().add(rdbtn1280_720_MPEG4);
		// The default format is 1280x720 H.264.
		rdbtn1280_720_MPEG4.setSelected(true);
		rdbtn1280_720_MPEG4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				rdbtn1920_1080_MPEG4.setSelected(false);
				rdbtn1280_720_MPEG2.setSelected(false);
				rdbtn720_576_MPEG2.setSelected(false);
			}
		});
		rdbtn1280_720_MPEG2.setBounds(188, 95, 171, 23);
		frmWisiOmTsinsertion.getContentPane().add(rdbtn1280_720_MPEG2);
		rdbtn1280_720_MPEG2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdbtn1280_720_MPEG4.setSelected(false);
				rdbtn1920_1080_MPEG4.setSelected(false);
				rdbtn720_576_MPEG2.setSelected(false);
			}
		});
		rdbtn720_576_MPEG2.setBounds(188, 121, 175, 23);
		frmWisiOmTsinsertion.getContentPane().add(rdbtn720_576_MPEG2);
		
		/*Button play Video.ts file*/
		JButton btnPlay = new JButton("Play");
		btnPlay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Plays the intermediate tmp.ts from the working directory, not out.omts, using
				// ffplay from the same bin folder as ffmpeg.
				ProcessBuilder process = new ProcessBuilder(FFMPEGPath + "ffplay.exe", "tmp.ts");
				try {
					process.redirectErrorStream(true);
					process.redirectInput(ProcessBuilder.Redirect.PIPE);
					// ffplay's merged output goes to this program's console, and the process is
					// started without being waited for.
					process.redirectOutput(ProcessBuilder.Redirect.INHERIT);
					process.start();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		btnPlay.setBounds(209, 152, 154, 23);
		frmWisiOmTsinsertion.getContentPane().add(btnPlay);
		

		progressBar.setBounds(10, 184, 353, 14);
		progressBar.setVisible(false);
		frmWisiOmTsinsertion.getContentPane().add(progressBar);
		
		JButton btnAbout = new JButton("About");
		btnAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				// Each click opens a new About window.
				JFrame frameAbout = new JFrame("about");
				frameAbout.setBounds(200, 200, 600, 200);
				frameAbout.setVisible(true);
				frameAbout.setResizable(false);
				frameAbout.setIconImage(Toolkit.getDefaultToolkit().getImage(Window.class.getResource("/img/WISI_Logo.png")));
				frameAbout.getContentPane().add(new TextArea("This tool uses FFMPEG with the version:    \r\n" +
																"20161004-be1d324 (x64) or 20161015-9082603 (x86). \r\n" + 
																"The FFMPEG build for Windows is extracted to the PC. \r\n" + 
																"The source code for this FFmpeg build can be found at: <http://ffmpeg.zeranoe.com/builds/source/>. \r\n" + 
																"Zeranoe's FFmpeg Builds Home Page: <http://ffmpeg.zeranoe.com/builds/>. \r\n" + 
																"Licenses for each library can be found in the 'licenses' folder. \r\n\r\n" +
																"Get more Information: https://acme.example/"));
			}
		});
		btnAbout.setBounds(302, 0, 71, 17);
		frmWisiOmTsinsertion.getContentPane().add(btnAbout);
		
		/* UI interaction listeners */
		rdbtn720_576_MPEG2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rdbtn1280_720_MPEG4.setSelected(false);
				rdbtn1280_720_MPEG2.setSelected(false);
				rdbtn1920_1080_MPEG4.setSelected(false);
			}
		});
		
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				// Keeps the label in step with the value VideoProcessing reads when Start is
				// pressed.
				label_datarate.setText(String.valueOf( slider.getValue() * 500 ) + " kbit/s");
			}
		});
		
		btnImportFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fc.showOpenDialog(frmWisiOmTsinsertion);
				// With no file selected the labels stay as they are, and run later reports the
				// missing file.
				if (fc.getSelectedFile() == null) {
					return;
				}			
				lblFileName.setText(fc.getSelectedFile().getName());
				lblUserMessage.setText("");
			}
		});
		
	}
}
