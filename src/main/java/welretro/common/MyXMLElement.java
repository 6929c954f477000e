/*
 * Parses an XML document, from a local file or an HTTP address, into a tree of these elements.
 * Read keeps a stack of open elements. A start tag makes an element and adds it as a child of the
 * top of the stack, or makes it the root. An end tag pops the top, and text is added to the
 * element on top. Attribute values are not stored.
 */
package welretro.common;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * One element of an XML document, with its text content and child elements.
 */
public class MyXMLElement {
	private String m_strName;
	/**
	 * The parser may deliver an element's text in several TEXT events, so the pieces are appended
	 * here.
	 */
	private StringBuilder m_cContent = new StringBuilder();
	private Vector<MyXMLElement> m_cArChildren = new Vector<MyXMLElement>();

	private MyXMLElement(String strName)
	{
		m_strName = strName;
	}

	public String getName()
	{
		return m_strName;
	}

	/** The text directly inside this element, line breaks kept. */
	public String getContent()
	{
		return m_cContent.toString();
	}

	public int getChildCount()
	{
		return m_cArChildren.size();
	}

	public MyXMLElement getChildAt(int nIndex)
	{
		return m_cArChildren.get(nIndex);
	}

	public static MyXMLElement ReadFromFile(String strPath) throws Exception
	{
		InputStream cIn = new FileInputStream(strPath);
		try
		{
			return Read(cIn);
		}
		finally
		{
			cIn.close();
		}
	}

	public static MyXMLElement ReadFromHTTP(String strURL) throws Exception
	{
		HttpURLConnection cConnection = (HttpURLConnection)new URL(strURL).openConnection();
		// Connect and read limits of 10000 ms make a silent server end in an exception instead of
		// an endless wait.
		cConnection.setConnectTimeout(10000);
		cConnection.setReadTimeout(10000);
		try
		{
			return Read(cConnection.getInputStream());
		}
		finally
		{
			cConnection.disconnect();
		}
	}

	/** The root element of the document. */
	private static MyXMLElement Read(InputStream cIn) throws Exception
	{
		XmlPullParser cParser = Xml.newPullParser();
		// A null encoding lets the pull parser detect the encoding from the document itself.
		cParser.setInput(cIn, null);
		Vector<MyXMLElement> cStack = new Vector<MyXMLElement>();
		MyXMLElement cRoot = null;
		for (int nEvent = cParser.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = cParser.next())
		{
			if (nEvent == XmlPullParser.START_TAG)
			{
				MyXMLElement cElement = new MyXMLElement(cParser.getName());
				if (cStack.isEmpty())
					cRoot = cElement;
				else
					cStack.lastElement().m_cArChildren.add(cElement);
				// This pushes the new element so that its children and text attach to it until its
				// end tag pops it.
				cStack.add(cElement);
			}
			else if (nEvent == XmlPullParser.END_TAG)
				cStack.remove(cStack.size() - 1);
			else if (nEvent == XmlPullParser.TEXT && !cStack.isEmpty())
				cStack.lastElement().m_cContent.append(cParser.getText());
		}
		// This is null when the document contains no element at all.
		return cRoot;
	}
}
