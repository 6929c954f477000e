/*
 * Holds one video profile for a model: resolution, output format, video encoder, bitrate, frame
 * rate and audio encoder, all given to the constructor.
 */
package welretro.VideoReg;

//Класс для хранения параметров видео-профилей

public class VideoProfile
{
	protected String										m_strModel = "";
	protected int											m_nFormat = 0;
	protected int											m_nEncoder = 0;
	protected int											m_nBitrate = 0;
	protected int											m_nWidth = 0;
	protected int											m_nHeight = 0;
	protected int											m_nFPS = 0;
	protected int											m_nAudioEncoder = 0;

	/**
	 * The constructor lists width and height before format, unlike the field order.
	 */
	public VideoProfile(String strModel, int nWidth, int nHeight, int nFormat, int nEncoder, int nBitrate, int nFPS, int nAudioEncoder)
	{
		m_strModel = strModel;
		m_nFormat = nFormat;
		m_nEncoder = nEncoder;
		m_nBitrate = nBitrate;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_nFPS = nFPS;
		m_nAudioEncoder = nAudioEncoder;
	}
}
