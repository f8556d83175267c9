package com.intel.context.service;

/**
 * Handed by the engine to a source, which publishes its updates through it.
 */
public interface SourcePublisher
{
    /**
     * The contacts source calls this once for each chunk of up to ten contacts.
     */
    void publishContextUpdate(DataSetIdent dataSet, Item item);
}
