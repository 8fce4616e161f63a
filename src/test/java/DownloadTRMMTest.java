/*
 * Runs DownloadTRMM.main against an archive named by the trmm.url system property and checks what
 * it prints and which files land in a fresh out directory. A leap-year day should yield eight
 * renamed hourly files, while a broken transfer or a bad datestamp should leave the directory
 * empty.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTRMMTest {
	@TempDir
	Path dir;

	/**
	 * Clears the property after each test so one test's URL cannot reach the next.
	 */
	@AfterEach
	void clearSetting() {
		System.clearProperty("trmm.url");
	}

	@Test
	void lastDayOfALeapYearTakesDay366TheAlternativePostfixAndTheNextYearsFileAsHour24() throws IOException {
		// 2012 is a leap year, so 31 December is day 366.
		Path server = Files.createDirectories(dir.resolve("archive/2012/366"));
		String[] hours = { "03", "06", "09", "12", "15", "18", "21", "24" };
		for (String hour : hours) {
			// Hour 24 comes from hour 00 of 1 January 2013, and each body names its hour, so a
			// file fetched for the wrong slot fails the byte comparison.
			String name = hour.equals("24") ? "3B42.20130101.00.7A.HDF" : "3B42.20121231." + hour + ".7A.HDF";
			Files.write(server.resolve(name), ("hour " + hour).getBytes("UTF-8"));
		}
		Path out = Files.createDirectory(dir.resolve("out"));
		System.setProperty("trmm.url", dir.resolve("archive").toUri().toString());

		Output.of(() -> DownloadTRMM.main(new String[] { "20121231", out.toString() }));
		assertEquals(8, out.toFile().list().length);
		for (String hour : hours) {
			assertArrayEquals(("hour " + hour).getBytes("UTF-8"), Files.readAllBytes(out.resolve("3B42.20121231." + hour + ".7.HDF")));
		}
	}

	@Test
	void filesWhoseTransferBreaksOffAreDeleted() throws IOException {
		HttpServer server = BrokenServer.create();
		server.start();
		Path out = Files.createDirectory(dir.resolve("out"));
		System.setProperty("trmm.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			String printed = Output.of(() -> DownloadTRMM.main(new String[] { "20120101", out.toString() }));
			// BrokenServer sends a chunked body and then drops the connection, so the read fails
			// partway and the partial file must be gone afterwards.
			assertTrue(printed.contains("java.io.IOException: Premature EOF"), printed);
		} finally {
			server.stop(0);
		}
		assertEquals(0, out.toFile().list().length);
	}

	@Test
	void aDatestampThatIsNotEightLongPrintsTheFormatAndFetchesNothing() throws IOException {
		Path out = Files.createDirectory(dir.resolve("out"));
		System.setProperty("trmm.url", dir.toUri().toString());
		String printed = Output.of(() -> DownloadTRMM.main(new String[] { "2012011", out.toString() }));
		assertTrue(printed.contains("'2012011' is not in the correct 8-digit-datestamp-format. Example: 20120101"), printed);
		assertEquals(0, out.toFile().list().length);
	}
}
