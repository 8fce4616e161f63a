/*
 * Downloads every .zip file linked from one web page into a local folder. main requires exactly a
 * URL and a destination. download reads the page line by line and, for each line whose quoted
 * string holds .zip, resolves it against the page's folder and hands it to DownloadFile straight
 * away. DownloadFile skips files that are already present and streams the rest through the shared
 * buffer.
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

public class DownloadINPE {
	private static final int bufSize = 65536;
	
	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("Usage: java download <url> <destination_path>");
			System.out.println("Example: java download http://oiswww.eumetsat.org/SDDI/html/grib.html D:\\");
			System.out.println("Note: use quotes for paths with spaces.");
		} else {
			String startUrl = args[0];
			String destination = args[1];
			download(startUrl, destination);
		}
	}

	private static void download(String startUrl, String destination) {
		try {
			String base = startUrl.substring(0, startUrl.lastIndexOf('/'));

			// INPE-file
			System.out.println("Fetching '" + startUrl + "'");
			URL url = new URL(startUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String thisUrlPart = null;
			// An IOException from a download ends the scan; the finally closes the page reader
			// before the outer catch prints the trace.
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Only the first .zip occurrence on a line is considered, so two links on one
					// line give one download.
					thisUrlPart = findString(line, ".zip");
					if (thisUrlPart != null) {
						String file = base + "/" + thisUrlPart;
						DownloadFile(file, destination, false);
					}
				}
			} finally {
				reader.close();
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
		int start = line.indexOf(pattern);
		if (start >= 1) {
			// For href="f/a.zip" and pattern .zip this yields f/a.zip; a match at index 0 yields
			// null.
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
		// An existing local file is kept unless force is set, which lets an interrupted batch be
		// rerun. A failed download deletes its partial file, so the rerun fetches it again.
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
				// Both streams are already closed by try-with-resources, so the partial file can
				// be deleted; rethrowing then stops the page scan.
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
