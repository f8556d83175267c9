package com.intel.context.service;

/**
 * One context update of a data set.
 */
public class Item
{
    public DataSetIdent dataSet;

    /**
     * The contacts source puts a JSON text here.
     */
    public String value;

    public void setValue(String value)
    {
        this.value = value;
    }
}
