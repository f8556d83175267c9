package com.intel.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A context source run as a service; the engine binds it and calls the source through the binder.
 */
public abstract class SourceAccessService extends Service
{
    /**
     * The binder that onBind hands the engine; it gives the source itself.
     */
    public class SourceBinder extends Binder
    {
        public SourceAccessService getSource()
        {
            // Gives the service object itself, so this works only when the engine binds in the
            // same process.
            return SourceAccessService.this;
        }
    }

    /**
     * There is one binder per service, so every bind gets the same one.
     */
    private final IBinder mBinder = new SourceBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public abstract boolean activateContext(SubscriptionTuplet tuplet,
            DataSetIdent dataSet, SourcePublisher sourcePublisher) throws CFException;

    public abstract boolean deactivateContext(DataSetIdent dataSet) throws CFException;

    public abstract void updateContext();

    public abstract void init(SourceEngineAccess engine);
}
