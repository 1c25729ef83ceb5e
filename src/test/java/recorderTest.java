/*
 * Tests drive the recorder applet as a host would. start gives it an AppletStub serving
 * documentBase and the newmailcgi, name and password parameters, puts it in a Frame and calls
 * init. press queues a button's action event on the event thread, and closeMessage waits for a
 * showing msgBox, closes it and returns its text, so a test presses and then calls closeMessage.
 * Upload tests use startWithServer, whose local HttpServer stores the request path and body in
 * fields and answers with a fixed reply. tearDown restores the default locale and stops that
 * server.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Plays the host's part (javaws): an AppletStub with the parameters and a Frame holding the applet.
public class recorderTest
{
	/**
	 * Read once when the class loads, so tearDown can put back the default locale that each test
	 * changes to choose labels.
	 */
	static final Locale before = Locale.getDefault();

	HttpServer server;
	ByteArrayOutputStream received = new ByteArrayOutputStream();
	String receivedPath;

	@After
	public void tearDown()
	{
		Locale.setDefault(before);
		if (server != null)
			server.stop(0);
	}

	/**
	 * The stub is set and the applet is added to a Frame before init, so init has its parameters
	 * and a parent; the Frame is never shown and getAppletContext gives null.
	 */
	static recorder start(String documentBase, String newmailcgi) throws Exception
	{
		final URL base = new URL(documentBase);
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("newmailcgi", newmailcgi);
		params.put("name", "demo");
		params.put("password", "secret");

		recorder applet = new recorder();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		new Frame().add(applet);
		applet.init();
		return applet;
	}

	// Clicks a button as a user does: its action event, on the event thread
	static void press(Button button)
	{
		// invokeLater returns at once, so a test that needs the action's effects must wait
		// afterwards, with an empty invokeAndWait or with closeMessage.
		EventQueue.invokeLater(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
	}

	// Waits for the shown msgBox, presses its Close button and returns its message
	static String closeMessage() throws Exception
	{
		// Polls up to 200 times at 25 ms, about five seconds, for a showing box; the inner loop
		// waits as long again for it to close.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof msgBox && w.isShowing()) {
					// Relies on the box's layout: its first component is a panel whose first child
					// is the message Label and whose second is the Close button.
					Container panel = (Container)((msgBox)w).getComponent(0);
					String message = ((Label)panel.getComponent(0)).getText();
					press((Button)panel.getComponent(1));
					for (int j = 0; j < 200 && w.isShowing(); j++)
						Thread.sleep(25);
					assertFalse("msgBox did not close", w.isShowing());
					// The empty task runs only after events queued before it, so work the Close
					// press started on the event thread has ended before the caller checks state.
					EventQueue.invokeAndWait(() -> { });
					return message;
				}
			}
			Thread.sleep(25);
		}
		fail("no msgBox shown");
		return null;
	}

	@Test
	public void startShowsButtonsAndMakesTempFile() throws Exception
	{
		Locale.setDefault(Locale.US);
		recorder applet = start("http://localhost/webmail/newmail.html", "/cgi-bin/newmail");
		assertEquals(recorder.record_en_us, applet.recordBut.getLabel());
		assertEquals(recorder.attach_en_us, applet.uploadBut.getLabel());
		assertSame(applet.recordBut, applet.getContentPane().getComponent(0));
		assertSame(applet.uploadBut, applet.getContentPane().getComponent(1));
		assertFalse(applet.uploadBut.isEnabled());
		assertTrue(applet.tmpVoiceFile.exists());
		assertTrue(applet.tmpVoiceFile.getName().endsWith(".wav"));
	}

	@Test
	public void chineseLocalesPickTheirLabels() throws Exception
	{
		// Each row holds a locale, then the expected record and attach labels, msgBox title and
		// Close label.
		Object[][] cases = {
			{ Locale.TRADITIONAL_CHINESE, recorder.record_zh_tw, recorder.attach_zh_tw, msgBox.info_zh_tw, msgBox.close_zh_tw },
			{ Locale.SIMPLIFIED_CHINESE, recorder.record_zh_cn, recorder.attach_zh_cn, msgBox.info_zh_cn, msgBox.close_zh_cn } };
		for (Object[] c : cases) {
			Locale.setDefault((Locale)c[0]);
			recorder applet = start("http://localhost/", "/cgi-bin/newmail");
			assertEquals(c[1], applet.recordBut.getLabel());
			assertEquals(c[2], applet.uploadBut.getLabel());
			// The box is built directly with the default locale, so its title and button text are
			// checked without pressing anything.
			msgBox box = new msgBox(new Frame(), "x", false, Locale.getDefault());
			assertEquals(c[3], box.getTitle());
			assertEquals(c[4], ((Button)((Container)box.getComponent(0)).getComponent(1)).getLabel());
		}
	}

	@Test
	public void recordRunsSoundRecorderAndEnablesAttach() throws Exception
	{
		Locale.setDefault(Locale.US);
		// Also in a temporary folder whose path holds a space, as is common on Windows
		File spaced = Files.createTempDirectory("voice mail").toFile();
		spaced.deleteOnExit();
		// null keeps the temp file init made; spaced swaps in one inside the folder whose name
		// holds a space.
		for (File folder : new File[] { null, spaced }) {
			recorder applet = start("http://localhost/", "/cgi-bin/newmail");
			if (folder != null) {
				applet.tmpVoiceFile = File.createTempFile("tmp", ".wav", folder);
				applet.tmpVoiceFile.deleteOnExit();
			}
			press(applet.recordBut);
			EventQueue.invokeAndWait(() -> { });
			assertTrue(applet.uploadBut.isEnabled());
			byte[] head = new byte[0];
			// Rereads the file every 25 ms, for up to about five seconds, until it holds at least
			// the four bytes "RIFF" that a WAV file starts with.
			for (int i = 0; i < 200 && head.length < 4; i++) {
				Thread.sleep(25);
				head = Files.readAllBytes(applet.tmpVoiceFile.toPath());
			}
			// The file path is the failure message, so a failure shows which folder case broke;
			// Math.min keeps new String inside a head shorter than four bytes.
			assertEquals(applet.tmpVoiceFile.toString(), "RIFF", new String(head, 0, Math.min(4, head.length), StandardCharsets.ISO_8859_1));
		}
	}

	// A local server answers the upload with the given reply and keeps what it received
	recorder startWithServer(String reply) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for documentBase.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			receivedPath = ex.getRequestURI().getPath();
			ex.getRequestBody().transferTo(received);
			byte[] answer = reply.getBytes(StandardCharsets.ISO_8859_1);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		Locale.setDefault(Locale.US);
		recorder applet = start("http://localhost:" + server.getAddress().getPort() + "/webmail/newmail.html", "/cgi-bin/newmail");
		// Attach is enabled directly, skipping the record step.
		applet.uploadBut.setEnabled(true);
		return applet;
	}

	@Test
	public void attachUploadsTheFileAndOkDisablesAttach() throws Exception
	{
		// OK comes on the second line, after FAIL; the test expects this reply to count as
		// success.
		recorder applet = startWithServer("FAIL\r\nOK\r\nmail saved\r\n");
		// NUL, CR LF, "--" and byte 0xFF prove the body carries the file byte for byte, not
		// re-encoded or cut at a line break.
		byte[] voice = "RIFF\0\1\2\r\n--\u00ff".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(applet.tmpVoiceFile.toPath(), voice);
		press(applet.uploadBut);
		assertEquals("OK - voice file size: " + voice.length + " bytes", closeMessage());
		assertFalse(applet.uploadBut.isEnabled());

		assertEquals("/cgi-bin/newmail", receivedPath);
		String body = received.toString(StandardCharsets.ISO_8859_1);
		assertTrue(body.contains("name=\"name\"\r\n\r\ndemo\r\n"));
		assertTrue(body.contains("name=\"password\"\r\n\r\nsecret\r\n"));
		assertTrue(body.contains("name=\"Command\"\r\n\r\nAddVoiceFile\r\n"));
		assertTrue(body.endsWith("application/octet-stream\r\n\r\n" + new String(voice, StandardCharsets.ISO_8859_1) + "\r\n--IMA.boundary.voice.mail--\r\n"));
	}

	@Test
	public void attachEmptyFileOrFailReplyShowsMessageAndKeepsAttach() throws Exception
	{
		// In the reverse order from the other upload test, this reply is expected to count as
		// failure.
		recorder applet = startWithServer("OK\r\nFAIL\r\n");
		press(applet.uploadBut);
		assertEquals("Voice file " + applet.tmpVoiceFile + " is zero byte large, please save the file before attaching.", closeMessage());
		// An empty file must be refused before any request reaches the server.
		assertEquals(0, received.size());

		Files.write(applet.tmpVoiceFile.toPath(), new byte[] { 1, 2, 3 });
		press(applet.uploadBut);
		assertEquals("Could not attach voice file, please try again.", closeMessage());
		assertTrue(applet.uploadBut.isEnabled());
	}
}
