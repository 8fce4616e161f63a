/*
 * Downloads files listed in a script that a web page links to, keeping only names that match the
 * command-line patterns. main collects the start URL, the destination folder and the patterns.
 * download reads the start page to find content.js and generator.js, takes the data folder from
 * generator.js, then scans content.js for quoted names that match any pattern. DownloadFile
 * streams each match into the destination through the shared buffer unless a file of that name
 * already exists.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class Download {
	private static final int bufSize = 65536;
	
	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Usage: java download <url> <destination_path> <pattern>+");
			System.out.println("Example: java Download http://oiswww.eumetsat.org/SDDI/html/grib.html D:\\ M7_57.grb");
			System.out.println("         java Download http://oiswww.eumetsat.org/SDDI/html/grib.html D:\\ M9_00.grb");
			System.out.println("         java Download http://oiswww.eumetsat.org/SDDI/html/grib.html D:\\ M7_57.grb M9_00.grb");
			System.out.println("Note: use quotes for paths with spaces.");
		} else {
			String startUrl = args[0];
			String destination = args[1];
			// Every argument after the first two is a pattern, so three arguments give exactly one
			// pattern.
			String[] patterns = new String[args.length - 2];
			for (int i = 2; i < args.length; i++) {
				patterns[i - 2] = args[i];
			}
			download(startUrl, destination, patterns);
		}
	}

	private static void download(String startUrl, String destination, String[] patterns) {
		try {
			String base = startUrl.substring(0, startUrl.lastIndexOf('/'));

			System.out.println("Fetching '" + startUrl + "'");
			URL url = new URL(startUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String thisUrlPart = null;
			String contentUrl = null;
			String generatorUrl = null;
			// Reading stops as soon as both script URLs are known; if either is still missing at
			// the end of the page, nothing is downloaded.
			for (String line = reader.readLine(); line != null && (contentUrl == null || generatorUrl == null); line = reader.readLine()) {
				thisUrlPart = findString(line, "content.js");
				if (thisUrlPart != null)
					contentUrl = base + "/" + thisUrlPart;
				thisUrlPart = findString(line, "generator.js");
				if (thisUrlPart != null)
					generatorUrl = base + "/" + thisUrlPart;
			}
			reader.close();

			if (contentUrl != null && generatorUrl != null) {
				String data = null;
				System.out.println("Fetching '" + generatorUrl + "'");
				url = new URL(generatorUrl);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				// Only the first quoted string containing "data" is used, and it becomes the
				// folder that content entries are fetched from.
				for (String line = reader.readLine(); line != null && data == null; line = reader.readLine()) {
					thisUrlPart = findString(line, "data");
					if (thisUrlPart != null)
						data = base + "/" + thisUrlPart;
				}
				reader.close();

				if (data != null) {
					System.out.println("Fetching '" + contentUrl + "'");
					url = new URL(contentUrl);
					reader = new BufferedReader(new InputStreamReader(url.openStream()));
					// An IOException from any DownloadFile leaves this loop, so later matches are
					// not fetched; the finally still closes the reader.
					try {
						for (String line = reader.readLine(); line != null; line = reader.readLine()) {
							// One line can start several downloads, one for each matching pattern,
							// but each pattern yields only the first quoted string on that line.
							for (String pattern : patterns) {
								thisUrlPart = findString(line, pattern);
								if (thisUrlPart != null) {
									String file = data + "/" + thisUrlPart;
									DownloadFile(file, destination, false);
								}
							}
						}
					} finally {
						reader.close();
					}
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* findString finds a double-quoted string in a line of text */
	private static String findString(String line, String pattern) {
		String ret = null;
		// Takes the last quote at or before the first match and the first quote after it. For
		// src="js/content.js" and pattern content.js this gives js/content.js; a match at index 0,
		// or a missing quote, gives null.
		int start = line.indexOf(pattern);
		if (start >= 1) {
			int leftQuote = line.lastIndexOf('\"', start);
			int rightQuote = line.indexOf('\"', start);
			if (leftQuote >= 0 && rightQuote >= 0 && leftQuote < rightQuote && rightQuote < line.length()) {
				ret = line.substring(leftQuote + 1, rightQuote);
			}
		}
		return ret;
	}

	private static final byte[] buf = new byte[bufSize];

	private static void DownloadFile(String file, String destination, boolean force) throws IOException {
		// only if not existing already
		String slash = (destination != null && (destination.endsWith("/") || destination.endsWith("\\"))) ? "" : File.separator;
		String name = fileName(file);
		String outFile = destination + slash + name;
		File target = new File(outFile);
		if (force || !target.exists()) {
			System.out.println("Downloading file '" + name + "'");
			URL fileUrl = new URL(file);
			try (BufferedInputStream bis = new BufferedInputStream(fileUrl.openStream());
					BufferedOutputStream ost = new BufferedOutputStream(new FileOutputStream(outFile))) {
				int total = bis.read(buf);
				while (total > -1) {
					ost.write(buf, 0, total);
					total = bis.read(buf);
				}
			} catch (IOException e) {
				// try-with-resources has already closed both streams here, so the partial file can
				// be removed before the error is passed up.
				target.delete();
				throw e;
			}
		} else {
			System.out.println("Skipping file '" + name + "' as it already exists");
		}
	}

	/* fileName returns the last path segment, split on both kinds of separator */
	private static String fileName(String file) {
		return file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
	}
}
