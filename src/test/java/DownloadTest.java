/*
 * Runs Download and DownloadINPE through their main methods against pages written under the JUnit
 * temporary folder or served by a local HTTP server, with Output.of capturing what they print.
 * Each test compares either the sorted names and bytes that reach a fresh out directory or the
 * printed messages with what the program is expected to do.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {
	@TempDir
	Path dir;

	private Path write(String name, String text) throws IOException {
		Path file = dir.resolve(name);
		// Creates any missing parent folders, so nested paths can be written in one call.
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes("UTF-8"));
		return file;
	}

	private String[] landed(Path out) {
		String[] names = out.toFile().list();
		// File.list gives no fixed order, so the names are sorted before being compared with an
		// expected array.
		Arrays.sort(names);
		return names;
	}

	@Test
	void fetchesTheFilesThatMatchAPatternAndSkipsThemOnTheSecondRun() throws IOException {
		// The page links two scripts: generator.js sets the data folder and content.js lists three
		// file names, and only the two matching the patterns M7_57 and M9_00 are expected to be
		// fetched.
		String page = write("site/grib.html", "<script src=\"generator.js\"></script>\n<script src=\"content.js\"></script>\n").toUri().toString();
		write("site/generator.js", "var folder = \"data\";\n");
		write("site/content.js", "\"M7_57.grb\",\n\"M9_00.grb\",\n\"M6_30.grb\"\n");
		Path m7 = write("site/data/M7_57.grb", "seven");
		Path m9 = write("site/data/M9_00.grb", "nine");
		write("site/data/M6_30.grb", "six");
		Path out = Files.createDirectory(dir.resolve("out"));
		final String[] args = { page, out.toString(), "M7_57", "M9_00" };

		Output.of(() -> Download.main(args));
		assertArrayEquals(new String[] { "M7_57.grb", "M9_00.grb" }, landed(out));
		assertArrayEquals(Files.readAllBytes(m7), Files.readAllBytes(out.resolve("M7_57.grb")));
		assertArrayEquals(Files.readAllBytes(m9), Files.readAllBytes(out.resolve("M9_00.grb")));

		// The same arguments run again over the filled out directory, and both files are expected
		// to be reported as skipped.
		String printed = Output.of(() -> Download.main(args));
		assertTrue(printed.contains("Skipping file 'M7_57.grb' as it already exists"), printed);
		assertTrue(printed.contains("Skipping file 'M9_00.grb' as it already exists"), printed);
	}

	@Test
	void fewerThanThreeArgumentsPrintTheUsageAndFetchNothing() throws IOException {
		Path out = Files.createDirectory(dir.resolve("out"));
		String printed = Output.of(() -> Download.main(new String[] { "file:/nowhere/grib.html", out.toString() }));
		assertTrue(printed.startsWith("Usage: java download <url> <destination_path> <pattern>+"), printed);
		assertEquals(0, landed(out).length);
	}

	@Test
	void inpeFetchesEveryZipLinkAndNothingElse() throws IOException {
		String page = write("inpe/index.html", "<a href=\"a.zip\">a</a>\n<a href=\"notes.txt\">notes</a>\n<a href=\"b.zip\">b</a>\n").toUri().toString();
		Path a = write("inpe/a.zip", "first zip");
		Path b = write("inpe/b.zip", "second zip");
		write("inpe/notes.txt", "not a zip");
		Path out = Files.createDirectory(dir.resolve("out"));

		Output.of(() -> DownloadINPE.main(new String[] { page, out.toString() }));
		assertArrayEquals(new String[] { "a.zip", "b.zip" }, landed(out));
		assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(out.resolve("a.zip")));
		assertArrayEquals(Files.readAllBytes(b), Files.readAllBytes(out.resolve("b.zip")));
	}

	@Test
	void inpeDeletesAZipWhoseTransferBreaksOff() throws IOException {
		HttpServer server = BrokenServer.create();
		// HttpServer routes each request to the context with the longest matching path prefix, so
		// the index page is served whole while a.zip falls to BrokenServer's root handler and
		// breaks off.
		server.createContext("/index.html", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<a href=\"a.zip\">a</a>\n".getBytes("UTF-8"));
			// Closing the exchange ends the chunked response, so the page is read completely.
			exchange.close();
		});
		server.start();
		Path out = Files.createDirectory(dir.resolve("out"));
		try {
			Output.of(() -> DownloadINPE.main(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html", out.toString() }));
		} finally {
			server.stop(0);
		}
		assertEquals(0, landed(out).length);
	}

	@Test
	void inpeWithAWrongArgumentCountPrintsTheUsage() {
		String printed = Output.of(() -> DownloadINPE.main(new String[] { "file:/nowhere/index.html" }));
		assertTrue(printed.startsWith("Usage: java download <url> <destination_path>"), printed);
	}
}
