import static org.junit.Assert.*;

import java.io.File;
import java.util.Locale;

import org.junit.Assume;
import org.junit.Test;

// Runs in a JVM of its own whose PATH holds no Sound Recorder program (see pom.xml).
public class noSoundRecorderTest
{
	@Test
	public void recordWithoutProgramSaysSoAndKeepsAttachDisabled() throws Exception
	{
		Assume.assumeFalse(new File("/usr/bin/gnome-sound-recorder").exists());
		Locale.setDefault(Locale.US);
		recorder applet = recorderTest.start("http://localhost/", "/cgi-bin/newmail");
		recorderTest.press(applet.recordBut);
		assertEquals("Could not run Sound Recorder program!", recorderTest.closeMessage());
		assertFalse(applet.uploadBut.isEnabled());
	}
}
