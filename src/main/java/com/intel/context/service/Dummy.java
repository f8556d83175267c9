package com.intel.context.service;

import android.os.Binder;

/**
 * The token that an Accessor hands its remote accessor, so the framework holds one binder of each
 * client.
 */
class Dummy extends Binder
{
}
