/*
 * Turns a latitude and longitude into a short display address on a background thread. SetLocation
 * stores the point and provider and starts a WorkThread when no worker is counted as running. The
 * worker picks its source by m_nProvider: 1 asks the OSM reverse service, 2 the Yandex service,
 * any other value the platform Geocoder. It trims the answer to m_nMaxFieldCount fields and writes
 * it to m_strAddress, which getAddress returns.
 */
package welretro.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

public class OsmGeocoder {
	// текущий язык
	private String m_strLocaleShort = "us";
	private String m_strLocale = "en_US";
	// текущие координаты
	private double m_dLatitude = -9999;
	private double m_dLongitude = -9999;
	private String m_strAddress = "";
	private int m_nThreadCount = 0; // число запущенных потоков
	private int m_nProvider = 0; // текущий провайдер 
	private Geocoder m_cGeoCoder = null; 
	// addresses of the two reverse-geocoding services; the preferences "Geocoder" may name others
	private String m_strOsmURL = "http://nominatim.openstreetmap.org/reverse";
	private String m_strYandexURL = "https://geocode-maps.yandex.ru/1.x/";
		
	public int m_nMaxFieldCount = 3; // максимально допустимое число полей в адресе
	
	/**
	 * Конструктор
	 */
	public OsmGeocoder(Context cContext, Locale cMapLocale) {
		super();
		m_cGeoCoder = new Geocoder(cContext, cMapLocale);
		SharedPreferences cPrefs = cContext.getSharedPreferences("Geocoder", Context.MODE_PRIVATE);
		m_strOsmURL = cPrefs.getString("OSM geocoder address", m_strOsmURL);
		m_strYandexURL = cPrefs.getString("Yandex geocoder address", m_strYandexURL);
		m_strLocale = cMapLocale.toString();
		// Keeps at most five characters and takes the part before the underscore, lowercased, as
		// the short code: "de_DE" gives "de". With no underscore, as in "fr", m_strLocale is "fr"
		// and the short code stays "us".
		if (m_strLocale.length()>5)
			m_strLocale = m_strLocale.substring(0, 5);
		int k = m_strLocale.indexOf('_');
		if (k!=-1)
			m_strLocaleShort = m_strLocale.substring(0, k).toLowerCase();
	}
	
	/**
	 * Задать координаты текущей точки и провайдер
	 */
	public void SetLocation(double dLatitude, double dLongitude, int nProvider) {
		// The first call always passes this test, since no real latitude lies within 0.0003
		// degrees of -9999.
		if ((m_nProvider==nProvider) 
				&& (Math.abs(m_dLatitude-dLatitude)<0.00030f)
				&& (Math.abs(m_dLongitude-dLongitude)<0.00030f))
			// координаты не сильно изменились
			return;
		if (m_nProvider!=nProvider) {
			// если сменился провайдер, то сбрасываю старый адрес
			m_strAddress = "";
		}
		m_nProvider = nProvider;
		m_dLatitude = dLatitude;
		m_dLongitude = dLongitude;
		
		// The worker reads the coordinates when it builds its request, so a point set while it
		// runs is looked up only on a later call.
		if (m_nThreadCount<=0) {
			// запускаю дополнительный поток
			WorkThread cThread = new WorkThread();
			cThread.start();
		}
	}
	
	/**
	 * Вернуть текущий отображаемый адрес
	 */
	public String getAddress() {
		return m_strAddress;
	}
	
	// служебный вспомогательный поток
	private class WorkThread extends Thread {
		
		@Override
		public void run() {
			// Counted inside the thread, so SetLocation starts no new lookup until this one
			// reaches the decrement below.
			m_nThreadCount++;
			
			setPriority(MIN_PRIORITY);
			
			int i;
			
			switch (m_nProvider) {
			case 1:
				// OSM
				try {
					// OSM takes latitude before longitude. Locale.US keeps a decimal point in the
					// numbers, and the language tag becomes "en-US".
					String strURL = String.format(Locale.US,"%s?format=xml&lat=%f&lon=%f&accept-language=%s", m_strOsmURL, m_dLatitude, m_dLongitude,m_strLocale.replace("_", "-"));
					MyXMLElement cXML = MyXMLElement.ReadFromHTTP(strURL);
													
					// надо вытащить из ответа тэг result
					MyXMLElement cRes = getResultElement(cXML, "result");
					if (cRes!=null) { 
						m_strAddress = cRes.getContent();
						int k = -1;
						// Keeps the first m_nMaxFieldCount fields. With 3, "a,b,c,d" has commas at
						// 1, 3 and 5, so k ends at 5 and the text becomes "a,b,c". With fewer
						// commas k is -1 and the whole text stays.
						for (i=0;i<m_nMaxFieldCount; i++) {
							int n = m_strAddress.indexOf(',', k+1);
							if (n==-1) {
								k = -1;
								break;
							}
							k = n;
						}
						if (k>0)
							m_strAddress = m_strAddress.substring(0, k);
					} else
						m_strAddress = "";
				} catch (Exception e) {
				}
				break;

			case 2:
				// yandex
				try {
					// Yandex takes longitude before latitude.
					String strURL = String.format(Locale.US,"%s?geocode=%f,%f&results=1&lang=%s", m_strYandexURL, m_dLongitude, m_dLatitude, m_strLocale);
					MyXMLElement cXML = MyXMLElement.ReadFromHTTP(strURL);
													
					// надо вытащить из ответа тэг как-бы result
					MyXMLElement cRes = getResultElement(cXML, "AddressLine");
					if (cRes!=null) { 
						m_strAddress = cRes.getContent();
						int k = m_strAddress.length() - 1;
						// Keeps the last fields by searching backward from the end. With 3,
						// "a,b,c,d" gives k = 5, 3, then 1, so the text becomes ",b,c,d" with its
						// leading comma. With too few commas k is 0 and the whole text stays.
						for (i=0;i<m_nMaxFieldCount; i++) {
							int n = m_strAddress.lastIndexOf(',', k-1);
							if (n==-1) {
								k = 0;
								break;
							}
							k = n;
						}
						if (k>0)
							m_strAddress = m_strAddress.substring(k);
					} else
						m_strAddress = "";
				} catch (Exception e) {
				}
				break;
				
			// default - встроенный геокодер Android
			default:
				try {
					List<Address> cArAddress = m_cGeoCoder.getFromLocation(m_dLatitude, m_dLongitude, 1);
					if ((cArAddress!=null) && (cArAddress.size()>0)) {
						StringBuilder cBuilder = new StringBuilder();
						String strLocation;
						Address cAddr = cArAddress.get(0); // берем только первый адрес
						// getMaxAddressLineIndex возвращает индекс последней строки, а не их число
						int nCount = cAddr.getMaxAddressLineIndex() + 1;
						// Empty or null lines are skipped, so fewer than nCount fields may be
						// joined.
						if (nCount > m_nMaxFieldCount)
							// слишком много полей
							nCount = m_nMaxFieldCount;
						for (i=0;i<nCount;i++) {
							strLocation = cAddr.getAddressLine(i);
							if ((strLocation!=null) && (strLocation.length()>0)) {
								if (cBuilder.length()>0)
									cBuilder.append(", ");
								cBuilder.append(strLocation);		
							}
						}
						m_strAddress = cBuilder.toString();
					}
				} catch (Exception e) {
				}
				break;
			}
			m_nThreadCount--;
		}
		
		// рекурсивный поиск тэга с заданным именем
		private MyXMLElement getResultElement(MyXMLElement cXML, String strName) {
			// Depth-first search that returns the first match in document order, comparing names
			// without regard to case.
			if (cXML.getName().equalsIgnoreCase(strName))
				return cXML;
			else {
				// надо просмотреть все тэги
				int i = cXML.getChildCount();
				for (int k=0;k<i;k++) {
					MyXMLElement cChild = cXML.getChildAt(k);
					MyXMLElement cRes = getResultElement(cChild, strName);
					if (cRes!=null)
						return cRes;
				}
				return null;
			}
		}
	}
}
