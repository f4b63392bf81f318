/*
 * Converts the chosen video into a transport stream with an external FFmpeg process, then rewraps
 * that stream into a file of fixed 192-byte records. The Start button's listener builds one
 * instance with the live Swing controls and starts it as a thread. run reads the file chooser,
 * slider and radio buttons, and passes the resulting codec, scale and rates to FFmpeg. It waits
 * for FFmpeg to exit and then writes tmp.ts into out.omts, reporting the result or the failure
 * only through the message label.
 */
package de.norlevel.OM10;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Holds references to the live controls, not their values; run reads them only once it starts, so
 * edits made before that point still take effect.
 */
public class VideoProcessing extends Thread{

	/**
	 * Folder prefix ending in a separator; ffmpeg.exe is appended to it directly.
	 */
	private String FFMPEGPath = null;
	private JFileChooser fc = null;
	private JLabel lblUserMessage = null;
	private JTextField ServiceName = null;
	private JSlider slider = null;
	private JRadioButton rdbtn1920_1080_MPEG4 = null; 
	private JRadioButton rdbtn1280_720_MPEG4 = null;
	private JRadioButton rdbtn1280_720_MPEG2 = null;
	private JRadioButton rdbtn720_576_MPEG2 = null;
	

	public VideoProcessing(String FFMPEGPath,JFileChooser fc, JTextField ServiceName, JLabel lblUserMessage, JSlider slider, JRadioButton rdbtn1920_1080_MPEG4, JRadioButton rdbtn1280_720_MPEG4, JRadioButton rdbtn1280_720_MPEG2, JRadioButton rdbtn720_576_MPEG2) {
		this.FFMPEGPath = FFMPEGPath;
		this.fc = fc;
		this.lblUserMessage = lblUserMessage;
		this.ServiceName = ServiceName;
		this.slider = slider;
		this.rdbtn1920_1080_MPEG4 = rdbtn1920_1080_MPEG4;
		this.rdbtn1280_720_MPEG4 = rdbtn1280_720_MPEG4;
		this.rdbtn1280_720_MPEG2 = rdbtn1280_720_MPEG2;
		this.rdbtn720_576_MPEG2 = rdbtn720_576_MPEG2;
	}

	@Override
	public void run() {
		super.run();
		
		/* check if a file was imported */
		if (fc.getSelectedFile() == null) {
			lblUserMessage.setText("empty File!");
			return;
		}

		/* variables */
		String inFile = fc.getSelectedFile().getAbsoluteFile().toString();
		// Written relative to the working directory and overwritten on each run (-y); the Play
		// button in Window opens this same file.
		String outFileTMP = "tmp.ts";
		/* data rate */
		Integer IntdataRateVideo = slider.getValue() * 500;
		String dataRateVideoMax = IntdataRateVideo.toString() + "k";
		Integer IntdataRateAudio = 192;
		String dataRateAudio = IntdataRateAudio + "k";
		/* muxrate = video + audio + PSI(system info) */
		Integer IntdataRateMux = IntdataRateVideo + IntdataRateAudio + 512;
		String dataRateMux = IntdataRateMux.toString() + "k";
		boolean MPEG2 = true;
		/* video scale */
		String scale = "scale=", vcodec = "", acodec = "mp2";
		// The first selected button in this order wins; with none selected, the else branch uses
		// the same SD MPEG-2 settings as the last option.
		if (rdbtn1920_1080_MPEG4.isSelected()) {
			scale += "1920:1080";
			vcodec = "libx264";
			acodec = "ac3";
			MPEG2 = false;
		} else if (rdbtn1280_720_MPEG4.isSelected()) {
			scale += "1280:720";
			vcodec = "libx264";
			acodec = "ac3";
			MPEG2 = false;
		} else if (rdbtn1280_720_MPEG2.isSelected()) {
			scale += "1280:720";
			vcodec = "mpeg2video";
			acodec = "mp2";
			MPEG2 = true;
		} else if (rdbtn720_576_MPEG2.isSelected()) {
			scale += "720:576";
			vcodec = "mpeg2video";
			acodec = "mp2";
			MPEG2 = true;
		} else {
			scale += "720:576";
			vcodec = "mpeg2video";
			acodec = "mp2";
			MPEG2 = true;
		}
		ProcessBuilder process = null;
		/* run FFMPEG */
		if (MPEG2) {
			// For MPEG-2, minrate, maxrate and bufsize all equal the video rate to hold it
			// constant. Output is capped at 123 MB (-fs) and fixed to 25 fps. The program map PID,
			// service id and first elementary stream PID are fixed at 0x0100, 0x0200 and 0x0300;
			// the record loop below matches 0x0300.
			process = new ProcessBuilder(FFMPEGPath + "ffmpeg.exe","-stream_loop","0","-i",inFile,"-fflags","+genpts","-r","25","-c:v", vcodec,"-b:v",dataRateVideoMax,"-minrate",dataRateVideoMax,"-maxrate",dataRateVideoMax, "-bufsize", dataRateVideoMax, "-vf", scale, "-c:a", acodec, "-b:a", dataRateAudio, "-f","mpegts", "-fs","123M", "-mpegts_flags","system_b","-muxrate",dataRateMux,"-mpegts_pmt_start_pid","0x0100","-mpegts_service_id","0x0200","-mpegts_start_pid","0x0300","-metadata","provider_name=acme","-metadata","service_name=" + ServiceName.getText(),"-y",outFileTMP);
		} else {
			// For H.264, the container settings are the same, but constant rate is requested
			// through x264 HRD signalling with zero-latency tuning and a fixed 1.4M buffer rather
			// than one tied to the bitrate.
			process = new ProcessBuilder(FFMPEGPath + "ffmpeg.exe","-stream_loop","0","-i",inFile,"-fflags","+genpts","-r","25","-c:v", vcodec,"-tune","zerolatency","-x264-params","nal-hrd=cbr","-b:v",dataRateVideoMax,"-minrate:v",dataRateVideoMax,"-maxrate:v",dataRateVideoMax, "-bufsize:v", "1.4M", "-vf", scale, "-c:a", acodec, "-b:a", dataRateAudio, "-f","mpegts", "-fs","123M", "-mpegts_flags","system_b","-muxrate",dataRateMux,"-mpegts_pmt_start_pid","0x0100","-mpegts_service_id","0x0200","-mpegts_start_pid","0x0300","-metadata","provider_name=acme","-metadata","service_name=" + ServiceName.getText(),"-y",outFileTMP);	
		}
		/* Get the stdout from FFMPEG */
		process.redirectErrorStream(true);
		// stderr is merged into stdout, and both go to FFMPEG_Message.txt in the working
		// directory, the file named by the exception on a nonzero exit.
		process.redirectInput(ProcessBuilder.Redirect.PIPE);
		process.redirectOutput(new File("FFMPEG_Message.txt"));
		Process p = null;
		try {
			/* wait until FFMPEG is done */
			p = process.start();
			// Blocks this worker thread until FFmpeg exits; the Start listener's timer polls
			// isAlive to learn when run has returned.
			if (p.waitFor() != 0) {
				throw new IOException("see FFMPEG_Message.txt");
			}
			/* write smallOM file */
			String outFileOM = "out.omts";
			File fileTmp = new File(outFileTMP);
			File fileOM = new File(outFileOM);
			FileInputStream fis = new FileInputStream(fileTmp);
			FileOutputStream fos = new FileOutputStream(fileOM);
			// The whole intermediate file is held in memory, with its length cast to int; the 123M
			// size cap keeps it well inside that range.
			byte[] BufferTmpFile = new byte[(int) fileTmp.length()];		
			// These four bytes are inserted after each sync byte, growing every 188-byte TS packet
			// into a 192-byte record.
			byte[] RoutingIndex = new byte[]{0x0b, 0x0b, 0x0b, 0x0b};
			/* Magic number: 0x28513	*/
			/*  Metadata items: 1 */
			/* 	Packets in file: <filled by converter> */
			/* 	Packets per second: <filled by converter> */		
			fis.read(BufferTmpFile);
			// Integer division drops any trailing bytes past the last whole 188-byte packet.
			Integer Packets = (int) (fileTmp.length() / 188);
			// This is packets per second at the mux rate: 1704 kbit/s gives 1704000 / 1504 = 1132
			// after truncation.
			Integer Packets_sec = (IntdataRateMux * 1000) / (188*8); 
			double tmp = 1 / (double)Packets_sec;
			tmp *= 1000000;
			Integer i_divisor = (int) tmp;
			int capacity = 192;
			// One buffer serves the header record and every packet record; clear resets the
			// position so each record overwrites the last.
			ByteBuffer BufferOMFile = ByteBuffer.allocate(capacity);
			// The header is a full 192-byte record: four big-endian ints fill the first 16 bytes,
			// and the rest stays zero because allocate starts zero-filled.
			BufferOMFile.putInt(165139);
			BufferOMFile.putInt(1);
			BufferOMFile.putInt(Packets);
			BufferOMFile.putInt(Packets_sec);
			fos.write(BufferOMFile.array());
			BufferOMFile.clear();
			/******************/
			/* process for loop */
			int PID = 0;
			boolean stopFile = false;
			// -1 means no payload-carrying packet on PID 0x0300 has been seen yet.
			byte ContinuityCounterFirstVES = -1;
			byte ContinuityCounterLastVES = -1;
			byte ContinuityCounterCurrent = -1;
			byte AdaptionFieldControl = 0;
			for (int i = 0; i < Packets; i++) {
				BufferOMFile.put(BufferTmpFile[i * 188]);//SYNC_BYTE
				BufferOMFile.put(RoutingIndex);
				// The 13-bit PID is the low 5 bits of byte 1 followed by byte 2; bytes 0x43 0x00
				// give 0x0300.
				PID = ((BufferTmpFile[i * 188 + 1] & 0x1F) << 8);
				PID |= BufferTmpFile[i * 188 + 2] & 0xFF;
				if (PID == 0x0300){
					// Bits 5:4 of byte 3 are the adaptation field control, and the low 4 bits are
					// the continuity counter.
					AdaptionFieldControl = (byte) ((BufferTmpFile[i * 188 + 3] & 0x30) >> 4);
					ContinuityCounterCurrent = (byte) (BufferTmpFile[i * 188 + 3] & 0x0F);
					if (ContinuityCounterFirstVES == -1 && (AdaptionFieldControl == 0x01 || AdaptionFieldControl == 0x03)) {
						ContinuityCounterFirstVES = ContinuityCounterCurrent;
						// The end target is the counter just before the first one: a first counter
						// of 5 gives 4, and 0 gives -1, which the mask turns into 15.
						ContinuityCounterLastVES = (byte)((ContinuityCounterFirstVES % 16) - 1);
						ContinuityCounterLastVES &= 0x0F;
					}
					/* In case of no payload in last packets the ContinuityCounter will be the same*/
					/* To see payload check AdaptionFieldControl Bit <5:4> == 0x01 or 0x03) */
					if (Packets - i <= 50 && ContinuityCounterCurrent == ContinuityCounterLastVES && (AdaptionFieldControl == 0x01 || AdaptionFieldControl == 0x03)) {
						stopFile = true;
					}

				}
				// Copies bytes 1 to 187; together with the sync byte and four routing bytes, this
				// fills exactly 192.
				for (int j = 1; j != 188; j++) {
					BufferOMFile.put(BufferTmpFile[i * 188 + j]);
				}
				fos.write(BufferOMFile.array());
				BufferOMFile.clear();	
				if (stopFile == true) {
					// Packets now holds the number of records actually written, which the header
					// patch after the loop stores.
					Packets = i + 1;
					break;
				}
			}
			/******************/
			// The header's packet count, written before the loop, is set to the records written.
			fos.getChannel().write(ByteBuffer.allocate(4).putInt(0, Packets), 8);
			fos.close();
			fis.close();
			p.destroy();
		} catch (IOException | InterruptedException e) {
			// Stream errors and a nonzero FFmpeg exit both end here, and the label shows the
			// exception text instead of "Process done".
			e.printStackTrace();
			lblUserMessage.setText("Process failed: " + e.getMessage());
			return;
		}
		lblUserMessage.setText("Process done");
	}
}
