/*
 * Runs one shared render thread with its own message loop that owns the EGL context and draws
 * every attached SurfaceView. Callers attach a view together with a native client handle;
 * attachView and the view's SurfaceHolder callbacks turn surface create, resize and destroy into
 * messages, which the render thread handles by creating or releasing a per-view EGL window surface
 * and calling into native code and into any renderer the view carries. A list of HandlePackage
 * entries, guarded by a ReentrantLock and shared by caller threads and the render thread, maps
 * client handles to views, callbacks and render surfaces. Create, resize and destroy messages
 * block their sender until they are handled; draw and queued runnables do not.
 */
package com.daltadex.wseclient.grafika;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daltadex.wseclient.LeJNI;
import com.daltadex.wseclient.WseLog;
import com.daltadex.wseclient.WseSurfaceView;
import com.daltadex.wseclient.gles.Egl14Surface;
import com.daltadex.wseclient.gles.GLEgl14;
import com.daltadex.wseclient.gles.GLEglNative;
import com.daltadex.wseclient.gles.GLUtil;
import com.daltadex.wseclient.gles.IEglSurface;
import com.daltadex.wseclient.gles.IGLEgl;
import com.daltadex.wseclient.gles.NativeEglSurface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

//
// This class is to service the render thread for all GLWindows
// It is an singleton class.
//
public class GLWindowsServer extends Thread {
    
    private static final String TAG = "GLWindowsThread";
    private static GLWindowsServer gSingleServer = null;
    
    /**
     * Creates and starts the thread on first use, and because threadStart waits for the looper,
     * the returned server already has a handler. Later calls return the same object.
     */
    public static synchronized GLWindowsServer instance(){
        if (null==gSingleServer){
            WseLog.i(TAG, "GLWS single instance");
            gSingleServer = new GLWindowsServer();
            gSingleServer.setName("GLWS");
            gSingleServer.threadStart();
        }
        
        return gSingleServer;
    }
    
    
    private GLWindowsServer(){
        mEgl = null;
        mHandler = null;
        mLock = new Object();
        mLockNotify = new Object();
        mRunning = false;
        mHandlePackages = new ArrayList<HandlePackage>();
        mPackageLock = new ReentrantLock();
    }
    
    private void threadStart(){        
        if(!mRunning)
        {
            try 
            {
                // instance() runs again here inside the same synchronized call, which is
                // reentrant, and gSingleServer is already set, so it returns this object without
                // recursing further.
                instance().start();
                instance().waitUntilThreadRunning();
                WseLog.i(TAG, "threadStart....ed");
            }
            catch(IllegalThreadStateException e)
            {
                WseLog.e(TAG, "thread start exception: " + e.toString());
            }
        }
    }
    
    public boolean isRunning()
    {
        return mRunning;
    }
    
    public void notifyGLThread()
    {
        // hold the lock while posting so the render thread cannot notify before we wait
        synchronized (mLockNotify)
        {
            if(mHandler != null)
            {		
                // The render thread answers EVENT_NOTIFY by notifying mLockNotify, but it must
                // take that monitor first, so it can only do so once wait below has released it.
                mHandler.sendMessage(mHandler.obtainMessage(GLWindowsHandler.EVENT_NOTIFY));
            }
            
            try {

                // Returns once the render thread reaches the notify message, so work sent to it
                // with sendMessage before this call has already been handled.
                mLockNotify.wait();
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }	
    
    public void queueEvent(Runnable r)
    {
        if(mHandler != null)
        {
            // The runnable runs on the render thread, after messages already queued; it is dropped
            // when there is no handler yet.
            mHandler.sendMessage(mHandler.obtainMessage(GLWindowsHandler.EVENT_QUEUE_EVENT, r));
        }	
    }
    public void threadShutDown(){        
        if(mHandler != null)
        {
            // The render thread quits its looper when it handles this, and join then blocks until
            // run() has returned.
            mHandler.sendMessage(mHandler.obtainMessage(GLWindowsHandler.EVENT_SHUTDOWN));
        }
        
        try {
            instance().join();
            WseLog.i(TAG, "threadShutDown....ed");
        }
        catch (InterruptedException e) {
            WseLog.e(TAG, "thread join exception: " + e.toString());
        }
    }
    
    //
    // This function is to attach a SurfaceView to GLWindowServer
    // If the surface is already valid, the create and size update events are fired at once.
    
    public synchronized int attachView(SurfaceView sv, long client){
        if (null==sv){
            WseLog.w(TAG, "attachView, surface view is NULL ");
            return -1;
        }
        
        // add to the handlepackages
        mPackageLock.lock();
        
        // _contains takes mPackageLock again; ReentrantLock lets the thread that already holds it
        // do so. A view that is already attached is refused with -1.
        if (_contains(sv)){
            mPackageLock.unlock();
            return -1;
        }
        
        WseLog.i(TAG, "attachView, sv:" + sv + ", client:" + client);
        // The callback's boxed client object is what later identifies this client's queued create
        // and size messages when they are removed.
        SurfaceCallback cb = new SurfaceCallback(client);
        mHandlePackages.add(new HandlePackage(sv, cb, null, client));
        sv.getHolder().addCallback(cb);
        mPackageLock.unlock();
        

        
        // fire the surface created event if the surface is already valid
        if (sv.getHolder().getSurface().isValid()){
            WseLog.i(TAG, "attachView, fortunately surface is valid, so fire event");
            int w = sv.getWidth();
            int h = sv.getHeight();
            if(mHandler != null)
            {
                // cb.mClient is passed, not a new Long, so deattachHolder can find and remove
                // these messages by that same object. Each post waits until the render thread has
                // handled it, so the EGL surface exists and has its size before attachView
                // returns.
                mHandler.postMessage(mHandler.obtainMessage(GLWindowsHandler.EVENT_WINDOW_CREATE, cb.mClient));
                mHandler.postMessage(mHandler.obtainMessage(GLWindowsHandler.EVENT_WINDOW_SIZE_UPDATE, w, h, cb.mClient));
            }
        }
        else {
            WseLog.i(TAG, "attachView, unfortunately surface is invalid, " + sv.getHolder().getSurface());
        }
        return 0;
    }
    
    /**
     * Returns 0 when the client was attached and -1 otherwise. The native DetachedFromWindow call
     * is made only on success and only when xWareCodecChange is false.
     */
    public int deattachView(SurfaceView sv, long client, boolean xWareCodecChange){
        assert(null!=sv);
        WseLog.i(TAG, "deattachView, sv:" + sv + ", client:" + client + "xWareCodecChange:" + xWareCodecChange);

        int ret = deattachHolder(sv.getHolder(), client);
        if (ret==0 && xWareCodecChange == false){
            LeJNI.DetachedFromWindow(client);
        }
        return ret;
    }

    
    /**
     * Removes the client's entry and holder callback under the lock, then, if the surface is still
     * valid, has the render thread release its EGL surface and waits for that to finish.
     */
    private synchronized int deattachHolder(SurfaceHolder sh, long client){
        mPackageLock.lock();
        HandlePackage pkg = _find(client);
        if (null==pkg){
            mPackageLock.unlock();
            WseLog.w(TAG, "deattachHolder, client handle is NOT valid");
            return -1;
        }
        
        // Once removed, _find no longer sees this client, so draw, create and size messages for it
        // turn into no-ops on the render thread; the destroy message therefore carries the package
        // itself.
        mHandlePackages.remove(pkg);
        sh.removeCallback(pkg.xcallback);
        
        mPackageLock.unlock();
        

        // remove the render thread's activities.
        if (sh.getSurface().isValid()){
            
            if(mHandler != null){
                WseLog.i(TAG, "detachHolder, will post DESTROY message");

                // This client's pending create and size messages are dropped (they carry its
                // callback's client object), and destroy jumps the queue so it runs before any work
                // still queued for the window.
                Long clientObj = ((SurfaceCallback) pkg.xcallback).mClient;
                mHandler.removeMessages(GLWindowsHandler.EVENT_WINDOW_CREATE, clientObj);
                mHandler.removeMessages(GLWindowsHandler.EVENT_WINDOW_SIZE_UPDATE, clientObj);
                mHandler.postMessageAtFrontOfQueue(mHandler.obtainMessage(GLWindowsHandler.EVENT_WINDOW_DESTROY, pkg));
            }
        }
        else {
            WseLog.w(TAG, "not a valid surface to detach....");
        }

        pkg = null;
        
        WseLog.i(TAG, "detachHolder OK, client:" + client);
        return 0;
    }
    
    
    private class SurfaceCallback implements SurfaceHolder.Callback {
        
        /**
         * Stored as a boxed Long once, so every message built from this callback carries the same
         * object.
         */
        SurfaceCallback(long client)
        {
            mClient = client;
        }
        
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
            WseLog.i(TAG, "SurfaceCallback::surfaceChanged, surface:" + holder.getSurface() + ", " + width + "x" + height);

            if(mHandler != null)
            {
                // Posted at the front and waited on, so the new size reaches native code and the
                // renderer before any draws already queued.
                mHandler.postMessageAtFrontOfQueue(mHandler.obtainMessage(GLWindowsHandler.EVENT_WINDOW_SIZE_UPDATE, width, height, mClient));
            }
        }
        
        public void surfaceCreated(SurfaceHolder holder) 
        {
            WseLog.i(TAG, "SurfaceCallback::surfaceCreated, surface:" + holder.getSurface() + ", valid? " + holder.getSurface().isValid());
            
            if(mHandler != null)
            {
                mHandler.postMessage(mHandler.obtainMessage(GLWindowsHandler.EVENT_WINDOW_CREATE, mClient));
            }
        }
        
        public void surfaceDestroyed(SurfaceHolder holder) 
        {
            WseLog.i(TAG, "SurfaceCallback::surfaceDestroyed, surface:" + holder.getSurface());
            // The render surface is released on the render thread before this method returns,
            // which is required because the surface may not be used after surfaceDestroyed
            // returns.
            deattachHolder(holder, mClient);
            LeJNI.DetachedFromWindow(mClient);
        }
        
        private Long mClient;
    }
    

    /**
     * Returns -1 if the client is not attached. Otherwise it only queues a draw and returns 0 at
     * once; the draw is skipped later if the render surface does not exist by then.
     */
    public int draw(long client){
        // first check if it is still valid...
        HandlePackage pkg = _find(client);
        if (null==pkg){
            WseLog.w(TAG, "draw, client handle is NOT valid");
            return -1;
        }
        
        if(mHandler != null){
            mHandler.sendMessage(mHandler.obtainMessage(GLWindowsHandler.EVENT_DRAW, Long.valueOf(client)));
        }
        
        return 0;
    }
    
    
    @Override
    public void run() {
        // Runs on the render thread: prepares the looper, creates EGL and the handler bound to
        // this looper, signals waiting starters, then loops until shutDown quits it.
        WseLog.i(TAG, "thread running...");
        // Set up the looper and handler.
        Looper.prepare();
        
        
        //here we create egl
        try {
            // The EGL14 API is available from API 17 (JELLY_BEAN_MR1); older devices use the
            // native EGL wrapper.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mEgl = new GLEgl14(null, 0);
            }
            else {
                mEgl = new GLEglNative(null, 0);
            }
        } catch(RuntimeException e) {
            WseLog.e(TAG, "Create EGL fail: " + e.toString());
        }
        // The handler is created after Looper.prepare, so it is bound to this thread's looper, and
        // before mRunning is set, so waitUntilThreadRunning callers see it.
        mHandler = new GLWindowsHandler(this);
        
        synchronized (mLock) {
            mRunning = true;
            mLock.notify();    // signal waitUntilThreadRunning()
        }
        
        // Enter message loop until we get a quit message.
        Looper.loop();
        
        synchronized (mLock) {
            // Reached only after Looper.quit, so isRunning turns false once the loop has ended.
            mRunning = false;
        }
        WseLog.i(TAG, "thread end");
    }
    
    private void shutDown()
    {
        // Called only from handleMessage, so myLooper is the render thread's looper.
        Looper.myLooper().quit();
    }
    
    private void waitUntilThreadRunning() {
        synchronized (mLock) {
            // The loop guards against waking before run() has set mRunning.
            while (!mRunning) {
                try {
                    mLock.wait();
                } catch (InterruptedException ie) {
                    WseLog.e(TAG, "wait thread running exception: " + ie.toString());
                }
            }
        }
    }
    
    /**
     * Per-client record: the attached view, its holder callback, the EGL window surface (null
     * until EVENT_WINDOW_CREATE and after destroy) and the native client handle.
     */
    private class HandlePackage{
        public SurfaceView          xview;
        public SurfaceHolder.Callback      xcallback;
        public IEglSurface xrendersurface;
        public long xclient;
        
        public HandlePackage(SurfaceView view, SurfaceHolder.Callback callback, IEglSurface rendersurface, long client){
            xview = view;
            xcallback = callback;
            xrendersurface = rendersurface;
            xclient = client;
        }
        
        public boolean isMe(SurfaceView view){
            return xview.equals(view);
        }

        public boolean isMe(long client){
            return xclient == client;
        }
    }
    
    // the following lookups guard the package list with mPackageLock
    public long findAttachedNativeRender(SurfaceView sv){
        long ret = 0;
        mPackageLock.lock();
        Iterator<HandlePackage> ite = mHandlePackages.iterator();
        while (ite.hasNext()){
            HandlePackage item = ite.next();
            if (item.isMe(sv)){
                ret = item.xclient;
                break;
            }
        }
        mPackageLock.unlock();
        return ret;
    }
    
    private boolean _contains(SurfaceView sv){
        boolean yes = false;
        mPackageLock.lock();
        Iterator<HandlePackage> ite = mHandlePackages.iterator();
        while (ite.hasNext()){
            HandlePackage item = ite.next();
            if (item.isMe(sv)){
                yes = true;
                break;
            }
        }
        mPackageLock.unlock();
        return yes;
    }
    
    /**
     * Returns the first entry with this client handle, or null. The lock makes the scan safe
     * against attach and detach on other threads, but the returned entry may be removed right
     * after.
     */
    private HandlePackage _find(long client){
        HandlePackage ret = null;
        mPackageLock.lock();
        Iterator<HandlePackage> ite = mHandlePackages.iterator();
        while (ite.hasNext()){
            HandlePackage item = ite.next();
            if (item.isMe(client)){
                ret = item;
                break;
            }
        }
        mPackageLock.unlock();
        return ret;
    }
    
    private IGLEgl        mEgl;
    private GLWindowsHandler     mHandler;
    private Object          mLock;
    private Object          mLockNotify;
    private boolean         mRunning;
    
    private List<HandlePackage> mHandlePackages;
    private ReentrantLock       mPackageLock;
    
    // Handler for the render thread.  Incoming messages, including those generated by the window, are
    // processed by the renderer.
    private class GLWindowsHandler extends Handler{
        /**
         * These codes index mDoneLocks and mDoneValue, so each must stay below
         * WAIT_FOR_MAX_THRESHOLD.
         */
        public static final int EVENT_SHUTDOWN              = 0;
        public static final int EVENT_WINDOW_CREATE         = 1;
        public static final int EVENT_WINDOW_SIZE_UPDATE    = 2;
        public static final int EVENT_WINDOW_DESTROY        = 3;
        public static final int EVENT_DRAW                  = 4;
        public static final int EVENT_NOTIFY                = 5;
        public static final int EVENT_QUEUE_EVENT           = 6;
        
        private static final int WAIT_FOR_MAX_THRESHOLD     = 10;
        /**
         * One monitor and one completion count per event code, used by postMessage and
         * postMessageAtFrontOfQueue to wait for the render thread.
         */
        private Object[] mDoneLocks = new Object[WAIT_FOR_MAX_THRESHOLD];
        private int[] mDoneValue = new int[WAIT_FOR_MAX_THRESHOLD];
        
        public GLWindowsHandler(GLWindowsServer GLWs){
            mServer = GLWs;
            for (int i = 0; i < WAIT_FOR_MAX_THRESHOLD; i ++)
            {
                mDoneLocks[i] = new Object();
            }
        }
        
        /**
         * Each event type counts its completions, and each wait here takes one, so two callers
         * posting the same event at once are both released.
         */
        private void wait(int event)
        {
            synchronized (mDoneLocks[event])
            {
                while (0 == mDoneValue[event])
                {
                    try {
                        mDoneLocks[event].wait();
                    } catch (InterruptedException ie) {
                        WseLog.e(TAG, "wait thread running exception: " + ie.toString());
                    }
                }
                // Taking one from the count makes each signal release only one wait.
                mDoneValue[event]--;
            }
        }
        
        /**
         * Runs on the render thread after a waited-on event is handled; the count is kept even if
         * no sender is waiting yet, so a sender that reaches wait late still returns.
         */
        private void signal(int event)
        {
            synchronized (mDoneLocks[event])
            {
                mDoneValue[event]++;
                mDoneLocks[event].notify();
            }
        }
        
        /**
         * Sends the message and blocks the calling thread until the render thread signals this
         * event code, so it is meant for callers other than the render thread.
         */
        public void postMessage(Message msg)
        {
            int what = msg.what;
            sendMessage(msg);
            wait(what);
        }
        
        public void postMessageAtFrontOfQueue(Message msg)
        {
            int what = msg.what;
            sendMessageAtFrontOfQueue(msg);
            wait(what);
        }
        
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
            case EVENT_SHUTDOWN:
            {
                mServer.shutDown();
                break;
            }
            case EVENT_WINDOW_CREATE:
            {
                // Looks the client up again because it may have been detached between posting and
                // handling.
                long client = (Long)msg.obj;
                HandlePackage pkg = _find(client);
                if (null!=pkg){
                    assert( null==pkg.xrendersurface ); // if you hit this assert check if you have attached this surface view twice
                    if (null==pkg.xrendersurface){
                        // firstly check if surface is valid
                        if (pkg.xview.getHolder().getSurface().isValid() == false) {
                            WseLog.e(TAG, "Please check the surface's validation! " +  pkg.xview.getHolder().getSurface());
                            throw new RuntimeException("GLWindowsThreadCann't create eglsurface, because of invalid surface");
                        }
                        
                        // Chooses the surface class by exact class of mEgl; a subclass of either
                        // EGL type falls through to the exception.
                        if(mEgl.getClass().equals(GLEgl14.class)){
                            pkg.xrendersurface = new Egl14Surface(mEgl, pkg.xview.getHolder().getSurface());
                        }
                        else if(mEgl.getClass().equals(GLEglNative.class)){
                            pkg.xrendersurface = new NativeEglSurface(mEgl, pkg.xview.getHolder().getSurface());
                        }
                        else{
                            throw new RuntimeException("GLWindowsThread: egl type not supported");
                        }

                        // Makes this window's surface current so the native create call and the
                        // renderer's onSurfaceCreated issue GL calls against it.
                        pkg.xrendersurface.makeCurrent();
                        LeJNI.RenderWindowCreate(client);

                        // Issue the notification on render about the surface created.
                        if(pkg.xview instanceof WseSurfaceView)
                        {
                            WseSurfaceView wseView = (WseSurfaceView)pkg.xview;
                            GLSurfaceView.Renderer outRenderer = wseView.getRenderer();
                            if(null != outRenderer) {
                                outRenderer.onSurfaceCreated(null, null);
                            }
                        }
                    }
                    else {
                        WseLog.i(TAG, "Surface has already created");
                    }
                }
                
                WseLog.i(TAG, "handleMessage(EVENT_WINDOW_CREATE) over");
                // Signals even when the client was not found, so the sender waiting in postMessage
                // is always released.
                signal(msg.what);
                break;
            }
            case EVENT_WINDOW_SIZE_UPDATE:
            {
                long client= (Long)msg.obj;
                HandlePackage pkg = _find(client);
                if (null!=pkg){
                    if (null!=pkg.xrendersurface){
                        // Makes this window current so the native resize and onSurfaceChanged act
                        // on it; arg1 is width and arg2 is height, as set by the senders.
                        pkg.xrendersurface.makeCurrent();
                    }   // the render surface may not be created yet when a size change arrives right after create
                    
                    int w =  msg.arg1;
                    int h = msg.arg2;
                    LeJNI.RenderWindowSizeUpdate(client, w, h);
                    if(pkg.xview instanceof WseSurfaceView)
                    {
                        WseSurfaceView wseView = (WseSurfaceView)pkg.xview;
                        GLSurfaceView.Renderer outRenderer = wseView.getRenderer();
                        if(null != outRenderer) {
                            outRenderer.onSurfaceChanged(null, w, h);
                        }
                    }
                    
                    WseLog.i(TAG, "handleMessage(EVENT_WINDOW_SIZE_UPDATE) over, " + w + "x" + h);
                }
                
                WseLog.i(TAG, "handleMessage(EVENT_WINDOW_SIZE_UPDATE) over");
                signal(msg.what);
                break;
            }
            case EVENT_WINDOW_DESTROY:
            {
                HandlePackage pkg = (HandlePackage)msg.obj;
                if (null != pkg && null != pkg.xrendersurface){
                    // Releases the EGL window surface and clears the field, so the entry no longer
                    // refers to a released surface.
                    pkg.xrendersurface.release();
                    pkg.xrendersurface = null;
                }
                
                LeJNI.RenderWindowDestroy(pkg.xclient);
                WseLog.i(TAG, "handleMessage(EVENT_WINDOW_DESTROY) over");
                signal(msg.what);
                break;
            }
            case EVENT_DRAW:
            {
                // Draw messages are not waited on, so this case sends no signal.
                long client = (Long)msg.obj;
                HandlePackage pkg = _find(client);
                
                if ((null!=pkg )&&(null!= pkg.xrendersurface)){
                    // Native drawing runs first, then the view's renderer draws into the same
                    // surface, and one swap shows both.
                    pkg.xrendersurface.makeCurrent();
                    LeJNI.RenderDraw(client);
                    
                    // Issue the notification on render about drawing a new frame
                    if(pkg.xview instanceof WseSurfaceView)
                    {
                        WseSurfaceView wseView = (WseSurfaceView)pkg.xview;
                        GLSurfaceView.Renderer outRenderer = wseView.getRenderer();
                        if(null != outRenderer) {
                            outRenderer.onDrawFrame(null);
                            GLUtil.checkGLErrorNoThrow("GLWindowServer");
                        }
                    }
                    pkg.xrendersurface.swapBuffers();    // finally swap buffer
                }
                break;
            }
            case EVENT_NOTIFY:
            {
                if(null != mServer)
                {
                    synchronized (mServer.mLockNotify)
                    {
                        // Wakes the caller blocked in notifyGLThread; taking the monitor first
                        // means this runs only after that caller has started waiting.
                        mServer.mLockNotify.notify();
                    }
                }
                break;
            }
            case EVENT_QUEUE_EVENT:
            {
                Runnable r = (Runnable) msg.obj;
                // Runs the caller's code on the render thread, where the EGL context is current
                // for whichever window was made current last.
                r.run();
                break;
            }
            default:
                break;
            }// ends switch
        }// end func
        
        private GLWindowsServer         mServer;
    }
}
