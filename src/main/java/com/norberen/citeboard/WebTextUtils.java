package com.norberen.citeboard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * <p>Miscellaneous utilities.</p>
 */
public class WebTextUtils {
	
	//----------------------------------------
	// Pick out sub-string between marks.
	//----------------------------------------

	// Gets a substring between markers(OK to return empty).
	// String srcStr -- The source string.
	// String startStr -- The starting marker string (or empty refers to the beginning of string).
	// String endStr -- The ending marker string (or empty refers to the end of string).
	// Returns The substring between the startStr marker and endStr marker.
	public static String substringBetween(String srcStr,String startStr,String endStr) {
		
		int startPos = 0;
		if (startStr.length() != 0) {
			// Only the first occurrence of startStr counts; with no match the result is "", not
			// the whole string.
			startPos = srcStr.indexOf(startStr);
			if (startPos < 0) {return "";}
			startPos += startStr.length();
		}
		
		String rtnStr = "";
		if (endStr.length() == 0) {
			rtnStr = srcStr.substring(startPos);
		} else {
			// The end marker is searched only after the start marker, so for "a]b[c]d" with "["
			// and "]" the result is "c".
			int endPos = srcStr.indexOf(endStr,startPos);
			if (endPos < 0) {return "";}
			rtnStr = srcStr.substring(startPos,endPos);
		}
		return rtnStr;
	}
	
	//----------------------------------------
	// Formats a date to a String.
	//----------------------------------------

	/**
	 * <p>Format Date to String.</p>
	 * 
	 * @param date target Date.(day: from 1 to 30 or 31, month: from 0 to 11, hour: from 0 to 23
	 * @return yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(Date date) {
		// A new formatter per call, because SimpleDateFormat is not thread-safe; it uses the
		// device default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	
	/**
	 * <p>Format String to Date.</p>
	 * 
	 * @param str date string.(yyyy-MM-dd HH:mm:ss)
	 * @return Date(day: from 1 to 30 or 31, month: from 0 to 11, hour: from 0 to 23)
	 */	
    public static Date parseDate(String str) {
        Calendar cal = null;
    	// Fixed offsets require exactly "yyyy-MM-dd HH:mm:ss"; a shorter string throws
    	// StringIndexOutOfBoundsException and a non-digit throws NumberFormatException.
    	int year = Integer.parseInt(str.substring(0,4));
    	int month = Integer.parseInt(str.substring(5,7));
    	int mday = Integer.parseInt(str.substring(8,10));
    	int hours = Integer.parseInt(str.substring(11,13));
    	int minutes = Integer.parseInt(str.substring(14,16));
    	int seconds = Integer.parseInt(str.substring(17,19));
    	// The fields are read as GMT, whatever the device time zone.
    	cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
    	// Calendar months are 0-based, so "2020-03-05" sets month 2.
    	cal.set(year,month - 1,mday,hours,minutes,seconds);
    	// getInstance carries the current time's milliseconds; without this reset, equal strings
    	// could give Dates up to 999 ms apart.
    	cal.set(Calendar.MILLISECOND,0);
        return cal.getTime();
    }
	
	//----------------------------------------
	// Context
	//----------------------------------------

	// Check network is connected.
	/** Requires permission "ACCESS_NETWORK_STATE" **/	
	public static boolean isNetworkConnected(Context context) {
		boolean rtn = false;
		ConnectivityManager manager = 
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo[] infs = manager.getAllNetworkInfo();
			if (infs != null) {
				for (int i = 0; i < infs.length; i++) {
					// Any single connected network is enough; a null manager or list gives false.
					if (infs[i].getState() == NetworkInfo.State.CONNECTED) {
						rtn = true;
						break;
					}
				}
			}
		}
		return rtn;
	}
	
	//----------------------------------------
	// Read/Write text file.
	//----------------------------------------

	/** Requires permission "WRITE_EXTERNAL_STORAGE" if path is under external storage **/
	public static boolean writeTextFile(String path,String content) {
		boolean rtn = false;
		// Overwrites an existing file; any failure returns false with no detail.
		try (OutputStreamWriter writer = new OutputStreamWriter(
        new FileOutputStream(path), "UTF-8")) {
			writer.write(content.toCharArray());
			writer.flush();
			writer.close();
			rtn = true;
		} catch (Exception excpt) {
		}
		return rtn;
	}
	
	/** Requires permission "READ_EXTERNAL_STORAGE" if path is under external storage **/
	public static String readTextFile(String path) {
		// Returns "" on failure, which looks the same as an empty file.
		String rtn = "";
		try (FileInputStream is = new FileInputStream(path)) {
			byte[] buff = new byte[is.available()];
			is.read(buff);
			rtn = new String(buff,"UTF-8");
			is.close();
		} catch (Exception excpt) {
			excpt.printStackTrace();
		}
		return rtn;		
	}
	
	//----------------------------------------
	// Get value from HTML tag attributes.
	//----------------------------------------

	// srcStr(HTML): <div class="cls" width=100>content</div>
	// return value for class name regardless of case: cls.
	public static String getAttributeValue(String srcStr,String name) {
		int pos1;
		int pos2;
		// Matching runs on the lowercase copy, but the value is cut from srcStr so its case is
		// kept.
		String lSrc = srcStr.toLowerCase();
		String key = name.toLowerCase() + "=\"";
		pos1 = lSrc.indexOf(key);
		if (pos1 >= 0) {
			pos1 += key.length();
			pos2 = lSrc.indexOf("\"",pos1);
			if (pos2 >= 0) {return srcStr.substring(pos1,pos2);}
		}
		key = name.toLowerCase() + "='";
		pos1 = lSrc.indexOf(key);
		if (pos1 >= 0) {
			pos1 += key.length();
			pos2 = lSrc.indexOf("'",pos1);
			if (pos2 >= 0) {return srcStr.substring(pos1,pos2);}
		}
		// An unquoted value must end in a space, tab or newline; for "width=100>" the result is
		// "".
		key = name.toLowerCase() + "=";
		pos1 = lSrc.indexOf(key);
		if (pos1 >= 0) {
			pos1 += key.length();
			pos2 = lSrc.indexOf(" ",pos1);
			if (pos2 >= 0) {return srcStr.substring(pos1,pos2);}
			pos2 = lSrc.indexOf("\t",pos1);
			if (pos2 >= 0) {return srcStr.substring(pos1,pos2);}
			pos2 = lSrc.indexOf("\n",pos1);
			if (pos2 >= 0) {return srcStr.substring(pos1,pos2);}
		}				
		return "";
	}
	
	// Gets a substring between markers ignoring case.
	public static String substringBetweenIgnoreCase(String srcStr,String startStr,String endStr) {

		// Markers match regardless of case; the returned text keeps the source's case.
		String lSrc = srcStr.toLowerCase();
		String lStartStr = startStr.toLowerCase();
		String lEndStr = endStr.toLowerCase();
		
		int startPos = 0;
		if (lStartStr.length() != 0) {
			startPos = lSrc.indexOf(lStartStr);
			if (startPos < 0) {return "";}
			startPos += lStartStr.length();
		}
		
		String rtnStr = "";
		if (lEndStr.length() == 0) {
			rtnStr = srcStr.substring(startPos);
		} else {
			int endPos = lSrc.indexOf(lEndStr,startPos);
			if (endPos < 0) {return "";}
			rtnStr = srcStr.substring(startPos,endPos);
		}
		return rtnStr;
	}
	
	//----------------------------------------
	// XML parse helper.
	//----------------------------------------

	/** Returns xml Document if success otherwise null. */
	public static Document parseXml(String xmlStr) {
		Document xml = null;
		try {
			StringReader reader = new StringReader(xmlStr);
			InputSource source = new InputSource(reader);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities from being resolved; not every parser supports these features.
			try {
				// Set separately so an unsupported feature does not stop the parse.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			xml = builder.parse(source);
		} catch (Exception excpt) {
		}
		// Null on any parse or setup error.
		return xml;
	}
	
}
