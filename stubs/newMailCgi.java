// Stand-in for the webmail's new-mail CGI, which can't be had here; its sign-in is not
// rebuilt, only the name and password it is started with are accepted.
// Start: java stubs/newMailCgi.java PORT NAME PASSWORD DIR
// A POST with Command=AddVoiceFile, that name and password and a non-empty file part
// "voicefilename" saves the file in DIR under its base name and answers OK; else FAIL.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class newMailCgi
{
	static String name, password;
	static File dir;
	static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\""), FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException
	{
		name = args[1];
		password = args[2];
		dir = new File(args[3]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", newMailCgi::handle);
		server.start();
		System.out.println(new StringBuffer("newMailCgi: listening on localhost:").append(args[0]).toString());
	}

	static void handle(HttpExchange ex) throws IOException
	{
		HashMap<String, String> fields = new HashMap<String, String>();
		String filename = "";

		if (ex.getRequestMethod().equals("POST")) {
			// ISO-8859-1 keeps each byte as one char, so the file part stays exact
			String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-type"));
			String bndry = type.substring(type.indexOf("boundary=") + 9);

			// Each part: CRLF, "--" boundary, headers, blank line, value
			for (String part : body.split(Pattern.quote("\r\n--" + bndry))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0)
					continue;
				String headers = part.substring(0, end);
				Matcher m = NAME.matcher(headers);
				if (!m.find())
					continue;
				fields.put(m.group(1), part.substring(end + 4));
				Matcher f = FILENAME.matcher(headers);
				if (f.find())
					filename = f.group(1);
			}
		}

		String reply, file = fields.get("voicefilename");
		if ("AddVoiceFile".equals(fields.get("Command")) && name.equals(fields.get("name"))
			&& password.equals(fields.get("password")) && file != null && file.length() > 0) {
			// Base name of the sent path, whether it uses / or \
			File saved = new File(dir, filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1));
			Files.write(saved.toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
			reply = "OK";
			System.out.println(new StringBuffer("newMailCgi: OK, saved ").append(saved).append(", ").append(file.length()).append(" bytes").toString());
		}
		else {
			reply = "FAIL";
			System.out.println(new StringBuffer("newMailCgi: FAIL, ").append(ex.getRequestMethod()).append(" Command=").append(fields.get("Command")).append(" name=").append(fields.get("name")).toString());
		}

		byte[] answer = (reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(200, answer.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer);
		out.close();
	}
}
