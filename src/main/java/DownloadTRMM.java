/*
 * Fetches the eight three-hourly HDF files of one day from a remote server. main turns a yyyymmdd
 * date into a year and day-of-year folder and uses urlExists to probe which of two file suffixes
 * the server has. It then calls DownloadFile for hours 03 to 21 and for the next day's 00 file,
 * which it saves as hour 24 of the requested date. DownloadFile prints and swallows errors, so one
 * missing file does not stop the rest.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DownloadTRMM {
	private static final int bufSize = 65536;

	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("DownloadTRMM downloads all 8 HDF files on a date from the TRMM  website.");
			System.out.println("The output is in HDF format.");
			System.out.println("The last file of a date is renamed.");
			System.out.println("Originally its filename is timestamped as 00 hrs of the next day,");
			System.out.println("this is changed to be the 24th hour of the current day.");
			System.out.println("Usage   : java -jar DownloadTRMM.jar <datestamp> <destination_path>");
			System.out.println("Example : java -jar DownloadTRMM.jar 20120101 C:\\Temp");
			System.out.println("Note: use quotes for a destination_path with spaces.");
		} else {
			String date = args[0];
			if (date.length() != 8) {
				System.out.println("'" + date + "' is not in the correct 8-digit-datestamp-format. Example: 20120101");
				return;
			}
			String destination = args[1];

			// determine ftp-url from date
			String url = System.getProperty("trmm.url", "ftp://disc2.nascom.nasa.gov/ftp/data/s4pa/TRMM_L3/TRMM_3B42/");
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6, 8);
			Calendar cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
			// The day of year is padded to three digits: 20120101 gives 001 and a nextDate of
			// 20120102, while 20121231 gives 366 and rolls over to 20130101.
			String julianday = String.format("%03d", cal.get(Calendar.DAY_OF_YEAR));
			cal.add(Calendar.DAY_OF_YEAR, 1);
			String nextDate = String.format("%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
			url += year + "/" + julianday + "/";
			String inputPostfix = ".7.HDF";
			String outputPostfix = inputPostfix;
			String[] times = { "03", "06", "09", "12", "15", "18", "21" };
			// find "correct" HDF
			for (String time : times) {
				if (urlExists(url + "3B42." + date + "." + time + inputPostfix))
					break;
				inputPostfix = ".7A.HDF"; // alternative postfix
				if (urlExists(url + "3B42." + date + "." + time + inputPostfix))
					break;
				inputPostfix = ".7.HDF";
			}
			// get TRMM-files from 03h to 21h of the date
			for (String time : times) {
				String inputUrl = url + "3B42." + date + "." + time + inputPostfix;
				// Local names always use outputPostfix, so files are saved as .7.HDF whichever
				// suffix was found.
				String outputFile = "3B42." + date + "." + time + outputPostfix;
				DownloadFile(inputUrl, outputFile, destination, false);
			}
			// The next day's 00 file is requested from the same year and day folder as the other
			// files.
			String inputUrl = url + "3B42." + nextDate + "." + "00" + inputPostfix;
			String outputFile = "3B42." + date + "." + "24" + outputPostfix; // rename as the 24th hour
			DownloadFile(inputUrl, outputFile, destination, false);
		}
	}

	// check if file exists on the remote server
	private static boolean urlExists(String file) {
		// Any IOException while opening, including a missing file, counts as absent; the stream is
		// closed at once without being read.
		boolean exists = true;
		try {
			URL fileUrl = new URL(file);
			fileUrl.openStream().close();
		} catch (IOException e) {
			exists = false;
		}
		return exists;
	}

	private static final byte[] buf = new byte[bufSize];

	private static void DownloadFile(String file, String outFile, String destination, boolean force) {
		// only if not existing already
		String slash = (destination != null && (destination.endsWith("/") || destination.endsWith("\\"))) ? "" : File.separator;
		outFile = destination + slash + outFile;
		File target = new File(outFile);
		if (!force && target.exists()) {
			System.out.println("Skipping file '" + outFile.substring(outFile.lastIndexOf('\\') + 1) + "' as it already exists");
		} else {
			System.out.println("Downloading file '" + file.substring(file.lastIndexOf('/') + 1) + "' as '" + outFile.substring(outFile.lastIndexOf('\\') + 1) + "'");
			try {
				URL fileUrl = new URL(file);
				try (BufferedInputStream bis = new BufferedInputStream(fileUrl.openStream());
						BufferedOutputStream ost = new BufferedOutputStream(new FileOutputStream(outFile))) {
					int total = bis.read(buf);
					while (total > -1) {
						ost.write(buf, 0, total);
						total = bis.read(buf);
					}
				}
			} catch (IOException e) {
				System.out.println(e.toString());
				target.delete();
			}
		}
	}
}
