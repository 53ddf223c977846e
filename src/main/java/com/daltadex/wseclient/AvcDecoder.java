/*
 * Wraps an Android MediaCodec H.264 decoder whose codec calls all run on one dedicated Looper
 * thread. tryConfig, start, stop and flush post a message to that thread, then block on the thread
 * object's monitor until the handler sets the matching completion flag. Frames enter through
 * decodeFrame into AvcDecoderSmartPool. decodeOneInputXOutput, decodeOneOutput and decodeSeveral
 * feed the codec and drain its output with zero-timeout calls. Decoded pictures go either to a
 * caller-given Surface or to a SurfaceTexture whose frames RenderThread draws through a
 * GLRenderEntity tied to an assigned WseSurfaceView. The expected order is init, tryConfig, start,
 * decoding, then stop and uninit; status checks reject start unless configured, and stop or flush
 * unless executing.
 */
package com.daltadex.wseclient;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daltadex.wseclient.grafika.GLRenderEntity;
import com.daltadex.wseclient.grafika.RenderThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Queue;

/**
 * Lets lint accept APIs up to KitKat in this class; uninit still checks the SDK level at runtime
 * before calling quitSafely.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AvcDecoder implements 
            SurfaceHolder.Callback,
            SurfaceTexture.OnFrameAvailableListener
{
    private final static String TAG = "AvcDec";
    
    static final int BUFFER_FLAG_SLICE_IDR = 105;
    
    /**
     * Codec life cycle as tracked here: INVALID after a failed configure or start, LOADED once a
     * fresh codec object exists, IDLE after configure or stop, EXEC after start. start, stop,
     * flush and every decode path test these values.
     */
    private final static int STATUS_INVALID = 0;
    private final static int STATUS_LOADED = 1;
    private final static int STATUS_IDLE = 2;
    private final static int STATUS_EXEC = 3;
    public final static int STATUS_WAIT = 5;
    
    /**
     * Native handle passed back to LeJNI.requestIDR and LeJNI.onHWDecoded; set once in the
     * constructor.
     */
    private long mNativeHandle = 0;
    /**
     * resetMC replaces this object before each configure and after codec failures, so code must
     * not keep a reference to it across those events.
     */
    private MediaCodec mMC = null;
    /**
     * Every codec here is created for this AVC MIME type, both in init and in resetMC.
     */
    private static String MIME_TYPE = "video/avc";
    /**
     * Holds the format built for configure, and after INFO_OUTPUT_FORMAT_CHANGED the codec's
     * output format instead.
     */
    private MediaFormat mMF = null;
    // MediaCodec buffers
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;
    /**
     * Reused for every dequeueOutputBuffer call; resetMC recreates it and uninit clears it.
     */
    private MediaCodec.BufferInfo mBI = null;
    private int mStatus   = STATUS_INVALID;
    /**
     * A zero timeout makes dequeueInputBuffer and dequeueOutputBuffer return at once, with
     * INFO_TRY_AGAIN_LATER when nothing is ready, so no decode call blocks the codec thread.
     */
    private final int BUFFER_TIMEOUT             = 0;
    private final int RENDER_DELAY_VALUE         = 0;
    /**
     * Output buffers still to be dropped without rendering; reloaded from RENDER_DELAY_VALUE on
     * each start, and with that value at 0 every buffer is rendered from the first one.
     */
    private int mDecodeRenderDelayCount  = 0;
    
    /**
     * Created in init and released in uninit; decodeFrame queues frames into it, and the codec
     * thread's polling message calls dequeueTop on it.
     */
    private AvcDecoderSmartPool mMyBufferPool = null;
    
    private CodecThread m_codec_thread = null;
    /**
     * Assigned inside CodecThread.run, so it stays null until waitUntilThreadRunning returns in
     * init; uninit sets it back to null after quitting the looper.
     */
    private Handler m_CodecMsgHandler   = null;
    
    /**
     * mLock and mRunning form the start-up handshake between init and the codec thread: run sets
     * the flag only after the handler exists.
     */
    private final Object mLock        = new Object();
    private boolean mRunning          = false;
    
    /**
     * Message codes handled by CodecThread. Configure, start, stop and flush are request/reply
     * pairs; output polling and IDR requests repost themselves.
     */
    private final int EVENT_GET_DECODE_OUTPUT   = 1;
    private final int EVENT_CONFIGURE_DECODE    = 2;
    private final int EVENT_START_DECODE        = 3;
    private final int EVENT_STOP_DECODE         = 4;
    private final int EVENT_FLUSH_DECODE        = 5;
    private final int EVENT_REQUEST_PERIOD_IDR  = 6;
    
    /**
     * One instance lives for the decoder's whole lifetime and is passed as msg.obj to the
     * configure message, so the codec thread reads the same fields tryConfig has just written.
     * width and height are later overwritten from the output format and zeroed by stop.
     */
    private class AvcDecConfig
    {
        public Surface surface;
        private SurfaceTexture surfaceTexture;
        public int width;
        public int height;
        private byte[] sps;
        private byte[] pps;
        
        /**
         * seen* hold the visible rectangle taken from the codec's crop keys; a zero area means no
         * crop is known, and _restoreRender then skips it.
         */
        private int seenX;
        private int seenY;
        private int seenWidth;
        private int seenHeight;
        
        /**
         * Cloned so that later changes the caller makes to its own arrays cannot alter the
         * codec-specific data read at configure time.
         */
        private void setSPS(byte[] _sps)
        {
            sps = _sps.clone();
        }
        private void setPPS(byte[] _pps)
        {
            pps = _pps.clone();
        }
    }
    private AvcDecConfig mAvcDecConfig = null;
    
    /**
     * Completion flags for the blocking handshakes: the codec thread sets one and calls notifyAll
     * under m_codec_thread's monitor, and the waiting caller clears it, so each request consumes
     * exactly one reply.
     */
    private boolean mAsyncDecConfigureComplete  = false;
    private boolean mAsyncDecStartComplete      = false;
    private boolean mAsyncDecStopComplete       = false;
    private boolean mAsyncDecFlushComplete      = false;
    
    /**
     * Millisecond timestamp of the last frame queued to the codec; compared with output timestamps
     * so delays above 500 ms get logged.
     */
    private long mLastInputTimestamp        = 0;
    /**
     * One-shot: set by onDiseaseRecover so that the next decodeFrame returns -5; cleared there and
     * by tryConfig.
     */
    private boolean mSetupPseudoDecodeError = false;
    /**
     * True from an IllegalStateException in a codec call until onDiseaseRecover; while set,
     * decodeOneInputXOutput and decodeSeveral return 1 without touching the codec.
     */
    private boolean m_i_am_sick             = false;
    
    /**
     * Degrees taken from the low bits of the frame timestamp; pushed to the render only when the
     * value changes.
     */
    private int mRotation = 0;
    
    private FpsHelper mDecodeFPS = null;
    
    private SmartAVCDumper mDumper = null;
    
    /**
     * Delay between LeJNI.requestIDR calls; the first call also waits one full interval after
     * start.
     */
    private final int PERIOD_IDR_INTERVAL = 3000; // ms
    
    /**
     * MediaFormat keys read on INFO_OUTPUT_FORMAT_CHANGED; the values are inclusive pixel
     * coordinates, hence the +1 when width and height are derived.
     */
    private static final String KEY_CROP_LEFT = "crop-left";
    private static final String KEY_CROP_RIGHT = "crop-right";
    private static final String KEY_CROP_BOTTOM = "crop-bottom";
    private static final String KEY_CROP_TOP = "crop-top";
    
    /**
     * Owns the Looper on which every MediaCodec state change runs, so configure, start, stop,
     * flush and the polling-driven decode calls never overlap.
     */
    private class CodecThread extends Thread
    {
        @Override
        public void run() 
        {
            // Must precede the Handler construction below, because the no-argument Handler binds
            // to the current thread's Looper and throws when the thread has none.
            Looper.prepare();
    
            m_CodecMsgHandler = new Handler() 
            {
                public void handleMessage(Message msg) 
                {
                    switch (msg.what) 
                    {
                        // Output polling loop: each pass asks the pool for work, and the pool's
                        // reply picks the delay before the next pass.
                        case EVENT_GET_DECODE_OUTPUT:
                            {
                                int res = mMyBufferPool.dequeueTop(AvcDecoderSmartPool.STRATEGY_X_INPUT_ONE_OUTPUT);
                                // A negative result ends polling, since no new message is posted;
                                // only start posts it again.
                                if (res < 0) {
                                    WseLog.w(TAG,"CodecThread, decoding hangup...");
                                }
                                else if (res == 1) {
                                    // Result 1 backs off to 20 ms; any other non-negative result
                                    // retries after 10 ms.
                                    sendEmptyMessageDelayed(EVENT_GET_DECODE_OUTPUT, 20);
                                } else {
                                    sendEmptyMessageDelayed(EVENT_GET_DECODE_OUTPUT, 10);
                                }
                            }
                            break;
                        case EVENT_CONFIGURE_DECODE:
                            {
                                AvcDecConfig conf = (AvcDecConfig)msg.obj;

                                WseLog.i(TAG,"handleMessage(EVENT_CONFIGURE_DECODE), texture id:" + mTextureID + ",width:" + conf.width + ",height:" +conf.height);
                                
                                // Configure needs an output target: either an app Surface or a
                                // SurfaceTexture from texture mode.
                                if (conf == null || (conf.surface == null && conf.surfaceTexture == null)) {
                                    throw new InvalidParameterException("decoder configure param is INVALID");
                                }

                                // Discards the current codec and creates a fresh, unconfigured
                                // one, since configure is only accepted in that state; any earlier
                                // configuration is dropped with it.
                                resetMC();
                                
                                mMF = MediaFormat.createVideoFormat(MIME_TYPE, conf.width, conf.height);
                                // csd-0 and csd-1 carry the SPS and PPS, so the decoder has the
                                // stream parameters before the first frame arrives.
                                mMF.setByteBuffer("csd-0", ByteBuffer.wrap(conf.sps));
                                mMF.setByteBuffer("csd-1", ByteBuffer.wrap(conf.pps));
                                
                                // Asks for one byte of input per pixel, e.g. 1280x720 asks for
                                // 921600 bytes; inputAVCBuffer rejects frames larger than the real
                                // buffer capacity with -2.
                                mMF.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, conf.width * conf.height);
                                
                                boolean exceptionTriggered = false; 
                                
                                try {
                                    // An app Surface is used as it is; a SurfaceTexture is wrapped
                                    // in a temporary Surface that is released right after
                                    // configure returns.
                                    if (conf.surface!=null) {                     
                                        mMC.configure(mMF, conf.surface, null, 0);
                                    } else {
                                        Surface s = new Surface(conf.surfaceTexture);
                                        mMC.configure(mMF, s, null, 0);
                                        s.release();
                                    }
                                    // IDLE marks the codec as configured, the one state that start
                                    // accepts.
                                    mStatus = STATUS_IDLE;
                                } catch (IllegalStateException ex) {
                                    WseLog.e(TAG,"EVENT_CONFIGURE_DECODE meet an state exception: " + ex.toString());
                                    resetMC();
                                    exceptionTriggered= true;
                                    // Either failure leaves a freshly created but unconfigured
                                    // codec, and the INVALID status makes the following start call
                                    // return -1.
                                    mStatus = STATUS_INVALID;
                                } catch (IllegalArgumentException ex) {
                                    WseLog.e(TAG,"EVENT_CONFIGURE_DECODE meet an argument exception: " + ex.toString());
                                    resetMC();
                                    exceptionTriggered= true;
                                    mStatus = STATUS_INVALID;
                                }
                                
                                if (!exceptionTriggered) {
                                    WseLog.i(TAG,"handleMessage(EVENT_CONFIGURE_DECODE), width = " + conf.width + ",height = " + conf.height);
                                    // Packs both sizes into one int, width in the high 16 bits:
                                    // 1280x720 gives 1280<<16|720 = 83886800.
                                    StatusController.instance().update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_DECODER_OUTPUT_RESOLUTION, conf.width << 16 | conf.height);
                                }
                                
                                // we must notify the msg whether success or not, otherwise it will be back-pressured
                                // in main thread.
                                synchronized(m_codec_thread) {
                                    mAsyncDecConfigureComplete = true;
                                    m_codec_thread.notifyAll();
                                }
                                
                                // Re-arms the one-time debug logs for the first texture, draw and
                                // decoded frame after every configure.
                                mDbg_firstTexture = true;
                                mDbg_firstDraw    = true;
                                mDbg_firstDecoded = true;                                
                            }
                            break;
                        case EVENT_START_DECODE:
                            {
                                // With no codec object nothing is started and the status stays as
                                // it was, but the reply below is still sent so start() does not
                                // wait forever.
                                if (mMC != null) 
                                {
                                    // Reloads the countdown that outputRawBuffer decrements for
                                    // each dropped output buffer.
                                    mDecodeRenderDelayCount = RENDER_DELAY_VALUE;
                                    try {
                                        mMC.start();
                                        // The buffer arrays are fetched once after start;
                                        // inputAVCBuffer indexes mInputBuffers with the value
                                        // dequeueInputBuffer returns.
                                        mInputBuffers = mMC.getInputBuffers();
                                        mOutputBuffers = mMC.getOutputBuffers();
                                        mStatus = STATUS_EXEC;
                                    } catch (IllegalStateException ex) {
                                        WseLog.e(TAG,"EVENT_START_DECODE meet an state exception: " + ex.toString());
                                        resetMC();
                                        mStatus = STATUS_INVALID;
                                    } catch (IllegalArgumentException ex) {
                                        WseLog.e(TAG,"EVENT_START_DECODE meet an argument exception: " + ex.toString());
                                        resetMC();
                                        mStatus = STATUS_INVALID;
                                    }
                                }

                                WseLog.i(TAG,"handleMessage(EVENT_START_DECODE)");
                                
                                synchronized(m_codec_thread) {
                                    mAsyncDecStartComplete = true;
                                    m_codec_thread.notifyAll();
                                }
                            }
                            break;
                        // stop returns the codec to its configured state, so a later start message
                        // can run without another configure.
                        case EVENT_STOP_DECODE:
                            {
                                if (mMC != null) {
                                    try {
                                        mMC.stop();
                                        mStatus = STATUS_IDLE;
                                    } catch (IllegalStateException ex) {
                                        WseLog.e(TAG,"EVENT_STOP_DECODE meet an exception: " + ex.toString());
                                        // A failed stop rebuilds the codec through resetMC, and
                                        // the status then ends as INVALID.
                                        resetMC();
                                        mStatus = STATUS_INVALID;
                                    }
                                }

                                WseLog.i(TAG,"handleMessage(EVENT_STOP_DECODE)");
                                
                                synchronized(m_codec_thread) {
                                    mAsyncDecStopComplete = true;
                                    m_codec_thread.notifyAll();
                                }
                            }
                            break;
                        // flush discards queued input and pending output while the status stays
                        // EXEC; a failure rebuilds the codec through resetMC, which leaves the
                        // status at LOADED.
                        case EVENT_FLUSH_DECODE:
                            {
                                if (mMC != null) {
                                    try {
                                        mMC.flush();
                                    } catch (IllegalStateException ex) {
                                        WseLog.e(TAG,"EVENT_FLUSH_DECODE meet an exception: " + ex.toString());
                                        resetMC();
                                    }
                                }
                            
                                WseLog.i(TAG,"handleMessage(EVENT_FLUSH_DECODE)");
                                
                                synchronized(m_codec_thread) {
                                    mAsyncDecFlushComplete = true;
                                    m_codec_thread.notifyAll();
                                }
                            }
                            break;
                        // Calls LeJNI.requestIDR with the native handle, then reposts itself, so
                        // it repeats every PERIOD_IDR_INTERVAL ms until stop removes it or the
                        // looper quits.
                        case EVENT_REQUEST_PERIOD_IDR:
                            {
                                LeJNI.requestIDR(mNativeHandle);
                                
                                sendEmptyMessageDelayed(EVENT_REQUEST_PERIOD_IDR, PERIOD_IDR_INTERVAL);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            // Published only after m_CodecMsgHandler has been assigned, so once init's wait
            // returns the handler can take messages.
            synchronized(mLock) {
                mRunning = true;
                mLock.notify();
            }

            // Processes messages here until uninit calls quit or quitSafely on this looper.
            Looper.loop();
            
            // Reset before the thread ends, and uninit joins the thread, so a later init waits for
            // the new thread's handler instead of seeing a stale true.
            synchronized (mLock) {
                mRunning = false;
            }
        }
    }
    
    /**
     * Render entity built through RenderThread; set by _restoreRender and cleared by
     * _releaseRender, and read by the decode path for rotation and crop updates.
     */
    private GLRenderEntity mRender = null;
    
    private SurfaceView mMyView = null;
    /**
     * -1 until _restoreTexture delivers a texture id; tryConfig builds its SurfaceTexture on this
     * value.
     */
    private int mTextureID = -1;
    
    // RenderThread
    private long mNativeRender = 0L;
    
    /**
     * Returns a renderer only when the assigned view is a WseSurfaceView; with no view or another
     * view type the result is null.
     */
    public GLSurfaceView.Renderer getRenderer()
    {
        if (mMyView != null) {
            if (mMyView instanceof WseSurfaceView) {
                WseSurfaceView wseSurfaceView = (WseSurfaceView)mMyView;
                return wseSurfaceView.getRenderer();
            }
        }
        
        return null;
    }

    /**
     * Synchronized with deassignSurfaceView so view swaps do not interleave. The view must be a
     * WseSurfaceView, since it is cast without a check. When its surface already exists the render
     * is created at once; otherwise the registered callback creates it in surfaceCreated.
     */
    public synchronized void assignSurfaceView(SurfaceView surfView, long native_render)
    {    
        if (surfView != null) {
            WseLog.i(TAG,"assignSurfaceView, view:" + surfView + ", visibility:" + surfView.getVisibility());
            // Replacing a view first destroys the render tied to the old view and unregisters the
            // callback from it.
            if (mMyView != null) {
                WseLog.w(TAG,"assignSurfaceView, you may forget to deassign surface view!");
                deassignSurfaceView();
            }
            
            mMyView = surfView;
            mNativeRender = native_render;
            
            if (surfView.getHolder().getSurface().isValid()) {
                WseLog.i(TAG,"assignSurfaceView, surface is valid, congrats. SnapShot surfView=" + surfView + ", mRender=" + mRender);
                // The surface is already valid, so create the render right away.
                RenderThread.renderThreadCreateDecodedRender(AvcDecoder.this);
                
                // Registered on this path too, so later surfaceChanged and surfaceDestroyed calls
                // reach this object.
                surfView.getHolder().addCallback(this);
                ((WseSurfaceView)mMyView)._setRender(mRender);
            
                // A view not yet laid out reports 0x0; the target size is then left to
                // surfaceChanged.
                int surfaceWidth = surfView.getWidth();
                int surfaceHeight = surfView.getHeight();
                if (mRender != null && surfaceWidth != 0 && surfaceHeight != 0)
                    RenderThread.renderThreadSetRenderTarget2D(mRender, surfaceWidth, surfaceHeight);
            }
            else {
                WseLog.w(TAG,"assignSurfaceView, surface is INVALID, bad luck");
                // wait for the surfaceCreated callback to create the render
                surfView.getHolder().addCallback(this);
                ((WseSurfaceView)mMyView)._setRender(mRender);
            }
        } else {
            WseLog.e(TAG,"surfaceview is null");
        }
    }

    /**
     * Destroys the render before forgetting the view, and zeroes mNativeRender, so any later
     * LeJNI.setJavaRenderEntity call passes a zero handle.
     */
    private synchronized void deassignSurfaceView()
    {
        WseLog.i(TAG,"deassignSurfaceView");
        
        releaseMyRender();

        if (mMyView != null) {
            WseLog.i(TAG,"deassignSurfaceView, remove surface callback and forget the view");
            
            mMyView.getHolder().removeCallback(AvcDecoder.this);
            
            mMyView = null;
        }
        
        mNativeRender = 0;
    }
    
    /**
     * Throws when no render exists yet, because the new size has nowhere to go.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
        WseLog.d(TAG,"surfaceChanged: " + holder.getSurface() + ", " + width + "x " + height);
        // If the surface size changed, update the render's params.
        if (mMyView != null && !mMyView.getHolder().getSurface().equals(holder.getSurface())) {
            WseLog.w(TAG,"surfaceChanged, dismiss wrong surface");
            return;
        }
        
        if (mRender != null) {
            WseLog.d(TAG,"set target 2D to render");
            RenderThread.renderThreadSetRenderTarget2D(mRender, width, height);
        } else {
            throw new IllegalStateException("[AvcDecoder]Render is NULL when surfaceChanged");
        }
    }

    /**
     * Creates the render only if none exists, covering the case where assignSurfaceView found the
     * surface invalid.
     */
    public void surfaceCreated(SurfaceHolder holder) 
    {
        WseLog.i(TAG, "surfaceCreated, mRender=" + mRender);
        if (mRender == null) {
            WseLog.i(TAG, "surface is valid finally, now it is time to create render");
            RenderThread.renderThreadCreateDecodedRender(AvcDecoder.this);
            if (mMyView != null)
                ((WseSurfaceView)mMyView)._setRender(mRender);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        WseLog.i(TAG, "surfaceDestroyed, mRender=" + mRender);
        // Only the assigned view's surface tears down the render; the next surfaceCreated builds a
        // new one.
        if (mMyView != null && !mMyView.getHolder().getSurface().equals(holder.getSurface())) {
            WseLog.w(TAG,"surfaceDestroyed, dismiss wrong surface");
            return;
        }
        
        releaseMyRender();
    }  

    /**
     * Event indices for wait and signal; the arrays have WAIT_FOR_MAX_THRESHOLD slots, and these
     * constants use the first three.
     */
    public final static int WAIT_FOR_RENDER_ENTITY_AVAILABLE   = 0;
    public final static int WAIT_FOR_RENDER_ENTITY_RELEASED    = 1;
    public final static int WAIT_FOR_TEXTURE_AVAILABLE         = 2;
    
    
    private final static int WAIT_FOR_MAX_THRESHOLD = 10;
    
    /**
     * The lock objects are allocated in init, so wait and signal need init to have run first.
     */
    private Object[] mAvailableLocks     = new Object[WAIT_FOR_MAX_THRESHOLD];
    private boolean[] mAvailableValue = new boolean[WAIT_FOR_MAX_THRESHOLD];
    
    public GLRenderEntity GetGLRenderEntity() { return mRender; }
    
    /**
     * Overloads Object's wait methods by parameter type, so an int argument selects this method.
     * Blocks until signal sets the slot's flag; because the flag latches, a signal sent before the
     * wait still releases it, while two signals before one wait collapse into one. An interrupt is
     * logged and waiting continues.
     */
    public void wait(int event)
    {
        synchronized (mAvailableLocks[event])
        {
            while (!mAvailableValue[event]) {
                try {
                    mAvailableLocks[event].wait();
                } catch (InterruptedException e) {
                    WseLog.e(TAG,"wait thread running exception: " + e.toString());
                }
            }
            
            // clear it, so each signal releases only one wait.
            mAvailableValue[event] = false;
        }
    }
    
    /**
     * notify wakes one waiter; the flag stays set until that waiter clears it.
     */
    public void signal(int event)
    {
        synchronized (mAvailableLocks[event]) {
            mAvailableValue[event] = true;
            mAvailableLocks[event].notify();
        }
    }

    /**
     * Detaches the render from the view before RenderThread destroys it, then re-arms the
     * first-frame debug logs.
     */
    private void releaseMyRender()
    {       
        if (mMyView != null) {
            ((WseSurfaceView)mMyView)._setRender(null);
        }
        
        RenderThread.renderThreadDestroyDecodedRender(AvcDecoder.this);
        
        mDbg_firstTexture = true;
        mDbg_firstDraw    = true;
        mDbg_firstDecoded = true;        
    }
    
    /**
     * Releases the render and calls LeJNI.setJavaRenderEntity with null; a second call does
     * nothing, since mRender is null by then.
     */
    public void _releaseRender() 
    {
        if (this.mRender != null) {
            WseLog.i(TAG,"_releaseRender, release render");
            mRender.release();
            mRender = null;
            LeJNI.setJavaRenderEntity(mNativeRender, null);
        }
    }

    /**
     * Null when no view is assigned.
     */
    public Surface _querySurface() 
    {
        if (mMyView == null) return null;
        return mMyView.getHolder().getSurface();
    }

    /**
     * Adopts a new render and replays the current source size and visible rect onto it, so it
     * starts with the stream's known geometry; after stop the size is 0x0 and the replay is
     * skipped.
     */
    public void _restoreRender(GLRenderEntity render)
    {
        WseLog.i(TAG,"restoreRender: " + render);
        mRender = render;
        // take a opportunity to setup render parameters
        if (mAvcDecConfig.width != 0 && mAvcDecConfig.height != 0) {
            RenderThread.renderThreadSetRenderSource2D(mRender, mAvcDecConfig.width, mAvcDecConfig.height);
            if (mAvcDecConfig.seenWidth*mAvcDecConfig.seenHeight > 0)
                RenderThread.renderThreadSetRenderSourceSeen2D(mRender, 
                                                               mAvcDecConfig.seenX, mAvcDecConfig.seenY, mAvcDecConfig.seenWidth, 
                                                               mAvcDecConfig.seenHeight);
        }
        
        // notify new render to its slave
        LeJNI.setJavaRenderEntity(mNativeRender, mRender);        
    }
    
    /**
     * Stores the texture id that tryConfig uses when it builds its SurfaceTexture.
     */
    public void _restoreTexture(int textureID)
    {
        WseLog.i(TAG,"restoreTexture: " + textureID);
        
        mTextureID = textureID;
    }
    
    /**
     * updateTexImage latches the newest decoded frame into the texture and must run on the thread
     * that holds the GL context; in Surface mode there is no SurfaceTexture and only the draw
     * happens.
     */
    public void _drawTexture(int texture) 
    {
        if (mAvcDecConfig.surfaceTexture != null)
            mAvcDecConfig.surfaceTexture.updateTexImage();   
        
        // Without a render, the latched frame is consumed but not drawn.
        if (mRender != null) {
            mRender.forcedraw(texture);
            if (mDbg_firstDraw) {
                WseLog.d(TAG,"[DEBUG]1st texture draw: " + texture);
                mDbg_firstDraw = false;
            }
        }
    }
    
    private boolean mDbg_firstTexture = true;
    private boolean mDbg_firstDraw = true;
    private boolean mDbg_firstDecoded = true;
    
    
    /**
     * Only stores the handle and builds the config and FPS helper; the codec, thread and pool are
     * made in init, so uninit followed by init can recreate them.
     */
    AvcDecoder(long native_handle)
    {
        super();

        mNativeHandle = native_handle;
        
        mAvcDecConfig = new AvcDecConfig();
        
        mDecodeFPS = new FpsHelper();
        
        if (mDumper != null) {
            try {
                mDumper.init(2);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns -1 if no AVC decoder can be created, before any thread starts; otherwise returns 0
     * with the codec in LOADED state and the codec thread ready for messages.
     */
    public int init()
    {
        WseLog.i(TAG,"init ++");
        // create
        try {
            mMC = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        
        // Every one of the WAIT_FOR_MAX_THRESHOLD lock slots is created, although only three event
        // indices are defined.
        for (int n = 0; n < WAIT_FOR_MAX_THRESHOLD; n++) {
            mAvailableLocks[n] = new Object();
        }
        
        mStatus = STATUS_LOADED;
        
        mBI = new MediaCodec.BufferInfo();
        WseLog.i(TAG,"init, createDecoderByType");
        
        // Made here, not in the constructor: uninit releases it, and DecoderHospital revives a
        // decoder with uninit and init.
        mMyBufferPool = new AvcDecoderSmartPool(this);
        
        m_codec_thread = new CodecThread();
        m_codec_thread.setName("MediaCodec-Decoder");
        m_codec_thread.start();
        
        // Blocks until run has created m_CodecMsgHandler, so messages posted right after init do
        // not meet a null handler.
        waitUntilThreadRunning();
        
        DecoderHospital.instance();
        
        WseLog.i(TAG,"init --");
        
        return 0;
    }
    
    /**
     * Tears down in dependency order: stop the codec, end the looper and join the thread, release
     * the codec, then the render, texture, hospital link and pool. stop returns -1 with no effect
     * when the codec is not executing.
     */
    void uninit()
    {
        WseLog.i(TAG, "Uninit ++");
        stop();
        WseLog.i(TAG, "Uninit, decoder stopped");
        
        if (m_CodecMsgHandler != null) {
            // quitSafely exists from API 18 (JELLY_BEAN_MR2) and still runs messages that are
            // already due; older releases use quit, which drops pending messages, followed by a
            // short sleep.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                m_CodecMsgHandler.getLooper().quit();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                m_CodecMsgHandler.getLooper().quitSafely();
            }
            
            m_CodecMsgHandler = null;
        }
        
        try {
            // Waits for run to leave Looper.loop and clear mRunning before the codec it uses is
            // released.
            m_codec_thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        m_codec_thread = null;
        WseLog.i(TAG, "Uninit, thread stopped");
        
        // Released only after the codec thread has ended, so no handler case can reach it
        // afterwards.
        mMC.release();
        mMC = null;
        mBI = null;
        WseLog.i(TAG, "Uninit, decoder released");
        
        // Destroys the render and unregisters the surface callback.
        deassignSurfaceView();
        WseLog.i(TAG, "Uninit, glrender clear");
        
        // The listener is removed before release so that no further frame callbacks reach this
        // object.
        if (mAvcDecConfig.surfaceTexture != null) {
            mAvcDecConfig.surfaceTexture.setOnFrameAvailableListener(null);
            mAvcDecConfig.surfaceTexture.release();
            mAvcDecConfig.surfaceTexture = null;
            
            WseLog.i(TAG, "Uninit, surface texture clear");
        }
        
        if (mDumper != null) {
            mDumper.release();
            WseLog.i(TAG, "Uninit, dumper released");
        }

        DecoderHospital.instance().abort();
        
        // Released last; init creates a new pool.
        mMyBufferPool.release();
        
        WseLog.i(TAG, "Uninit, buffer pool stopped");
        
        WseLog.i(TAG, "Uninit --");
    }

    /**
     * Rebuilds the codec: stop only when executing, then release, then create a new decoder. If
     * creation fails, mMC stays null; an IllegalStateException from stop or release skips the rest
     * of the rebuild. Either way mBI is renewed and the status becomes LOADED.
     */
    private void resetMC() 
    {
        WseLog.d(TAG, "resetMC");
        try {
            if (mStatus == STATUS_EXEC) {
                mMC.stop();
            }
            mMC.release();
            mMC = null;
            
            try {
                mMC = MediaCodec.createDecoderByType(MIME_TYPE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (IllegalStateException ex) {
            WseLog.e(TAG,"resetMC, encounter IllegalStateException");
        }
        mBI = new MediaCodec.BufferInfo();
        mStatus = STATUS_LOADED;        
    }

    /**
     * Returns -1 only for an invalid non-null surface, and 0 otherwise, even if configure failed
     * on the codec thread; such a failure shows up later as start returning -1. A null surface
     * selects texture mode, where frames reach the render through onFrameAvailable.
     */
    public int tryConfig(Surface surface, int width, int height, byte[] sps, byte[] pps)
    {
        WseLog.i(TAG,"tryConfig ++, surface=" + surface);
        
        if (surface != null && !surface.isValid()) {
            WseLog.e(TAG,"tryConfig, surface is not ready, surface:" + surface);
            return -1;
        }
        
        // An earlier SurfaceTexture is released below, once the codec has been rebuilt on the new
        // one; uninit releases only the last.
        SurfaceTexture earlierTexture = (surface == null) ? mAvcDecConfig.surfaceTexture : null;
        
        if (surface == null) 
        {
            // Asks RenderThread for the texture; the SurfaceTexture below is built on mTextureID
            // right after this call returns.
            RenderThread.renderThreadCreateDecodedTexture(this);
            
            SurfaceTexture surfaceTexture = new SurfaceTexture(mTextureID);
            mAvcDecConfig.surfaceTexture = surfaceTexture;
            // Each frame decoded into the texture triggers onFrameAvailable, which schedules a
            // draw.
            surfaceTexture.setOnFrameAvailableListener(this);
            
            // When a render already exists its source size is set now; otherwise _restoreRender
            // applies it later from mAvcDecConfig.
            if (mRender != null) {
                WseLog.i(TAG,"tryConfig, renderThreadSetRenderSource2D:" + width+ "x" + height);
                RenderThread.renderThreadSetRenderSource2D(mRender, width, height);
            }
            WseLog.i(TAG,"tryConfig, texture created");
        }

        mAvcDecConfig.surface = surface;
        mAvcDecConfig.width = width;
        mAvcDecConfig.height= height;
        // Clears the previous crop rect; a new one arrives with INFO_OUTPUT_FORMAT_CHANGED.
        mAvcDecConfig.seenX = mAvcDecConfig.seenY = 0;
        mAvcDecConfig.seenWidth = mAvcDecConfig.seenHeight = 0;
        mAvcDecConfig.setSPS(sps);
        mAvcDecConfig.setPPS(pps);

        if (m_CodecMsgHandler != null) {
            // Drops any configure still queued, so only this configuration is processed and the
            // wait below takes its one reply.
            m_CodecMsgHandler.removeMessages(EVENT_CONFIGURE_DECODE);
            WseLog.d(TAG,"tryConfig, send msg(EVENT_CONFIGURE_DECODE)");
            Message msg = m_CodecMsgHandler.obtainMessage(EVENT_CONFIGURE_DECODE, mAvcDecConfig);
            m_CodecMsgHandler.sendMessage(msg);
        }
        
        // Blocks until the codec thread has run configure, whatever the outcome, then consumes the
        // flag.
        if (m_codec_thread != null) {
            synchronized(m_codec_thread) {
                while (!mAsyncDecConfigureComplete) {
                    try {
                        m_codec_thread.wait();
                    } catch (InterruptedException e) {
                        WseLog.e(TAG,"tryConfig, wait exception: e" + e.toString());
                    }            
                }

                mAsyncDecConfigureComplete = false;
            }
            
            WseLog.d(TAG,"tryConfig, msg(EVENT_CONFIGURE_DECODE) replied");
        }
        
        if (earlierTexture != null) {
            earlierTexture.setOnFrameAvailableListener(null);
            earlierTexture.release();
        }
        
        // reset the flag
        mSetupPseudoDecodeError = false;
        
        WseLog.i(TAG,"tryConfig --");
        
        return 0;
    }

    /**
     * Requires IDLE, which only a successful configure or stop sets; otherwise returns -1 without
     * posting. After the start reply, output polling and, when adaptive playback is supported, the
     * periodic IDR timer begin. Returns 0 even if the codec failed to start; the status is then
     * INVALID and the decode calls return 1.
     */
    public int start()
    {
        WseLog.i(TAG,"start");
        if (mStatus != STATUS_IDLE) {
            WseLog.w(TAG,"wrong status:" + mStatus);
            return -1;
        }

        if (m_CodecMsgHandler != null) {
            m_CodecMsgHandler.removeMessages(EVENT_START_DECODE);
            m_CodecMsgHandler.sendEmptyMessage(EVENT_START_DECODE);  
            WseLog.d(TAG,"start, send msg(EVENT_START_DECODE)");
        }
        
        if (m_codec_thread != null) {
            synchronized(m_codec_thread) {
                while (!mAsyncDecStartComplete) {
                    try {
                        m_codec_thread.wait();
                    } catch (InterruptedException e) {
                        WseLog.e(TAG,"start, wait exception: e" + e.toString());
                    }            
                }
            
                mAsyncDecStartComplete = false;
            }

            WseLog.d(TAG,"start, msg(EVENT_START_DECODE) replied");
        }
        
        // Polling begins only after the start reply, so the first poll finds the codec already
        // started.
        if (m_CodecMsgHandler != null) {
            m_CodecMsgHandler.removeMessages(EVENT_GET_DECODE_OUTPUT);
            m_CodecMsgHandler.sendEmptyMessage(EVENT_GET_DECODE_OUTPUT);
            WseLog.d(TAG,"start, send msg(EVENT_GET_DECODE_OUTPUT)");
        }
        
        // Periodic IDR requests run only when AvcUtils.adaptivePlaybackSupport is set.
        if (AvcUtils.adaptivePlaybackSupport && m_CodecMsgHandler != null) {
            WseLog.d(TAG,"start, send msg(EVENT_REQUEST_PERIOD_IDR)");
            m_CodecMsgHandler.removeMessages(EVENT_REQUEST_PERIOD_IDR);
            m_CodecMsgHandler.sendEmptyMessageDelayed(EVENT_REQUEST_PERIOD_IDR, PERIOD_IDR_INTERVAL);
        }
        
        if (mDumper != null) {
            mDumper.openFile();
        }
        
        return 0;
    }

    /**
     * Requires EXEC. Pending polls are removed before the stop message is sent, so none sits ahead
     * of it in the queue; after the reply, pool buffers are recycled, IDR requests cancelled, and
     * the stream size reset to 0x0 in both the config and the render.
     */
    int stop()
    {
        WseLog.i(TAG,"stop");
        if (mStatus != STATUS_EXEC) {
            WseLog.w(TAG,"wrong status:" + mStatus);
            return -1;
        }

        if (m_CodecMsgHandler != null) {
            m_CodecMsgHandler.removeMessages(EVENT_GET_DECODE_OUTPUT);
            m_CodecMsgHandler.removeMessages(EVENT_STOP_DECODE);
            m_CodecMsgHandler.sendEmptyMessage(EVENT_STOP_DECODE); 
            WseLog.d(TAG,"stop, send msg(EVENT_STOP_DECODE)");
        }
        
        if (m_codec_thread != null) {
            synchronized(m_codec_thread) {
                while (!mAsyncDecStopComplete) {
                    try {
                        m_codec_thread.wait();
                    } catch (InterruptedException e) {
                        WseLog.e(TAG,"stop, wait exception: e" + e.toString());
                    }            
                }
                
                mAsyncDecStopComplete = false;
            }

            WseLog.d(TAG,"stop, msg(EVENT_STOP_DECODE) replied");
        }
        
        this.clearupDirtyBuffers();
        
        if (m_CodecMsgHandler != null) {
            m_CodecMsgHandler.removeMessages(EVENT_REQUEST_PERIOD_IDR);
        }
        
        // A 0x0 size makes _restoreRender skip its source replay until tryConfig or a format
        // change sets a new size.
        mAvcDecConfig.width = 0;
        mAvcDecConfig.height= 0;
        mAvcDecConfig.seenX = mAvcDecConfig.seenY = 0;
        mAvcDecConfig.seenWidth = mAvcDecConfig.seenHeight = 0;
        
        RenderThread.renderThreadSetRenderSource2D(mRender, 0, 0);
        
        if (mDumper != null) {
            mDumper.closeFile();
        }
        
        return 0;
    }

    /**
     * Requires EXEC; blocks until the codec thread has flushed, then recycles the pool's buffers
     * through clearupDirtyBuffers. Returns -1 without posting when not executing.
     */
    public int flush()
    {
        WseLog.i(TAG,"flush");
        if (mStatus != STATUS_EXEC) {
            WseLog.w(TAG,"wrong status:" + mStatus);
            return -1;
        }

        if (m_CodecMsgHandler != null) {
            m_CodecMsgHandler.removeMessages(EVENT_FLUSH_DECODE);
            m_CodecMsgHandler.sendEmptyMessage(EVENT_FLUSH_DECODE);   
            WseLog.d(TAG,"flush, send msg(EVENT_FLUSH_DECODE)");
        }
        
        if (m_codec_thread != null) {
            synchronized(m_codec_thread) {
                while (!mAsyncDecFlushComplete) {
                    try {
                        m_codec_thread.wait();
                    } catch (InterruptedException e) {
                        WseLog.e(TAG,"flush, wait exception: e" + e.toString());
                    }        
                }
                
                mAsyncDecFlushComplete = false;
            }
    
            WseLog.d(TAG,"flush, msg(EVENT_FLUSH_DECODE) replied");        
        }
        
        this.clearupDirtyBuffers();

        return 0;        
    }
    
    /**
     * Does nothing when the pool is absent.
     */
    private void clearupDirtyBuffers()
    {
        if (mMyBufferPool != null) {
            mMyBufferPool.recycle();
        }    
    }
    
    /**
     * Example: a timestamp of 1001 gives 1001 & 3 = 1, which decodeFrame turns into 90 degrees;
     * results range over 0 to 3, that is 0 to 270 degrees.
     */
    private int decodeRotationFromTimestamp(long timestamp)
    {
        // the two lowest bits of the timestamp carry the rotation
        return (int)(timestamp & 3);
    }

    /**
     * Rotation is applied before the status check, so it updates even while the codec is not
     * executing. Returns 1 when not executing, -5 once after recovery, -5 or -7 as passed on from
     * the pool, and 0 otherwise. The frame goes to the pool through queueEnd rather than straight
     * to the codec.
     */
    public int decodeFrame(byte[] bytes, int len, long timestamp, int flag)
    {
        // rotation is based from timestamp
        final int rotation = decodeRotationFromTimestamp(timestamp)*90;
        if (mRotation != rotation) {
            mRotation = rotation;
            if (mRender != null)
                mRender.setRotation(mRotation);
        }
        
        if (mStatus != STATUS_EXEC) {
            WseLog.w(TAG, "decodeFrame, wrong status:" + mStatus);
            return 1;
        }

        // report one error after the decoder recovered from a runtime exception
        if (mSetupPseudoDecodeError) {
            WseLog.w(TAG, "decodeFrame, pseudo is set up, so return error");
            mSetupPseudoDecodeError = false;
            return -5;
        }
        
        int res;

        // only the -5 and -7 results of the pool are passed back
        if (mMyBufferPool != null) {
            // The pool gets the timestamp with its rotation bits intact.
            res = mMyBufferPool.queueEnd(bytes, len, timestamp, flag);
            if (res == -5 || res == -7) {
                return res;
            }
        }
        
        // if the avc dump function is open, write the data to file
        if (mDumper != null) {
            mDumper.writeFile(bytes, len, timestamp, flag);
        }
        
        return 0;
    }
    
    /**
     * Marks the decoder sick, then reports the device model and the illegal-state symptom to
     * DecoderHospital along with this decoder.
     */
    private void handleRuntimeException_illegalState()
    {
        m_i_am_sick = true;
        
        Bundle b = new Bundle();
        
        b.putString(DecoderHospital.PATIENT_TYPE, android.os.Build.MODEL);
        b.putInt(DecoderHospital.PATIENT_SYMPTOM, DecoderHospital.PATIENT_SYMPTOM_DECODE_ILLEGAL_STATE_EXCEPTION);
        
        DecoderHospital.instance().notifyDisease(b, this);
    }

    /**
     * Resumes decoding and arms the one-shot -5 that the next decodeFrame returns.
     */
    void onDiseaseRecover(int symptom)
    {
        WseLog.i(TAG,"onDiseaseRecover, symptom:" + symptom);
        
        m_i_am_sick = false;
        
        mSetupPseudoDecodeError = true;
    }

    /**
     * Queues one frame, then drains output until the codec reports nothing ready. Returns 1
     * without touching the codec when not executing or sick, the negative input or output code on
     * error, and otherwise the OR of the input result and every output result, including the final
     * 1.
     */
    int decodeOneInputXOutput(VideoBufferInfo info)
    {
        byte[] bytes = info.buffer;
        final int len = info.size;
        final long timestamp = info.timestamp;
        final int flag = info.flag;
        
        int res = 0;
        if (mStatus != STATUS_EXEC) {
            WseLog.w("AvcDecoder","wrong status:" + mStatus);
            return 1;
        }
        // skip decoding until the decoder recovers from a runtime exception
        if (m_i_am_sick) {
            WseLog.w("AvcDecoder","decodeOneInputXOutput, but I am sick");
            return 1;
        }
        
        res = inputAVCBuffer(bytes, len, timestamp, flag);
        // negative values are errors
        if (res < 0) {
            return res;
        }
        int ret = 0;
        while (ret != 1) 
        {
            ret = outputRawBuffer(null, null, null);
            // negative values are errors
            if (ret < 0) {
                res = ret;
                break;
            }
            res |= ret;
        }
        
        return res;
    }
    
    /**
     * Makes a single non-blocking output attempt; the result codes are those of outputRawBuffer.
     */
    int decodeOneOutput()
    {
        return outputRawBuffer(null, null, null);
    }

    /**
     * Returns R_BUFFER_INPUT_OK when the frame was queued, 1 when no input buffer is free, -2 for
     * a frame larger than the buffer, -1 on IllegalStateException, and -40 for any other negative
     * index. Timestamps arrive in milliseconds and are multiplied by 1000 for the codec's
     * microsecond presentation time.
     */
    private int inputAVCBuffer(byte[] bytes, int len, long timestamp, int flag) 
    {
        // get input buffer
        int res = 0;
        int inputbufferindex = 0;
        
        try {
            inputbufferindex = mMC.dequeueInputBuffer(BUFFER_TIMEOUT);
        } catch (IllegalStateException ex) {
            WseLog.e(TAG,"dequeueInputBuffer throw IllegalStateException, e=" + ex.toString());
            handleRuntimeException_illegalState();
            return -1;
        }
        
        if (inputbufferindex >= 0) {           
            // fill input buffer
            ByteBuffer inputBuffer = mInputBuffers[inputbufferindex];
            // clear resets position and limit, so put writes from offset 0.
            inputBuffer.clear();

            // queue input buffer
            final int capacity = inputBuffer.capacity();
            // An oversize frame still hands the dequeued buffer back to the codec, as an empty
            // one, so the index is not held; e.g. capacity 921600 with len 1000000 gives -2.
            if (capacity < len) {
                mMC.queueInputBuffer(inputbufferindex, 0, 0, timestamp*1000, flag);
                WseLog.e(TAG,"decodeOne, input size invalidate, capacity=" + capacity + ",len=" + len);
                res = -2;
            } else {
                inputBuffer.put(bytes, 0, len);                
                
                try {
                    mMC.queueInputBuffer(inputbufferindex, 0, len, timestamp*1000, flag);
                } catch (IllegalStateException ex) {
                    WseLog.e(TAG,"queueInputBuffer throw IllegalStateException ex=" + ex.toString());
                    handleRuntimeException_illegalState();
                    return -1;
                }
                
                StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__DECODER_INPUT, System.currentTimeMillis());
                
                // Kept for the output delay check in outputRawBuffer.
                mLastInputTimestamp = timestamp;
                
                res = AvcUtils.R_BUFFER_INPUT_OK;
            }
        } else if(inputbufferindex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // decodeSeveral leaves the frame in dirty_list on this result and tries again on a
            // later call.
            res = 1;
        }
        else {
            // any other negative index is an error
            res = -40;
        }
        
        return res;
    }
    
    /**
     * Makes one zero-timeout dequeue. Returns R_BUFFER_OUTPUT_OK for a rendered or dropped frame,
     * 2 for a buffers-changed or format-changed event, 1 when nothing is ready or the codec is not
     * executing, -3 for an invalid output surface, -1 on IllegalStateException, and -40 for other
     * negative indices.
     */
    private int outputRawBuffer(byte[] bytes, int[] len, long[] timestamp)
    {
        int res= 0;
        
        if (mStatus != STATUS_EXEC) {
            WseLog.w(TAG,"outputRawBuffer, wrong status:" + mStatus);
            return 1;
        }

        // Checked only in Surface mode; in texture mode mAvcDecConfig.surface is null.
        if (mAvcDecConfig != null && mAvcDecConfig.surface != null && !mAvcDecConfig.surface.isValid()) {
            WseLog.e(TAG,"[fatal error]outputRawBuffer, surface is NOT valid: " + mAvcDecConfig.surface);
            return -3;
        }
               
        int outputbufferindex = 0;
        
        try {
            outputbufferindex = mMC.dequeueOutputBuffer(mBI, BUFFER_TIMEOUT);
        } catch (IllegalStateException ex) {
            WseLog.e(TAG,"dequeueOutputBuffer throw IllegalStateException ex=" + ex.toString());
            
            handleRuntimeException_illegalState();
            
            return -1;
        }
        
        if (outputbufferindex >= 0) {

            // return output buffer
            if (timestamp != null)
                    timestamp[0] = mBI.presentationTimeUs/1000;
            
            try {
                // true sends the frame to the configured surface; false drops it while the delay
                // count runs down.
                if (mDecodeRenderDelayCount == 0) {
                    mMC.releaseOutputBuffer(outputbufferindex, true);
                } else {
                    --mDecodeRenderDelayCount;
                    mMC.releaseOutputBuffer(outputbufferindex, false);
                }
            } catch (IllegalStateException ex) {
                WseLog.e(TAG,"releaseOutputBuffer throw IllegalStateException, ex=" + ex.toString());
                return -1;
            }
            
            
            if (mDbg_firstDecoded) {
                WseLog.i(TAG,"[DEBUG]1st raw frame decoded!");
                mDbg_firstDecoded = false;
            }
            
            // alert the native layer that one frame is decoded
            LeJNI.onHWDecoded(mNativeHandle, mAvcDecConfig.width, mAvcDecConfig.height, mBI.presentationTimeUs/1000);
            
            StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__DECODER_OUTPUT, System.currentTimeMillis());

            // Example: last input at 5600 ms and this output at 5000 ms give a 600 ms delay, which
            // is logged; a zero timestamp on either side skips the check.
            long lastOutputTimestamp = mBI.presentationTimeUs/1000;
            if (mLastInputTimestamp > lastOutputTimestamp && mLastInputTimestamp != 0L && lastOutputTimestamp != 0L)
            {
                final int outputDelay = (int)(mLastInputTimestamp - lastOutputTimestamp);
                
                if (outputDelay > 500)
                    WseLog.w(TAG,"Output delay " + outputDelay);
            }
            
            StatusController.instance().updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_DECODER_OUTPUT_FRAMERATE, 1);
            res = AvcUtils.R_BUFFER_OUTPUT_OK;
        } else if (outputbufferindex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // if output buffers have changed, update the information
            try {
                mOutputBuffers = mMC.getOutputBuffers();
            } catch (IllegalStateException ex) {
                WseLog.e(TAG,"OutputRawBuffer(INFO_OUTPUT_BUFFERS_CHANGED), encounter IllegalStateException");
            }

            WseLog.i(TAG, "OutputRawBuffer -- INFO_OUTPUT_BUFFERS_CHANGED");
            
            StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__DECODER_OUTPUT, System.currentTimeMillis());

            // Reported as 2, which is neither an error nor 1, so drain loops keep dequeuing.
            res = 2;
        } else if (outputbufferindex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // if output format has changed, update the information
            try {
                // If this throws, mMF keeps the format used at configure time, and the keys below
                // are read from that format.
                mMF = mMC.getOutputFormat();
            } catch (IllegalStateException ex) {
                WseLog.e(TAG,"OutputRawBuffer(INFO_OUTPUT_FORMAT_CHANGED), encounter IllegalStateException");
            }
            
            // All four crop keys must be present; a partial set is ignored.
            boolean hasCrop = mMF.containsKey(KEY_CROP_RIGHT) && mMF.containsKey(KEY_CROP_LEFT) &&
                              mMF.containsKey(KEY_CROP_BOTTOM) && mMF.containsKey(KEY_CROP_TOP);
            
            if (hasCrop) {
                int crop_right = mMF.getInteger(KEY_CROP_RIGHT);
                int crop_left = mMF.getInteger(KEY_CROP_LEFT);
                int crop_bottom= mMF.getInteger(KEY_CROP_BOTTOM);
                int crop_top = mMF.getInteger(KEY_CROP_TOP);

                // Crop edges are inclusive: right 1279 and left 0 give 1280, and bottom 719 and
                // top 0 give 720.
                int currentWidth = crop_right - crop_left + 1;
                int currentHeight= crop_bottom- crop_top + 1;
                
                // the cropped rect is the visible part of the picture
                mAvcDecConfig.seenX = mAvcDecConfig.seenY = 0;
                mAvcDecConfig.seenWidth = currentWidth;
                mAvcDecConfig.seenHeight = currentHeight;
                
                // Pushes the visible rect to the current render at once; _restoreRender replays it
                // onto any later render.
                RenderThread.renderThreadSetRenderSourceSeen2D(mRender, 0, 0, currentWidth, currentHeight);
            
                WseLog.i(TAG, "OutputRawBuffer -- INFO_OUTPUT_FORMAT_CHANGED for crop, crop(" + crop_left + "," +
                      crop_right + "," + crop_bottom + "," + crop_top + "), w:" + currentWidth + ", h:" + currentHeight);
            }
            
            
            // The full decoded picture size, which LeJNI.onHWDecoded reports with each later frame
            // and _restoreRender uses as the source size.
            final int new_width = mMF.getInteger(MediaFormat.KEY_WIDTH);
            final int new_height = mMF.getInteger(MediaFormat.KEY_HEIGHT);
            
            mAvcDecConfig.width = new_width;
            mAvcDecConfig.height= new_height;
            
            WseLog.i(TAG, "OutputRawBuffer -- INFO_OUTPUT_FORMAT_CHANGED, picture w:" + new_width + ",h:" + new_height);
            
            StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__DECODER_OUTPUT, System.currentTimeMillis());
                        
            res = 2;
        } else if (outputbufferindex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // if output buffer dequeue timeout, it's normal, do nothing
            res = 1;
        } else {
            // any other negative index is an error
            res = -40;
        }
        
        return res;
    }
    
    /**
     * While allowInput is true, feeds frames from the head of dirty_list into the codec and moves
     * each handled one to clean_list; while allowOutput is true, then drains all ready output.
     * Returns 1 early when not executing or sick, the first negative code, or else the OR of all
     * non-negative results.
     */
    public int decodeSeveral(Queue<VideoBufferInfo> dirty_list, Queue<VideoBufferInfo> clean_list, boolean allowInput, boolean allowOutput) 
    {
        int res = 0;
        int ret = 0;
        if (mStatus != STATUS_EXEC) {
            WseLog.w("AvcDecoder","wrong status:" + mStatus);
            return 1;
        }

        // skip decoding until the decoder recovers from a runtime exception
        if (m_i_am_sick) {
            WseLog.w("AvcDecoder","decodeSeveral, but I am sick");
            return 1;
        }

        if (allowInput) {
            VideoBufferInfo info = null;
            
            while ((info = dirty_list.peek())!=null) {
                AvcDecoderSmartPool.clearUserDefinedFlag(info);
                ret = inputAVCBuffer(info.buffer, info.size, info.timestamp, info.flag);
                // An oversize frame (-2) is dropped: it leaves dirty_list, and later frames go on.
                if (ret == -2)
                    clean_list.add(dirty_list.poll());
                if (ret < 0)
                    return ret;
                res |= ret;
                
                // Otherwise only a queued frame leaves dirty_list; a 1 keeps it for the next call.
                if (ret == AvcUtils.R_BUFFER_INPUT_OK) {
                    dirty_list.poll();
                    clean_list.add(info);
                } else {
                    break;
                }
            }
        }
        // Output is drained until the codec reports nothing ready (1), so one call can render
        // several frames.
        if (allowOutput) {
            ret = 0;
            while (ret != 1)
            {
                ret = outputRawBuffer(null, null, null);
                if (ret < 0) {
                    return ret;
                }
                res |= ret;
            }
        }
        return res;
    }
    
    /**
     * SurfaceTexture calls this for each frame decoded into the texture, not necessarily on the GL
     * thread, so the drawing is handed to RenderThread along with the texture id.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) 
    {
        if (mDbg_firstTexture) {
            WseLog.d(TAG,"[DEBUG]1st texture available:" + mTextureID);
            mDbg_firstTexture = false;
        }
        // Instruct the RenderThread to draw a frame.
        RenderThread.renderThreadDrawDecodedTexture(this, mTextureID);
    }
    
    /**
     * Loops on the flag, so spurious wakeups and interrupts do not end the wait early.
     */
    private void waitUntilThreadRunning() 
    {
        synchronized (mLock) {
            while (!mRunning) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "wait thread running exception: " + e.toString());
                }            
            }
        }
    }

}
