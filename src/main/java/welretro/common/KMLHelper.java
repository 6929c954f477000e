/*
 * Turns a track of geographic coordinates into a list of points or a KML file, taking it either
 * from an SRT subtitle file, where coordinates sit in the second text line of each entry, or from
 * the coordinates elements of a KML file. ReadSubtitles yields the text lines of the entries,
 * IsLLString filters those that look like coordinates, and String2LL turns each
 * degree-minute-second part into decimal degrees. Failed or missing values are marked with -9999
 * throughout. Returned points hold latitude in x and longitude in y.
 */
package welretro.common;

import android.graphics.PointF;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Vector;

public class KMLHelper
{
	private static Vector<String> ReadSubtitles(String strSRTFile)
	{
		Vector<String> strArRes = new Vector<String>();
		try
		{
			// The whole file is decoded as Windows-1251 and split on CRLF, so each entry must be
			// exactly number, time, two text lines and a blank line.
			RandomAccessFile cFile = new RandomAccessFile(strSRTFile, "r");
			byte[] byArData = new byte[(int)cFile.length()];
			cFile.read(byArData);
			Charset cCharset = Charset.forName("Windows-1251"); 
			String strFile = cCharset.decode(ByteBuffer.wrap(byArData)).toString();
			String[] strArFields = strFile.split("\r\n", -1);
			int nIndex = 0;
			try
			{
				// Indexing past the end of the array throws, and the inner catch swallows it, so
				// the loop ends there and the entries read so far are kept. Odd indexes of the
				// result are the second text lines.
				while(true)
				{
					String strNumber = strArFields[nIndex++];
					if(strNumber==null)
						break;
					String strTime = strArFields[nIndex++];
					if(strTime==null)
						break;
					String strLine1 = strArFields[nIndex++];
					if(strLine1 == null)
						break;
					String strLine2 = strArFields[nIndex++];
					if(strLine2==null)
						break;
					String strBlank = strArFields[nIndex++];
					if(strBlank==null)
						break;
					strArRes.add(strLine1);
					strArRes.add(strLine2);
				}
			}
			catch (Exception e) {}
			
			cFile.close();
		}
		catch (Exception e) {}
		return strArRes;
	}
	
	private static boolean IsLLString(String strStr)
	{
		// Needs character 176, a single quote and a double single quote, the markers String2LL
		// splits on.
		return strStr.indexOf((char)176)>=0 && strStr.indexOf("'")>=0 && strStr.indexOf("''")>=0;
	}
	
	private static double String2LL(String strLL)
	{
		// -9999 is returned when a marker is missing or a number fails to parse.
		double dLL = -9999;
		try
		{
			boolean bNeg = false;
			if(strLL.indexOf("S")>=0 || strLL.indexOf("W")>=0)
				bNeg = true;
			String s = strLL.replace("N", "");
			s = s.replace("S", "");
			s = s.replace("W", "");
			s = s.replace("E", "");
			int nPos = s.indexOf((char)176);
			if(nPos!=-1)
			{
				int nGrad = Integer.valueOf(s.substring(0, nPos));
				String s2 = s.substring(nPos+1);
				nPos = s2.indexOf("'");
				if(nPos!=-1)
				{
					int nMinute = Integer.valueOf(s2.substring(0, nPos));
					String s3 = s2.substring(nPos+1);
					nPos = s3.indexOf("''");
					if(nPos!=-1)
					{
						float fSecond = Float.valueOf(s3.substring(0, nPos).replace(',', '.'));
						// For "N55(176)45'20,5''": 55 + 45/60 + 20.5/3600 = about 55.7557. A comma
						// decimal separator is accepted, and S or W anywhere makes the result
						// negative.
						dLL = nGrad + nMinute / 60.f + fSecond / 3600.f;
						if(bNeg)
							dLL = -dLL;
					}
				}
			}
		}
		catch (Exception e) {e.printStackTrace();}
		
		return dLL;
	}
	
	public static boolean ExportSRT2KML(String strSRTFile)
	{
		boolean bAdd = true;
		StringBuilder cBuilder = ConvertSRT2KML(strSRTFile);
		// ConvertSRT2KML returns an empty builder when no point was accepted, so this catches the
		// no-track case.
		if(cBuilder.length()<10)
			return false;
		String sFile;
		int nPos = strSRTFile.lastIndexOf(".");
		if(nPos>=0)
			sFile = strSRTFile.substring(0,nPos)+".kml";
		else
			sFile = strSRTFile+".kml";
		try
		{
			// Writes next to the source, with the text after the last dot replaced by "kml". Any
			// write failure makes the method return false.
			FileOutputStream cFile = new FileOutputStream(sFile);
			byte[] byArData = cBuilder.toString().getBytes("Windows-1251");
			cFile.write(byArData);
			cFile.close();
		}
		catch (Exception e)
		{
			bAdd = false;
		}

		return bAdd;
	}
	
	private static StringBuilder ConvertSRT2KML(String strSRTFile)
	{
		StringBuilder cBuilder = new StringBuilder();
		cBuilder.append("<?xml version=");
		cBuilder.append('"');
		cBuilder.append("1.0");
		cBuilder.append('"');
		cBuilder.append(" encoding=");
		cBuilder.append('"');
		cBuilder.append("UTF-8");
		cBuilder.append('"');
		cBuilder.append("?>\r\n<kml xmlns=");
		cBuilder.append('"');
		cBuilder.append("http://earth.google.com/kml/2.1");
		cBuilder.append('"');
		cBuilder.append(">\r\n<Placemark>\r\n\t<name>");
		// The placemark name is the file name without its directory and extension, for example
		// "/sdcard/trip.srt" gives "trip".
		String strName = strSRTFile;
		int nPos = strName.lastIndexOf("/");
		if(nPos>=0)
			strName = strName.substring(nPos+1);
		nPos = strName.lastIndexOf(".");
		if(nPos>=0)
			strName = strName.substring(0,nPos);
		cBuilder.append(strName);
		cBuilder.append("</name>\r\n\t<LineString>\r\n\t\t<extrude>0</extrude>\r\n");
		cBuilder.append("\t\t<tessellate>1</tessellate>\r\n\t\t<altitudeMode>clampToGround</altitudeMode>\r\n\t\t<coordinates>\r\n");

		Vector<String> strArSubtitles = ReadSubtitles(strSRTFile);
		int nCount = strArSubtitles.size()/2;
		boolean bAdd = false;
		for(int n=0; n<nCount; n++)
		{
			String strRow2 = strArSubtitles.get(n*2+1);
			boolean bIsLL = IsLLString(strRow2);
			if(!bIsLL)
				continue;
			String[] strField = strRow2.split(", ");
			if(strField.length<2)
				continue;
			// The coordinate line is read as latitude, then longitude, separated by ", ".
			double dLat = String2LL(strField[0].trim());
			double dLong = String2LL(strField[1].trim());
			if(dLong == -9999 || dLat==-9999)
				continue;
			bAdd = true;
			cBuilder.append("\t\t\t");
			// KML orders each tuple as longitude, latitude, altitude, so the order is swapped here
			// and altitude is 0.
			cBuilder.append(dLong);
			cBuilder.append(",");
			cBuilder.append(dLat);
			cBuilder.append(",0\r\n");
		}
		cBuilder.append("\t\t</coordinates>\r\n\t</LineString></Placemark>\r\n</kml>");
		if(!bAdd)
			cBuilder = new StringBuilder();
		return cBuilder;
	}
	
	public static Vector<PointF> GetSRTTrack(String strSRTFile)
	{
		Vector<PointF> cArRes = new Vector<PointF>();
		Vector<String> strArSubtitles = ReadSubtitles(strSRTFile);
		int nCount = strArSubtitles.size()/2;
		for(int n=0; n<nCount; n++)
		{
			String strRow2 = strArSubtitles.get(n*2+1);
			boolean bIsLL = IsLLString(strRow2);
			// A placeholder is added for every unusable entry, so result index n stays aligned
			// with subtitle entry n.
			if(!bIsLL)
				cArRes.add(new PointF(-9999,-9999));
			else
			{
				String[] strField = strRow2.split(", ");
				if(strField.length<2)
					cArRes.add(new PointF(-9999,-9999));
				else
				{
					double dLat = String2LL(strField[0].trim());
					double dLong = String2LL(strField[1].trim());
					// Parse failures are not filtered here; String2LL's -9999 passes through into
					// the point.
					cArRes.add(new PointF((float)dLat, (float)dLong));
				}
			}
		}
		return cArRes;
	}
	
	/**
	 * Depth-first search that adds every element named "coordinates" in any letter case, in
	 * document order, including ones nested inside another match.
	 */
	private static void GetCoordinates(MyXMLElement cRootXML, Vector<MyXMLElement> cCoordinates)
	{
		if(cRootXML!=null)
			for(int n=0; n<cRootXML.getChildCount(); n++)
			{
				MyXMLElement cChild = cRootXML.getChildAt(n);
				if(cChild.getName().equalsIgnoreCase("coordinates"))
					cCoordinates.add(cChild);
					
				GetCoordinates(cChild, cCoordinates);
			}
	}
	
	private static double String2Double(String strValue)
	{
		try
		{
			// A null value throws inside the try as well, so it also yields -9999.
			return Double.parseDouble(strValue.trim());
		}
		catch (Exception e) {}
		return -9999;
	}
	
	public static Vector<PointF> GetKMLTrack(String strKMLFile)
	{
		Vector<PointF> cArRes = new Vector<PointF>();
		try
		{
			MyXMLElement cRootXML = MyXMLElement.ReadFromFile(strKMLFile);
			Vector<MyXMLElement> cCoordinates = new Vector<MyXMLElement>(); 
			GetCoordinates(cRootXML, cCoordinates);
			for(int n=0; n<cCoordinates.size(); n++)
			{
				MyXMLElement cChild = cCoordinates.get(n);
				// Tuples are separated by any white space, on one line or on several.
				String[] strArRows = cChild.getContent().split("\\s+");
				for(int m=0; m<strArRows.length; m++)
				{
					String[] strArFields = strArRows[m].split(",");
					if(strArFields.length<2)
						continue;
					// Tuples are longitude,latitude[,altitude], hence index 1 for latitude.
					double dLat = String2Double(strArFields[1]);
					double dLon = String2Double(strArFields[0]);
					Log.e("VideoReg", String.format("Lat=%f, long=%f", dLat, dLon));
					if(dLat == -9999 || dLon==-9999)
						continue;
					cArRes.add(new PointF((float)dLat, (float)dLon));
				}				
			}
		}
		catch (Exception e)
		{
			// Points gathered before a failure are still returned.
			e.printStackTrace();
		}
		return cArRes;
	}
}
