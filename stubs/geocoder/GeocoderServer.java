/*
 * Stand-in for the two reverse-geocoding web services that OsmGeocoder asks, which cannot be
 * reached from here: a small HTTP server that answers both kinds of request, /reverse?lat=&lon=
 * as the OSM service and /1.x/?geocode=lon,lat as the Yandex one, with the nearest of the places
 * that it ships. Point OsmGeocoder at it with the "Geocoder" preferences "OSM geocoder address"
 * (http://127.0.0.1:PORT/reverse) and "Yandex geocoder address" (http://127.0.0.1:PORT/1.x/).
 */
package geocoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GeocoderServer {
	/** latitude, longitude, then the address from the smallest part to the country. */
	private static final String[][] PLACES = {
		{ "55.7558", "37.6173", "Red Square, 1", "Tverskoy District", "Moscow", "Central Federal District", "Russia" },
		{ "59.9343", "30.3351", "Nevsky Prospect, 28", "Tsentralny District", "Saint Petersburg", "Northwestern Federal District", "Russia" },
		{ "52.5163", "13.3777", "Pariser Platz, 1", "Mitte", "Berlin", "Berlin", "Germany" },
		{ "48.8584", "2.2945", "Avenue Anatole France, 5", "7th Arrondissement", "Paris", "Ile-de-France", "France" },
		{ "51.5007", "-0.1246", "Bridge Street", "Westminster", "London", "England", "United Kingdom" },
	};

	private final HttpServer m_cServer;

	private GeocoderServer(int nPort) throws IOException
	{
		m_cServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		m_cServer.createContext("/reverse", cExchange -> {
			Map<String, String> cQuery = Query(cExchange);
			String[] strArPlace = Nearest(Double.parseDouble(cQuery.get("lat")), Double.parseDouble(cQuery.get("lon")));
			Answer(cExchange, "<reversegeocode><result lat=\"" + strArPlace[0] + "\" lon=\"" + strArPlace[1] + "\">"
					+ Join(strArPlace, false) + "</result></reversegeocode>");
		});
		m_cServer.createContext("/1.x/", cExchange -> {
			String[] strArLonLat = Query(cExchange).get("geocode").split(",");
			String[] strArPlace = Nearest(Double.parseDouble(strArLonLat[1]), Double.parseDouble(strArLonLat[0]));
			Answer(cExchange, "<ymaps><GeoObjectCollection><featureMember><GeoObject><metaDataProperty><GeocoderMetaData>"
					+ "<AddressDetails><Country><AddressLine>" + Join(strArPlace, true) + "</AddressLine></Country></AddressDetails>"
					+ "</GeocoderMetaData></metaDataProperty><Point><pos>" + strArPlace[1] + " " + strArPlace[0]
					+ "</pos></Point></GeoObject></featureMember></GeoObjectCollection></ymaps>");
		});
		m_cServer.start();
	}

	/** Starts the server on the loopback address; port 0 takes a free one. */
	public static GeocoderServer Start(int nPort) throws IOException
	{
		return new GeocoderServer(nPort);
	}

	public int getPort()
	{
		return m_cServer.getAddress().getPort();
	}

	public void Stop()
	{
		m_cServer.stop(0);
	}

	private static String[] Nearest(double dLat, double dLon)
	{
		String[] strArBest = null;
		double dBest = Double.MAX_VALUE;
		for (String[] strArPlace : PLACES)
		{
			double dY = Double.parseDouble(strArPlace[0]) - dLat;
			double dX = (Double.parseDouble(strArPlace[1]) - dLon) * Math.cos(Math.toRadians(dLat));
			if (dX * dX + dY * dY < dBest)
			{
				dBest = dX * dX + dY * dY;
				strArBest = strArPlace;
			}
		}
		return strArBest;
	}

	/** The address parts, smallest first (OSM) or the country first (Yandex). */
	private static String Join(String[] strArPlace, boolean bCountryFirst)
	{
		StringBuilder cBuilder = new StringBuilder();
		for (int n = 2; n < strArPlace.length; n++)
		{
			if (cBuilder.length() > 0)
				cBuilder.append(", ");
			cBuilder.append(strArPlace[bCountryFirst ? strArPlace.length + 1 - n : n]);
		}
		return cBuilder.toString();
	}

	private static Map<String, String> Query(HttpExchange cExchange)
	{
		Map<String, String> cMap = new HashMap<String, String>();
		String strQuery = cExchange.getRequestURI().getRawQuery();
		for (String strPair : strQuery == null ? new String[0] : strQuery.split("&"))
		{
			int nPos = strPair.indexOf('=');
			if (nPos > 0)
				cMap.put(strPair.substring(0, nPos), URLDecoder.decode(strPair.substring(nPos + 1), StandardCharsets.UTF_8));
		}
		return cMap;
	}

	private static void Answer(HttpExchange cExchange, String strBody) throws IOException
	{
		byte[] byArBody = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + strBody).getBytes(StandardCharsets.UTF_8);
		cExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		cExchange.sendResponseHeaders(200, byArBody.length);
		OutputStream cOut = cExchange.getResponseBody();
		cOut.write(byArBody);
		cOut.close();
	}
}
