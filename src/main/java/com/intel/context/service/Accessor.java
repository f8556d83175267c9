/*
 * Connects an app to the context framework's bound service and hands out a Publisher wrapped
 * around the remote accessor. All connection work is posted to one shared handler thread, so
 * binding, connecting, disconnecting and unbinding run one at a time, with connection handling put
 * at the front of the queue. ContextServiceConnection tracks progress in mState: 0 before binding,
 * 1 while binding, 2 when connected, and 3 once disconnected, unbound or failed. Callers on other
 * threads block in getRemoteAccessor for up to timeout milliseconds while the state is 0 or 1.
 * They are woken through the connection object's monitor when the connection arrives or the bind
 * fails.
 */
package com.intel.context.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

/**
 * The Class Accessor to access Context Framework.
 */
public class Accessor
{
    /**
     * Process-wide singleton owning the single HandlerThread named acc-hdl. Every Accessor
     * instance posts its connection work to this same handler.
     */
    static class AccessorHandler
    {
        private static AccessorHandler sInst = null;
        private Random mRand;
        private HandlerThread mThread;
        private Handler mHandler;
        /**
         * Synchronized so that concurrent first calls create only one instance and one thread.
         */
        public static synchronized AccessorHandler inst() {
            if (sInst == null) {
                sInst = new AccessorHandler();
            }
            return sInst;
        }
        private AccessorHandler() {
            mRand = new Random();
            mThread = new HandlerThread("acc-hdl");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        public Handler handler() {
            return mHandler;
        }
    }

    /**
     * @brief Class for service connection
     */
    private class ContextServiceConnection implements ServiceConnection
    {
        private IBinder mService;
        private IContextFramework mContextFramework = null;
        private IAccessor mRemoteAccessor = null;
        /**
         * Handed to the remote accessor once, right after connecting.
         */
        private final Dummy mDummy = new Dummy();
        /**
         * Runnables deferred until the connection exists; the list is only touched on the handler
         * thread.
         */
        private final ArrayList<Runnable> mPending = new ArrayList<Runnable>();
        /**
         * Written while holding this object's monitor, so getRemoteAccessor, which runs on other
         * threads, sees the change and can be notified.
         */
        private int mState = 0;

        private Handler handler() {
            return AccessorHandler.inst().handler();
        }
        
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mService = service;
            // Android delivers this callback on the main thread. The work moves to the handler
            // thread and jumps ahead of queued runnables, so the connected state is set before any
            // deferred unbind runs.
            handler().postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    mContextFramework = IContextFramework.Stub.asInterface(mService);
                    try
                    {
                        // If getAccessor returns null or throws, the state still becomes 2.
                        // getRemoteAccessor then returns null, and callers get a CFException.
                        mRemoteAccessor = mContextFramework.getAccessor();
                        if(mRemoteAccessor != null)
                        {
                            mRemoteAccessor.setDummy(mDummy);
                        }
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    serviceError = 0;
                    synchronized (ContextServiceConnection.this) {
                        mState = 2;
                        ContextServiceConnection.this.notify();
                    }
                    // Deferred runnables, such as an unbind requested while binding, are re-posted
                    // at the front. Each one goes ahead of the one before it, so several of them
                    // run in reverse order.
                    for (Runnable r: mPending) {
                        handler().postAtFrontOfQueue(r);
                    }
                    mPending.clear();
                }
            });
        }

        /* (non-Javadoc)
         * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
         */
        public void onServiceDisconnected(ComponentName className)
        {
            // Posted normally, so queued work runs first. Afterwards, state 3 makes a later
            // doUnbindService do nothing and getRemoteAccessor return null.
            handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.i("Accessor - CAC", "CACService Disconnected");
                    synchronized (ContextServiceConnection.this) {
                        mState = 3;
                    }
                    mContext.unbindService(ContextServiceConnection.this);
                    mRemoteAccessor = null;
                    mContextFramework = null;
                    mService = null;
                    sendBroadcast("com.intel.context.service.SERVICE_DICONNECTED");
                }
            });
        }

        /**
         * Connect to the remote CACFramework. Intent attempts to connect to the
         * action: com.intel.context.service.CACService.
         */
        public void doBindService()
        {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    // Only the first request binds; calls on a binding, bound or closed connection
                    // are ignored, so one Accessor binds at most once.
                    if (mState != 0) return;
                    Log.i("Accessor - CAC", "CACService Bounded");
                    synchronized (ContextServiceConnection.this) {
                        mState = 1;
                    }
                    final Intent intent = new Intent("com.intel.context.service.CACService");
                    // Services are bound by component: the one that answers the action, if any.
                    final ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
                    if (info != null) {
                        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
                        if (mContext.bindService(intent, ContextServiceConnection.this, Context.BIND_AUTO_CREATE)) return;
                    }
                    // No service answers or the bind failed: no connection will come, so a caller
                    // blocked in getRemoteAccessor is woken to fail now.
                    synchronized (ContextServiceConnection.this) {
                        mState = 3;
                        ContextServiceConnection.this.notify();
                    }
                }
            });
        }

        /**
         * Release all resources for this accessor instance
         */
        public void doUnbindService()
        {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    // Once the connection is closed, unbinding does nothing more. While binding is
                    // still in progress, the same runnable is parked in mPending and re-run after
                    // the connection arrives.
                    if (mState == 3) return;
                    if (mState != 2) {
                        mPending.add(this);
                        return;
                    }
                    if (mState == 2) {
                        Log.i("Accessor - CAC", "CACService UnBounded");
                        synchronized (ContextServiceConnection.this) {
                            mState = 3;
                        }
                        try {
                            // Any failure releasing the remote accessor is only logged, so the
                            // local unbind below still happens.
                            mContextFramework.cleanAccessor(mRemoteAccessor);
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        mRemoteAccessor = null;
                        mService = null;
                        mContext.unbindService(ContextServiceConnection.this);
                        mContextFramework = null;
                    }
                    
                }
                
            });
        }

        /**
         * Gets the remote accessor.
         * 
         * @return the remote accessor
         */
        public IAccessor getRemoteAccessor()
        {
            // Waits at most once, for timeout milliseconds. After a timeout the state is still 1
            // and null is returned.
            synchronized (this) {
                if (mState == 0 || mState == 1) {
                    try {
                        wait(timeout);
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
                return (mState == 2 ? mRemoteAccessor : null);
            }
        }
    }

    private final ContextServiceConnection mConn = new ContextServiceConnection();
    private Context mContext = null;
    /**
     * Milliseconds that getRemoteAccessor waits for the connection.
     */
    private int timeout = 5000;
    private int serviceError = 0;

    private Context serviceContext = null;

    /**
     * Instantiates a new accessor and connect to Context Framework if not
     * already connected.
     * 
     * @param context
     *            the context
     * @throws CFException
     *             the cF exception
     */
    public Accessor(Context context) throws CFException
    {
        if (context == null)
        {
           throw new CFException("Parameter 'context' was incorrect",
                               CFException.Source.CFERROR_SRC_INTERFACE,
                               CFException.ErrorCode.CFERROR_INVALID_PARAM);
        }
        // The application context is kept, so the binding is not tied to the lifetime of the
        // caller's activity or service.
        mContext = context.getApplicationContext();

        // Binding is only posted here; the constructor returns before any connection exists.
        mConn.doBindService();
    }

    /**
     * Send broadcast message to inform CAC status
     * @param action
     */
    public void sendBroadcast(String action)
    {
        Log.i("Accessor - CAC", "sendBroadcast");
        Intent i = new Intent(action);
        mContext.sendBroadcast(i);
    }

    private void throwGenExp() throws CFException
    {
        throw new CFException("There was a problem communicating with CAC", CFException.Source.CFERROR_SRC_INTERFACE, CFException.ErrorCode.CFERROR_INTERNAL);
    }

    /**
     * Return the Publisher object.
     * WARNING: this shall not be called from the main thread or deadlock could result.
     * 
     * @return the publisher interface
     * @throws CFException
     */
    public Publisher getPublisherInterface() throws CFException
    {
        Publisher publisher = null;
        // getRemoteAccessor may block, and the connection callback arrives on the main thread, so
        // blocking that thread would hold the connection back until the wait times out.
        if (isUIThread()) {
            throw new RuntimeException("Deadlock detected: do not retrieve interfaces from UI thread.");
        }
        IAccessor acc = mConn.getRemoteAccessor();

        if (acc == null)
        {
            // No accessor within the timeout, a failed bind and a closed connection all end here
            // with CFERROR_INTERNAL.
            throwGenExp();
        }
        else
        {
            try
            {
                publisher = new Publisher(acc.getPublisherInterface());
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
                throwGenExp();
            }
        }
        return publisher;
    }

    /**
     * Disconnect from the remote Context Framework.
     */
    public void disconnect()
    {
        // Posted to the handler thread; if the connection is still pending, the unbind waits for
        // it.
        mConn.doUnbindService();
    }

    private boolean isUIThread() {
        // Identifies the UI thread by comparing the string forms of the main looper's thread and
        // the current thread.
        final String threadID = Looper.getMainLooper().getThread().toString();
        return (threadID.equals(Thread.currentThread().toString()));
    }


}
