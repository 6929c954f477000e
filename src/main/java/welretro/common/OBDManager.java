package welretro.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import pt.lighthouselabs.obd.commands.SpeedObdCommand;
import pt.lighthouselabs.obd.commands.protocol.EchoOffObdCommand;
import pt.lighthouselabs.obd.commands.protocol.LineFeedOffObdCommand;
import pt.lighthouselabs.obd.commands.protocol.SelectProtocolObdCommand;
import pt.lighthouselabs.obd.commands.protocol.TimeoutObdCommand;
import pt.lighthouselabs.obd.enums.ObdProtocols;

/**
 * Owns at most one worker thread at a time. All listener callbacks run on that worker thread, not
 * on the caller's thread.
 */
public class OBDManager {
	/**
	 * Интерфейс слушателя событий
	 */
	public interface OBDSensorListener {
		// событие произошло чтение данных PID
		void onOneReadTickEnd(float speed);
		// создано соединение с OBD
		void onOBDConnected();
		// нет соединения с OBD (если задан неправильный MAC)
		void onErrorConnection();
		// ошибка инициализации протокола
		void onErrorOBDInit();
		// слишком много ошибок чтения данных после инициализации
		void onConnectionLost();
	}
	
    // TAG for class
    public static String TAG = "VideoReg.OBD";
    
    private OBDCommandListener m_cOBD = null;
    private OBDSensorListener m_cListener = null;
    private long m_lLastTickTime = 0;
    private LocationManager m_cLocService = null;
    public String m_strBTDevice = ""; // BT address
    public float m_fFuelDensity = 0.75f;
    public float m_fMAF2Rate = 14.7f;
    public float m_fEngineVolume = 4.2f;
    public float m_fVE_correct = 1.0f;
    
    private boolean m_bStarted = false; // true - устройство OBD работает (есть связь)
    
    private Context m_cContext = null;
    
    public OBDManager(Context cContext, OBDSensorListener cListener) {
    	super();
    	m_cListener = cListener;
    	m_cContext = cContext;
    }
	
	/**
	 * Начать работу модуля OBD (подключиться по BT и читать данные)
	 */ 
	public void StartWork() {
		// Stopping first means a second call never leaves two workers talking to the same adapter.
		StopWork();
		Log.e(TAG,"Start work");
		
		m_cOBD = new OBDCommandListener();
		m_cOBD.start();
	}

    /**
     * Остановить OBD и дождаться завершения рабочего потока
     */
    public void StopWork() {
        if (m_cOBD!=null) {
            Log.e(TAG,"Stop work");

            try {
                // join blocks the caller until run() returns. run() checks the stop flag only
                // between steps, so the wait can last as long as a pending connect or read.
                m_cOBD.SetStop();
                m_cOBD.join();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Вернуть состояние готовности
     */
    public boolean IsStarted() {
    	return m_bStarted;
    }
    
    /**
     * Получить текущее значение MAC адреса устройства BlueTooth
     */
    public String getBTDevice() {
    	return m_strBTDevice;
    }
    
    /**
     * Задать адрес MAC устройства
     */
    public void SetBTDevice(String strDevice) {
    	Log.e(TAG,"Set BT device to "+strDevice);
    	m_strBTDevice = strDevice;
    }
	
    /**
     * Рабочий поток чтения данных с OBD
     */
    private class OBDCommandListener extends Thread {
        private boolean m_bStop = false;
        private Object m_oMutex = new Object();

        public OBDCommandListener() {
        	super();
        }
        
        /**
         * Закрываю поток
         */
        public void SetStop() {
            if (m_oMutex != null)
                synchronized (m_oMutex) {
                    m_bStop = true;
                    m_oMutex.notifyAll();
                }
            else
                m_bStop = true;
        }

        /**
         * Подключение к BT через SPP протокол
         * @return null - не удалось подключиться, иначе открытый сокет
         */
        private BluetoothSocket InitSocket() {
        	Log.e(TAG, "Initializing socket, BT address=" + m_strBTDevice);
        	DebugLog.WriteDebug(m_cContext, "Initializing socket, BT address=" + m_strBTDevice);
        	
            BluetoothSocket bt_socket = null;
            try {
                BluetoothAdapter dev = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice bt_dev = dev.getRemoteDevice(m_strBTDevice);
                // This is the standard Serial Port Profile UUID that SPP adapters advertise.
                UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                bt_socket = bt_dev.createInsecureRfcommSocketToServiceRecord(mUUID);

                bt_socket.connect();
            	Log.e(TAG, "Initializing socket success");
            	DebugLog.WriteDebug(m_cContext, "Initializing socket success");
            } catch (Exception ex) {
            	Log.e(TAG, "Initializing socket error " + ex.getMessage());
            	DebugLog.WriteDebug(m_cContext, "Initializing socket error " + ex.getMessage());
            	ex.printStackTrace();
            	// A socket created but not connected is closed here so a failed attempt does not
            	// keep it open. The caller only ever gets a connected socket or null.
            	if (bt_socket != null) {
                	try {
                		bt_socket.close();
            		} catch (Exception ex2) {
            		}
            	}
            	bt_socket = null;
            }
            return bt_socket;
        }
           
        /**
         * Инициализация протокола чтения PID
         * @param p_socket - открытый SPP сокет
         * @return false - ошибка инициализации
         */
        private boolean InitOBD(BluetoothSocket p_socket) {
        	try {
            	Log.e(TAG, "Initializing OBD");
            	DebugLog.WriteDebug(m_cContext, "Initializing OBD");
            	// Echo and line feeds are switched off before any other command, so the replies to
            	// later commands parse without the echoed request or extra line breaks.
            	new EchoOffObdCommand().run(p_socket.getInputStream(), p_socket.getOutputStream());
            	new LineFeedOffObdCommand().run(p_socket.getInputStream(), p_socket.getOutputStream());
            	new TimeoutObdCommand(50).run(p_socket.getInputStream(), p_socket.getOutputStream());
            	new SelectProtocolObdCommand(ObdProtocols.AUTO).run(p_socket.getInputStream(), p_socket.getOutputStream());
            	
            	Log.e(TAG, "Initializing OBD success");
            	DebugLog.WriteDebug(m_cContext, "Initializing OBD success");
            	return true;
        	} catch (Exception ex) {
        		// ошибка работы с сокетом или протоколом
            	Log.e(TAG, "Initializing OBD error " + ex.getMessage());
            	DebugLog.WriteDebug(m_cContext, "Initializing OBD error " + ex.getMessage());
        		ex.printStackTrace();
        		return false;
        	}
        }
        
        /**
         * Точка входа в поток
         */ 
        @Override
        public void run() {
        	Log.e(TAG, "OBD read thread created");
        	DebugLog.WriteDebug(m_cContext, "OBD read thread created");
        	
            // повторяю попытки связи, пока рабочий цикл завершается с ошибкой
            while (!mainLoop()) {
	            // пауза перед новыми попытками связи
        		if (this.m_oMutex != null)
                    synchronized (this.m_oMutex) {
		            	try {
		            		this.m_oMutex.wait(1000);
		            	} catch(Exception ex) {}
        		}
            	
            	if (this.m_bStop)
            		break; // флаг остановки всего
            }       
        	endLoop();
        }       
       
        /**
         * Основной рабочий цикл
         * @return false - была ошибка связи с устройством
         */
        private boolean mainLoop() {
        	Log.e(TAG, "Started OBD work thread");
        	DebugLog.WriteDebug(m_cContext, "Started OBD work thread");
       		// Every session opens a fresh socket. Failing to connect or to initialise reports to
       		// the listener and returns false, which makes run() retry.
       		BluetoothSocket p_socket = InitSocket();
       		if (p_socket==null) {
       			if (m_cListener!=null)
       				m_cListener.onErrorConnection();
       			return false;
       		} else if (!InitOBD(p_socket)) { 
           			// The connected socket is closed before the next attempt opens another.
           			try { p_socket.close(); } catch (Exception e) {}
           			if (m_cListener!=null)
           				m_cListener.onErrorOBDInit();
        			return false;
       		} else {
				SpeedObdCommand cCommandSpeed = new SpeedObdCommand();
				InputStream cInStream = null;
        		OutputStream cOutStream = null;
        		boolean bRes = true;

				try {
					cInStream = p_socket.getInputStream();
					cOutStream = p_socket.getOutputStream();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
        		int nErrorReadAttempt = 0;
        		while (!m_bStop) {
	            	Log.e(TAG, "Reading OBD sensor data");
	            	DebugLog.WriteDebug(m_cContext, "Reading OBD sensor data");

	            	// This is set once per session, after the socket and protocol setup succeed
	            	// but before the first speed read. So onOBDConnected fires on every reconnect.
	            	if (!m_bStarted) {
	            		// первое успешное чтение данных
	            		m_bStarted = true;
	            		if (m_cListener!=null)
	            			m_cListener.onOBDConnected();
	            	}
	                
	                boolean bSpeedRead = cCommandSpeed.run(cInStream, cOutStream);
	            	if (bSpeedRead) {	        
		                float fSpeed = cCommandSpeed.getMetricSpeed();  
		            	if (m_cListener!=null)
		            		m_cListener.onOneReadTickEnd(fSpeed);
	            	}
            		
	            	// Any successful read resets the counter. Only failures in a row count, and
	            	// the 11th one ends the session.
	            	if (bSpeedRead)
	            		// данные прочитаны - сбрасываю счетчик ошибок
	            		nErrorReadAttempt = 0;	
	            	else {
	            		// слишком много ошибок чтения скорости
	            		nErrorReadAttempt++;
	            		if (nErrorReadAttempt>10) {
	            			bRes = false;
	            			break;
	            		}
	            	}
        		}
        		// Reset on both exit paths so the next session reports onOBDConnected again. The
        		// socket is closed in both cases too.
        		m_bStarted = false;
        		// закрываю сокет перед переподключением
    			try {
		        	Log.e(TAG, "Closing socket");
		        	DebugLog.WriteDebug(m_cContext, "Closing socket");
                	p_socket.close();
	        	} catch (Exception e) {
	            	Log.e(TAG, "Closing socket error " + e.getMessage());
	            	DebugLog.WriteDebug(m_cContext, "Closing socket error " + e.getMessage());
	            	e.printStackTrace();
	        	}
    			
        		// onConnectionLost is raised only when read errors ended the session, not when it
        		// was stopped.
        		if (!bRes) {
        			if (m_cListener!=null)
        				m_cListener.onConnectionLost();
        		}
        		return bRes;
       		}
        }
        
        /**
         * Выключение рабочего цикла
         */
        private void endLoop() {
        	// Clears the reference only if it still points at this thread, so a newer worker set
        	// by StartWork is never dropped.
        	if (this == m_cOBD)
        		// если это последний поток, то сбрасываю указатель на него
        		m_cOBD = null;
        }
    }
}
