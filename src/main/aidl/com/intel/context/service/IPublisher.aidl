package com.intel.context.service;

/**
 * The framework's remote publisher.
 */
interface IPublisher
{
}
