package com.intel.context.service;

/**
 * Identifies a data set; its value names it.
 */
public class DataSetIdent
{
    /**
     * Sources match data sets by this text, not by object identity.
     */
    public String value;
}
