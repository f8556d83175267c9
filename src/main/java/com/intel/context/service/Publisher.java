package com.intel.context.service;

/**
 * Client side of the framework's publisher.
 */
public class Publisher
{
    private final IPublisher mPublisher;

    /**
     * Wraps the IPublisher that the framework's accessor hands out.
     */
    public Publisher(IPublisher publisher)
    {
        mPublisher = publisher;
    }
}
