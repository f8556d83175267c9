package com.intel.context.service;

import com.intel.context.service.IAccessor;

/**
 * The framework's CACService: hands each client an accessor and takes it back.
 */
interface IContextFramework
{
    IAccessor getAccessor();
    void cleanAccessor(IAccessor accessor);
}
