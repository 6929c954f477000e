package welretro.common;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Writes files on removable storage (Android 4.4 and later) through the ContentResolver, which
 * opens them by their file Uri, and deletes them through the media store where a plain delete
 * is refused.
 */
public class KitKatFile {
	private ContentResolver m_cResolver;
	/** The last descriptors opened are kept, so that they are not closed while a writer uses them. */
	private Vector<ParcelFileDescriptor> m_cArOpened = new Vector<ParcelFileDescriptor>();

	public KitKatFile(ContentResolver cResolver)
	{
		m_cResolver = cResolver;
	}

	private ParcelFileDescriptor Open(String strPath, String strMode) throws Exception
	{
		File cFile = new File(strPath);
		mkdir(cFile.getParent());
		ParcelFileDescriptor cPFD = m_cResolver.openFileDescriptor(Uri.fromFile(cFile), strMode);
		m_cArOpened.add(cPFD);
		if (m_cArOpened.size() > 16)
			m_cArOpened.remove(0);
		return cPFD;
	}

	/** A new, empty file for writing. */
	public FileDescriptor write(String strPath) throws Exception
	{
		return Open(strPath, "rwt").getFileDescriptor();
	}

	/** The file opened for writing at its end. */
	public FileDescriptor append(String strPath) throws Exception
	{
		return Open(strPath, "wa").getFileDescriptor();
	}

	public FileOutputStream writeStream(String strPath) throws Exception
	{
		return new ParcelFileDescriptor.AutoCloseOutputStream(Open(strPath, "rwt"));
	}

	public boolean delete(String strPath)
	{
		if (new File(strPath).delete())
			return true;
		try
		{
			return m_cResolver.delete(MediaStore.Files.getContentUri("external"),
					MediaStore.MediaColumns.DATA + "=?", new String[] { strPath }) > 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean mkdir(String strPath)
	{
		File cDir = new File(strPath);
		return cDir.isDirectory() || cDir.mkdirs();
	}

	/**
	 * Copies the file and deletes the old one, keeping its time. False when the copy failed.
	 */
	public boolean MoveFile(String strFrom, String strTo)
	{
		try
		{
			File cFrom = new File(strFrom);
			FileInputStream cIn = new FileInputStream(cFrom);
			FileOutputStream cOut = writeStream(strTo);
			byte[] byArBuffer = new byte[65536];
			int nRead;
			while ((nRead = cIn.read(byArBuffer)) > 0)
				cOut.write(byArBuffer, 0, nRead);
			cIn.close();
			cOut.close();
			new File(strTo).setLastModified(cFrom.lastModified());
			return delete(strFrom);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
