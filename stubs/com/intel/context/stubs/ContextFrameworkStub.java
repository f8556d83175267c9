package com.intel.context.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.intel.context.service.IAccessor;
import com.intel.context.service.IContextFramework;
import com.intel.context.service.IPublisher;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the context framework's CACService, which can't be had here. Its binder is an
 * IContextFramework: getAccessor makes a remote accessor for each client and keeps it until
 * cleanAccessor hands it back; an accessor keeps its client's token and gives a publisher binder.
 */
public class ContextFrameworkStub extends Service
{
    private static ContextFrameworkStub sRunning;

    /**
     * The instance that the last bind created, as a process holds one instance of a service.
     */
    public static ContextFrameworkStub running()
    {
        return sRunning;
    }

    private static class RemoteAccessor extends IAccessor.Stub
    {
        private final IPublisher mPublisher = new IPublisher.Stub() {};
        private IBinder mDummy;

        @Override
        public void setDummy(IBinder dummy)
        {
            mDummy = dummy;
        }

        @Override
        public IPublisher getPublisherInterface()
        {
            return mPublisher;
        }
    }

    private final Set<IBinder> mAccessors = new HashSet<IBinder>();

    private final IContextFramework.Stub mFramework = new IContextFramework.Stub() {
        @Override
        public IAccessor getAccessor()
        {
            IAccessor accessor = new RemoteAccessor();
            synchronized (mAccessors) {
                mAccessors.add(accessor.asBinder());
            }
            return accessor;
        }

        @Override
        public void cleanAccessor(IAccessor accessor)
        {
            synchronized (mAccessors) {
                mAccessors.remove(accessor.asBinder());
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        sRunning = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mFramework;
    }

    /**
     * How many accessors the framework holds.
     */
    public int accessorCount()
    {
        synchronized (mAccessors) {
            return mAccessors.size();
        }
    }
}
