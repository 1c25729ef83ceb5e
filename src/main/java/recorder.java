/*
 * Runs a two-button applet that starts an external sound recorder on a temporary WAV file and then
 * posts that file to a server script as a multipart form. init builds the buttons, reads the
 * newmailcgi, name and password applet parameters and creates the temporary file. Attach starts
 * disabled and is enabled once a recorder process has launched. actionPerformed branches on the
 * button that was clicked and reports every outcome through a modal msgBox in one of three locale
 * variants. do_http_upload returns 1, 0, -1 or -2, and only 1 counts as success.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JApplet;

public class recorder extends JApplet implements ActionListener
{
	/**
	 * Each message has en_us, zh_tw and zh_cn variants; a zh variant is used only when the default
	 * locale's string form is exactly zh_TW or zh_CN.
	 */
	public final static String record_en_us = "Record";
	public final static String attach_en_us = "Attach";
	public final static String record_zh_tw = "\u9304\u97f3";
	public final static String attach_zh_tw = "\u4e0a\u50b3";
	public final static String record_zh_cn = "\u5f55\u97f3";
	public final static String attach_zh_cn = "\u4e0a\u4f20";
	public final static String voice_file_en_us = "Voice file ";
	public final static String voice_file_zh_tw = "\u8a9e\u97f3\u6587\u4ef6 ";
	public final static String voice_file_zh_cn = "\u8bed\u97f3\u6587\u4ef6 ";
	public final static String zero_byte_en_us = " is zero byte large, please save the file before attaching.";
	public final static String zero_byte_zh_tw = " \u7684\u5927\u5c0f\u70ba\u96f6byte\ufe50\u8acb\u5148\u4fdd\u5b58\u8a9e\u97f3\u6587\u4ef6\u6a94\u7136\u5f8c\u624d\u6309\u4e0a\u50b3\u9375";
	public final static String zero_byte_zh_cn = " \u7684\u5927\u5c0f\u4e3a\u96f6byte\uff0c\u8bf7\u5148\u4fdd\u5b58\u8bed\u97f3\u6587\u4ef6\u6863\u7136\u540e\u624d\u6309\u4e0a\u4f20\u952e";
	public final static String upload_ok_en_us = "OK - voice file size: ";
	public final static String upload_ok_zh_tw = "\u6210\u529f - \u8a9e\u97f3\u6587\u4ef6\u6a94\u7684\u5927\u5c0f\u70ba\ufe55";
	public final static String upload_ok_zh_cn = "\u6210\u529f - \u8bed\u97f3\u6587\u4ef6\u6863\u7684\u5927\u5c0f\u4e3a\uff1a";
	public final static String upload_fail_en_us = "Could not attach voice file, please try again.";
	public final static String upload_fail_zh_tw = "\u672a\u80fd\u4e0a\u50b3\u8a9e\u97f3\u6587\u4ef6\ufe50\u8acb\u518d\u5617\u8a66";
	public final static String upload_fail_zh_cn = "\u672a\u80fd\u4e0a\u4f20\u8bed\u97f3\u6587\u4ef6\uff0c\u8bf7\u518d\u5c1d\u8bd5";
	public final static String cannot_run_sound_recorder_en_us = "Could not run Sound Recorder program!";
	public final static String cannot_run_sound_recorder_zh_tw = "\u672a\u80fd\u555f\u52d5\u9304\u97f3\u7a0b\u5f0f\ufe57";
	public final static String cannot_run_sound_recorder_zh_cn = "\u672a\u80fd\u542f\u52a8\u5f55\u97f3\u7a0b\u5f0f\uff01";

	Button recordBut;
	Button uploadBut;

	/**
	 * Set once in init and shared by the recorder launch and the upload; it stays null if the
	 * temporary file cannot be created.
	 */
	File tmpVoiceFile;

	/**
	 * newMailCgi is resolved against the page's document base; username and password are posted
	 * through String.valueOf, so an absent parameter is sent as the text null.
	 */
	String newMailCgi, username, password;

	/**
	 * Starts as the content pane, but the recorder error path replaces it with the enclosing Frame
	 * it finds by walking getParent.
	 */
	Container container;

	Frame parent;

	Locale locale;

	public void actionPerformed(ActionEvent ev)
	{
		Dialog msgbox;
		Frame parent;

		if (ev.getSource() == recordBut) { // Record the voice file
			// exec throws IOException when the program cannot be started, which moves on to the
			// next recorder; success only means the process launched, not that anything was
			// recorded or saved.
			try { // 1st try is for windows
				// An argument list, so a space in the file's path does not split it
				Runtime.getRuntime().exec(new String[] { "sndrec32.exe", tmpVoiceFile.toString() });
				// This and the Linux retry below are the only places Attach becomes clickable.
				uploadBut.setEnabled(true);
			} catch(IOException e1) {
				try { // Retry is for linux, need absolute path
					Runtime.getRuntime().exec(new String[] { "/usr/bin/gnome-sound-recorder", tmpVoiceFile.toString() });
					uploadBut.setEnabled(true);
				} catch(IOException e2) {
					// Climbs the component tree to a Frame, because msgBox needs a Frame owner.
					while(!(container instanceof Frame)) {
						container = container.getParent();
					}
					parent = (Frame)container;

					if (locale.toString().compareTo("zh_TW") == 0) { // zh_TW
    						msgbox = new msgBox(parent, recorder.cannot_run_sound_recorder_zh_tw, true, locale);
					}
					else if (locale.toString().compareTo("zh_CN") == 0) { // zh_CN
						msgbox = new msgBox(parent, recorder.cannot_run_sound_recorder_zh_cn, true, locale);
					}
					else
    						msgbox = new msgBox(parent, recorder.cannot_run_sound_recorder_en_us, true, locale);

					msgbox.show();

					return;
				}
			}
		}
		else if (ev.getSource() == uploadBut) { // Attach voice file
			Component comp;

			// The loop body is empty; the update clause does the climbing to the owning Frame.
			for(comp = getParent(); !(comp instanceof Frame); comp = comp.getParent());
			parent = (Frame)comp;

			// File.length returns 0 both for an empty file and for a file that does not exist, so
			// either case blocks the upload before any connection is opened.
			if (tmpVoiceFile.length() == 0) {
				if (locale.toString().compareTo("zh_TW") == 0) { // zh_TW
    					msgbox = new msgBox(parent,
						new StringBuffer(recorder.voice_file_zh_tw).append(tmpVoiceFile).append(recorder.zero_byte_zh_tw).toString(),
						true, locale);
				}
				else if (locale.toString().compareTo("zh_CN") == 0) { // zh_CN
					msgbox = new msgBox(parent,
						new StringBuffer(recorder.voice_file_zh_cn).append(tmpVoiceFile).append(recorder.zero_byte_zh_cn).toString(),
						true, locale);
				}
				else
    					msgbox = new msgBox(parent,
						new StringBuffer(recorder.voice_file_en_us).append(tmpVoiceFile).append(recorder.zero_byte_en_us).toString(),
						true, locale);

			}
			else if (do_http_upload() == 1) {
				if (locale.toString().compareTo("zh_TW") == 0) { // zh_TW
    					msgbox = new msgBox(parent,
						new StringBuffer(recorder.upload_ok_zh_tw).append(tmpVoiceFile.length()).append(" bytes").toString(),
						true, locale);
				}
				else if (locale.toString().compareTo("zh_CN") == 0) { // zh_CN
					msgbox = new msgBox(parent,
						new StringBuffer(recorder.upload_ok_zh_cn).append(tmpVoiceFile.length()).append(" bytes").toString(),
						true, locale);
				}
				else
					msgbox = new msgBox(parent,
						new StringBuffer(recorder.upload_ok_en_us).append(tmpVoiceFile.length()).append(" bytes").toString(),
						true, locale);

				// Disabling after success stops the same recording from being attached twice until
				// Record is pressed again.
				uploadBut.setEnabled(false);
			}
			else {
				// Any result other than 1 lands here: 0 when no OK line came after the last FAIL
				// line, -1 for a malformed URL, -2 for any I/O error.
				if (locale.toString().compareTo("zh_TW") == 0) { // zh_TW
    					msgbox = new msgBox(parent, recorder.upload_fail_zh_tw, true, locale);
				}
				else if (locale.toString().compareTo("zh_CN") == 0) { // zh_CN
					msgbox = new msgBox(parent, recorder.upload_fail_zh_cn, true, locale);
				}
				else
					msgbox = new msgBox(parent, recorder.upload_fail_en_us, true, locale);
			}
    
			// Every branch above assigns msgbox; the dialog is modal, so show returns only after
			// Close is pressed.
			msgbox.show();

			return;
		}
	}

	/** Returns an ImageIcon, or null if the path was invalid. */
	protected static ImageIcon createImageIcon(String path)
	{
	    // A relative path resolves against this class's package, which is the default package
	    // here, so the lookup starts at the classpath root.
	    URL imgURL = recorder.class.getResource(path);

	    if (imgURL != null) {
		return new ImageIcon(imgURL);
	    } else {
		System.err.println(new StringBuffer("Couldn't find file: ").append(path).toString());
		return null;
	    }
	}

	int do_http_upload()
	{
		URL url;
		DataInputStream input;
		DataOutputStream out;
		FileInputStream fInput;

		// Each part opens with two dashes and the boundary, and the body ends with the boundary
		// followed by two more dashes.
		String line, bndry = "IMA.boundary.voice.mail";
		// Starts at 0 and becomes 1 only if the reply contains an OK line that no later FAIL line
		// overrides.
		int fFlag = 0;

		try {
			// Obtain a connection to the URL
			url = new URL(getDocumentBase(), newMailCgi);
			URLConnection conObj = url.openConnection();

			// Enable input and output and disable cache buffer memory
			conObj.setDoInput(true);
			// setDoOutput has to be set before getOutputStream; for HTTP, sending a body makes the
			// request a POST.
			conObj.setDoOutput(true);
			conObj.setUseCaches(false);

			// We need to do this to enter binary data
			conObj.setRequestProperty("Content-type", (new StringBuffer("multipart/form-data; boundary=")).append(bndry).toString());


			// Get an output stream back from the connection to post our query            
			out = new DataOutputStream(conObj.getOutputStream());

			// Send the POST query, one multipart section per CGI parameter
			out.writeBytes((new StringBuffer("--")).append(bndry).append("\r\n").toString());
			out.writeBytes("Content-disposition: form-data; name=\"name\"\r\n\r\n");

			out.writeBytes((new StringBuffer(String.valueOf(username))).append("\r\n").toString());
			out.writeBytes((new StringBuffer("--")).append(bndry).append("\r\n").toString());
			out.writeBytes("Content-disposition: form-data; name=\"password\"\r\n\r\n");

			out.writeBytes((new StringBuffer(String.valueOf(password))).append("\r\n").toString());
			out.writeBytes((new StringBuffer("--")).append(bndry).append("\r\n").toString());
			out.writeBytes("Content-disposition: form-data; name=\"Command\"\r\n\r\n");

			out.writeBytes("AddVoiceFile\r\n");

			out.writeBytes((new StringBuffer("--")).append(bndry).append("\r\n").toString());
			// The filename attribute carries the whole local path of the temporary file, exactly
			// as File.toString gives it.
			out.writeBytes((new StringBuffer("Content-disposition: form-data; name=\"voicefilename\"; filename=\"")).append(tmpVoiceFile).append("\"\r\n").toString());
 			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			fInput = new FileInputStream(tmpVoiceFile);

			byte[] b = new byte[256];
			int len;

			// Copies in chunks of 256 bytes; a 600-byte file goes out as 256, 256 and 88 bytes,
			// and read then returns -1 to stop the loop.
			while((len = fInput.read(b)) > 0) {
				out.write(b, 0, len);
			}
			fInput.close();

			out.writeBytes("\r\n");
			// The closing delimiter carries the trailing two dashes, which mark the end of the
			// multipart body.
			out.writeBytes((new StringBuffer("--")).append(bndry).append("--\r\n").toString());
			out.flush();
			// The request body must be finished before getInputStream is called, since that call
			// waits for the server's reply.
			out.close();

			// We make a DataInputStream object
			input = new DataInputStream(conObj.getInputStream());

			// Read every line of the answer, the last OK/FAIL line decides the result
			while ((line = input.readLine()) != null) {
				// Lines are compared exactly: a reply of OK then FAIL gives 0, FAIL then OK gives
				// 1, and OK with a trailing space is ignored.
				if (line.compareTo("OK") == 0) {
					fFlag = 1;
				}
				else if (line.compareTo("FAIL") == 0) {
					fFlag = 0;
				}
			}

			// We quit when no more line is available...
			input.close();
			}
		catch (MalformedURLException mue) {
			// Bad newMailCgi syntax, or a null base combined with a relative value, ends up here.
			return -1;
			}
		catch (IOException ioe) {
			return -2;
			}

		return fFlag;
	}

	public void init()
	{
		// Read once; every caption and dialog text chosen later uses this value.
		locale = Locale.getDefault(); //Default locale

		container = getContentPane();

		// When the row count is non-zero, GridLayout derives the column count from the number of
		// components, so the two buttons split the single row in halves despite the 3.
		GridLayout layout = new GridLayout(1,3);

		layout.setVgap(0);
		container.setLayout(layout);

		if (locale.toString().compareTo("zh_CN") == 0) { // zh_CN
			recordBut = new Button(recorder.record_zh_cn);
		}
		else if (locale.toString().compareTo("zh_TW") == 0) { // zh_TW
			recordBut = new Button(recorder.record_zh_tw);
		}
		else
			recordBut = new Button(recorder.record_en_us);

		recordBut.addActionListener(this);
		container.add(recordBut);

		if (locale.toString().compareTo("zh_CN") == 0) {
			uploadBut = new Button(recorder.attach_zh_cn);
		}
		else if (locale.toString().compareTo("zh_TW") == 0) {
			uploadBut = new Button(recorder.attach_zh_tw);
		}
		else
			uploadBut = new Button(recorder.attach_en_us);

		// Stays disabled until a recorder process has launched, so nothing is uploaded before a
		// recording can exist.
		uploadBut.setEnabled(false);
		uploadBut.addActionListener(this);
		container.add(uploadBut);

		// getParameter returns null for a parameter missing from the page.
		newMailCgi = getParameter("newmailcgi");
		username = getParameter("name");
		password = getParameter("password");


		try {
			// Creates a uniquely named empty file in the default temporary directory, with the
			// prefix tmp and the suffix .wav.
			tmpVoiceFile = File.createTempFile("tmp", ".wav");


			// The file is removed only when the JVM exits normally.
			tmpVoiceFile.deleteOnExit(); // Automatically delete temporary file at the
				    // exit of the program
		}
		catch(IOException e) {
			// The error is only printed, so tmpVoiceFile stays null and both button handlers later
			// work with it as null.
			System.err.println(e);
		}
	}
}
