package welretro.common;

import android.hardware.Camera;

/**
 * Stand-in for the native camera frame source of MpegWriter. The native library behind it is
 * not part of this project, so no native camera is there: IsNativeCameraAvailable answers
 * false and MpegWriter takes the camera's preview callbacks instead.
 */
public class NativeCamera {
	public boolean IsNativeCameraAvailable()
	{
		return false;
	}

	public void SetCamera(Class<?> cCallbackClass, Camera cCamera, int nBufferSize)
	{
	}

	public void ReleaseCamera()
	{
	}

	/** No frame is ever ready. */
	public boolean ReadFrame()
	{
		return false;
	}
}
