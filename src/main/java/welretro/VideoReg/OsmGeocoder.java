/*
 * Turns a latitude and longitude into a short address string in the background, using one of three
 * providers: two HTTP services that return XML, or the platform Geocoder by default. SetLocation
 * stores the position and starts a low-priority WorkThread only when the position or provider
 * changed and no thread is counted as running. The thread reads the shared fields and writes
 * m_strAddress. getAddress returns that field as it stands, so the result may be empty or stale
 * while a lookup is still running.
 */
package welretro.VideoReg;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import welretro.common.MyXMLElement;

public class OsmGeocoder
{
	private String m_strLocaleShort="us";
	private String m_strLocale="en-US";
	private double m_dLatitude=-9999;
	private double m_dLongitude=-9999;
	private String m_strAddress="";
	private int m_nThreadCount=0;
	private int m_nProvider=0;
	private Geocoder m_cGeoCoder=null;
	
	//---------------------------------------------------------------------------
	public OsmGeocoder(Context cContext, Locale cLocale)
	{
		m_cGeoCoder=new Geocoder(cContext, cLocale);
		// The locale is cut to five characters, and the part before the first dash becomes the
		// short form. For example, en_GB_x becomes "en-GB" with short form "en", while a bare "fr"
		// keeps the default short form "us".
		m_strLocale=cLocale.toString().replace('_', '-');
		if(m_strLocale.length()>5)
			m_strLocale=m_strLocale.substring(0, 5);
		int nIndex=m_strLocale.indexOf('-');
		if(nIndex!=-1)
			m_strLocaleShort=m_strLocale.substring(0, nIndex).toLowerCase();
	}
	
	//---------------------------------------------------------------------------
	public void SetLocation(double dLat, double dLong, int nProvider)
	{
		// A provider change always triggers a lookup and clears the old address. Otherwise either
		// coordinate must move by at least 0.0003 degrees. The initial -9999 values make the first
		// call pass.
		if((m_nProvider!=nProvider)||!(Math.abs(m_dLatitude-dLat)<0.0003f)||!(Math.abs(m_dLongitude-dLong)<0.0003f)) //only when the position moved noticeably
		{
			if(m_nProvider!=nProvider)
				m_strAddress="";
			m_nProvider=nProvider;
			m_dLatitude=dLat;
			m_dLongitude=dLong;
			if(m_nThreadCount<=0)
				new WorkThread().start();
		}
	}
	
	//---------------------------------------------------------------------------
	public String getAddress()
	{
		return m_strAddress;
	}
	
	//---------------------------------------------------------------------------
	private MyXMLElement getResultElement(MyXMLElement cXML, String strName)
	{
		// Depth-first search that returns the first element whose name matches ignoring case,
		// checking this element before its children, or null.
		if(cXML.getName().equalsIgnoreCase(strName))
			return cXML;
		int nCount=cXML.getChildCount();
		for(int n=0;n<nCount;n++)
		{
			MyXMLElement cChild=cXML.getChildAt(n);
			MyXMLElement cRes=getResultElement(cChild, strName);
			if(cRes!=null)
				return cRes;
		}
		return null;
	}
	
	//---------------------------------------------------------------------------
	private class WorkThread extends Thread
	{
		@Override
		public void run()
		{
			m_nThreadCount++;
			setPriority(Thread.MIN_PRIORITY);
			switch(m_nProvider)
			{
				case 1: //MapQuest
				{
					try
					{
						String strURL=String.format("http://open.mapquestapi.com/nominatim/v1/reverse?format=xml&lat=%f&lon=%f&accept-language=%s",
								m_dLatitude, m_dLongitude, m_strLocale).replace(',', '.');
						MyXMLElement cXML=MyXMLElement.ReadFromHTTP(strURL);
						MyXMLElement cRes=getResultElement(cXML, "result");
						if(cRes!=null)
						{
							m_strAddress=cRes.getContent();
							// Keeps the text before the third comma, so "a, b, c, d, e" becomes
							// "a, b, c"; with fewer than three commas the full result is kept.
							int nLastIndex=-1, i=0;
							while(i<3)
							{
								int nIndex=m_strAddress.indexOf(',', nLastIndex+1);
								if(nIndex==-1)
								{
									nLastIndex=-1;
									break;
								}
								nLastIndex=nIndex;
								i++;
							}
							if(nLastIndex>0)
								m_strAddress=m_strAddress.substring(0, nLastIndex);
						}else m_strAddress="";
					} catch (Exception ex) {  }
				}
				break;
				case 2: //Yandex
				{
					try
					{
						String strLat=String.valueOf(m_dLatitude).replace(',', '.');
						String strLong=String.valueOf(m_dLongitude).replace(',', '.');
						String strURL=String.format("http://geocode-maps.yandex.ru/1.x/?geocode=%s,%s&results=1&lang=%s",
								strLong, strLat, m_strLocale);
						MyXMLElement cXML=MyXMLElement.ReadFromHTTP(strURL);
						MyXMLElement cRes=getResultElement(cXML, "AddressLine");
						if(cRes!=null)
						{
							m_strAddress=cRes.getContent();
							// Walks back to the third comma from the end and keeps the text from
							// there on, so "a, b, c, d, e" becomes ", c, d, e"; with fewer than
							// three commas nothing is cut.
							int nLastIndex=m_strAddress.length()-1, i=0;
							while(i<3)
							{
								int nIndex=m_strAddress.lastIndexOf(',', nLastIndex-1);
								if(nIndex==-1)
								{
									nLastIndex=0;
									break;
								}
								nLastIndex=nIndex;
								i++;
							}
							if(nLastIndex>0)
								m_strAddress=m_strAddress.substring(nLastIndex);
						}else m_strAddress="";
					} catch (Exception ex) {}
				}
				break;
				default: //Android geocoder
				{
					try
					{
						List<Address> cArAddress=m_cGeoCoder.getFromLocation(m_dLatitude, m_dLongitude, 1);
						if(cArAddress!=null&&cArAddress.size()>0)
						{
							StringBuilder cBuilder=new StringBuilder();
							Address cAddr=cArAddress.get(0);
							int nCount=Math.max(cAddr.getMaxAddressLineIndex(), 2);
							for(int n=0;n<nCount;n++)
							{
								String strLine=cAddr.getAddressLine(n);
								if(strLine!=null&&strLine.length()>0)
								{
									if(cBuilder.length()>0)
										cBuilder.append(", ");
									cBuilder.append(strLine);
								}
							}
							m_strAddress=cBuilder.toString();
						}
					} catch (Exception ex) {  }
				}
			}
			m_nThreadCount--;
		}
	};
}
