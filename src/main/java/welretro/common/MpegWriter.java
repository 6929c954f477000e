/*
 * Encodes camera preview frames and microphone audio with MediaCodec, reached wholly through
 * reflection, and hands each encoded buffer to native methods that write the output file. The
 * constructor loads the native library and resolves the reflective handles. Start picks the video
 * type and color format, opens the codecs, sizes crop or rescale buffers, registers camera
 * callback buffers, opens the file and starts the worker threads. Each frame from onPreviewFrame
 * or onFrameAvailable queues one input buffer and drains one output buffer, and the audio thread
 * does likewise. Stop clears m_bStarted, joins the threads, drains the codecs and closes them.
 */
package welretro.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

import welretro.VideoReg.CameraView;

public class MpegWriter implements android.hardware.Camera.PreviewCallback
{
    private static final String TAG = "MpegWriter";

    /**
     * Set at the end of the constructor, and only when the native library loads, so the static
     * onFrameAvailable can reach the instance; with several writers it points at the last one
     * built.
     */
    private static MpegWriter m_cThiz = null;

    /**
     * Set true as the last step of Start and false as the first step of Stop; frame callbacks and
     * the audio loop queue codec input only while it is true.
     */
    private boolean m_bStarted = false;
    /**
     * Pool of at most m_nMaxCbSize arrays handed to the camera as preview callback buffers;
     * membership is by array identity, since Vector.indexOf uses equals, which for arrays compares
     * references.
     */
    private Vector<byte []> m_byArCashedFrame = new Vector<byte[]>();

    private AudioRecorderThread m_cAudioThread = null;

    private int m_nAudioSampleRate = 0;
    private int m_nAudioBitRate = 0;
    private String m_strAudioMime = "audio/mp4a-latm";
    private Object m_cAudioCodec = null;
    private ByteBuffer  m_cAudioInBufs[] = null;
    private ByteBuffer  m_cAudioOutBufs[] = null;
        private Object m_cAudioBufInfo = null;


        /**
         * Argument arrays reused for every reflective call: queueInputBuffer takes five (index,
         * offset, size, time in microseconds, flags), dequeueInputBuffer one (timeout),
         * dequeueOutputBuffer two (buffer info, timeout) and releaseOutputBuffer two (index,
         * render). OpenAudioCodec fills the fixed slots, and the per-call slots are set just
         * before each invoke.
         */
        private Object m_cAudQueIBSig[] = new Object[5];
        private Object m_cAudDeqIBSig[] = new Object[1];
        private Object m_cAudDeqOBSig[] = new Object[2];
        private Object m_cAudRelOBSig[] = new Object[2];

        private byte m_byArAudioEnc[] = null;

    public String m_strVideoMime = "video/avc";
    private int m_nWidth = 0;
    private int m_nHeight = 0;
    /**
     * Defaults only; Start overwrites the bit rate and sets the frame rate to 30 when it is given
     * zero or less.
     */
    private int m_nVideoBitRate = 10000000;
    private int m_nVideoFrameRate = 30;
    /**
     * -1 means not yet chosen; Start calls DetectColorFormat only in that case, so a value set
     * from outside before Start is kept.
     */
    public int m_nCodecColorFormat = -1;

    private Object m_cVideoCodec = null;
    private ByteBuffer  m_cVideoInBufs[] = null;
    private ByteBuffer  m_cVideoOutBufs[] = null;
        private Object m_cVideoBufInfo = null;


        /**
         * Same slot layout as the audio argument arrays; OpenVideoCodec sets the fixed slots and
         * sets the dequeue timeout to 15 microseconds.
         */
        private Object m_cVidQueIBSig[] = new Object[5];
        private Object m_cVidDeqIBSig[] = new Object[1];
        private Object m_cVidDeqOBSig[] = new Object[2];
        private Object m_cVidRelOBSig[] = new Object[2];


        private byte m_byArVideoEnc[] = new byte[100000];

    //overlay text stuff
        private Paint m_cPaint = null;
        private Rect m_rcBounds1 = new Rect();
        private Rect m_rcBounds2 = new Rect();
        private Bitmap m_cBmp = null;
        private Canvas m_cCanvas = null;
        private int m_nArPixels[] = null;

    /**
     * Passed to the native frame copy as its bSwapUV argument.
     */
    public boolean m_bChangeUV = true;

        public static final int COLOR_TI_FormatYUV420PackedSemiPlanar = 0x7f000100;
        private static final int COLOR_QCOM_FormatYUV420SemiPlanar = 0x7FA30C00;

        /**
         * 21 and 19 are the framework's CodecCapabilities values for YUV420 semi-planar and
         * planar; DetectColorFormat prefers them in that order, with the vendor value between
         * them.
         */
        public static final int COLOR_FormatYUV420SemiPlanar = 21;
        public static final int COLOR_FormatYUV420Planar = 19;

        /**
         * Becomes true only when every reflective lookup in InitCodecs finishes without an
         * exception.
         */
        private boolean m_bCanWrite = false;

        //for frame reading stuff
        private Object m_cCamera = null;

        private WriteThread m_cWriteThread = null;

        /**
         * Rescale and crop are exclusive; Start sets at most one of them when the camera preview
         * size differs from the requested output size.
         */
        private boolean m_bRescale = false;
        private int m_nOrigWidth = 0;
        private int m_nOrigHeight = 0;
        private byte m_byArTemp[] = null;

        private boolean m_bCrop = false;
        private int m_nCropStart = 0;
        private int m_nCropSize = 0;
        private long m_lLastFrameTime = 0;

        /**
         * Number of callback buffers Start registers with the camera and the cap AddFrameToCashe
         * keeps on the pool.
         */
        private int m_nMaxCbSize = 3;
        /**
         * Frame statistics: last timestamp in microseconds, dropped and total frame counts and the
         * first frame's time; Stop resets all four to zero.
         */
        private long m_lLastTime = 0;
        private int m_nDropped = 0;
        private int m_nFrames = 0;
        private long m_lStartTime = 0;

        public boolean m_bUpSideDown = false;

        public boolean m_bMute = false;
        /**
         * Milliseconds added to the wall clock before it becomes an audio presentation time, so
         * audio stamps are shifted by this amount against video.
         */
        public long m_lAudioLatency = 0;

        /**
         * Passed unchanged to the native frame copy along with the flip and UV swap flags.
         */
        public int m_nYOffset = 0, m_nUVOffset = 0;

        private CameraView m_cCameraView = null;

        /**
         * Stays -1 until OpenVideoCodec stores the limit of the codec's first input buffer; Start
         * uses it to size frame buffers and passes it to the native camera.
         */
        private int m_nVideoBufferSize = -1;
        private NativeCamera m_cNativeCamera = new NativeCamera();
        /**
         * Stop signals and joins this thread when it is set; the thread clears the field itself
         * when its loop ends.
         */
        private ReadFrameThread m_cReadFrameThread = null;

        /**
         * When m_bAGCOff is set, the audio thread disables the gain control on its recorder
         * session and keeps it in m_oAGC, which Stop re-enables and releases.
         */
        public boolean m_bAGCOff = false;
        public int m_nAudioSource = 0;
        public Object m_oAGC = null;

    public MpegWriter(CameraView cCameraView)
    {
        // If the library fails to load the constructor returns here, so InitCodecs never runs,
        // m_bCanWrite stays false and m_cThiz is not set.
        m_cCameraView = cCameraView;
            try
            {
                System.loadLibrary("mpegwriter");
            }
            catch(UnsatisfiedLinkError e)
            {
                return;
            }
            InitCodecs();
        m_cThiz = this;
    }

        //called from native code when the native camera has a frame
        private static void onFrameAvailable(int nAddr, int nSize, long lTimeNow)
        {
            // Native frame entry point: it gives up unless an instance exists, its video codec is
            // open and recording has started, then copies the frame at nAddr into one codec input
            // buffer and drains one output buffer, the same steps onPreviewFrame takes for Java
            // frames.
            if(m_cThiz == null)
            {
                return;
            }

            if(m_cThiz.m_cVideoCodec == null)
            {
                return;
            }
            if(!m_cThiz.m_bStarted)
            {
                return;
            }
            try
            {
                // Presentation time comes from the wall clock in microseconds; for example 5 ms
                // becomes 5000.
                long lTime = System.currentTimeMillis()*1000;

                // The timeout in m_cVidDeqIBSig[0] is 15 microseconds, so a busy encoder returns a
                // negative index almost at once and the frame is counted as dropped instead of
                // blocking the camera.
                Integer inputBufferIndex = (Integer)m_cThiz.m_mDeqIB.invoke(m_cThiz.m_cVideoCodec, m_cThiz.m_cVidDeqIBSig);
                    if (inputBufferIndex >= 0)
                    {
                        ByteBuffer inputBuffer = m_cThiz.m_cVideoInBufs[inputBufferIndex];

                            // Native code fills the input buffer straight from the frame's
                            // address, applying flip, UV swap, color format and the two offsets,
                            // so no Java array is involved.
                            m_cThiz.nPutFramePtrToInputBuffer(nAddr, nSize, inputBuffer, m_cThiz.m_bUpSideDown, m_cThiz.m_bChangeUV, m_cThiz.m_nCodecColorFormat, m_cThiz.m_nYOffset, m_cThiz.m_nUVOffset);
                            inputBuffer.position(0);
                            // The whole buffer capacity is queued as the frame size.
                            m_cThiz.m_cVidQueIBSig[2] = inputBuffer.capacity();
                            if(m_cThiz.m_lStartTime == 0)
                            {
                                m_cThiz.m_lStartTime = lTime;
                            }

                        // Logs only when the new time is more than one second earlier than the
                        // last, that is when the clock went backwards: last 10,000,000 and new
                        // 8,500,000 differ by 1,500,000 and are logged. The first frame has
                        // m_lLastTime 0, so the difference is negative and nothing is logged.
                        if(m_cThiz.m_lLastTime-lTime > 1000000)
                        {
                            String strErr = String.format("frame time error, last frame=%d, new frame=%d", m_cThiz.m_lLastTime/1000, lTime/1000);
                            Log.e("MpegWriterAndr", strErr);
                            if(m_cThiz.m_cCameraView.m_bDebugLog)
                            {
                                DebugLog.WriteDebug(m_cThiz.m_cCameraView.m_cApp, strErr);
                            }
                        }
                        m_cThiz.m_lLastTime = lTime;
                        m_cThiz.m_nFrames++;
                        m_cThiz.m_cVidQueIBSig[0] = inputBufferIndex;
                        m_cThiz.m_cVidQueIBSig[3] = lTime;
                        //queueInputBuffer (int index, int offset, int size, long presentationTimeUs, int flags)
                        m_cThiz.m_mQueIB.invoke(m_cThiz.m_cVideoCodec, m_cThiz.m_cVidQueIBSig);
                    }
                    else
                    {
                        // A frame with no free input buffer still counts toward m_nFrames so the
                        // drop count can be read against it.
                        m_cThiz.m_nFrames++;
                        m_cThiz.m_nDropped++;
                        Log.e("MpegWriter", String.format("Drop frame, dropped %d", m_cThiz.m_nDropped));
                    }
            }
            catch (Exception ex)
            {
            }
            // One output buffer is drained per incoming frame, so output keeps pace with input; it
            // runs even when queuing failed.
            m_cThiz.WriteOneVideoBuffer();
        }

    /**
     * Collects every color format the encoders for m_strVideoMime support and chooses semi-planar
     * first, then the TI packed form, and otherwise planar; planar is chosen even when it is not
     * listed, including when the list is empty.
     */
    private void DetectColorFormat()
    {
        Vector<Integer> cArFormats = getSupportedColorFormats(m_strVideoMime);
        int nIndex = cArFormats.indexOf(COLOR_FormatYUV420SemiPlanar);
        if(nIndex != -1)
        {
            m_nCodecColorFormat = COLOR_FormatYUV420SemiPlanar;
        }
        else
        {
            nIndex = cArFormats.indexOf(COLOR_TI_FormatYUV420PackedSemiPlanar);
            if(nIndex != -1)
            {
                m_nCodecColorFormat = COLOR_TI_FormatYUV420PackedSemiPlanar;
            }
            else
            {
                m_nCodecColorFormat = COLOR_FormatYUV420Planar;
            }
        }
    }

    public boolean CanWriteOverlay()
    {
        return m_bCanWrite;
    }

        /**
         * Reflective handles filled by InitCodecs and shared by both codecs; every later
         * MediaCodec, MediaFormat, codec list and Camera buffer call goes through them.
         */
        private Class<?> m_clsMedCod = null;
        private Class<?> m_clsMedBufInfo = null;
        private Field m_fldSize = null;
        private Field m_fldFlags = null;
        private Field m_fldPresTime = null;

        private Method m_mDeqIB = null;
        private Method m_mQueIB = null;
        private Method m_mDeqOB = null;
        private Method m_mRelOB = null;
        private Method m_mConf = null;
        private Method m_mStart = null;
        private Method m_mStop = null;
        private Method m_mRelease = null;
        private Method m_mGetIB = null;
        private Method m_mGetOB = null;

        private Method m_mCreate = null;
        private Method m_mCreateN = null;

        private Class<?> m_clsMedFmt = null;
        private Method m_mSetInt = null;
        private Method m_mCrtAudFmt = null;
        private Method m_mCrtVidFmt = null;

        private Class<?> m_clsMedCdInf = null;
        private Method m_mGetName = null;
        private Method m_mGetSupTypes = null;
        private Method m_mIsEnc = null;

        private Class<?> m_clsMedCdLst = null;
        private Method m_mGetCount = null;
        private Method m_mGetCdInfAt = null;

        private Method m_mSetPreview = null;
        private Method m_mAddCbBuf = null;

    //looks up the MediaCodec, MediaFormat, MediaCodecInfo, MediaCodecList and Camera methods via reflection
    private void InitCodecs()
    {
        try
        {
            m_clsMedCod = Class.forName("android.media.MediaCodec");
            // BufferInfo is found by name among MediaCodec's nested classes; one instance per
            // codec serves as the output argument that dequeueOutputBuffer fills with size, flags
            // and time.
            Class[] cArSubCls = m_clsMedCod.getDeclaredClasses();
            for (Class<?> cSubCls : cArSubCls) {
                if (cSubCls.getName().indexOf("BufferInfo") >= 0) {
                    m_clsMedBufInfo = cSubCls;
                    Constructor<?> cConstr = m_clsMedBufInfo.getConstructor();
                    m_fldSize = m_clsMedBufInfo.getField("size");
                    m_fldFlags = m_clsMedBufInfo.getField("flags");
                    m_fldPresTime = m_clsMedBufInfo.getField("presentationTimeUs");
                    m_cAudioBufInfo = cConstr.newInstance();
                    m_cVideoBufInfo = cConstr.newInstance();
                    break;
                }
            }

            // Methods are matched by name only, so for an overloaded name the last one in
            // getMethods order is kept.
            Method[] cArMethods = m_clsMedCod.getMethods();
            for (Method cMethod : cArMethods) {
                if (cMethod.getName().equals("dequeueInputBuffer")) {
                    m_mDeqIB = cMethod;
                }
                if (cMethod.getName().equals("queueInputBuffer")) {
                    m_mQueIB = cMethod;
                }
                if (cMethod.getName().equals("dequeueOutputBuffer")) {
                    m_mDeqOB = cMethod;
                }
                if (cMethod.getName().equals("releaseOutputBuffer")) {
                    // releaseOutputBuffer is restricted to the (int, boolean) form so the Boolean
                    // in the release argument arrays fits it.
                    if(cMethod.getParameterTypes().length == 2) {
                        if (cMethod.getParameterTypes()[1] == boolean.class) {
                            m_mRelOB = cMethod;
                        }
                    }
                }

                if (cMethod.getName().equals("configure")) {
                    m_mConf = cMethod;
                }
                if (cMethod.getName().equals("start")) {
                    m_mStart = cMethod;
                }
                if (cMethod.getName().equals("stop")) {
                    m_mStop = cMethod;
                }
                if (cMethod.getName().equals("release")) {
                    m_mRelease = cMethod;
                }
                if (cMethod.getName().equals("getInputBuffers")) {
                    m_mGetIB = cMethod;
                }
                if (cMethod.getName().equals("getOutputBuffers")) {
                    m_mGetOB = cMethod;
                }
                if (cMethod.getName().equals("createEncoderByType")) {
                    m_mCreate = cMethod;
                }
                if (cMethod.getName().equals("createByCodecName")) {
                    m_mCreateN = cMethod;
                }
            }
            // A lookup that found nothing leaves a null here, and the resulting exception is
            // caught below, which leaves m_bCanWrite false.
            if (!m_mDeqIB.isAccessible()) m_mDeqIB.setAccessible(true);
            if (!m_mQueIB.isAccessible()) m_mQueIB.setAccessible(true);
            if (!m_mDeqOB.isAccessible()) m_mDeqOB.setAccessible(true);
            if (!m_mRelOB.isAccessible()) m_mRelOB.setAccessible(true);
            if (!m_mConf.isAccessible()) m_mConf.setAccessible(true);
            if (!m_mStart.isAccessible()) m_mStart.setAccessible(true);
            if (!m_mStop.isAccessible()) m_mStop.setAccessible(true);
            if (!m_mRelease.isAccessible()) m_mRelease.setAccessible(true);
            if (!m_mGetIB.isAccessible()) m_mGetIB.setAccessible(true);
            if (!m_mGetOB.isAccessible()) m_mGetOB.setAccessible(true);

            m_clsMedFmt = Class.forName("android.media.MediaFormat");
            // MediaFormat is scanned with getDeclaredMethods rather than getMethods, so only
            // methods declared on that class itself are found.
            cArMethods = m_clsMedFmt.getDeclaredMethods();
            for (Method cMethod : cArMethods) {
                if (cMethod.getName().equals("setInteger")) {
                    m_mSetInt = cMethod;
                }
                if (cMethod.getName().equals("createAudioFormat")) {
                    m_mCrtAudFmt = cMethod;
                }
                if (cMethod.getName().equals("createVideoFormat")) {
                    m_mCrtVidFmt = cMethod;
                }
            }


            // These Camera methods let frames arrive in buffers this class supplies, through
            // setPreviewCallbackWithBuffer and addCallbackBuffer.
            cArMethods = Camera.class.getMethods();
            for (Method cMethod : cArMethods) {
                if (cMethod.getName().equals("addCallbackBuffer")) {
                    m_mAddCbBuf = cMethod;
                }
                if (cMethod.getName().equals("setPreviewCallbackWithBuffer")) {
                    m_mSetPreview = cMethod;
                }
            }

            m_clsMedCdInf = Class.forName("android.media.MediaCodecInfo");
            cArMethods = m_clsMedCdInf.getMethods();
            for (Method cMethod : cArMethods) {
                if (cMethod.getName().equals("getName")) {
                    m_mGetName = cMethod;
                }
                if (cMethod.getName().equals("getSupportedTypes")) {
                    m_mGetSupTypes = cMethod;
                }
                if (cMethod.getName().equals("isEncoder")) {
                    m_mIsEnc = cMethod;
                }
            }

            m_clsMedCdLst = Class.forName("android.media.MediaCodecList");
            cArMethods = m_clsMedCdLst.getMethods();
            for (Method cMethod : cArMethods) {
                if (cMethod.getName().equals("getCodecCount")) {
                    m_mGetCount = cMethod;
                }
                if (cMethod.getName().equals("getCodecInfoAt")) {
                    m_mGetCdInfAt = cMethod;
                }
            }

            // Reached only when no lookup above threw.
            m_bCanWrite = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
    }

    public boolean IsStarted()
    {
        return m_bStarted;
    }

    /**
     * Throws when the file cannot be opened or the native writer fails to start, and returns false
     * when a codec cannot be opened; frame sizes, mime type and callback buffers are set up only
     * when not already started.
     */
    public boolean Start(Camera cCamera, SurfaceHolder cSurface, String strFile, int nVideoCodec, int nVideoBR, int nFPS, int nWidth, int nHeight, int nAudioSR, int nAudioBR) throws Exception
    {
        m_nAudioSampleRate = nAudioSR;
        m_nAudioBitRate = nAudioBR;
        m_nWidth = nWidth;
        m_nHeight = nHeight;
        m_nVideoBitRate = nVideoBR;

        m_cCamera = cCamera;
        // Zero or a negative rate falls back to 30 frames per second.
        if(nFPS > 0)
        {
            m_nVideoFrameRate = nFPS;
        }
        else
        {
            m_nVideoFrameRate = 30;
        }

        // When already started this block is skipped, but the native camera link, callback
        // registration, file open and nStart below still run.
        if(!m_bStarted)
        {
            // A codec value with no case here keeps the previous mime type, which starts as
            // "video/avc".
            switch (nVideoCodec)
            {
                case MediaRecorder.VideoEncoder.H264:
                    m_strVideoMime = "video/avc";
                    break;

                case MediaRecorder.VideoEncoder.H263:
                    m_strVideoMime = "video/3gpp";
                    break;

                case MediaRecorder.VideoEncoder.MPEG_4_SP:
                    m_strVideoMime = MediaFormat.MIMETYPE_VIDEO_MPEG4;
                    break;

                case MediaRecorder.VideoEncoder.VP8:
                    m_strVideoMime = "video/x-vnd.on2.vp8";
                    break;

                case MediaRecorder.VideoEncoder.HEVC:
                    m_strVideoMime = MediaFormat.MIMETYPE_VIDEO_HEVC;
                    break;
            }

            if(m_nCodecColorFormat == -1)
            {
                DetectColorFormat();
            }

            // This must come before the sizing below, since OpenVideoCodec sets
            // m_nVideoBufferSize.
            if (!OpenCodecs())
            {
                return false;
            }

            // A YUV420 frame takes 1.5 bytes per pixel: 1280x720 gives 1,382,400, and if the
            // codec's input buffer is larger that size is used instead.
            int nSizeFrame = Math.max(m_nWidth*m_nHeight*3/2, m_nVideoBufferSize);
            Camera.Size szPreview = cCamera.getParameters().getPreviewSize();

            if((szPreview.width != m_nWidth) || (szPreview.height != m_nHeight))
            {
                // The cropped or rescaled frame is built here, one output frame in size.
                m_byArTemp = new byte[nSizeFrame];
                // Crop when only the height is larger: the skipped bytes are the extra rows. With
                // a 1920x1088 preview and 1920x1080 output, start is 8*1920 = 15,360 and size is
                // 1088*1920*3/2 - 15,360 = 3,118,080, later cut to the buffer length.
                if((szPreview.width == m_nWidth) && (szPreview.height > m_nHeight))
                {
                    m_bCrop = true;
                    m_bRescale = false;
                    m_nCropStart = (szPreview.height-m_nHeight)*m_nWidth;
                    m_nCropSize = (szPreview.height*3*szPreview.width/2)-m_nCropStart;
                }
                else
                {
                    // Every other mismatch, such as another width or a smaller preview, goes
                    // through the native rescale from m_nOrigWidth by m_nOrigHeight.
                    m_bRescale = true;
                    m_bCrop = false;
                    m_nOrigWidth = szPreview.width;
                    m_nOrigHeight = szPreview.height;
                }
            }
            else
            {
                m_bRescale = false;
                m_bCrop = false;
            }

            // Old arrays are dropped from the pool; each new one is added to it and handed to the
            // camera, which is why m_cCamera had to be set first.
            m_byArCashedFrame.clear();
            for(int n = 0; n < m_nMaxCbSize; n++)
            {
                // A callback buffer must hold a whole preview frame, which may be larger than the
                // output frame.
                byte[] byData = new byte[Math.max(nSizeFrame, szPreview.width*szPreview.height*3/2)];
                m_byArCashedFrame.add(byData);
                AddCashedFrame(byData);
            }
        }

            // The native camera path mutes the camera view's sound and passes this class and the
            // codec buffer size to the native side; frames then come in through the static
            // onFrameAvailable.
            if(m_cNativeCamera.IsNativeCameraAvailable() && m_cCameraView.m_bUseNativeCamera)
            {
                Log.e("MpegWriter", "Link to native camera");
                m_cCameraView.MuteSound();
                m_cNativeCamera.SetCamera(MpegWriter.class, cCamera, m_nVideoBufferSize);
            }

        try
        {
            // Registers this object for buffered preview frames; a failure is only printed, after
            // which no Java frames arrive.
            m_mSetPreview.invoke(cCamera, this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

            FileDescriptor cFD = null;
            // The descriptor comes from the helper when DebugLog.IsKitKatWrite says so, otherwise
            // from a new FileOutputStream on the path.
            if(DebugLog.IsKitKatWrite(strFile))
            {
                cFD = CameraView.m_cKKHelper.write(strFile);
            }
            else
            {
                FileOutputStream cStream = new FileOutputStream(strFile);
                cFD = cStream.getFD();
            }

            // The HEVC flag is the only codec detail the native writer is given besides bit rates
            // and sizes.
            if(!nStart(cFD, m_nVideoBitRate, m_nWidth, m_nHeight, m_nAudioSampleRate, m_nAudioBitRate, nVideoCodec == MediaRecorder.VideoEncoder.HEVC))
            {
                throw new Exception("nStart error!");
            }

        // Created only once; the thread clears this field when it exits, so a later Start builds a
        // new one.
        if(m_cWriteThread == null)
        {
            m_cWriteThread = new WriteThread();
            m_cWriteThread.start();
        }

        //create audio reading thread
        if((m_cAudioThread == null) && (m_nAudioSampleRate > 0) && (m_nAudioBitRate > 0) && (m_cAudioCodec != null))
        {
            m_cAudioThread = new AudioRecorderThread();
            m_cAudioThread.start();
        }

        // Set last so frame callbacks and the audio loop queue nothing until codecs, file and
        // threads are all ready.
        m_bStarted = true;
        return true;
    }

    public void Stop()
    {
        Log.e("MpegWriter", "Stopping");
        // Cleared first so callbacks and the audio loop stop queuing input while the threads are
        // wound down.
        m_bStarted = false;

        try
        {
            // A one-element array holding null calls setPreviewCallbackWithBuffer(null), which
            // detaches this callback from the camera.
            m_mSetPreview.invoke(m_cCamera, new Object[1]);
        }
        catch (Exception e1)
        {
        }

        //release native camera
        if(m_cNativeCamera.IsNativeCameraAvailable() && m_cCameraView.m_bUseNativeCamera)
        {
            m_cNativeCamera.ReleaseCamera();
        }


        if(m_cReadFrameThread != null)
        {
            Log.e("MpegWriter", "Stopping read frame thread");
            m_cReadFrameThread.SetStop();
            try
            {
                Log.e("MpegWriter", "Joining read frame thread");
                m_cReadFrameThread.join();
            }
            catch (Exception e)
            {
            }
        }

        if(m_cAudioThread != null)
        {
            Log.e("MpegWriter", "Stopping audio thread");
            // The gain control that the audio thread disabled is re-enabled and then released
            // before the thread is stopped.
            if(m_bAGCOff && m_oAGC != null)
            {
                try
                {
                    InvokeHelper.InvokeMethodFast(m_oAGC, "setEnabled", true);
                    InvokeHelper.InvokeMethodFast(m_oAGC, "release", true);
                }
                catch (Exception e)
                {
                }
            }

            m_cAudioThread.SetStop();
            try
            {
                Log.e("MpegWriter", "Joining audio thread");
                m_cAudioThread.join();
            }
            catch (Exception e)
            {
            }
        }

        if(m_cWriteThread != null)
        {
            Log.e("MpegWriter", "Stopping write thread");
            // The native chunk writer stops before WriteAllBuffers and nStop run, so the drain
            // below happens with no write thread active.
            m_cWriteThread.SetStop();
            try
            {
                Log.e("MpegWriter", "Joining write thread");
                m_cWriteThread.join();
            }
            catch (Exception e)
            {
            }
        }
        Log.e("MpegWriter", "Stopping file");
        // Runs only after every worker has been joined and what the codecs still hold is written;
        // the codecs are closed after it.
        WriteAllBuffers();
        nStop();
        Log.e("MpegWriter", "Closing codecs");
        CloseCodecs();

        // Counters are reset so the next Start begins fresh statistics and timing checks.
        m_lLastTime = 0;
        m_nDropped = 0;
        m_nFrames = 0;
        m_lStartTime = 0;
    }

        /**
         * Draws two text rows, wrapped to the frame width and centred, into an ARGB bitmap and
         * hands its pixels and a background color to the native side; it does nothing unless
         * recording has started.
         */
        public void OverlayData(String strRow1, String strRow2, int nColor)
        {
            if(!m_bStarted)
            {
                return;
            }

            ArrayList<Integer> nArEnds1 = null;
            ArrayList<Integer> nArEnds2 = null;

            if(m_cPaint == null)
            {
                m_cPaint = new Paint();
                m_cPaint.setTextAlign(Paint.Align.CENTER);
                m_cPaint.setColor(Color.rgb(255, 255, 255));
            }
            // Text size follows the frame width: a 1920-wide frame gives 32 px.
            m_cPaint.setTextSize(m_nWidth/60);
            nArEnds1 = new ArrayList<Integer>();
            int nWidth1 = SplitText(strRow1, nArEnds1, m_nWidth);
            // SplitText returns row starts plus the text end, so n rows give n+1 entries and the
            // count is size minus one.
            int nRow1Count = nArEnds1.size()-1;
            nArEnds2 = new ArrayList<Integer>();
            int nWidth2 = SplitText(strRow2, nArEnds2, m_nWidth);
            int nRow2Count = nArEnds2.size()-1;
            m_cPaint.getTextBounds(strRow1, 0, strRow1.length(), m_rcBounds1);
            m_cPaint.getTextBounds(strRow2, 0, strRow2.length(), m_rcBounds2);

            int nWidth = Math.max(nWidth1, nWidth2);
            //round the width up to a multiple of 8
            if(nWidth%8 > 0)
            {
                nWidth = (nWidth/8+1)*8;
            }
            // Each row takes its bounds height plus 5, capped at 240 in total: two rows of height
            // 24 give 29+29 = 58.
            int nHeight = Math.min(240, (m_rcBounds1.height()+5)*nRow1Count+(m_rcBounds2.height()+5)*nRow2Count);

            // The bitmap is reused while it is at least as large as needed; a new one is capped at
            // the frame width and 240 rows.
            if((m_cBmp == null) || (m_cBmp.getWidth() < nWidth) || (m_cBmp.getHeight() < nHeight))
            {
                Log.e("OverlayData", String.format("new bitmap created, width=%d, height=%d", nWidth, nHeight));
                m_cBmp = Bitmap.createBitmap(Math.min(m_nWidth, nWidth), Math.min(240, nHeight), Bitmap.Config.ARGB_8888);
                m_cCanvas = new Canvas(m_cBmp);
                m_nArPixels = new int[m_cBmp.getWidth()*m_cBmp.getHeight()];
            }
            else
            {
                // With a reused bitmap, text is centred on the bitmap's own width, which may
                // exceed the width just measured.
                nWidth = m_cBmp.getWidth();
            }
            // Cleared to transparent so text from the previous call does not remain.
            m_cCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // The first baseline sits one row height down and each later row moves by its height
            // plus 3.
            int nYText = m_rcBounds1.height();
            for(int n = 0; n < nRow1Count; n++)
            {
                m_cCanvas.drawText(strRow1, nArEnds1.get(n), nArEnds1.get(n+1), nWidth/2, nYText, m_cPaint);
                nYText += m_rcBounds1.height()+3;
            }
            for(int n = 0; n < nRow2Count; n++)
            {
                m_cCanvas.drawText(strRow2, nArEnds2.get(n), nArEnds2.get(n+1), nWidth/2, nYText, m_cPaint);
                nYText += m_rcBounds2.height()+3;
            }

            m_cBmp.getPixels(m_nArPixels, 0, m_cBmp.getWidth(), 0, 0, m_cBmp.getWidth(), m_cBmp.getHeight());

            // The height is passed negated, together with the bitmap width and the color argument.
            nSetOverlayData(m_nArPixels, m_cBmp.getWidth(), -m_cBmp.getHeight(), nColor);
        }

        /**
         * Breaks strRow into pieces that each fit nMaxWidth, appending each break index after the
         * leading 0 and the text end last. Any wrap makes the returned width the full frame width;
         * otherwise it is the single line's measured width rounded. For 100 characters of which 60
         * fit, the ends are 0, 60, 100. An empty string yields ends 0, 0 and width 0.
         */
        private int SplitText(String strRow, ArrayList<Integer> nArEnds, int nMaxWidth)
    {
        int nWidth = 0;
        int nStart = 0;
        int nEnd = strRow.length();
        float[] fArWidth = new float[1];
        nArEnds.add(0);
        while(true)
        {
            // breakText counts how many characters from nStart fit the width and stores the
            // measured width of that run.
            int nCount = m_cPaint.breakText(strRow, nStart, nEnd, true, nMaxWidth, fArWidth);
            if(nCount < nEnd-nStart)
            {
                nWidth = m_nWidth;
                nStart = nStart+nCount;
                nArEnds.add(nStart);
            }
            else
            {
                break;
            }
        }
        if(nWidth == 0)
        {
            nWidth = (int)(fArWidth[0]+0.5f);
        }
        nArEnds.add(nEnd);
        return nWidth;
    }

    private boolean OpenCodecs()
    {
        // Audio opens first; if it fails the && skips the video codec and the whole call fails.
        if((m_nAudioSampleRate > 0) && (m_nAudioBitRate > 0))
        {
                return OpenAudioCodec() && OpenVideoCodec();
        }
        else
        {
                return OpenVideoCodec();
        }
    }

    /**
     * Each close method checks for a null codec, so this is harmless when a codec was never
     * opened.
     */
    private void CloseCodecs()
    {
        CloseAudioCodec();
        CloseVideoCodec();
    }

        /**
         * Returns the codec info objects of encoders listing mimeType, compared without case, in
         * codec list order; an exception ends the scan and returns what was found so far.
         */
        private Vector<Object> GetEncoders(String mimeType)
        {
            Vector<Object> cArRes = new Vector<Object>();
            try
            {
                int numCodecs = (Integer)m_mGetCount.invoke(null);
                for (int i = 0; i < numCodecs; i++)
                {
                    Object codecInfo = m_mGetCdInfAt.invoke(null, i);
                    if (!(Boolean)m_mIsEnc.invoke(codecInfo))
                    {
                        continue;
                    }

                    String[] types = (String[])m_mGetSupTypes.invoke(codecInfo);
                    for (int j = 0; j < types.length; j++)
                    {
                        if (types[j].equalsIgnoreCase(mimeType))
                        {
                            cArRes.add(codecInfo);
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
            return cArRes;
        }

        /**
         * Tries each matching encoder by name until one configures and starts as a mono encoder at
         * the requested rate and bit rate; the first success returns true. If all fail, the last
         * codec created is released, and a release on null throws and is only printed.
         */
        private boolean OpenAudioCodec()
        {
            Vector<Object> cArCodecInfo = GetEncoders(m_strAudioMime);
            Log.e("ViewoReg", String.format("Codecs count %d", cArCodecInfo.size()));
            for(int n = 0; n < cArCodecInfo.size(); n++)
            {
                try
                {
                    Object cInfo = cArCodecInfo.get(n);

                        String strName = m_mGetName.invoke(cInfo).toString();
                        Log.e("MpegWriter", "Trying codec "+strName);
                        m_cAudioCodec = m_mCreateN.invoke(null, strName);

                        Object mediaFormat = m_mCrtAudFmt.invoke(null, m_strAudioMime, m_nAudioSampleRate, 1);
                        m_mSetInt.invoke(mediaFormat, MediaFormat.KEY_BIT_RATE, m_nAudioBitRate);

                        m_mSetInt.invoke(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT, 1);
                        m_mSetInt.invoke(mediaFormat, MediaFormat.KEY_SAMPLE_RATE, m_nAudioSampleRate);
                        // The trailing 1 is the encode flag, and the two nulls are the surface and
                        // crypto arguments.
                        m_mConf.invoke(m_cAudioCodec, mediaFormat, null, null, 1);
                        m_mStart.invoke(m_cAudioCodec);

                        m_cAudioInBufs = (ByteBuffer[])m_mGetIB.invoke(m_cAudioCodec);
                        m_cAudioOutBufs = (ByteBuffer[])m_mGetOB.invoke(m_cAudioCodec);

                        // Audio waits up to 100 microseconds for an input buffer; offset and flags
                        // are always 0, and output dequeues do not wait.
                        m_cAudDeqIBSig[0] = 100;

                        m_cAudQueIBSig[1] = 0;
                        m_cAudQueIBSig[3] = 0;
                        m_cAudQueIBSig[4] = 0;

                        m_cAudDeqOBSig[0] = m_cAudioBufInfo;
                        m_cAudDeqOBSig[1] = 0;

                        m_cAudRelOBSig[1] = false;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    continue;
                }
                return true;
            }
            try
            {
                m_mRelease.invoke(m_cAudioCodec);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return false;
        }

    private void CloseAudioCodec()
    {
        if(m_cAudioCodec != null)
        {
            try
            {
                m_mStop.invoke(m_cAudioCodec);
                m_mRelease.invoke(m_cAudioCodec);
            }
            catch (Exception e)
            {
            }
            m_cAudioCodec = null;
        }
    }

    private void CloseVideoCodec()
    {
        if(m_cVideoCodec != null)
        {
            try
            {
                m_mStop.invoke(m_cVideoCodec);
                m_mRelease.invoke(m_cVideoCodec);
            }
            catch (Exception e)
            {
            }
            m_cVideoCodec = null;
        }
    }

    /**
     * Gathers the color formats of every encoder whose type list holds strMime exactly, case
     * sensitive unlike GetEncoders, keeping the first appearance of each; failures on one codec
     * are skipped, and any other failure returns what was gathered.
     */
    private Vector<Integer> getSupportedColorFormats(String strMime)
    {
        Vector<Integer> cArRes = new Vector<Integer>();
        try
        {
            Class<?> clsMedCodLst = Class.forName("android.media.MediaCodecList");
            Method midCount = null;
            Method midGetAt = null;
            Method[] cArMethods = clsMedCodLst.getDeclaredMethods();
            for(Method cMethod : cArMethods)
            {
                if(cMethod.getName().equals("getCodecCount"))
                {
                    midCount = cMethod;
                }
                if(cMethod.getName().equals("getCodecInfoAt"))
                {
                    midGetAt = cMethod;
                }
            }

            Class<?> clsMedCodInfo = Class.forName("android.media.MediaCodecInfo");
            Method midGetTypes = null;
            Method midCapab = null;
            Method midIsEnc = null;
            Method midName = null;
            cArMethods = clsMedCodInfo.getDeclaredMethods();
            for(Method cMethod : cArMethods)
            {
                if(cMethod.getName().equals("getSupportedTypes"))
                {
                    midGetTypes = cMethod;
                }
                if(cMethod.getName().equals("getCapabilitiesForType"))
                {
                    midCapab = cMethod;
                }
                if(cMethod.getName().equals("isEncoder"))
                {
                    midIsEnc = cMethod;
                }
                if(cMethod.getName().equals("getName"))
                {
                    midName = cMethod;
                }
            }

            Class<?> clsCodCap = null;
            Field fldColFmt = null;
            Class[] cArSubCls = clsMedCodInfo.getDeclaredClasses();
            for(Class<?> cSubClass : cArSubCls)
            {
                // CodecCapabilities is found by name among MediaCodecInfo's nested classes and its
                // public colorFormats field read through reflection.
                if(cSubClass.getName().indexOf("CodecCapabilities") >= 0)
                {
                    clsCodCap = cSubClass;
                    fldColFmt = clsCodCap.getField("colorFormats");
                    break;
                }
            }

            Integer nCount = (Integer)midCount.invoke(null);
            for(int n = 0; n < nCount; n++)
            {
                Object cInfo = midGetAt.invoke(null, n);
                if((Boolean)midIsEnc.invoke(cInfo))
                {
                    Log.e("MpegWriter", "Codec="+midName.invoke(cInfo));
                    String[] strArMimes = (String[])midGetTypes.invoke(cInfo);
                    for(int m = 0; m < strArMimes.length; m++)
                    {
                        if(strMime.equals(strArMimes[m]))
                        {
                            try
                            {
                                Object cCodCap = midCapab.invoke(cInfo, strMime);
                                int[] nArColorFormat = (int[])fldColFmt.get(cCodCap);
                                for(int nFormat : nArColorFormat)
                                {
                                    Log.e("MpegWriter", String.format("Format =%d", nFormat));
                                    if(cArRes.indexOf(nFormat) < 0)
                                    {
                                        cArRes.add(nFormat);
                                    }
                                }
                            }
                            catch (Exception e1)
                            {
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cArRes;
    }

        /**
         * Creates the default encoder for the mime type with a one-second key frame interval; any
         * failure prints and returns false, leaving m_cVideoCodec as whatever was created.
         */
        private boolean OpenVideoCodec()
        {
            try
            {
                Log.e("TestHWVideo", String.format("Use color format=%d", m_nCodecColorFormat));
                m_cVideoCodec = m_mCreate.invoke(null, m_strVideoMime);

                Object mediaFormat = m_mCrtVidFmt.invoke(null, m_strVideoMime, m_nWidth, m_nHeight);

                m_mSetInt.invoke(mediaFormat, MediaFormat.KEY_BIT_RATE, m_nVideoBitRate);
                m_mSetInt.invoke(mediaFormat, MediaFormat.KEY_FRAME_RATE, m_nVideoFrameRate);
                m_mSetInt.invoke(mediaFormat, MediaFormat.KEY_COLOR_FORMAT, m_nCodecColorFormat);
                m_mSetInt.invoke(mediaFormat, MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                m_mConf.invoke(m_cVideoCodec, mediaFormat, null, null, 1);
                m_mStart.invoke(m_cVideoCodec);
                m_cVideoInBufs = (ByteBuffer[])m_mGetIB.invoke(m_cVideoCodec);
                m_cVideoOutBufs = (ByteBuffer[])m_mGetOB.invoke(m_cVideoCodec);
                // The first input buffer's limit is taken as the size every input buffer will
                // hold.
                m_nVideoBufferSize = m_cVideoInBufs[0].limit();

                Log.e("MpegWriter", String.format("input buffer size=%d", m_cVideoInBufs[0].limit()));

                m_cVidDeqIBSig[0] = 15;

                m_cVidQueIBSig[1] = 0;
                m_cVidQueIBSig[3] = 0;
                m_cVidQueIBSig[4] = 0;

                m_cVidDeqOBSig[0] = m_cVideoBufInfo;
                m_cVidDeqOBSig[1] = 0;

                m_cVidRelOBSig[1] = false;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
            return true;
        }

    /**
     * Drains at most one encoded video buffer without waiting, since the timeout is 0L; any
     * negative result, such as no output ready, returns false. The buffer's size, flags and time
     * go to the native writer before the buffer goes back to the codec without rendering.
     */
    private boolean WriteOneVideoBuffer()
    {
        try
        {
            m_cVidDeqOBSig[1] = 0L;
            int outputBufferIndex = (Integer)m_mDeqOB.invoke(m_cVideoCodec, m_cVidDeqOBSig);
            if (outputBufferIndex >= 0)
            {
                ByteBuffer buffer = m_cVideoOutBufs[outputBufferIndex];
                int nSize = m_fldSize.getInt(m_cVideoBufInfo);
                    long lPresTime = m_fldPresTime.getLong(m_cVideoBufInfo);
                nAddVideoBuffer(buffer, nSize, m_fldFlags.getInt(m_cVideoBufInfo), lPresTime);
                buffer.clear();
                m_cVidRelOBSig[0] = outputBufferIndex;
                m_mRelOB.invoke(m_cVideoCodec, m_cVidRelOBSig);
                return true;
            }
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
        return false;
    }

    /**
     * Audio counterpart of WriteOneVideoBuffer; it reads the timeout set when the audio codec
     * opened, and errors are swallowed so the audio loop keeps running.
     */
    private boolean WriteOneAudioBuffer()
        {
            try
            {
                Integer outputBufferIndex = (Integer)m_mDeqOB.invoke(m_cAudioCodec, m_cAudDeqOBSig);
                if (outputBufferIndex >= 0)
                {
                    ByteBuffer buffer = m_cAudioOutBufs[outputBufferIndex];
                    int nSize = m_fldSize.getInt(m_cAudioBufInfo);
                    long lPresTime = m_fldPresTime.getLong(m_cAudioBufInfo);
                    nAddAudioBuffer(buffer, nSize, m_fldFlags.getInt(m_cAudioBufInfo), lPresTime);
                    buffer.clear();
                    m_cAudRelOBSig[0] = outputBufferIndex;
                    m_mRelOB.invoke(m_cAudioCodec, m_cAudRelOBSig);
                    return true;
                }
            }
            catch (Exception e)
            {
            }
            return false;
        }

    /**
     * Repeats until neither codec yields output; audio is drained only while m_cAudioThread is
     * non-null, and the audio thread clears that field when its run ends.
     */
    private void WriteAllBuffers()
        {
            while (true)
            {
                boolean bWritten = WriteOneVideoBuffer();
                if (m_cAudioThread != null)
                {
                    bWritten |= WriteOneAudioBuffer();
                }
                if (!bWritten)
                {
                    break;
                }
            }
        }

    /**
     * Every preview array must be handed back exactly once through AddFrameToCashe or the camera
     * runs out of callback buffers; bAddToCashe records whether a branch already did so, so an
     * exception still returns the array once, not twice.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
            if(m_cVideoCodec == null)
            {
                // Before codec setup or after Stop the frame is only recycled so the camera keeps
                // its buffers.
                AddFrameToCashe(data);
                return;
            }
            if(!m_bStarted)
            {
                AddFrameToCashe(data);
                return;
            }

        boolean bAddToCashe = true;
        long lTime = System.currentTimeMillis()*1000;
        try
        {
            Integer inputBufferIndex = (Integer)m_mDeqIB.invoke(m_cVideoCodec, m_cVidDeqIBSig);
            if (inputBufferIndex >= 0)
            {
                ByteBuffer inputBuffer = m_cVideoInBufs[inputBufferIndex];

                if(m_bRescale)
                {
                    // The rescale writes to m_byArTemp, so data can be handed back to the camera
                    // at once, and the queued size is the temp array's length.
                    nRescaleFrame(data, m_byArTemp, m_nCodecColorFormat, m_nOrigWidth, m_nOrigHeight, m_nWidth, m_nHeight);
                    AddFrameToCashe(data);
                    bAddToCashe = false;
                        nPutFrameToInputBuffer(m_byArTemp, inputBuffer, m_bUpSideDown, m_bChangeUV, m_nCodecColorFormat, m_nYOffset, m_nUVOffset);
                        m_cVidQueIBSig[2] = m_byArTemp.length;
                }
                else
                {
                    byte[] byFrame = data;
                    // A cropped frame starts m_nCropStart bytes in, after the rows that are cut.
                    if(m_bCrop)
                    {
                        // The copy is bounded by m_byArTemp's length, so the crop never writes
                        // past the output frame.
                        System.arraycopy(data, m_nCropStart, m_byArTemp, 0, Math.min(m_nCropSize, m_byArTemp.length));
                        byFrame = m_byArTemp;
                    }
                    nPutFrameToInputBuffer(byFrame, inputBuffer, m_bUpSideDown, m_bChangeUV, m_nCodecColorFormat, m_nYOffset, m_nUVOffset);
                    inputBuffer.position(0);
                    AddFrameToCashe(data);
                    bAddToCashe = false;
                        m_cVidQueIBSig[2] = inputBuffer.capacity();
                }

                if(m_lStartTime == 0)
                {
                    m_lStartTime = lTime;
                }

                if(m_lLastTime-lTime > 1000000)
                {
                    String strErr = String.format("frame time error, last frame=%d, new frame=%d", m_lLastTime/1000, lTime/1000);
                    Log.e("MpegWriterAndr", strErr);
                    if(m_cCameraView.m_bDebugLog)
                    {
                        DebugLog.WriteDebug(m_cCameraView.m_cApp, strErr);
                    }
                }
                m_lLastTime = lTime;
                m_nFrames++;
                m_cVidQueIBSig[0] = inputBufferIndex;
                m_cVidQueIBSig[3] = lTime;
                //queueInputBuffer (int index, int offset, int size, long presentationTimeUs, int flags)
                m_mQueIB.invoke(m_cVideoCodec, m_cVidQueIBSig);
            }
            else
            {
                m_nFrames++;
                m_nDropped++;
                Log.e("MpegWriter", String.format("Drop frame, dropped %d", m_nDropped));
            }
        }
        catch (Exception ex)
        {
        }
        if(bAddToCashe)
        {
            AddFrameToCashe(data);
        }
        WriteOneVideoBuffer();
    }

        private void AddCashedFrame(byte[] data)
        {
            try
            {
                m_mAddCbBuf.invoke(m_cCamera, data);
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Re-registers an array already in the pool; a new array is adopted only while the pool is
         * below m_nMaxCbSize, and otherwise it is not given back, so the camera never holds more
         * than that many buffers from this class.
         */
        private void AddFrameToCashe(byte[] data)
        {
            if(m_byArCashedFrame.indexOf(data) == -1)
            {
                if(m_byArCashedFrame.size() < m_nMaxCbSize)
                {
                    m_byArCashedFrame.add(data);
                    AddCashedFrame(data);
                }
            }
            else
            {
                AddCashedFrame(data);
            }
        }


        private native boolean nStart(Object filed, int nVideoBitRate, int nWidth, int nHeight, int nAudioSampleRate, int nAudioBitRate, boolean bIsHEVC);
        private native void nStop();
        private native void nWriteBufferedChunks();
        private native void nStopPrevFile(int nRes);
        /**
         * Both fill the codec input buffer in place, from a Java array or from a native address
         * and size.
         */
        private native void nPutFrameToInputBuffer(byte[] frame, Object cInpByteBuffer, boolean bUpSideDown, boolean bSwapUV, int nFmt, int nYOffset, int nUVOffset);
        private native void nPutFramePtrToInputBuffer(int framePtr, int nFrameSize, Object cInpByteBuffer, boolean bUpSideDown, boolean bSwapUV, int nFmt, int nYOffset, int nUVOffset);
        private native void nAddAudioBuffer(Object audioBuffer, int nSize, int flags, long nPresTime);
        private native void nAddVideoBuffer(Object videoBuffer, int nSize, int flags, long nPresTime);
        private native void nSetOverlayData(int[] nArPixels, int nWidth, int nHeight, int nBackColor);
        private native long nRescaleFrame(byte[] cIn, byte[] cOut, int nFmt, int nInWidth, int nInHeight, int nOutWidth, int nOutHeight);

    /**
     * Calls the native chunk writer about every 30 ms at minimum priority until stopped, then
     * clears m_cWriteThread.
     */
    private class WriteThread extends Thread
    {
        private boolean m_bStop = false;
        public void SetStop()
        {
            m_bStop = true;
        }

        public void run()
        {
            setPriority(MIN_PRIORITY);
            while(!m_bStop)
            {
                nWriteBufferedChunks();//write file in "native"
                try
                {
                    Thread.sleep(30);
                }
                catch (Exception e)
                {
                }
            }
            m_cWriteThread = null;
        }
    }

        /**
         * Pulls frames from the native camera as fast as they come at maximum priority, sleeping
         * 10 ms whenever none is ready.
         */
        private class ReadFrameThread extends Thread
        {
            private boolean m_bStop = false;

            public void SetStop()
            {
                m_bStop = true;
            }

            public void run()
            {
                setPriority(MAX_PRIORITY);
                while(!m_bStop)
                {
                    if(!m_cNativeCamera.ReadFrame())
                    {
                        try
                        {
                            sleep(10);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                m_cReadFrameThread = null;
            }
        }

    private class AudioRecorderThread extends Thread
    {
        private boolean m_bStop = false;
        private AudioRecord m_cAudioRecord = null;
        private byte[] m_byArBuffer = null;
        private int m_nBufferSize = 0;
        private byte[] m_byArBufferMute = null;

        /**
         * Synchronized so the stop flag written here is seen by the synchronized check in run.
         */
        public synchronized void SetStop()
        {
            m_bStop = true;
        }

        /**
         * Mono is tried first; stereo is used only when a mono recorder cannot be created.
         */
        private boolean Initialization()
        {
            if (InitAudioRecorder(false))
            {
                return true;
            }
            else
            {
                return InitAudioRecorder(true);
            }
        }

        private boolean InitAudioRecorder(boolean bStereo)
        {
            try
            {
                // Twice the platform minimum for 16-bit PCM: a minimum of 3,584 bytes gives 7,168.
                // The mute array is new and so all zeros.
                m_nBufferSize = 2 * AudioRecord.getMinBufferSize(m_nAudioSampleRate, (bStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO), AudioFormat.ENCODING_PCM_16BIT);
                m_byArBuffer = new byte[m_nBufferSize];
                    m_byArAudioEnc = new byte[m_nBufferSize];
                    m_byArBufferMute = new byte[m_nBufferSize];
                m_cAudioRecord = new AudioRecord(m_nAudioSource, m_nAudioSampleRate, (bStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO), AudioFormat.ENCODING_PCM_16BIT, m_nBufferSize);
                // Gain control is tied to the recorder by its session id; a failure leaves
                // recording running with the platform default.
                if(m_bAGCOff)
                {
                    try
                    {
                        Class<?> clsAGC = Class.forName("android.media.audiofx.AutomaticGainControl");
                        int nSessionId = Integer.valueOf(InvokeHelper.InvokeMethod(m_cAudioRecord, "getAudioSessionId").toString());
                        m_oAGC = InvokeHelper.InvokeStaticMethod(clsAGC, "create", nSessionId);
                        InvokeHelper.InvokeMethodFast(m_oAGC, "setEnabled", false);
                    }
                    catch (Exception e)
                    {
                    }
                }

                m_cAudioRecord.startRecording();
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Init audiorecorder error "+ex.getMessage());
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        private void Deinitialization()
        {
            try
            {
                m_cAudioRecord.stop();
                m_cAudioRecord.release();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        public void run()
        {
            // When the recorder cannot start, the loop is skipped but cleanup and clearing
            // m_cAudioThread still run.
            if(Initialization())
            {
                setPriority(Thread.MAX_PRIORITY);
                int nRead = 0;
                while(true)
                {
                    synchronized (this)
                    {
                        if(m_bStop)
                        {
                            break;
                        }
                    }

                    try
                    {
                        // Before Start finishes, audio is read and thrown away so the recorder
                        // does not fill up.
                        if (!m_bStarted)
                        {
                            nRead = m_cAudioRecord.read(m_byArBuffer, 0, m_byArBuffer.length);
                            continue;
                        }

                            Integer inputBufferIndex = (Integer)m_mDeqIB.invoke(m_cAudioCodec, m_cAudDeqIBSig);
                            if (inputBufferIndex >= 0)
                            {
                                ByteBuffer inputBuffer = m_cAudioInBufs[inputBufferIndex];
                                inputBuffer.clear();
                                // After clear the limit equals the capacity, and the local arrays
                                // grow to it so a full read fits in one put.
                                int nBufLeng = inputBuffer.limit();
                                if(nBufLeng > m_byArBuffer.length)
                                {
                                    m_byArBuffer = new byte[nBufLeng];
                                    m_byArBufferMute = new byte[nBufLeng];
                                }
                                nRead = m_cAudioRecord.read(m_byArBuffer, 0, nBufLeng);
                                // The zero-filled array keeps the same length and timing, so muted
                                // recording encodes silence instead of skipping time.
                                if(m_bMute)
                                {
                                    inputBuffer.put(m_byArBufferMute, 0, nRead);
                                }
                                else
                                {
                                    inputBuffer.put(m_byArBuffer, 0, nRead);
                                }
                                m_cAudQueIBSig[2] = nRead;
                            m_cAudQueIBSig[0] = inputBufferIndex;
                            // Latency is in milliseconds and is added before the conversion to
                            // microseconds: 200 ms shifts the stamp by 200,000.
                            m_cAudQueIBSig[3] = (System.currentTimeMillis()+m_lAudioLatency)*1000;
                                m_mQueIB.invoke(m_cAudioCodec, m_cAudQueIBSig);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    // One encoded audio buffer is drained on each pass, even when no input was
                    // queued.
                    WriteOneAudioBuffer();
                }
            }
            Deinitialization();
            m_cAudioThread = null;
        }
    }
}
