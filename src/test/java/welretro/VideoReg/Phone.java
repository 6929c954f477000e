package welretro.VideoReg;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: the phone's devices that the app finds on a real phone.
 */
public class Phone {
	/** A back camera (id 0) that records 640x480 H.264 in MP4 at 30 frames a second. */
	public static void AddBackCamera()
	{
		Camera.CameraInfo cInfo = new Camera.CameraInfo();
		cInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, cInfo);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}
}
