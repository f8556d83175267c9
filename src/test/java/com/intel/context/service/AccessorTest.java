/*
 * Tests Accessor against the stub framework. connect installs the framework, builds an Accessor
 * and takes its publisher off the main thread. The tests then check how many accessors the stub
 * holds, which service connections get unbound, the broadcast sent when the framework disconnects,
 * and the refusal of the main thread, a missing framework and a null context.
 */
package com.intel.context.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;

import com.intel.context.stubs.ContextFrameworkStub;

import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessorTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Accessor connect() throws Exception
    {
        AccessorExample.installFramework(mApp);
        Accessor accessor = new Accessor(mApp);
        // getPublisherInterface has to run off the main thread while the main looper is idled, so
        // that the service connection can arrive.
        assertNotNull(AccessorExample.offMainThread(accessor::getPublisherInterface));
        return accessor;
    }

    @Test
    public void connectsAndHandsTheAccessorBack() throws Exception
    {
        Accessor accessor = connect();
        assertEquals(1, ContextFrameworkStub.running().accessorCount());

        accessor.disconnect();
        // Disconnect work is queued on the accessor's handler thread and then on the main looper;
        // settle runs both before the counts are read.
        AccessorExample.settle();
        assertEquals(0, ContextFrameworkStub.running().accessorCount());
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }

    @Test
    public void unbindsAndBroadcastsWhenTheFrameworkGoesAway() throws Exception
    {
        connect();
        ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);
        // Calls the callback directly, as Android would if the framework's process died.
        connection.onServiceDisconnected(null);
        AccessorExample.settle();

        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        assertEquals("com.intel.context.service.SERVICE_DICONNECTED",
                shadowOf(mApp).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusesTheMainThreadAMissingFrameworkAndANullContext() throws Exception
    {
        Accessor accessor = new Accessor(mApp);
        try {
            // Called on the main thread, the call throws instead of waiting, since the main thread
            // is the one that delivers the connection.
            accessor.getPublisherInterface();
            fail("no RuntimeException on the main thread");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Deadlock detected"));
        }

        long start = System.currentTimeMillis();
        try {
            AccessorExample.offMainThread(accessor::getPublisherInterface);
            fail("no CFException without a framework");
        } catch (ExecutionException e) {
            assertEquals(CFException.ErrorCode.CFERROR_INTERNAL, ((CFException) e.getCause()).errCode);
        }
        // With no framework installed, the call must fail with CFERROR_INTERNAL in under 2.5
        // seconds, not wait out a timeout.
        assertTrue("waited for a bind that never started", System.currentTimeMillis() - start < 2500);
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());

        try {
            // A null context is refused in the constructor itself.
            new Accessor(null);
            fail("no CFException for a null context");
        } catch (CFException e) {
            assertEquals(CFException.ErrorCode.CFERROR_INVALID_PARAM, e.errCode);
        }
    }
}
