/*
 * Runs one render thread with its own Looper and hands GL and encoding work to a RenderKernel that
 * lives on that thread. Static renderThread* calls fetch a lazily created singleton and go through
 * its RenderHandler. The handler's send methods pack arguments into Message fields, with ints in
 * arg1 and arg2 and objects in obj. Its handleMessage unpacks them on the render thread and
 * forwards them to private methods that call the kernel. renderThreadStart must come first,
 * because run() creates the looper, kernel and handler before it signals mRunning, and
 * getHandler() returns null until then. A few calls skip the queue and use the volatile mKernel
 * from the caller's thread, while surface destruction and renderer setting block the caller on the
 * kernel after posting.
 */
package com.daltadex.wseclient.grafika;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Surface;

import com.daltadex.wseclient.AvcDecoder;
import com.daltadex.wseclient.SvcEncodeSpacialParam;
import com.daltadex.wseclient.WseLog;

//RenderThread is the wrap of RenderKernel. Callers send messages and
//commands through RenderThread's RenderHandler(message-queue-handler),
//which forwards them to RenderKernel on the render thread.
public class RenderThread extends Thread
{
    private static final String TAG = "RenderThread";

    /**
     * Shared instance handed out by getInstance; renderThreadShutDown clears it after join,
     * because a finished Thread cannot be started again.
     */
    private static RenderThread gRenderThread = null;

    /**
     * Created on the render thread in run(), so it stays null until the thread starts, and
     * messages sent through it are handled on that thread's looper.
     */
    private RenderHandler mHandler;
    /**
     * Monitor guarding mRunning; run() notifies it once the handler and kernel exist, and
     * waitUntilThreadRunning waits on it.
     */
    private Object mLock = new Object();
    private boolean mRunning;

    /**
     * Volatile because the render thread writes it while caller threads read it in getTextureId,
     * enableBrightness and the direct kernel calls in RenderHandler; those readers copy it to a
     * local once, so a reset to null between the check and the use cannot reach them.
     */
    private volatile RenderKernel mKernel;

    /**
     * Creates the thread object on the first call but does not start it; synchronized so
     * concurrent first calls get the same instance.
     */
    public static synchronized RenderThread getInstance()
    {
        if(null == gRenderThread)
        {
            WseLog.i(TAG, "create RenderThread ");
            gRenderThread = new RenderThread();
            gRenderThread.setName("SRT");
        }

        return gRenderThread;
    }

    /**
     * Starts the thread, then blocks until run() has built the handler, so static calls made after
     * this returns find a handler. On an instance that was already started, start() throws
     * IllegalThreadStateException, which is logged, and the wait is skipped.
     */
    public static void renderThreadStart()
    {
        try
        {
            getInstance().start();
            getInstance().waitUntilThreadRunning();
        }
        catch (IllegalThreadStateException ex)
        {
            WseLog.e(TAG, "renderThreadStart: "+ ex.toString());
        }
    }

    /**
     * Posts the quit request, waits for run() to finish releasing the kernel, then drops the
     * singleton so the next getInstance creates a fresh, unstarted thread. If join is interrupted,
     * the singleton is kept.
     */
    public static void renderThreadShutDown()
    {
        getInstance().getHandler().shutDown();
        try
        {
            WseLog.i(TAG, "renderThreadShutDown  thread.join()");
            getInstance().join();
            if(null != gRenderThread)
            {
                WseLog.i(TAG, "renderThread not null,release it");
                gRenderThread = null;
            }
        } catch (InterruptedException ex)
        {
            WseLog.e(TAG, "Join render thread exception: "+ex.toString());
        }
    }

    public static void renderThreadTextureFrameAvailable(SurfaceTexture surfaceTexture, int textureId)
    {
        getInstance().getHandler().textureFrameAvailable(surfaceTexture, textureId);
    }

    /**
     * Read from the kernel on the caller's thread rather than through the queue; returns -1 while
     * no kernel exists.
     */
    public static int renderThreadGetTextureId()
    {
        return getInstance().getTextureId();
    }

    public static void renderThreadUpdateFrame(long client, int width, int height) {
        getInstance().getHandler().updateFrame(client, width, height);
    }

    /**
     * Also skips the queue and calls the kernel on the caller's thread; it is ignored while no
     * kernel exists.
     */
    public static void renderThreadEnableBrightness(boolean enable)
    {
        getInstance().enableBrightness(enable);
    }
    public static boolean renderThreadIsRunning()
    {
        return getInstance().isRunning();
    }

    public static void renderThreadSurfaceInit(Surface surface, GLSurfaceView.Renderer renderer)
    {
        getInstance().getHandler().surfaceInit(surface, renderer);
    }

    public static void renderThreadSurfaceChanged(Surface surface, int width, int height)
    {
        getInstance().getHandler().surfaceChanged(surface, width, height);
    }

    /**
     * Blocks the caller after posting; see RenderHandler.surfaceDestroyed.
     */
    public static void renderThreadSurfaceDestroyed(Surface surface)
    {
        getInstance().getHandler().surfaceDestroyed(surface);
    }

    public static void renderThreadSetEncodeParam(SvcEncodeSpacialParam[] encParams)
    {
        getInstance().getHandler().encodeSetParam(encParams);
    }

    public static void renderThreadEncodeForceKeyFrame(int iInstant, int iResolutionIndex)
    {
        getInstance().getHandler().encodeForceKeyFrame(iInstant, iResolutionIndex);
    }

    public static void renderThreadSourceChanged(int width, int height)
    {
        getInstance().getHandler().sourceChanged(width, height);
    }

    /**
     * Not queued: the value goes to the kernel at once on the caller's thread.
     */
    public static void renderThreadSetNativeDataSink(long sink)
    {
        getInstance().getHandler().setNativeDataSink(sink);
    }

    public static void renderThreadSetRotation(int rotation)
    {
        getInstance().getHandler().setRotation(rotation);
    }

    public static void renderThreadEnableCVO(boolean bEnableCVO)
    {
        getInstance().getHandler().enableCVO(bEnableCVO);
    }

    /**
     * The request is posted before the decoder's wait call, so it is already queued for the render
     * thread when this thread waits for the render entity.
     */
    public static void renderThreadCreateDecodedRender(AvcDecoder decoder)
    {
        getInstance().getHandler().createDecodedRender(decoder);
        decoder.wait(AvcDecoder.WAIT_FOR_RENDER_ENTITY_AVAILABLE);
    }

    /**
     * Same order as creation: post the destroy request first, then wait on the decoder for the
     * release flag.
     */
    public static void renderThreadDestroyDecodedRender(AvcDecoder decoder)
    {
        getInstance().getHandler().destroyDecodedRender(decoder);
        decoder.wait(AvcDecoder.WAIT_FOR_RENDER_ENTITY_RELEASED);
    }

    /**
     * Posted first, then the decoder waits for the texture flag, as in
     * renderThreadCreateDecodedRender.
     */
    public static void renderThreadCreateDecodedTexture(AvcDecoder decoder)
    {
        getInstance().getHandler().createDecodedTexture(decoder);
        decoder.wait(AvcDecoder.WAIT_FOR_TEXTURE_AVAILABLE);
    }

    /**
     * Unlike the create and destroy calls above, this does not wait after posting.
     */
    public static void renderThreadDrawDecodedTexture(AvcDecoder decoder, int textureId)
    {
        getInstance().getHandler().drawDecodedTexture(decoder, textureId);
    }
    
    public static void renderThreadSetRenderTarget2D(GLRenderEntity render, int w, int h)
    {
    	getInstance().getHandler().setRenderTarget2D(render, w, h);
    }
    
    /**
     * Handled on the render thread by the kernel's setRenderPicture2D.
     */
    public static void renderThreadSetRenderSource2D(GLRenderEntity render, int w, int h)
    {
    	getInstance().getHandler().setRenderSource2D(render, w, h);
    }
    
    /**
     * The four values are packed into two ints for the message; see
     * RenderHandler.setRenderSourceSeen2D.
     */
    public static void renderThreadSetRenderSourceSeen2D(GLRenderEntity render, int x, int y, int width, int height)
    {
    	getInstance().getHandler().setRenderSourceSeen2D(render, x, y, width, height);
    }
    
    public static void renderThreadForceLandscape(int bLandscape) {
    	getInstance().getHandler().setForceLandscape(bLandscape);
    }

    public static void renderThreadSetRenderEffect4Preview(int effect, int param) {
        getInstance().getHandler().SetRenderEffect4Preview(effect, param);
    }

    public static void renderThreadSetProcessHandle(long processHandle) {
        getInstance().getHandler().setProcessHandle(processHandle);
    }
    public static void renderThreadEnableHorizontalMirror(boolean bEnableHorizontalMirror) {
        getInstance().getHandler().enableHorizontalMirror(bEnableHorizontalMirror);
    }
    public static void renderThreadSetCameraCaptureHandle(long captureHandle) {
        getInstance().getHandler().setCameraCaptureHandle(captureHandle);
    }

    public static void threadSetRenderer(Surface surface, GLSurfaceView.Renderer renderer) {
        getInstance().getHandler().setRenderer(surface, renderer);
    }

    /**
     * The runnable runs on the render thread inside handleMessage, in queue order with the other
     * requests.
     */
    public static void threadQueueEvent(Runnable runnable) {
        getInstance().getHandler().queueEvent(runnable);
    }

    /**
     * The send methods can be called from any thread. handleMessage runs on the looper of the
     * thread that built this handler, which is the render thread, because run() creates it after
     * Looper.prepare.
     */
    private class RenderHandler extends Handler
    {
        /**
         * Message codes for msg.what, each matched by one case in handleMessage;
         * RENDER_THREAD_SET_DATA_SINK is never sent, since the sink is applied directly.
         */
        private static final int RENDER_THREAD_SHUTDOWN = 0;
        private static final int RENDER_THREAD_TEXTURE_FRAME_AVAILABLE = 1;
        private static final int RENDER_THREAD_SURFACE_INIT = 2;
        private static final int RENDER_THREAD_SURFACE_CHANGED = 3;
        private static final int RENDER_THREAD_SURFACE_DESTROYED = 4;
        private static final int RENDER_THREAD_ENCODE_PARAM = 5;
        private static final int RENDER_THREAD_ENCODE_FORCE_KEY_FRAME = 6;
        private static final int RENDER_THREAD_SOURCE_CHANGED = 7;
        private static final int RENDER_THREAD_SET_DATA_SINK = 8;
        private static final int RENDER_THREAD_SET_ROTATION = 9;
        private static final int RENDER_THREAD_CREATE_DECODED_RENDER = 10;
        private static final int RENDER_THREAD_DESTROY_DECODED_RENDER = 11;
        private static final int RENDER_THREAD_CREATE_DECODED_TEXTURE = 12;
        private static final int RENDER_THREAD_DECODER_RENDER_NOW = 13;
        private static final int RENDER_THREAD_RENDER_TARGET_2D = 14;
        private static final int RENDER_THREAD_RENDER_SOURCE_2D = 15;
        private static final int RENDER_THREAD_RENDER_SOURCE_SEEN_2D = 16;
        private static final int RENDER_THREAD_FORCE_LANDSCAPE = 17;
        private static final int RENDER_THREAD_ENABLE_CVO = 18;
        private static final int RENDER_THREAD_SET_PROCESS_HANDLE = 19;
        private static final int RENDER_THREAD_SET_CAMERACAPTURE_HANDLE = 20;
        private static final int RENDER_THREAD_ENABLE_HORIZONTAL_MIRROR = 21;
        private static final int RENDER_THREAD_SET_RENDERER = 22;
        private static final int RENDER_THREAD_QUEUE_EVENT = 23;
        private static final int RENDER_THREAD_SET_RENDER_EFFECT_4_PREVIEW = 24;
        private static final int RENDER_THREAD_UPDATE_FRAME = 25;

        /**
         * Target of every handled message; handleMessage calls its private forwarders.
         */
        private RenderThread mRenderThread;

        public RenderHandler(RenderThread theThread)
        {
            mRenderThread = theThread;
        }

        /*
         * Send the ShutDown message to RenderThread.
         */
        public void shutDown()
        {
            sendMessage(obtainMessage(RENDER_THREAD_SHUTDOWN));
        }

        /*
         * Send the TextureFrameAvailable message to RenderThread,
         * passing the SurfaceTexture and its texture id.
         */
        public void textureFrameAvailable(SurfaceTexture surfaceTexture, int textureId)
        {
            // textureId travels in arg1, arg2 is unused, and the SurfaceTexture goes in obj.
            sendMessage(obtainMessage(RENDER_THREAD_TEXTURE_FRAME_AVAILABLE, textureId, 0, surfaceTexture));
        }

        /*
         * Send the SurfaceInit message to RenderThread
         * with the surface and its renderer.
         */
        public void surfaceInit(Surface surface, GLSurfaceView.Renderer renderer)
        {
            // Surface and renderer share the single obj slot, so they travel as a Pair that
            // handleMessage casts back.
            Pair<Surface, GLSurfaceView.Renderer> thePair = Pair.create(surface, renderer);
            sendMessage(obtainMessage(RENDER_THREAD_SURFACE_INIT, thePair));
        }

        public void surfaceChanged(Surface surface, int width, int height)
        {
            // width goes in arg1, height in arg2 and the surface in obj.
            sendMessage(obtainMessage(RENDER_THREAD_SURFACE_CHANGED, width, height, surface));
        }

        public void surfaceDestroyed(Surface surface)
        {
            // Drops every init and change request still queued, for any surface, so the kernel
            // does not set up or resize a surface about to be destroyed; the destroy request then
            // queues behind whatever remains.
            removeMessages(RENDER_THREAD_SURFACE_INIT);
            removeMessages(RENDER_THREAD_SURFACE_CHANGED);
            sendMessage(obtainMessage(RENDER_THREAD_SURFACE_DESTROYED, surface));

            //Use kernel reference here directly is a little
            //unclean, but it can make the logic easier.
            RenderKernel kernel = mRenderThread.mKernel;
            // Waits on the calling thread after posting, so this call returns only once the
            // kernel's waitUntilSurfaceDestroyed does; there is no wait when no kernel exists.
            if (null != kernel) {
                kernel.waitUntilSurfaceDestroyed();
            }
        }

        public void encodeSetParam(SvcEncodeSpacialParam[] encParams)
        {
            sendMessage(obtainMessage(RENDER_THREAD_ENCODE_PARAM, encParams));
        }

        public void encodeForceKeyFrame(int iInstant, int iResolutionIndex)
        {
            // Both ints fit arg1 and arg2 directly, with nothing in obj.
            sendMessage(obtainMessage(RENDER_THREAD_ENCODE_FORCE_KEY_FRAME, iInstant, iResolutionIndex));
        }

        public void sourceChanged(int width, int height)
        {
            sendMessage(obtainMessage(RENDER_THREAD_SOURCE_CHANGED, width, height));
        }

        public void setNativeDataSink(long sink)
        {
            //Set the DataSink immediately instead of posting a message
            RenderKernel kernel = mRenderThread.mKernel;
            // There is no kernel before run() sets it or after shutdown; in that case the sink
            // value is dropped, not stored for later.
            if (null != kernel)
            {
                kernel.setNativeDataSink(sink);
            }
        }

        public void setRotation(int rotation)
        {
            sendMessage(obtainMessage(RENDER_THREAD_SET_ROTATION, rotation, 0));
        }

        public void enableCVO(boolean bEnableCVO) {
            // Booleans travel as 1 or 0 in arg1; on the thread side enableCVO treats only 1 as
            // true.
            int iEnableCVO = bEnableCVO ? 1 : 0;
            sendMessage(obtainMessage(RENDER_THREAD_ENABLE_CVO, iEnableCVO, 0));
        }

        public void createDecodedRender(AvcDecoder decoder)
        {
            sendMessage(obtainMessage(RENDER_THREAD_CREATE_DECODED_RENDER, decoder));
        }

        public void destroyDecodedRender(AvcDecoder decoder)
        {
            sendMessage(obtainMessage(RENDER_THREAD_DESTROY_DECODED_RENDER, decoder));
        }

        public void createDecodedTexture(AvcDecoder decoder)
        {
            sendMessage(obtainMessage(RENDER_THREAD_CREATE_DECODED_TEXTURE, decoder));
        }

        public void drawDecodedTexture(AvcDecoder decoder, int textureId)
        {
            // textureId goes in arg1 and the decoder in obj.
            sendMessage(obtainMessage(RENDER_THREAD_DECODER_RENDER_NOW, textureId,
                            0, decoder));
        }
        
        public void setRenderTarget2D(GLRenderEntity render, int w, int h)
        {
        	sendMessage(obtainMessage(RENDER_THREAD_RENDER_TARGET_2D, w, h, render));
        }
        
        public void setRenderSource2D(GLRenderEntity render, int w, int h)
        {
        	sendMessage(obtainMessage(RENDER_THREAD_RENDER_SOURCE_2D, w, h, render));
        }
        
        public void setRenderSourceSeen2D(GLRenderEntity render, int x, int y, int width, int height)
        {
        	// Packs two values per int argument, 16 bits each. Example: x 10 and y 20 give
        	// arg1 = 10 << 16 | 20 = 655380. y and height must fit in 0..65535 or they spill
        	// into the upper half.
        	sendMessage(obtainMessage(RENDER_THREAD_RENDER_SOURCE_SEEN_2D, (x << 16 | y), (width << 16 | height), render));
        }

        public void setForceLandscape(int bLandscape) {
        	sendMessage(obtainMessage(RENDER_THREAD_FORCE_LANDSCAPE, bLandscape, 0));
        }

        public void SetRenderEffect4Preview(int effect, int param) {
            sendMessage(obtainMessage(RENDER_THREAD_SET_RENDER_EFFECT_4_PREVIEW, effect, param));
        }

        public void setProcessHandle(long processHandle) {
            // The long is boxed to a Long to fit obj, and handleMessage unboxes it with a cast.
            sendMessage(obtainMessage(RENDER_THREAD_SET_PROCESS_HANDLE, processHandle));
        }

        public void setCameraCaptureHandle(long captureHandle)
        {
            // Boxed into obj the same way as the process handle.
            sendMessage(obtainMessage(RENDER_THREAD_SET_CAMERACAPTURE_HANDLE, captureHandle));
        }
        public void enableHorizontalMirror(boolean bEnableHorizontalMirror) {
            int iEnableHorizontalMirror = bEnableHorizontalMirror ? 1 : 0;
            sendMessage(obtainMessage(RENDER_THREAD_ENABLE_HORIZONTAL_MIRROR, iEnableHorizontalMirror, 0));
        }

        /**
         * Like surfaceDestroyed, this posts first and then waits on the kernel for the renderer to
         * be set; there is no wait while no kernel exists.
         */
        public void setRenderer(Surface surface, GLSurfaceView.Renderer renderer) {
            Pair<Surface, GLSurfaceView.Renderer> thePair = Pair.create(surface, renderer);
            sendMessage(obtainMessage(RENDER_THREAD_SET_RENDERER, thePair));
            RenderKernel kernel = mRenderThread.getKernel();
            if (kernel != null) {
                kernel.waitUntilRendererSet();
            }
        }

        public void updateFrame(long client, int width, int height) {
            // client is boxed into obj because arg1 and arg2 carry the size.
            sendMessage(obtainMessage(RENDER_THREAD_UPDATE_FRAME, width, height,  client));
        }

        public void queueEvent(Runnable r) {
            sendMessage(obtainMessage(RENDER_THREAD_QUEUE_EVENT, r));
        }

        /*
         * Main message queue handle of RenderThread
         */
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            // Runs on the render thread; each case unpacks the fields its sender filled and calls
            // the matching private method. Unknown codes fall to default and are ignored.
            switch (msg.what)
            {
                case RENDER_THREAD_SHUTDOWN:
                    // Quitting the looper ends the loop in run(); messages still queued behind
                    // this one are discarded, not handled.
                    mRenderThread.shutDown();
                    break;

                case RENDER_THREAD_TEXTURE_FRAME_AVAILABLE:
                    mRenderThread.textureFrameAvailable((SurfaceTexture) msg.obj, msg.arg1);
                    break;

                case RENDER_THREAD_SURFACE_INIT:
                    Pair<Surface, GLSurfaceView.Renderer> thePair =
                                    (Pair<Surface, GLSurfaceView.Renderer>) msg.obj;
                    // Casts back the Pair built in surfaceInit.
                    mRenderThread.surfaceInit(thePair.first, thePair.second);
                    break;

                case RENDER_THREAD_SURFACE_CHANGED:
                    mRenderThread.surfaceChanged((Surface) msg.obj, msg.arg1, msg.arg2);
                    break;

                case RENDER_THREAD_SURFACE_DESTROYED:
                    mRenderThread.surfaceDestroyed((Surface) msg.obj);
                    break;

                case RENDER_THREAD_ENCODE_PARAM:
                    mRenderThread.encodeSetParam((SvcEncodeSpacialParam[]) msg.obj);
                    break;

                case RENDER_THREAD_ENCODE_FORCE_KEY_FRAME:
                    mRenderThread.encodeForceKeyFrame(msg.arg1, msg.arg2);
                    break;

                case RENDER_THREAD_SOURCE_CHANGED:
                    mRenderThread.sourceChanged(msg.arg1, msg.arg2);
                    break;

                case RENDER_THREAD_SET_DATA_SINK:
                    //Data sink is set directly, never through a message
                    break;

                case RENDER_THREAD_SET_ROTATION:
                    mRenderThread.setRotation(msg.arg1);
                    break;

                case RENDER_THREAD_CREATE_DECODED_RENDER:
                    mRenderThread.createDecodedGLRender((AvcDecoder) msg.obj);
                    break;

                case RENDER_THREAD_DESTROY_DECODED_RENDER:
                    mRenderThread.destroyDecodedGLRender((AvcDecoder) msg.obj);
                    break;

                case RENDER_THREAD_CREATE_DECODED_TEXTURE:
                    mRenderThread.createDecodedTexture((AvcDecoder) msg.obj);
                    break;

                case RENDER_THREAD_DECODER_RENDER_NOW:
                    mRenderThread.drawDecodedTexture((AvcDecoder) msg.obj, msg.arg1);
                    break;

                case RENDER_THREAD_RENDER_TARGET_2D:
                	mRenderThread.setRenderTarget2D((GLRenderEntity)msg.obj, msg.arg1, msg.arg2);
                	break;

                case RENDER_THREAD_RENDER_SOURCE_2D:
                	mRenderThread.setRenderPicture2D((GLRenderEntity)msg.obj, msg.arg1, msg.arg2);
                	break;

                case RENDER_THREAD_RENDER_SOURCE_SEEN_2D:
                    // Reverses the packing in setRenderSourceSeen2D. Example: arg1 = 655380 gives
                    // x 10 and y 20. The arithmetic shift keeps the sign of x and width
                    // when they exceed 32767.
                    int x = msg.arg1 >> 16;
                    int y = msg.arg1 & 0xffff;
                    int width = msg.arg2 >> 16;
                    int height = msg.arg2 & 0xffff;
                    WseLog.d(TAG, "setRenderPictureSeen2D, "+ x +","+ y + ", " + width +"x"+height);
                    mRenderThread.setRenderPictureSeen2D((GLRenderEntity) msg.obj, x, y, width, height);
                    break;

                case RENDER_THREAD_FORCE_LANDSCAPE:
                    mRenderThread.setForceLandscape(msg.arg1);
                    break;

            case RENDER_THREAD_SET_PROCESS_HANDLE:
                // Unboxing the Long restores the long handle.
                mRenderThread.setProcessHandle((Long) msg.obj);
                break;

                case RENDER_THREAD_ENABLE_CVO:
                    mRenderThread.enableCVO(msg.arg1);
                    break;

                case RENDER_THREAD_SET_CAMERACAPTURE_HANDLE:
                    mRenderThread.setCameraCaptureHandle((Long) msg.obj);
                    break;
                case RENDER_THREAD_ENABLE_HORIZONTAL_MIRROR:
                    mRenderThread.enableHorizontalMirror(msg.arg1);
                    break;

                case RENDER_THREAD_SET_RENDERER:
                    Pair<Surface, GLSurfaceView.Renderer> thePair2 = (Pair<Surface, GLSurfaceView.Renderer>) msg.obj;
                    mRenderThread.setRenderer(thePair2.first, thePair2.second);
                    break;

                case RENDER_THREAD_QUEUE_EVENT:
                    Runnable r = (Runnable) msg.obj;
                    // Runs synchronously on the render thread; an exception thrown by the runnable
                    // is not caught here.
                    r.run();
                    break;

                case RENDER_THREAD_SET_RENDER_EFFECT_4_PREVIEW:
                    mRenderThread.SetRenderEffect4Preview(msg.arg1, msg.arg2);
                    break;

                case RENDER_THREAD_UPDATE_FRAME:
                    // Unboxing the Long restores the client value.
                    mRenderThread.updateFrame((Long) msg.obj, msg.arg1, msg.arg2);
                    break;
                default:

            }
        }

    }

    ;


    /**
     * Protected, so instances normally come from getInstance; fields stay empty until run() fills
     * them.
     */
    protected RenderThread()
    {
        mHandler = null;
        mRunning = false;
        mKernel = null;
    }

    /**
     * Null until run() creates the handler; the static callers rely on renderThreadStart having
     * waited for that.
     */
    public RenderHandler getHandler()
    {
        return mHandler;
    }

    public boolean isRunning()
    {
        return mRunning;
    }

    public int getTextureId()
    {
        RenderKernel kernel = mKernel;
        if(kernel!=null)
            return kernel.getTextureId();
        return -1;
    }

    public void enableBrightness(boolean enable)
    {
        RenderKernel kernel = mKernel;
        if(kernel != null)
            kernel.enableBrightness(enable);
    }

    public RenderKernel getKernel()
    {
    	return mKernel;
    }

    /*
     * Render thread entry point.
     * Render thread init, run loop, shutdown.
     */
    @Override
    public void run()
    {
        WseLog.i(TAG, "render thread start");

        //Prepare the looper to make the message queue work
        if (null == Looper.myLooper())
        {
            WseLog.i(TAG, "myLooper is null,so add looper for this thread");
            // A new Thread has no looper, so this branch normally runs; the handler created below
            // needs it to bind to this thread.
            Looper.prepare();
        }

        //Create the render kernel on this thread
        mKernel = new RenderKernel();

        // Kernel first, handler second, so every message handled afterward finds mKernel set.
        mHandler = new RenderHandler(this);
        synchronized (mLock)
        {
            // Setting the flag and notifying under mLock publishes mKernel and mHandler to the
            // thread waiting in waitUntilThreadRunning.
            mRunning = true;
            mLock.notify();
        }

        // Blocks here, dispatching messages to the handler, until shutDown quits the looper.
        Looper.loop();

        synchronized (mLock)
        {
            // Cleared before the kernel is released, so the flag is already false during teardown.
            mRunning = false;
        }

        if (null != mKernel)
        {
            // Released on the render thread, the same thread that created it.
            mKernel.release();
            mKernel = null;
        }

        WseLog.i(TAG, "render thread end");
    }

    /*
     * Stop current loop.
     */
    private void shutDown()
    {
        WseLog.i(TAG, "render thread looper quit shutdown");
        // Reached only from handleMessage, so myLooper is this thread's looper.
        Looper.myLooper().quit();
    }

    /*
     * Make sure that Render Thread is running.
     */
    private void waitUntilThreadRunning()
    {
        synchronized (mLock)
        {
            // The loop re-checks the flag to cover spurious wakeups; an interrupt is logged and
            // the wait resumes rather than returning early.
            while (!mRunning)
            {
                try
                {
                    WseLog.i(TAG, "render thread start waiting");
                    mLock.wait();
                } catch (InterruptedException ex)
                {
                    WseLog.e(TAG, "wait thread running exception: "+ex.toString());
                }
            }
        }
    }

    /**
     * The private forwarders from here on are called only from handleMessage, on the render
     * thread.
     */
    private void textureFrameAvailable(SurfaceTexture surfaceTexture, int textureId)
    {
        if (null != mKernel)
        {
            mKernel.textureFrameAvailable(surfaceTexture, textureId);
        }
    }

    private void surfaceInit(Surface surface, GLSurfaceView.Renderer renderer)
    {
         if (null != mKernel)
        {
            mKernel.surfaceInit(surface, renderer);
        }
    }

    private void setRenderer(Surface surface, GLSurfaceView.Renderer renderer) {
        if (null != mKernel)
        {
            mKernel.setRenderer(surface, renderer);
        }
    }

    private void surfaceChanged(Surface surface, int width, int height)
    {
        if (null != mKernel)
        {
            mKernel.surfaceChanged(surface, width, height);
        }
    }

    private void surfaceDestroyed(Surface surface)
    {
        if (null != mKernel)
        {
            mKernel.surfaceDestroyed(surface);
        }
    }

    private void encodeSetParam(SvcEncodeSpacialParam[] encParams)
    {
        if (null != mKernel)
        {
            mKernel.encodeSetParam(encParams);
        }
    }

    private void encodeForceKeyFrame(int iInstant, int iResolutionIndex)
    {
        if (null != mKernel)
        {
            mKernel.encodeForceKeyFrame(iInstant, iResolutionIndex);
        }
    }

    private void sourceChanged(int width, int height)
    {
        if (null != mKernel)
        {
            mKernel.sourceChanged(width, height);
        }
    }

    private void setNativeDataSink(long sink)
    {
        if (null != mKernel)
        {
            mKernel.setNativeDataSink(sink);
        }
    }

    private void setRotation(int rotation) {
        if (null != mKernel) {
            mKernel.setRotation(rotation);
        }
    }

    /**
     * No null check here: handled messages run only inside Looper.loop, after mKernel is set and
     * before it is cleared.
     */
    private void createDecodedGLRender(AvcDecoder decoder)
    {
        mKernel.createDecodedGLRender(decoder);
    }

    private void destroyDecodedGLRender(AvcDecoder decoder)
    {
        mKernel.destroyDecodedGLRender(decoder);
    }

    private void createDecodedTexture(AvcDecoder decoder)
    {
        mKernel.createDecodedTexture(decoder);
    }

    private void drawDecodedTexture(AvcDecoder decoder, int textureId)
    {
        mKernel.drawDecodedTexture(decoder, textureId);
    }
    
    private void setRenderTarget2D(GLRenderEntity render, int w, int h)
    {
    	mKernel.setRenderTarget2D(render, w, h);
    }
    
    /**
     * Target of RENDER_THREAD_RENDER_SOURCE_2D; the source calls map to the kernel's Picture
     * methods.
     */
    private void setRenderPicture2D(GLRenderEntity render, int w, int h)
    {
    	mKernel.setRenderPicture2D(render, w, h);
    }
    
    private void setRenderPictureSeen2D(GLRenderEntity render, int x, int y, int width, int height)
    {
    	mKernel.setRenderPictureSeen2D(render, x, y, width, height);
    }

    private void setForceLandscape(int bLandscape) {
    	mKernel.setForceLandscape(bLandscape);
    }

    private void SetRenderEffect4Preview(int effectID, int param) {
        mKernel.SetRenderEffect4Preview(effectID, param);
    }

    private void enableCVO(int iEnableCVO) {
        // Only 1 counts as true, matching the 1 or 0 the sender packs.
        boolean bEnableCVO = (iEnableCVO == 1);
        mKernel.enableCVO(bEnableCVO);
    }

    private void setProcessHandle(long processHandle) {
        mKernel.setProcessHandle(processHandle);
    }

    private void setCameraCaptureHandle(long captureHandle) {
        mKernel.setCameraCaptureHandle(captureHandle);
    }
    private void enableHorizontalMirror(int iEnableHorizontalMirror) {
        // Decoded the same way as enableCVO: only 1 counts as true.
        boolean bEnableHorizontalMirror = (iEnableHorizontalMirror == 1);
        mKernel.enableHorizontalMirror(bEnableHorizontalMirror);
    }
    private void updateFrame(long client, int width, int height) {
        mKernel.updateFrame(client, width, height);
    }
}
