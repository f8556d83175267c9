package com.intel.context.service;

/**
 * What a subscriber asked for; options is a JSON text that the source reads.
 */
public class SubscriptionTuplet
{
    /**
     * A text that is not JSON, such as "not json", makes the contacts source refuse activation.
     */
    public String options;
}
