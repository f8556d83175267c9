package com.intel.context.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.intel.context.stubs.ContextFrameworkStub;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does the host's part and an app's: installs the stand-in framework under the CACService action,
 * connects an Accessor, takes a Publisher from a worker thread while the main looper runs, and
 * prints it with the number of accessors that the framework holds, before and after disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessorExample
{
    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        installFramework(context);
        Accessor accessor = new Accessor(context);
        // On the main thread this call throws "Deadlock detected", so it runs on a worker.
        System.out.println("Publisher: " + offMainThread(accessor::getPublisherInterface));
        System.out.println("accessors held: " + ContextFrameworkStub.running().accessorCount());
        accessor.disconnect();
        // Lets the work queued by disconnect run before the count is read.
        settle();
        System.out.println("accessors held after disconnect: " + ContextFrameworkStub.running().accessorCount());
    }

    /**
     * Registers the stand-in framework service, in the app's own package, as the one that answers
     * the action com.intel.context.service.CACService.
     */
    public static void installFramework(Context context) throws Exception
    {
        ComponentName framework = new ComponentName(context.getPackageName(), ContextFrameworkStub.class.getName());
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addServiceIfNotPresent(framework);
        // Without this filter the implicit bind finds no service for the action.
        packageManager.addIntentFilterForService(framework, new IntentFilter("com.intel.context.service.CACService"));
    }

    /**
     * Runs the call on a worker thread while the main looper delivers the service connection.
     */
    public static <T> T offMainThread(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // Loops forever if the call never returns. Each pass runs what the main looper has queued,
        // then sleeps 10 ms.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A failure of the call comes back wrapped in an ExecutionException.
        return task.get();
    }

    /**
     * Waits until the accessor's handler thread and then the main looper have run what is queued.
     */
    public static void settle()
    {
        shadowOf(Accessor.AccessorHandler.inst().handler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
