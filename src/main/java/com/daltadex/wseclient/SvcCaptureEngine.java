/*
 * Runs camera capture and video encoding as a single engine: camera preview frames arrive in
 * onPreviewFrame, are cropped and rotated into pooled buffers, and a dedicated looper thread feeds
 * them to SvcEncoder and passes the encoded output to a callback, to mJni or to a pumper thread.
 * The public calls startEncode, stopEncode, setRuntimeEncodeParam_async and stopCamera post a
 * message to that thread and then block on the thread object until a matching completion flag is
 * set. startCamera and requestKeyFrame_async post a message and return without waiting. Raw frames
 * move between a clean queue and a dirty queue guarded by mPreviewBufferLock, while output goes to
 * one reused buffer or a pool of nine, depending on mPumpSVCAysnc. The static load() must run
 * before init(), because size and frame-rate selection index the per-camera lists it fills, and
 * uninit() tears everything down through the codec thread before releasing objects.
 */
package com.daltadex.wseclient;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton engine that receives camera preview callbacks and implements FeedbackOutputBuffer and
 * AvcEncoderSink, whose onReturnBuffer and onUpdateOutputBufferSize methods let consumers hand
 * buffers back or enlarge them.
 */
public class SvcCaptureEngine implements Camera.PreviewCallback, FeedbackOutputBuffer, AvcEncoderSink {
	private static final String log_tag = "SvcCaptureEngine";
	
	/*Local variable*/
	//JNI wrapper
	private LeJNI mJni = null;
	private WseCameraCapture mCameraCapture = null;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * Index into the static per-camera lists and the camera id given to WseCameraCapture; init
	 * sets 1, or 0 when only one camera is reported.
	 */
	private int mDeviceIdx = 1;
	/**
	 * Preview buffers free to be filled by onPreviewFrame; init creates three, and the configure
	 * handler gives them arrays and sizes.
	 */
	private Queue<VideoBufferInfo> mPreviewBuffers_clean = null;
	/**
	 * Filled frames waiting for the encoder; tryEncodeSeveral takes the head and moves it back to
	 * the clean queue once the encoder accepts it.
	 */
	private Queue<VideoBufferInfo> mPreviewBuffers_dirty = null;
	/**
	 * Guards both preview queues, which are touched by the camera callback thread, the codec
	 * thread and onReturnBuffer.
	 */
	private final Lock mPreviewBufferLock = new ReentrantLock();
	/**
	 * Set on the codec thread after the camera starts and cleared when it stops; setPreviewSurface
	 * also flips it to remember that preview should resume when a surface arrives.
	 */
	private boolean mPreviewRunning = false;
	/**
	 * A fixed camera rate within this many fps of the target is accepted, e.g. a target of 30
	 * accepts any fixed rate from 27 to 33.
	 */
	private final int CAMERA_FIXED_FRAMERATE_OFFSET = 3;
	/**
	 * Reused for every frame to describe the camera's own buffer, so no descriptor is allocated
	 * per frame.
	 */
	private VideoBufferInfo mTempPreviewInfo = null;
	
	//dirty way to get camera params
	private static List<List<Integer>> mCameraParams_formats = null;
	/**
	 * Filled by load(), with one entry per camera in camera order; fps ranges hold values in
	 * thousandths of fps, which is why every use divides by 1000.
	 */
	private static List<List<WseCameraSize>> mCameraParams_sizes = null;
	private static List<List<int[]>> mCameraParams_framerateRanges = null;
	
	//encoder
	private CodecThread m_codec_thread = null;
	/**
	 * Created inside CodecThread.run(); it stays null until the codec thread is running and is
	 * reset to null in uninit.
	 */
	private Handler m_CodecMsgHandler = null;
	/**
	 * Message codes handled by CodecThread; the configure, start, stop-encode and stop-camera
	 * callers wait for a reply flag, while the others do not.
	 */
	private final int EVENT_GET_ENCODE_OUTPUT = 1;
	private final int EVENT_CONFIGURE_ENCODE = 2;
	private final int EVENT_START_ENCODE = 3;
	private final int EVENT_STOP_ENCODE = 4;
	private final int EVENT_REQUEST_KEY_FRAME = 5;
	private final int EVENT_HEALTH_CHECK = 6;	
	private final int EVENT_START_CAMERA = 7;
	private final int EVENT_STOP_CAMERA = 8;
	
	/**
	 * Key-frame period passed to Configure together with the layer params.
	 */
	private int mPeriodIDR = 0;
	/**
	 * Stored layer set; the last entry is treated as the largest layer and drives the capture
	 * size, the fps choice and the orientation check in tryEncodeSeveral.
	 */
	private SvcEncodeSpacialParam[] mSvcEncodeParams = null;
	
	/**
	 * Written only by the START and STOP handlers on the codec thread; public calls and the camera
	 * thread read it.
	 */
	private boolean mEncodeRunning = false;
	/**
	 * Cleared when a new param set is accepted and set after the configure handler has sized the
	 * buffers; onPreviewFrame copies frames only while both this flag and mEncodeRunning are true.
	 */
	private boolean mEncodeAsyncConfigureComplete = false;
	
	private SvcEncoder mSvcEncoder = null;
	/**
	 * Handshake flags: the codec thread sets one to true and calls notifyAll on m_codec_thread,
	 * and the waiting caller loops until it is true, then resets it to false for its next round.
	 */
	private boolean mCodecThreadIsRunning = false;
	private boolean mAsyncEncStartComplete = false;
	private boolean mAsyncEncStopComplete = false;
	private boolean mAsyncEncConfigComplete = false;
	private boolean mAsyncCamStartComplete = false;
	private boolean mAsyncCamStopComplete = false;
	/**
	 * Set by stopEncode and cleared by startEncode; while it is true the codec thread drops
	 * key-frame, output-polling and health-check messages, which ends their self-rescheduling.
	 */
	private boolean mEncodeOperationHangup = false;

	/**
	 * 256 KiB per output buffer at start; onUpdateOutputBufferSize can replace a buffer's array
	 * with a larger one.
	 */
	public static final int DEFAULT_AVC_BUF_SIZE = 256 * 1024;
	private SvcEncodeOutputParam mOutputBuffer = null;
	/**
	 * Static monitor for the output pool; it is held for every poll and add, and while an array is
	 * replaced.
	 */
	private static final Object mOutputBuffersLock = new Object();
	private Queue<SvcEncodeOutputParam> mOutputBuffers = null;
	/**
	 * Number of pooled output buffers created in async mode.
	 */
	private final int OUTPUT_BUFFERS_CAPACITY = 9;
	
	/**
	 * Delay in milliseconds between EVENT_HEALTH_CHECK messages.
	 */
	private final int HEALTH_CHECK_PERIOD = 5000; //5s
	/**
	 * When true, newly set layers get width and height swapped and the width trimmed to a multiple
	 * of 16; tryEncodeSeveral sets it from the shape of the incoming frame.
	 */
	private boolean mEncodePortrait = false;
	
	/**
	 * When set, synchronous output goes to this callback instead of mJni; the pumper reads it only
	 * when init creates the pumper.
	 */
	private static SvcCaptureCallback m_svcCallback = null;
	private boolean mPumpSVCAysnc = false;
	private SvcPumper mSvcPumper = null;
	/**
	 * Static switch; when true, every valid preview frame is also passed uncropped to
	 * mJni.onRawFrameCaptured, whether or not encoding runs.
	 */
	private static boolean mPumpRawData = false;

	//raw data dump
	private FileOutputStream mFOS = null;

	/**
	 * The singleton, also passed to SvcEncoder.Init when the configure handler re-initialises the
	 * encoder.
	 */
	private static SvcCaptureEngine mThis = null;
	
	private SvcCaptureEngine() {
		
	}

	/**
	 * Lazily creates the singleton; synchronizing on the class gives concurrent first callers the
	 * same object.
	 */
	public synchronized static SvcCaptureEngine instance() {
		if (mThis == null) {
			mThis = new SvcCaptureEngine();
			WseLog.i(log_tag, "SvcCaptureEngine create");
		}

		return mThis;
	}
	
	public static void enablePumpRawData(boolean bRaw) {
		mPumpRawData = bRaw;
	}

	/**
	 * Builds the encoder, the output buffers, the native video process, the camera capture and the
	 * preview pool, then starts the codec thread and waits for its handler. It returns -1 only
	 * when camera capture fails to init, and the encoder and video process created before that
	 * point are left in place.
	 */
	public synchronized int init() {
		WseLog.i(log_tag, "init ++");
		
		mJni = new LeJNI();
		
		mSvcEncoder = new SvcEncoder(mJni);
		// Registers this engine as the encoder's sink.
		mSvcEncoder.Init(this);

		// Async mode circulates nine pool buffers between the encoder, the pumper and
		// onReturnBuffer; sync mode reuses one buffer for every output.
		if (mPumpSVCAysnc) {
			mOutputBuffers = new LinkedList<SvcEncodeOutputParam>();
			for (int i = 0; i < OUTPUT_BUFFERS_CAPACITY; i++) {
				SvcEncodeOutputParam out = new SvcEncodeOutputParam();

				out.data = new byte[DEFAULT_AVC_BUF_SIZE];
				out.length = out.data.length;
				// fromPool marks the buffers that onReturnBuffer may put back into the pool.
				out.fromPool = true;

				mOutputBuffers.add(out);
			}
		} else {
			mOutputBuffer = new SvcEncodeOutputParam();
			mOutputBuffer.data = new byte[DEFAULT_AVC_BUF_SIZE];
			mOutputBuffer.length = mOutputBuffer.data.length;
			mOutputBuffer.fromPool = true;
		}
		WseLog.i(log_tag, "init, svc encoder done!");

		// The native video process handle is created and registered statically; uninit destroys it
		// and sets the handle back to 0.
		LeJNI.setVP(LeJNI.createVideoProcess());
		mTempPreviewInfo = new VideoBufferInfo();

		mDeviceIdx = 1;//CAMERA_FACING_FRONT
		WseCameraInfoCollectorProxy collector = new WseCameraInfoCollectorProxy();
		// Prefers camera 1 and falls back to camera 0 on a device that reports a single camera.
		if (collector.getNumOfCameras() == 1) {
			mDeviceIdx = 0;
		}
		
		//Prepare the capture device
		collector = null;//save some memory
		mCameraCapture = new WseCameraCapture(mDeviceIdx);
		WseLog.d(log_tag, "init, mCameraCapture.init");
		if (false == mCameraCapture.init()) {
			WseLog.e(log_tag, "init, mCameraCapture.init fail");
			return -1;
		}
		
		// The three buffers start with a null array and zero size; preProcessPreviewFrame rejects
		// them until the configure handler allocates and sizes them.
		mPreviewBuffers_clean = new LinkedList<VideoBufferInfo>();
		mPreviewBuffers_dirty = new LinkedList<VideoBufferInfo>();
		for (int i = 0; i < 3; i++) {
			VideoBufferInfo info = new VideoBufferInfo();
			info.buffer = null;
			info.size = 0;
			info.timestamp = 0;
			info.type = 0;
			info.width = 0;
			info.height = 0;
			mPreviewBuffers_clean.add(info);
		}
		// Reads the static lists filled by load(), so load() must run before init.
		setDefaultPreviewFormat();
		WseLog.i(log_tag, "init, wse video capture done!");
		
		// Cleared before the thread starts, so the wait below cannot pass on a true value left by
		// an earlier init.
		mCodecThreadIsRunning = false;
		m_codec_thread = new CodecThread();
		m_codec_thread.setName("MediaCodec-Encoder");
		WseLog.i(log_tag, "init, create codec thread");
		m_codec_thread.start();
		// Waits on the thread object until run() has created m_CodecMsgHandler; without this, the
		// next public call could see a null handler and fail with -1.
		synchronized (m_codec_thread) {
			while (!mCodecThreadIsRunning) {
				try {
					m_codec_thread.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		WseLog.i(log_tag, "init, codec thread is ready");
		
		// The pumper delivers to m_svcCallback if one was registered before init, otherwise to
		// mJni.
		if (mPumpSVCAysnc) {
			if (m_svcCallback == null) {
				mSvcPumper = new SvcPumper(mJni, this);
			} else {
				mSvcPumper = new SvcPumper(m_svcCallback, this);
			}
			mSvcPumper.setName("SVC-pumper");
			mSvcPumper.start();
		}
		WseLog.i(log_tag, "init, threads done!");
		
		//init the health status
		EncoderHospital.instance();
		// Zeroes each health counter that onPreviewFrame, tryEncodeSeveral and the configure
		// handler update later.
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_PREVIEW_RESOLUTION);
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_PREVIEW_FRAMERATE);
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT);
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE);
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST);
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE);
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE);
		StatusController.instance().resetHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION);
		
		WseLog.i(log_tag, "init --");
		return 0;
	}

	/**
	 * Order matters: the camera and the encoder are stopped through the codec thread while its
	 * handler still exists, then its looper is quit, and only then are the capture, buffers,
	 * native process and encoder released.
	 */
	public synchronized int uninit() {
		WseLog.i(log_tag, "uninit ++");

		WseLog.i(log_tag, "uninit, stop working component");
		stopCamera();
		WseLog.i(log_tag, "uninit, camera stopped");
		stopEncode();
		WseLog.i(log_tag, "uninit, encoder stopped");
		if (m_CodecMsgHandler != null) {
			// Before API 18 only quit() exists, which discards pending messages, and the short
			// sleep gives the loop time to exit; from API 18, quitSafely lets messages that are
			// already due run first.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				m_CodecMsgHandler.getLooper().quit();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				m_CodecMsgHandler.getLooper().quitSafely();
			}
			m_CodecMsgHandler = null;
		}
		// With the thread reference gone, later wait blocks in public calls are skipped.
		m_codec_thread = null;//gc
		mCodecThreadIsRunning = false;
		WseLog.i(log_tag, "uninit, encoder self thread stopped");
		
		WseLog.d(log_tag, "uninit, release camera");
		//Capture
		if (mCameraCapture != null) {
			mCameraCapture.uninit();
		}
		mCameraCapture = null;
		mSurfaceHolder = null;
		// Each buffer's array is released before the queue is emptied and dropped.
		if (mPreviewBuffers_clean != null) {
			Iterator<VideoBufferInfo> ite = mPreviewBuffers_clean.iterator();
			while (ite.hasNext()) {
				VideoBufferInfo info = ite.next();
				info.buffer = null;
				ite.remove();
			}
			mPreviewBuffers_clean.clear();
			mPreviewBuffers_clean = null;
		}
		if (mPreviewBuffers_dirty != null) {
			Iterator<VideoBufferInfo> ite = mPreviewBuffers_dirty.iterator();
			while (ite.hasNext()) {
				VideoBufferInfo info = ite.next();
				info.buffer = null;
				ite.remove();
			}
			mPreviewBuffers_dirty.clear();
			mPreviewBuffers_dirty = null;
		}
		if (mTempPreviewInfo != null) {
			mTempPreviewInfo.buffer = null;
		}
		mTempPreviewInfo = null;
		WseLog.d(log_tag, "uninit, capture done!");
		
		WseLog.d(log_tag, "uninit, release video process");
		// Destroys the native video process and resets its static handle to 0, matching the setup
		// in init.
		LeJNI.destroyVideoProcess();
		LeJNI.setVP(0);
		WseLog.d(log_tag, "uninit, video process done");
		
		WseLog.d(log_tag, "uninit, release encoder!");
		if (mSvcEncoder != null) {
			mSvcEncoder.Uninit();
		}
		mSvcEncoder = null;
		mSvcEncodeParams = null;//gc
		WseLog.d(log_tag, "uninit, svc encoder done!");
		
		// Only async mode owns a pumper and a pool; sync mode just drops its single buffer.
		if(mPumpSVCAysnc) {
			if (mSvcPumper != null) {
				mSvcPumper.abort();
				mSvcPumper = null;
			}
			if (mOutputBuffers != null) {
				Iterator<SvcEncodeOutputParam> ite = mOutputBuffers.iterator();
				while (ite.hasNext()) {
					SvcEncodeOutputParam info = ite.next();
					info.data = null;
					ite.remove();
				}
				mOutputBuffers.clear();
				mOutputBuffers = null;
			}
		} else {
			mOutputBuffer = null;
		}
		mJni = null;//GC, clear the ref
		StatusController.instance().stopHealthStatus(true);
		StatusController.instance().stopLastMoment(true);
		EncoderHospital.instance().abort();
		
		WseLog.d(log_tag, "uninit, threads done!");
		WseLog.i(log_tag, "uninit --");
		return 0;
	}

	/**
	 * Picks a capture size of at least enc_width x enc_height from the current camera's list into
	 * cap_width[0] and cap_height[0], both zeroed first. An ascending list is scanned forward and
	 * a descending one backward, so the first fit found is the smallest; with keep_asp, a size
	 * must also have a width/height ratio within 0.1 of the target. Returns -1 when there is no
	 * list, fewer than two sizes, or no fit.
	 */
	private int selectDesiredCaptureSize_keepAspectRatio(int enc_width, int enc_height, int[] cap_width, int[] cap_height,
			boolean keep_asp) {
		WseLog.d(log_tag, "selectDesiredCaptureSize_keepAspectRatio ++, enc_width="+enc_width + ",enc_height="+enc_height);
		cap_width[0] = 0;
		cap_height[0] = 0;
		
		// Example: 640x360 gives about 1.78; with keep_asp, 1280x720 (1.78) passes while 640x480
		// (1.33) does not.
		float asp = (float) enc_width / (float) enc_height;
		// The static lists hold one entry per camera found by load(), which may be fewer than
		// mDeviceIdx+1.
		if (mDeviceIdx >= mCameraParams_sizes.size()) {//API issue, if your static instance is initiated while using other device
			return -1;
		}
		List<WseCameraSize> good_list = mCameraParams_sizes.get(mDeviceIdx);
		if (good_list == null) {
			return -1;
		}
		int list_size = good_list.size();
		if (list_size <= 1) {
			return -1;
		}
		// Ascending order is judged from the area of the first pair and the last pair only.
		if (good_list.get(0).height * good_list.get(0).width < good_list.get(1).height * good_list.get(1).width
				&& good_list.get(list_size - 2).height * good_list.get(list_size - 2).width < good_list.get(list_size - 1).height
						* good_list.get(list_size - 1).width) {
			for (int i = 0; i < list_size; i++) {
				// Example: target 640x360 over [320x240, 640x480, 1280x720]; 320x240 is too small
				// and 640x480 is taken when keep_asp is false.
				if (good_list.get(i).width >= enc_width && good_list.get(i).height >= enc_height) {
					if (!keep_asp) {
						cap_width[0] = good_list.get(i).width;
						cap_height[0] = good_list.get(i).height;
						break;
					} else {
						float instant_asp = (float) good_list.get(i).width / (float) good_list.get(i).height;
						if (Math.abs(asp - instant_asp) < 0.1) {
							cap_width[0] = good_list.get(i).width;
							cap_height[0] = good_list.get(i).height;
							break;
						}
					}
				}

			}

		} else if (good_list.get(0).height * good_list.get(0).width > good_list.get(1).height * good_list.get(1).width
				&& good_list.get(list_size - 2).height * good_list.get(list_size - 2).width > good_list.get(list_size - 1).height
						* good_list.get(list_size - 1).width) {
			// Descending list: scanning from the end still meets the smaller sizes first.
			for (int i = list_size - 1; i >= 0; i--) {
				if (good_list.get(i).width >= enc_width && good_list.get(i).height >= enc_height) {
					if (!keep_asp) {
						cap_width[0] = good_list.get(i).width;
						cap_height[0] = good_list.get(i).height;
						break;
					} else {
						float instant_asp = (float) good_list.get(i).width / (float) good_list.get(i).height;
						if (Math.abs(asp - instant_asp) < 0.1) {
							cap_width[0] = good_list.get(i).width;
							cap_height[0] = good_list.get(i).height;
							break;
						}
					}
				}
			}
		}

		// A non-zero width or height means one of the ordered scans already chose a size.
		if (cap_width[0] != 0 || cap_height[0] != 0) {
			//do nothing, we already got it.
		} else {
			int top_dwarf_width = 0;
			int top_dwarf_height = 0;
			// This pass handles unordered lists: it keeps the smallest fitting size, plus the largest
			// non-fitting one as a fallback.
			for (int i = list_size - 1; i >= 0; i--) {
				// A fitting size replaces the current pick only if it is no larger in both
				// dimensions: 1280x720 replaces 1920x1080, but between 1280x720 and 1024x768
				// whichever was met first stays. This pass does not check the aspect ratio even
				// when keep_asp is set.
				if (good_list.get(i).width >= enc_width && good_list.get(i).height >= enc_height) {//for encode width, small than capture width
					if ((cap_width[0] == 0 && cap_height[0] == 0)
							|| (cap_width[0] >= good_list.get(i).width && cap_height[0] >= good_list.get(i).height)) {
						cap_width[0] = good_list.get(i).width;
						cap_height[0] = good_list.get(i).height;
					}
				} else {
					// A size that does not fit becomes the fallback only if it is at least as
					// large as the current fallback in both dimensions.
					if ((top_dwarf_width == 0 && top_dwarf_height == 0)
							|| (top_dwarf_width <= good_list.get(i).width && top_dwarf_height <= good_list.get(i).height)) {
						top_dwarf_width = good_list.get(i).width;
						top_dwarf_height = good_list.get(i).height;
					}	
				}
			}
			

			// Nothing fits: the largest non-fitting size is still written out, but -1 tells the
			// caller the target is not met.
			if (cap_width[0] == 0 && cap_height[0] == 0) {
				WseLog.e(log_tag, "selectDesiredCaptureSize_keepAspectRatio, cannot find proper capture size. But the TOP dwarf is here:"+
									top_dwarf_width+"x"+top_dwarf_height);
				cap_width[0] = top_dwarf_width;
				cap_height[0] = top_dwarf_height;
				return -1;
			}
		}

		WseLog.d(log_tag, "selectDesiredCaptureSize_keepAspectRatio --, cap_width="+cap_width[0]+",cap_height="+cap_height[0]);
		return 0;
	}

	/**
	 * Writes a preview fps range in whole fps into selected_fps[0] and selected_fps[1], after
	 * dividing each list value by 1000 with integer division. Returns 0 for a locked, close fixed
	 * or above-target range, and -1 when there is no list for the camera or only the fallback
	 * range was found.
	 */
	private int selectDesiredCaptureFramerateRange_fixedPrefer(int target_fps, int[] selected_fps) {
		// 1. search fixed/locked fps that is as must close to target fps as possible
		// 2. search range that is as average fps as possible in terms of target fps
		// 3. return the top dwarf

		selected_fps[0] = 0;
		selected_fps[1] = 0;
		if (mDeviceIdx >= mCameraParams_framerateRanges.size()) {//API issue, if your static instance is initiated while using other device
			return -1;
		}
		List<int[]> good_list = mCameraParams_framerateRanges.get(mDeviceIdx);
		if (good_list == null) {
			return -1;
		}


		// On whitelisted model and SDK pairs, any range containing the target lets the camera be
		// locked at exactly the target, e.g. range 15000..30000 with target 24 gives 24~24.
		if (WseAndroidCameraWhiteList.isFixPreviewFPSSupported(android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT)) {
			for (int i = 0; i < good_list.size(); i++) {
				if (target_fps >= (good_list.get(i)[0] / 1000)
						&& target_fps <= (good_list.get(i)[1] / 1000)) {
					WseLog.d(log_tag, "selectDesiredCaptureFramerateRange_fixedPrefer, congrats! you are able to lock the fixed preview fps @"+target_fps);
					selected_fps[1] = target_fps;
					selected_fps[0] = target_fps;
					return 0;
				}
			}
		}
		List<int[]> fixed_list = new ArrayList<int[]>();
		List<int[]> range_list = new ArrayList<int[]>();
		for (int i = 0; i < good_list.size(); i++) {
			if (good_list.get(i)[0] == good_list.get(i)[1]) {
				fixed_list.add(good_list.get(i));
			} else {
				range_list.add(good_list.get(i));
			}
		}
		// Starting distance 120, so a fixed rate up to 119 fps away can be chosen. On equal
		// distance the rate above the target wins: with target 25 and fixed rates 20 and 30, the
		// result is 30 in either list order.
		int distance = 120;
		for (int i = 0; i < fixed_list.size(); i++) {
			int mydistance = Math.abs(fixed_list.get(i)[0] / 1000 - target_fps);
			if (mydistance < distance || (mydistance == distance && (fixed_list.get(i)[0] / 1000) > target_fps)) {
				distance = mydistance;
				selected_fps[0] = fixed_list.get(i)[0] / 1000;
				selected_fps[1] = fixed_list.get(i)[1] / 1000;
			}
		}

		// The best fixed rate is kept only within CAMERA_FIXED_FRAMERATE_OFFSET; e.g. target 30
		// with only a fixed 24 (distance 6) is rejected and cleared.
		if (selected_fps[0] != 0 && Math.abs(selected_fps[0] - target_fps) <= CAMERA_FIXED_FRAMERATE_OFFSET) {
			WseLog.d(log_tag, "selectDesiredCaptureFramerateRange_fixedPrefer get comfortable frame rate range: "+
					selected_fps[0]+"~"+selected_fps[1]);
			return 0;
		} else {
			selected_fps[0] = 0;
			selected_fps[1] = 0;
		}

		// Takes the range whose integer mean is above the target and closest to it; e.g. target 30
		// with 15000..30000 (mean 22) and 24000..60000 (mean 42) picks 24~60. A mean equal to the
		// target does not qualify.
		distance = 120;
		for (int i = 0; i < good_list.size(); i++) {
			int average_fps = ((good_list.get(i)[0] / 1000) + (good_list.get(i)[1] / 1000)) / 2;
			if (average_fps > target_fps && average_fps - target_fps < distance) {
				distance = average_fps - target_fps;
				selected_fps[0] = good_list.get(i)[0] / 1000;
				selected_fps[1] = good_list.get(i)[1] / 1000;
			}
		}
		// consider the top range
		if (selected_fps[0] != 0 || selected_fps[1] != 0) {
			//do nothing, we already got it.
		} else {
			// Fallback takes the range with the highest maximum; because of >=, a tie goes to the
			// later entry. The range is written out even though -1 is returned.
			int[] top_dwarf_range = new int[2];
			for (int i = 0; i < good_list.size(); i++) {
				if (good_list.get(i)[1] / 1000 >= top_dwarf_range[1]) {
					top_dwarf_range[0] = good_list.get(i)[0] / 1000;
					top_dwarf_range[1] = good_list.get(i)[1] / 1000;
				}
			}
			selected_fps[0] = top_dwarf_range[0];
			selected_fps[1] = top_dwarf_range[1];
			
			WseLog.e(log_tag, "selectDesiredCaptureFramerateRange_fixedPrefer, cannot get proper fps range, but I get TOP dwarf:"+
								selected_fps[0]+"~"+selected_fps[1]);
			return -1;
		}
		
		WseLog.d(log_tag, "selectDesiredCaptureFramerateRange_fixedPrefer get compromised frame rate range: "+
				selected_fps[0]+"~"+selected_fps[1]);
		return 0;
	}

	/**
	 * Compares the layer sets slot by slot with isMeSame, and a null slot matches only a null
	 * slot. A null old set always counts as different, so a first configuration is never skipped,
	 * while a null new set counts as the same.
	 */
	private boolean isSvcEncodeParamSame(SvcEncodeSpacialParam[] leNew, SvcEncodeSpacialParam[] leOld) {
		if (leOld == null) {//a lower priority condition
			return false;
		}

		if (leNew == null) {
			return true;
		}

		if (leNew.length != leOld.length) {
			return false;
		}

		for (int i = 0; i < leOld.length; i++) {
			if (leOld[i] == null && leNew[i] != null) {
				return false;
			}

			if (leOld[i] != null && leNew[i] == null) {
				return false;
			}

			if (leOld[i] != null && leNew[i] != null) {
				if (!leOld[i].isMeSame(leNew[i])) {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * True when the last (largest) layer is under 320 wide and under 180 high; 320x180 itself is
	 * not omitted. The array must be non-empty.
	 */
	private boolean isDebugOmit(SvcEncodeSpacialParam[] leNew) {
		int max_width = leNew[leNew.length - 1].mWidth;
		int max_height = leNew[leNew.length - 1].mHeight;
		if (max_width < 320 && max_height < 180) {
			return true;
		} else {
			return false;
		}
	}

	//only swap encode w&h, because we haven't adjust capture resolution
	private void swapEncodeWidthHeight() {
		// Swaps every stored layer in place, so two calls restore the original sizes;
		// mSvcEncodeParams must be non-null.
		for (int i = 0; i < mSvcEncodeParams.length; i++) {
			int tmp = mSvcEncodeParams[i].mWidth;
			mSvcEncodeParams[i].mWidth = mSvcEncodeParams[i].mHeight;
			mSvcEncodeParams[i].mHeight = tmp;
		}
	}

	private void trimEncodeWidth() {
		// Rounds each width down to a multiple of 16 by clearing its low four bits, e.g. 360
		// becomes 352; heights are unchanged.
		for (int i = 0; i < mSvcEncodeParams.length; i++) {
			int tmp = (mSvcEncodeParams[i].mWidth >> 4) << 4;
			mSvcEncodeParams[i].mWidth = tmp;
		}
	}
	
	private void swapWidthHeight(VideoBufferInfo info) {
		// Used after a 90 or 270 degree rotation and to force buffers back to landscape.
		int tmp = info.width;
		info.width = info.height;
		info.height = tmp;
	}
	
	/*Encode stuff*/
	public synchronized int setRuntimeEncodeParam_async(SvcEncodeSpacialParam[] enc_params, int period_idr) {
		// Stores a new layer set, checks that a capture size fits its largest (last) layer, then
		// posts EVENT_CONFIGURE_ENCODE with arg1=1 and blocks until the codec thread replies.
		// Passing null re-sends the stored params, and a set equal to the stored one returns 0
		// before anything changes.
		WseLog.i(log_tag, "setRuntimeEncodeParam_async ++");

		if (mSvcEncoder == null || mCameraCapture == null) {
			WseLog.i(log_tag, "setRuntimeEncodeParam_async --, mSvcEncoder=" + mSvcEncoder + ", mCameraCapture=" + mCameraCapture);
			return -1;
		}

		if (enc_params != null) {
			for (int i = 0; i < enc_params.length; i++) {
				WseLog.i(log_tag, "setRuntimeEncodeParam_async[print detail], w=" + enc_params[i].mWidth + ",h=" + enc_params[i].mHeight
						+ ",fps=" + enc_params[i].mFrameRate + ",bps=" + enc_params[i].mBitrate);
			}
			if (isSvcEncodeParamSame(enc_params, mSvcEncodeParams)) {
				WseLog.i(log_tag, "setRuntimeEncodeParam_async, pass the same param :-)");
				return 0;
			}
			//capture related
			int max_width = enc_params[enc_params.length - 1].mWidth;
			int max_height = enc_params[enc_params.length - 1].mHeight;
			int[] desired_capture_width = new int[1];
			int[] desired_capture_height = new int[1];
			// Fails only if no capture size fits the largest layer; the chosen size is not passed
			// on to the camera here.
			if (selectDesiredCaptureSize_keepAspectRatio(max_width, max_height, desired_capture_width, desired_capture_height, false) != 0) {
				WseLog.e(log_tag, "setRuntimeEncodeParam_async, selectDesiredCaptureSize_keepAspectRatio fail");
				return -1;
			}
			// Cleared before the stored params are replaced, so onPreviewFrame stops filling
			// buffers until the configure handler has resized them.
			mEncodeAsyncConfigureComplete = false;
			int max_fps = enc_params[enc_params.length - 1].mFrameRate;
			int[] desired_framerate_range = new int[2];
			// An unmet fps choice is only logged and does not stop configuration.
			if (selectDesiredCaptureFramerateRange_fixedPrefer(max_fps, desired_framerate_range) != 0) {
				WseLog.w(log_tag, "setRuntimeEncodeParam_async, selectDesiredCaptureFramerateRange_fixedPrefer is unsatisified");
			}

			if (mSvcEncodeParams != null) {
				int leLen = mSvcEncodeParams.length;
				for (int i = 0; i < leLen; i++) {
					mSvcEncodeParams[i] = null;
				}
				mSvcEncodeParams = null;
			}

			// Each layer is stored via clone() into a fresh array.
			mSvcEncodeParams = new SvcEncodeSpacialParam[enc_params.length];
			for (int i = 0; i < mSvcEncodeParams.length; i++) {
				mSvcEncodeParams[i] = enc_params[i].clone();
			}
			// Portrait example: a stored 640x360 layer becomes 360x640 after the swap and 352x640
			// after the 16-pixel trim.
			if (mEncodePortrait) {
				WseLog.d(log_tag, "setRuntimeEncodeParam_async, do something for portrait mode");
				swapEncodeWidthHeight();
				trimEncodeWidth();
			}
			mPeriodIDR = period_idr;
		} else {
			if (mSvcEncodeParams == null) {
				WseLog.e(log_tag, "setRuntimeEncodeParam_async, null param");
				return -1;
			}

			WseLog.i(log_tag, "setRuntimeEncodeParam_async, use the preview param to re-configure");
		}

		//send it to the thread
		if (m_CodecMsgHandler != null) {
			WseLog.d(log_tag, "setRuntimeEncodeParam_async, send msg(EVENT_CONFIGURE_ENCODE), mAsyncEncConfigComplete:"+mAsyncEncConfigComplete);
			// A pending configure is removed first so only the newest request runs; arg1=1 asks
			// the handler to signal completion.
			m_CodecMsgHandler.removeMessages(EVENT_CONFIGURE_ENCODE);
			Message msg = m_CodecMsgHandler.obtainMessage();
			msg.what = EVENT_CONFIGURE_ENCODE;
			msg.arg1 = 1;
			m_CodecMsgHandler.sendMessage(msg);

			//make it synchronized, keep it as short as possible!!!
			if (m_codec_thread != null) {
				// Waits on the thread object while still holding the engine's lock; the handler
				// sets the flag both after success and after a Configure error.
				synchronized (m_codec_thread) {
					while (!mAsyncEncConfigComplete) {
						try {
							m_codec_thread.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Reset so the next call waits for its own reply.
					mAsyncEncConfigComplete = false;
				}
				WseLog.d(log_tag, "setRuntimeEncodeParam_async, msg(EVENT_CONFIGURE_ENCODE) replied");
			}
		} else {
			WseLog.e(log_tag, "setRuntimeEncodeParam_async -- codec thread is NOT ready");
			return -1;
		}

		WseLog.i(log_tag, "setRuntimeEncodeParam_async, --");
		return 0;
	}
	
	/**
	 * Not synchronized and does not wait; a pending request is replaced, so at most one is queued,
	 * and the handler drops it while mEncodeOperationHangup is set.
	 */
	public int requestKeyFrame_async() {
		if (mSvcEncoder == null) {
			return -1;
		}
		
		if (m_CodecMsgHandler != null) {
			WseLog.i(log_tag, "requestKeyFrame_async, send msg(EVENT_REQUEST_KEY_FRAME)");
			m_CodecMsgHandler.removeMessages(EVENT_REQUEST_KEY_FRAME);
			m_CodecMsgHandler.sendEmptyMessage(EVENT_REQUEST_KEY_FRAME);//return immediately, no need to wait
		} else {
			WseLog.e(log_tag, "requestKeyFrame_async -- codec thread is NOT ready");
			return -1;
		}
		return 0;
	}
	
	/**
	 * Requires params to be set first. Posts EVENT_START_ENCODE, waits for the encoder to start,
	 * then starts the output-polling loop and the periodic health check; returns 0 without doing
	 * anything if mEncodeRunning is already set.
	 */
	public synchronized int startEncode() {
		WseLog.i(log_tag, "startEncode ++");
		if (mEncodeRunning) {
			WseLog.d(log_tag, "startEncode -- already running");
			return 0;
		}

		if (mSvcEncodeParams == null) {
			WseLog.e(log_tag, "startEncode -- do you forget to configure the encoder?");
			return -1;
		}
		
		// Cleared before posting so that the polling and health messages sent below are not
		// dropped by the handler.
		mEncodeOperationHangup = false;//highest priority
		if (m_CodecMsgHandler != null) {
			WseLog.d(log_tag, "startEncode, send msg(EVENT_START_ENCODE)");
			m_CodecMsgHandler.removeMessages(EVENT_START_ENCODE);
			m_CodecMsgHandler.sendEmptyMessage(EVENT_START_ENCODE);
			
			//make it synchronized, keep it as short as possible!!!
			if (m_codec_thread != null) {
				synchronized (m_codec_thread) {
					while (!mAsyncEncStartComplete) {
						try {
							m_codec_thread.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mAsyncEncStartComplete = false;
				}
				WseLog.d(log_tag, "startEncode, msg(EVENT_START_ENCODE) replied");
			}

			if (m_CodecMsgHandler != null) {
				WseLog.d(log_tag, "startEncode, send msg(EVENT_GET_ENCODE_OUTPUT)");
				m_CodecMsgHandler.removeMessages(EVENT_GET_ENCODE_OUTPUT);
				// EVENT_GET_ENCODE_OUTPUT reschedules itself 10 ms after each run until
				// mEncodeOperationHangup is set.
				m_CodecMsgHandler.sendEmptyMessage(EVENT_GET_ENCODE_OUTPUT);//return immediately, no need to wait
				//request for health checking
				m_CodecMsgHandler.removeMessages(EVENT_HEALTH_CHECK);
				m_CodecMsgHandler.sendEmptyMessageDelayed(EVENT_HEALTH_CHECK, HEALTH_CHECK_PERIOD);
			}
		} else {
			WseLog.e(log_tag, "startEncode -- codec thread is NOT ready");
			return -1;
		}

		WseLog.i(log_tag, "startEncode --");
		return 0;
	}
	
	/**
	 * Sets the hang-up flag first so the self-rescheduling messages stop, clears queued encoder
	 * messages, then posts EVENT_STOP_ENCODE and waits for the reply. EVENT_HEALTH_CHECK is not
	 * cleared here, but it returns without rescheduling once hang-up is set.
	 */
	public synchronized int stopEncode() {
		WseLog.i(log_tag, "stopEncode ++");
		if (!mEncodeRunning) {
			WseLog.d(log_tag, "stopEncode -- already stopped");
			return 0;
		}
		
		mEncodeOperationHangup = true;
		clearAllMsgs();
		if (m_CodecMsgHandler != null) {
			WseLog.d(log_tag, "stopEncode, send msg(EVENT_STOP_ENCODE)");
			//reset locking->unlocking->locking state machine
			m_CodecMsgHandler.removeMessages(EVENT_STOP_ENCODE);
			m_CodecMsgHandler.sendEmptyMessage(EVENT_STOP_ENCODE);

			if (m_codec_thread != null) {
				//make it synchronized, keep it as short as possible!!!
				synchronized (m_codec_thread) {
					while (!mAsyncEncStopComplete) {
						try {
							m_codec_thread.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mAsyncEncStopComplete = false;
				}
				WseLog.d(log_tag, "stopEncode, msg(EVENT_STOP_ENCODE) replied");
			}
		} else {
			WseLog.e(log_tag, "stopEncode -- codec thread is NOT ready");
			return -1;
		}

		WseLog.i(log_tag, "stopEncode --");
		return 0;
	}
	
	public int getCodecType() {
		return 0;
	}
	
	/**
	 * A different index rebinds the capture object and recomputes the default preview format from
	 * the new camera's lists; the same index does nothing and returns 0. Preview is not stopped or
	 * restarted here.
	 */
	public synchronized int setCameraDevice(int device_idx) {
		if (mCameraCapture == null) {
			return -1;
		}

		WseLog.i(log_tag, "setCameraDevice " + device_idx);

		if (mDeviceIdx != device_idx) {
			mDeviceIdx = device_idx;

			mCameraCapture.changeDevice(device_idx);

			setDefaultPreviewFormat();
		}

		return 0;
	}

	/**
	 * Not synchronized. A new surface while preview is marked running and no surface is held
	 * starts the camera; a null surface while running stops the camera but leaves mPreviewRunning
	 * true, so a later surface restarts it.
	 */
	public int setPreviewSurface(SurfaceHolder holder) {
		WseLog.i(log_tag, "setPreviewSurface, holder=" + holder);
		
		if (mCameraCapture == null) {
			return -1;
		}
		
		if (holder != null) {//set new preview
			if (mPreviewRunning && mSurfaceHolder == null) {
				WseLog.i(log_tag, "setPreviewSurface, set a new surface, so start preview");
				// Cleared because the EVENT_START_CAMERA handler skips when preview is marked
				// running.
				mPreviewRunning = false;//fool stop
				// Assigned before startCamera so the handler sees the new surface.
				mSurfaceHolder = holder;
				startCamera();
			} else {
				//do nothing
			}
		} else {//null->detach
			if (mPreviewRunning) {
				WseLog.i(log_tag, "setPreviewSurface, null is set while preview is still on, so stop preview");
				stopCamera();
				// Restored after stopCamera cleared it, marking that preview should resume once a
				// surface arrives.
				mPreviewRunning = true;//fool start
			} else {
				//do nothing
			}
		}
		mSurfaceHolder = holder;
		
		return 0;
	}
	
	/**
	 * Allowed only while preview is stopped. Picks the nearest capture size and fps for the
	 * request, records the size in health status as width<<16|height (640x480 gives 0x028001E0)
	 * and passes the size to the native side; selection failures are ignored.
	 */
	public synchronized int setLimitedPreviewFormat(int width, int height, int framerate) {
		if (mCameraCapture == null) {
			return -1;
		}

		if (mPreviewRunning) {
			WseLog.e(log_tag, "setLimitedPreviewFormat error, camera is still running/previewing");
			return -1;
		}
		
		int[] desired_capture_width = new int[1];
		int[] desired_capture_height = new int[1];
		selectDesiredCaptureSize_keepAspectRatio(width, height, desired_capture_width, desired_capture_height, false);
		int[] desired_framerate_range = new int[2];
		selectDesiredCaptureFramerateRange_fixedPrefer(framerate, desired_framerate_range);
		StatusController.instance().update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_PREVIEW_RESOLUTION, (desired_capture_width[0] << 16) | desired_capture_height[0]);
		LeJNI.updateCameraCaptureResolution(desired_capture_width[0], desired_capture_height[0]);

		return 0;
	}
	
	/**
	 * Static; synchronous output uses the new callback on its next frame, but an existing pumper
	 * keeps the sink it was given at init.
	 */
	public static void setSvcCaptureCallback(SvcCaptureCallback cb) {
		m_svcCallback = cb;
	}
		
	/**
	 * Posts EVENT_START_CAMERA and returns without waiting; the handler may retry every 500 ms
	 * until the surface is valid.
	 */
	public synchronized int startCamera() {
		WseLog.i(log_tag, "startCamera ++, mSurfaceHolder=" + mSurfaceHolder);
		
		if (mCameraCapture == null) {
			return -1;
		}
		
		if (m_CodecMsgHandler != null) {
			WseLog.d(log_tag, "startCamera, send msg(EVENT_START_CAMERA)");
			//reset locking->unlocking->locking state machine
			m_CodecMsgHandler.removeMessages(EVENT_START_CAMERA);
			m_CodecMsgHandler.sendEmptyMessage(EVENT_START_CAMERA);
		} else {
			WseLog.e(log_tag, "startCamera -- codec thread is NOT ready");
			return -1;
		}

		WseLog.i(log_tag, "startCamera --");

		return 0;
	}
	
	/**
	 * Posts EVENT_STOP_CAMERA and waits for the reply; the handler also removes any pending start
	 * retry so a stopped camera is not restarted.
	 */
	public synchronized int stopCamera() {
		WseLog.i(log_tag, "stopCamera ++");

		if (mCameraCapture == null) {
			return -1;
		}
		
		if (m_CodecMsgHandler != null) {
			WseLog.d(log_tag, "stopCamera, send msg(EVENT_STOP_CAMERA)");
			//reset locking->unlocking->locking state machine
			m_CodecMsgHandler.removeMessages(EVENT_STOP_CAMERA);
			m_CodecMsgHandler.sendEmptyMessage(EVENT_STOP_CAMERA);

			if (m_codec_thread != null) {
				//make it synchronized, keep it as short as possible!!!
				synchronized (m_codec_thread) {
					while (!mAsyncCamStopComplete) {
						try {
							m_codec_thread.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mAsyncCamStopComplete = false;
				}
				WseLog.d(log_tag, "stopEncode, msg(EVENT_STOP_CAMERA) replied");
			}

		} else {
			WseLog.e(log_tag, "stopCamera -- codec thread is NOT ready");
			return -1;
		}

		WseLog.i(log_tag, "stopCamera --");
		return 0;
	}

	/**
	 * Runs on the camera callback thread for each preview frame. A zero-size preview is handed
	 * back at once; otherwise the frame is counted for health and, while encoding runs and is
	 * configured, cropped and rotated into a clean buffer that moves to the dirty queue, and the
	 * camera buffer is returned at the end.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null || camera == null) {
			return;
		}

		// step.1 check buffer validation
		Camera.Parameters param = camera.getParameters();
		Camera.Size siz = param.getPreviewSize();
		int format = param.getPreviewFormat();
		if (siz.height == 0 || siz.width == 0) {
			camera.addCallbackBuffer(data);
			return;
		}

		// step.2 update health
		long timestamp = LeJNI.nativeTime();
		StatusController.instance().updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_PREVIEW_FRAMERATE, 1);
		StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__PREVIEW_ARRIVE, timestamp);

		// Expected byte count for this size and format, used as the source size for cropping.
		int data_size = WseCameraCapture.getPreviewBufferSize(siz.width, siz.height, format);
		{
			mTempPreviewInfo.buffer = data;
			mTempPreviewInfo.size = data_size;
			mTempPreviewInfo.width = siz.width;
			mTempPreviewInfo.height = siz.height;
			mTempPreviewInfo.type = RawUtils.mapImageFormat2Unique(format);
			mTempPreviewInfo.timestamp = timestamp;
		}

		// possible to adjust rotation here
		int rotation = mCameraCapture.getVideoOrientation();// clock-wise, [0,90,180,270)

		//locking->unlocking->locking
		if (mEncodeRunning && mEncodeAsyncConfigureComplete) {
			try {
				mPreviewBufferLock.lock();

				// With no clean buffer, e.g. all three still waiting for the encoder, the frame is
				// dropped instead of waiting.
				if (!mPreviewBuffers_clean.isEmpty()) {
					VideoBufferInfo info = mPreviewBuffers_clean.poll();// remove the first one
					if (0 == preProcessPreviewFrame(mTempPreviewInfo, info, rotation)) {
						// swap width height // common
						if (rotation == 90 || rotation == 270) {
							swapWidthHeight(info);
						}
						info.timestamp = mTempPreviewInfo.timestamp;
						mPreviewBuffers_dirty.add(info);
					} else {
						WseLog.e(log_tag, "onPreviewFrame, preProcessPreviewFrame fail");
						//fail to handle, just return it to clean and be ready for next round
						mPreviewBuffers_clean.add(info);
					}
				}
			} finally {
				mPreviewBufferLock.unlock();
			}
		}

		// Raw pumping is independent of encoding and gets the uncropped camera buffer together
		// with its rotation.
		if (mPumpRawData) {
			mJni.onRawFrameCaptured(mTempPreviewInfo, rotation);
		}
		// hand the buffer back to the camera
		camera.addCallbackBuffer(data);
	}
	
	/**
	 * Opens each camera in turn and appends its formats, sizes and fps ranges, so list index
	 * equals camera index. Stops at the first camera that fails to open and returns -1 with only
	 * the earlier cameras recorded; load() must have created the lists.
	 */
	private static int retrieveCaptureParams() {
		mCameraParams_formats.clear();
		mCameraParams_sizes.clear();
		mCameraParams_framerateRanges.clear();
		WseCameraInfoCollectorProxy collector = new WseCameraInfoCollectorProxy();
		for (int i = 0; i < collector.getNumOfCameras(); i++) {
			if (!collector.openCamera(i)) {
				WseLog.e(log_tag, "retrieveCaptureParams, cannot open camera");
				return -1;
			}
			mCameraParams_formats.add(collector.getSupportedCaptureFormats());
			mCameraParams_sizes.add(collector.getSupportedCaptureSizes());
			mCameraParams_framerateRanges.add(collector.getSupportedCaptureFpsRanges());
			collector.closeCamera();
		}

		WseLog.d(log_tag, "retrieveCaptureParams");
		return 0;
	}
	
	/**
	 * Runs on the codec thread about every 10 ms: it offers at most one dirty frame to the
	 * encoder, then drains encoded output until the encoder reports no frame or an error.
	 */
	private void tryEncodeSeveral() {
		if (mSvcEncoder == null) {
			return;
		}
		
		int res = 0;
		
		//FIXME, swap w/h here
		if (mPreviewBuffers_dirty != null && mSvcEncodeParams != null) {
			try {
				mPreviewBufferLock.lock();

				Iterator<VideoBufferInfo> ite = mPreviewBuffers_dirty.iterator();
				// Only the head frame is tried per call; a frame the encoder rejects stays at the
				// head for the next call.
				if (ite.hasNext()) {
					VideoBufferInfo info = ite.next();
					byte[] buf = info.buffer;
					int buf_size = info.size;
					long timestamp = info.timestamp;

					 // Only logs a mismatch between the largest layer and the frame; the decision
					 // comes from the next check.
					 if ((mSvcEncodeParams[mSvcEncodeParams.length - 1].mWidth != info.width)
					 || (mSvcEncodeParams[mSvcEncodeParams.length - 1].mHeight != info.height)) {
					 WseLog.d(log_tag,
					 "tryEncodeSeveral---debug, w/h doesn't match: "+
					 mSvcEncodeParams[mSvcEncodeParams.length-1].mWidth
					 +","+mSvcEncodeParams[mSvcEncodeParams.length-1].mHeight+","+ info.width+","+
					 info.height);
					 }

					// FIXME, we encode the biggest only!!!
					if (mSvcEncodeParams[mSvcEncodeParams.length - 1].mWidth != info.height
							|| mSvcEncodeParams[mSvcEncodeParams.length - 1].mHeight != info.width) {
						// Reached unless the largest layer equals the frame with width and height
						// exchanged: with a 640x360 layer, a 640x360 frame is encoded here while a
						// 360x640 frame goes to the else branch.
						int flag = 0;

						// A result of 0 means the frame was accepted; only then does the buffer
						// leave the dirty queue.
						res = mSvcEncoder.InputRawBuffer(buf, buf_size, timestamp, flag);
						if (res == 0) {
							StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__ENCODER_INPUT, System.currentTimeMillis());
							if (info.width < info.height) {
								swapWidthHeight(info);//for saving YUV use
							}

							//return it to the clean buffers
							ite.remove();
							mPreviewBuffers_clean.add(info);
						}
					} else {
						WseLog.d(log_tag, "tryEncodeSeveral---debug, have to swap encode w/h");
						// The stored layers are turned to match the frame, mEncodePortrait records
						// the orientation for later param sets, and a reconfigure with arg1=0 is
						// posted because no caller waits. The frame stays queued until that
						// reconfigure moves every dirty buffer back to clean.
						swapEncodeWidthHeight();
						trimEncodeWidth();

						//we still have a chance to configure the encoder now!!
						if (info.height > info.width) {//portrait mode
							mEncodePortrait = true;
						} else {
							mEncodePortrait = false;
						}

						if (m_CodecMsgHandler != null) {
							m_CodecMsgHandler.removeMessages(EVENT_CONFIGURE_ENCODE);
							Message msg = m_CodecMsgHandler.obtainMessage();
							msg.what = EVENT_CONFIGURE_ENCODE;
							msg.arg1 = 0;// just ignore the complete flag
							m_CodecMsgHandler.sendMessage(msg);
						}
						return;
					}

				}
			} finally {
				mPreviewBufferLock.unlock();
			}
		}
		
		// Async mode with the pool already released: there is nothing to drain into.
		if(mPumpSVCAysnc && mOutputBuffers == null) {
			return;
		}
		
		res = 0;
		// Loops while the encoder returns 0 (a frame) or 2 (a skipped frame, turned into 0); 1 or
		// any other code ends the drain.
		while (res == 0) {//SUCCESS
			SvcEncodeOutputParam out = null;
			if (mPumpSVCAysnc) {
				synchronized (mOutputBuffersLock) {
					out = mOutputBuffers.poll();
				}
				if (out == null) {
					WseLog.w(log_tag, "tryEncodeSeveral---debug, cannot get available output buffer");

					mSvcEncoder.OutputAvcBuffer(null);//re-start this process
					break;
				}
			} else {
				out = mOutputBuffer;
			}
			// Length is reset to the buffer's capacity before each call; after a success it is
			// read as the output size for the bitrate counter.
			out.length = out.data.length;

			res = mSvcEncoder.OutputAvcBuffer(out);
			if (res == 0) {
				long timestamp = System.currentTimeMillis();
				// Frame rate is counted once per frame, on its last layer, and the bitrate counter
				// gets that layer's length; e.g. with three layers only index 2 counts.
				if (out.layerindex + 1 == out.layernumber) {
					StatusController.instance().updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE, 1);
					StatusController.instance().updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE, out.length);
				}
				StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__ENCODER_OUTPUT, timestamp);
				
				if (mPumpSVCAysnc) {
					if (mSvcPumper != null) {
						// A buffer the pumper refuses goes straight back to the pool so it is not
						// lost.
						if (0 != mSvcPumper.queueData(out)) {
							synchronized (mOutputBuffersLock) {
								mOutputBuffers.add(out);
							}
						}
					}
				} else {
					// Sync mode hands out the single shared buffer, so the receiver must finish
					// with it before the next OutputAvcBuffer call in this loop overwrites it.
					if (m_svcCallback == null) {
						mJni.onSvcEncoded(out);
					} else {
						m_svcCallback.onSvcEncoded(out);
					}
				}
			} else if (res == 2) {//AVCENC_DUMMY
				// On every non-success result, an async pool buffer goes back to the pool.
				if (mPumpSVCAysnc) {
					synchronized (mOutputBuffersLock) {
						mOutputBuffers.add(out);
					}
				}
				res = 0;// swallow the omitted frame!
			} else if (res == 1) {//ERROR_UNINITIALIZED
				if (mPumpSVCAysnc) {
					synchronized (mOutputBuffersLock) {
						mOutputBuffers.add(out);
					}
				}
				break;
			} else {//ERROR UNKNOWN
				if (mPumpSVCAysnc) {
					synchronized (mOutputBuffersLock) {
						mOutputBuffers.add(out);
					}
				}
				break;
			}
		}// end while
	}
	
	/**
	 * @return 0 == success;
	 * */
	private int preProcessPreviewFrame(VideoBufferInfo src, VideoBufferInfo dest, int rotation) {
		// Both descriptors need a buffer, a non-zero size and non-zero dimensions; pool buffers
		// that were never configured fail here.
		if (src.buffer == null || src.size == 0 || src.width == 0 || src.height == 0) {
			return -1;
		}
		if (dest.buffer == null || dest.size == 0 || dest.width == 0 || dest.height == 0) {
			return -1;
		}

		// YV12 frames use YV12 strides from the capture class; other types pass width as both
		// strides.
		if (src.type == RawUtils.CS_YV12) {
			// porting from c++
			int[] src_y_stride = new int[1];
			int[] src_uv_stride = new int[1];
			WseCameraCapture.getYV12Stride(src.width, src_y_stride, src_uv_stride);
			// Passes source geometry, strides and type plus destination geometry, type and
			// rotation to doVideoCrop and returns its result unchanged.
			return RawUtils.doVideoCrop(src.buffer, src.size, src.width, src.height, src_y_stride[0], src_uv_stride[0], src.type,
					dest.buffer, dest.size, dest.width, dest.height, dest.type, rotation);
		} else {
			return RawUtils.doVideoCrop(src.buffer, src.size, src.width, src.height, src.width, src.width, src.type, dest.buffer,
					dest.size, dest.width, dest.height, dest.type, rotation);
		}
	}
	
	/**
	 * Owns a Looper whose Handler runs encoder start, stop and configure, camera start and stop,
	 * and output draining one message at a time on this thread.
	 */
	private class CodecThread extends Thread {
		public void run() {
			// The Looper must be prepared before the Handler is created, so the Handler binds to
			// this thread's queue.
			Looper.prepare();

			m_CodecMsgHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
						// Configure: a running encoder is first stopped and re-initialised, then
						// the encoder is configured with the stored params; after that every
						// preview buffer is reclaimed and sized to the encoder's reported size and
						// color format, and a running encoder is started again.
						case EVENT_CONFIGURE_ENCODE:
							if (mSvcEncoder == null) {
								break;
							}
							
							int res = 0;
							if (mEncodeRunning) {
								WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_CONFIGURE_ENCODE), stop encoder");
								mSvcEncoder.Stop();

								WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_CONFIGURE_ENCODE), uninit/init encoder");
								mSvcEncoder.Uninit();
								mSvcEncoder.Init(mThis);
							}
							
							WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_CONFIGURE_ENCODE), config encoder");
							res = mSvcEncoder.Configure(mSvcEncodeParams, mPeriodIDR);
							if (res != 0) {
								WseLog.e(log_tag, "Configure error: " + res);
								// The waiting caller is released even so; otherwise it would wait
								// forever holding the engine lock.
								if(msg.arg1 == 1) {
									synchronized (m_codec_thread) {
										mAsyncEncConfigComplete = true;
										m_codec_thread.notifyAll();
									}
								}
								break;
							}

							//FIXME, re-alloc?
							int[] max_width = new int[1];
							int[] max_height = new int[1];
							// Buffers are sized from the width, height and color format the
							// encoder reports, not from the requested layers.
							mSvcEncoder.queryInt("key_width", max_width);
							mSvcEncoder.queryInt("key_height", max_height);
							int[] enc_format = new int[1];
							mSvcEncoder.queryInt("key_colorformat", enc_format);
							// Width goes in the high 16 bits and height in the low 16 bits.
							StatusController.instance().update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION, 
									(max_width[0] << 16) | max_height[0]);
		
							WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_CONFIGURE_ENCODE), prepare preview buffers");
							try {
								mPreviewBufferLock.lock();

								// Dirty frames were produced for the old size, so all of them go
								// back to the clean queue before resizing.
								Iterator<VideoBufferInfo> ite = mPreviewBuffers_dirty.iterator();
								while (ite.hasNext()) {
									VideoBufferInfo info = ite.next();
									mPreviewBuffers_clean.add(info);
									ite.remove();
								}

								// Bytes = bytes per pixel of the encoder's format times width
								// times height; e.g. if BytesPerPixel gives 1.5 at 640x360, that
								// is 345600 bytes.
								int desired_raw_size = (int) (RawUtils.BytesPerPixel(RawUtils
										.mapMCsColorFormat2Unique(enc_format[0]))
										* max_width[0] * max_height[0]);
								ite = mPreviewBuffers_clean.iterator();
								while (ite.hasNext()) {
									VideoBufferInfo info = ite.next();
									// An array is reallocated, with one spare byte, only when it
									// is missing or too small; otherwise the existing array is
									// reused.
									if (info.buffer == null || desired_raw_size > info.buffer.length) {
										info.buffer = null;
										info.buffer = new byte[desired_raw_size + 1];
									}
									info.size = desired_raw_size;
									info.timestamp = 0;
									info.type = RawUtils.mapMCsColorFormat2Unique(enc_format[0]);
									info.width = max_width[0];
									info.height = max_height[0];
									if (info.width < info.height) {//force to be landscape
										swapWidthHeight(info);
									}
								}
							} finally {
								mPreviewBufferLock.unlock();
							}

							if (mEncodeRunning) {
								WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_CONFIGURE_ENCODE), start encoder");
								mSvcEncoder.Start();
							}

							// Only waiting callers (arg1 == 1) are signalled; the reconfigure
							// posted by tryEncodeSeveral uses arg1=0 and nobody waits for it.
							if(msg.arg1 == 1) {
								synchronized (m_codec_thread) {
									mAsyncEncConfigComplete = true;
									m_codec_thread.notifyAll();
								}
							}
							// Set only after the buffers are ready, so onPreviewFrame fills
							// buffers of the configured size.
							mEncodeAsyncConfigureComplete = true;
							break;
						case EVENT_START_ENCODE:
							WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_START_ENCODE), start encoder");
							mSvcEncoder.Start();

							synchronized (m_codec_thread) {
								mAsyncEncStartComplete = true;
								m_codec_thread.notifyAll();
							}
							mEncodeRunning = true;
							break;
						case EVENT_STOP_ENCODE:
							WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_STOP_ENCODE), stop encoder");
							mSvcEncoder.Stop();
							//reset locking->unlocking->locking state machine
							synchronized (m_codec_thread) {
								mAsyncEncStopComplete = true;
								m_codec_thread.notifyAll();
							}
							mEncodeRunning = false;
							break;
						case EVENT_REQUEST_KEY_FRAME:
							WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_REQUEST_KEY_FRAME)");
							// With hang-up set, the handler returns without reaching the encoder.
							if (mEncodeOperationHangup) {
								return;
							}
							
							mSvcEncoder.RequestKeyFrameSoon();
							
							break;
						case EVENT_GET_ENCODE_OUTPUT:
							if (mEncodeOperationHangup) {
								return;
							}
							
							{
								long tick_1 = System.currentTimeMillis();
								tryEncodeSeveral();
								long tick_2 = System.currentTimeMillis();
								// Runs longer than 50 ms are logged as warnings.
								if (tick_2 - tick_1 > 50) {
									WseLog.w(log_tag, "tryEncodeSeveral cost " + (int) (tick_2 - tick_1) + "ms");
								}
								if (!mEncodeOperationHangup) {
									// Rescheduled 10 ms after each run; stopEncode ends the loop
									// with the hang-up flag and removeMessages.
									m_CodecMsgHandler.sendEmptyMessageDelayed(EVENT_GET_ENCODE_OUTPUT, 10);// a tiny delay
								}
							}
							break;
						case EVENT_START_CAMERA:
							// Nothing to do when there is no capture object or preview is already
							// running.
							if (mCameraCapture == null || mPreviewRunning) {
								break;
							}
							
							if (mSurfaceHolder != null) {
								// A surface that is not yet valid is retried every 500 ms; the
								// stop-camera handler cancels that retry.
								if (mSurfaceHolder.getSurface().isValid()) {								
									WseLog.d(log_tag,
											"CodecThread-handleMessage(EVENT_START_CAMERA), mCameraCapture.start in sync mode");
									if (false == mCameraCapture.start()) {
										WseLog.e(log_tag, "CodecThread-handleMessage(EVENT_START_CAMERA), mCameraCapture.start fail");
									} else {
										mPreviewRunning = true;
									}								
								} else {
									//reset pending condition
									m_CodecMsgHandler.sendEmptyMessageDelayed(EVENT_START_CAMERA, 500);
									WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_START_CAMERA), wait for surface created");
								}
							} else {
								WseLog.d(log_tag,
										"CodecThread-handleMessage(EVENT_START_CAMERA), mCameraCapture.start in sync mode, no surface");
								if (false == mCameraCapture.start()) {
									WseLog.e(log_tag, "CodecThread-handleMessage(EVENT_START_CAMERA), mCameraCapture.start fail");
								} else {
									mPreviewRunning = true;
								}
							}
							
							break;
						case EVENT_STOP_CAMERA:
							// Stops only a running camera, but the reply is sent even when nothing
							// was running, so stopCamera's wait ends.
							if (mCameraCapture != null && mPreviewRunning) {
								WseLog.d(log_tag, "CodecThread-handleMessage(EVENT_STOP_CAMERA), mCameraCapture.stop");
								mCameraCapture.stop();
								mPreviewRunning = false;
							}

							m_CodecMsgHandler.removeMessages(EVENT_START_CAMERA);
							//reset locking->unlocking->locking state machine
							synchronized (m_codec_thread) {
								mAsyncCamStopComplete = true;
								m_codec_thread.notifyAll();
							}
							break;
						case EVENT_HEALTH_CHECK:
							if (mEncodeOperationHangup) {
								return;
							}
							// Reschedules itself every HEALTH_CHECK_PERIOD until hang-up; no other
							// work is done here.
							m_CodecMsgHandler.sendEmptyMessageDelayed(EVENT_HEALTH_CHECK, HEALTH_CHECK_PERIOD);
							break;
						default:
							break;
					}
				}
			};

			//signal readiness before Looper.loop() blocks this thread
			synchronized (m_codec_thread) {
				mCodecThreadIsRunning = true;
				m_codec_thread.notifyAll();
			}
			// Processes messages until uninit quits this looper.
			Looper.loop();
		}
	} //end of private class
	
	/**
	 * Drops queued encoder work; camera and health-check messages stay queued.
	 */
	private void clearAllMsgs() {
		if (m_CodecMsgHandler != null) {
			m_CodecMsgHandler.removeMessages(EVENT_GET_ENCODE_OUTPUT);
			m_CodecMsgHandler.removeMessages(EVENT_CONFIGURE_ENCODE);
			m_CodecMsgHandler.removeMessages(EVENT_START_ENCODE);
			m_CodecMsgHandler.removeMessages(EVENT_STOP_ENCODE);
			m_CodecMsgHandler.removeMessages(EVENT_REQUEST_KEY_FRAME);
			
			WseLog.d(log_tag, "clearAllMsgs");
		}
	}
	
	/**
	 * Without an encoder the default image format is NV21; the 640x360 at 30 fps choice is only
	 * recorded, not applied to the camera here.
	 */
	private void setDefaultPreviewFormat() {
		if (mCameraCapture != null) {
			int videoType = ImageFormat.NV21;//widely adopted type
			// With an encoder present, its reported color format is mapped to an ImageFormat in
			// place of NV21.
			if(mSvcEncoder != null) {
				int[] enc_format = new int[1];
				mSvcEncoder.queryInt("key_colorformat", enc_format);
				videoType = RawUtils.mapMCsColorFormat2ImageFormat(enc_format[0]);
			}
			
			int default_width = 640;
			int default_height = 360;
			// find a good size
			int[] target_width = new int[1];
			int[] target_height = new int[1];
			// The result is passed on even when selection fails, so either the largest non-fitting
			// size or 0x0 reaches the native side.
			selectDesiredCaptureSize_keepAspectRatio(default_width, default_height, target_width, target_height, false);
			int default_fps = 30;
			int[] target_fps = new int[2];
			selectDesiredCaptureFramerateRange_fixedPrefer(default_fps, target_fps);

			// E.g. 640x360 is packed as 0x02800168.
			StatusController.instance().update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_PREVIEW_RESOLUTION, (target_width[0] << 16) | target_height[0]);
			LeJNI.updateCameraCaptureResolution(target_width[0], target_height[0]);
		}
	}
	
	/**
	 * Must be called before init(): allocates the static per-camera lists, fills them by opening
	 * each camera, and hands them to WseCameraInfoCollector.feedMeBack. Calling it again builds
	 * new lists.
	 */
	public static void load() {
		mCameraParams_formats = new ArrayList<List<Integer>>();
		mCameraParams_sizes = new ArrayList<List<WseCameraSize>>();
		mCameraParams_framerateRanges = new ArrayList<List<int[]>>();
		retrieveCaptureParams();

		WseCameraInfoCollector.feedMeBack(mCameraParams_formats, mCameraParams_sizes, mCameraParams_framerateRanges);
	}

	/**
	 * Pool buffers come back here from the consumer; buffers not from the pool, and any buffer in
	 * sync mode, are ignored.
	 */
	@Override
	public void onReturnBuffer(SvcEncodeOutputParam out) {
		if (out.fromPool && mPumpSVCAysnc) {
			synchronized (mOutputBuffersLock) {
				mOutputBuffers.add(out);
			}
		}
	}

	/**
	 * Replaces output's array with one of size plus 64 KiB, e.g. 300000 becomes 365536 bytes; the
	 * old contents are discarded, and tryEncodeSeveral resets length to the new capacity on its
	 * next call.
	 */
	@Override
	public int onUpdateOutputBufferSize(int size, SvcEncodeOutputParam output) {
		synchronized(mOutputBuffersLock) {
			WseLog.d(log_tag, "onUpdateOutputBufferSize, new size is " + size);
			output.data = null;
			output.data = new byte[size + 1024 * 64];//more 64K just in case
		}
		return 0;
	}

	/**
	 * Puts a preview buffer back on the clean queue under the same lock that the camera and codec
	 * threads use.
	 */
	@Override
	public void onReturnBuffer(VideoBufferInfo buffer) {
		try {
			mPreviewBufferLock.lock();

			mPreviewBuffers_clean.add(buffer);
		} finally {
			mPreviewBufferLock.unlock();
		}
	}
}
