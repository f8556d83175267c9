package com.intel.context.service;

/**
 * The engine's side, handed to a source by init.
 */
public interface SourceEngineAccess
{
}
