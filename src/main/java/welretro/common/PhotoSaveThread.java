package welretro.common;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Поток сохранения стоп-кадров в файл
 *
 */
public class PhotoSaveThread extends Thread {
    /**
     * These five vectors are parallel: one index across all of them describes one frame. AddPhoto
     * appends to every vector and run() removes index 0 from every vector, so frames are saved
     * oldest first.
     */
    private Vector<String> m_strArFileNames = new Vector<String>();
    private Vector<String> m_strArRow1 = new Vector<String>();
    private Vector<String> m_strArRow2 = new Vector<String>();
    private Vector<Integer> m_nArColor = new Vector<Integer>();
    private Vector<byte[]> m_byArData = new Vector<byte[]>();
    private Object m_oSemaphore = new Object();
    private boolean m_bStop = false;

    /**
     * The thread starts itself, so callers must not call start() again.
     */
    public PhotoSaveThread() {
        super();
        this.start();
    }

    /**
     * Остановить поток и дождаться его завершения
     */
    public void SetStop() {
        // Frames still queued when the loop exits are not written.
        m_bStop = true;
        synchronized (m_oSemaphore) {
            m_oSemaphore.notify();
        }
        try {
            join();
        } catch (Exception ex) {
        }
    }

    /**
     * Добавить еще один кадр
     * @param data - RAW данные JPEG
     * @param strFileName - имя файла, куда сохраняется
     * @param strRow1 - сохраняемая верхняя строчка (или пустая строка)
     * @param strRow2 - сохраняемая нижняя строчка (или пустая строка)
     * @param nColor - цвет наносимых надписей
     */
    public void AddPhoto(byte[] data, String strFileName, String strRow1, String strRow2, int nColor) {
        m_strArFileNames.add(strFileName);
        m_byArData.add(data);
        m_strArRow1.add(strRow1);
        m_strArRow2.add(strRow2);
        m_nArColor.add(Integer.valueOf(nColor));
        synchronized (m_oSemaphore) {
            m_oSemaphore.notify();
        }
    }

    @Override
    public void run() {
        while (!m_bStop) {
            synchronized (m_oSemaphore) {
                try {
                    // Checked under the lock that AddPhoto and SetStop notify with, so no
                    // notify is missed and every queued frame is saved before the next wait.
                    if ((m_strArFileNames.size() == 0) && !m_bStop) m_oSemaphore.wait();
                } catch (Exception e) {
                }
            }
            // A wake-up can come from SetStop with an empty queue.
            if (m_strArFileNames.size() > 0) {
                String strFileName = m_strArFileNames.remove(0);
                byte[] data = m_byArData.remove(0);
                String strRow1 = m_strArRow1.remove(0);
                String strRow2 = m_strArRow2.remove(0);
                int nColor = m_nArColor.remove(0).intValue();

                try {
                    Log.e("PhotoSaveService", "Save photo " + strFileName);
                    // The native overlay is tried first. If it returns false, the JPEG bytes are
                    // written unchanged, without the text rows.
                    if (!CFilesHelper.getNativeHelper().OverlayJPEGText(data, strFileName, strRow1, strRow2, nColor)) {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(strFileName));
                        bos.write(data);
                        bos.close();
                    }
                } catch (Exception ex) {
                    Log.e("PhotoSaveService", "error in Save photo " + strFileName);
                    ex.printStackTrace();
                }
            }
        }
    }
}
