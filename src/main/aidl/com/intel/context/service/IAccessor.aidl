package com.intel.context.service;

import com.intel.context.service.IPublisher;

/**
 * A client's remote accessor; the dummy binder is the client's token.
 */
interface IAccessor
{
    void setDummy(IBinder dummy);
    IPublisher getPublisherInterface();
}
