/*
 * Robolectric tests that drive the IPC entry points and IPCApi against a service bound within the
 * same process. setUp registers Calc and makes bindService for IPCService1 return that service's
 * onBind binder, so requests and calls go through real Binder transactions. idle runs the main
 * looper, where connection callbacks and posted callbacks are delivered. Calc answers CalcApi
 * calls through the shared ClassId and matching method names or MethodId values.
 */
package tv.athena.ipc.api

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.athena.ipc.api.annotation.Background
import tv.athena.ipc.api.annotation.ClassId
import tv.athena.ipc.api.annotation.GetInstance
import tv.athena.ipc.api.annotation.MethodId
import kotlin.concurrent.thread

/**
 * Same ClassId as Calc, so a request made with this interface finds the registered class.
 */
@ClassId("calc")
interface CalcApi {
    fun add(x: Int): Int
    /**
     * The MethodId lets a call to double reach Calc.times2.
     */
    @MethodId("twice") fun double(x: Int): Int
    /**
     * Calc has square only as a static companion method, so it is reachable only through a
     * utility-class proxy.
     */
    fun square(x: Int): Int
    fun send(x: Int, callback: (Int) -> Unit)
    fun sendInBackground(x: Int, @Background callback: (Int) -> Unit)
}

@ClassId("calc")
class Calc(private val base: Int) {
    fun add(x: Int) = base + x
    @MethodId("twice") fun times2(x: Int) = 2 * x
    fun send(x: Int, callback: (Int) -> Unit) = callback(base + x)
    fun sendInBackground(x: Int, callback: (Int) -> Unit) = callback(base + x)

    companion object {
        // JvmStatic makes this a static method of Calc, which GET_INSTANCE requires; the returned
        // object has base 100.
        @JvmStatic @GetInstance fun get() = Calc(100)
        @JvmStatic fun withBase(base: Int) = Calc(base)
        @JvmStatic fun square(x: Int) = x * x
    }
}

/**
 * Never registered, so requests for it have no class to serve.
 */
interface Unregistered

@RunWith(RobolectricTestRunner::class)
class IPCTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = IPCService.IPCService1::class.java

    @Before
    fun setUp() {
        IPC.init(app)
        IPC.register(Calc::class.java)
        // The host's part: bindService hands out what the service's onBind returns.
        val binder = Robolectric.buildService(service).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service), binder)
    }

    /**
     * Runs queued main-looper tasks such as service connection callbacks and posted callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun newCalc(base: Int): CalcApi {
        var calc: CalcApi? = null
        // The proxy arrives through the callback once the looper runs; base 10 is passed as the
        // constructor argument.
        IPC.safeNewInstance(app, service, CalcApi::class.java, { calc = it }, null, null, base)
        idle()
        return calc!!
    }

    private fun connected(): IPCApi {
        IPC.connect(app, service)
        idle()
        return IPC.ipcApi
    }

    @Test
    fun newInstanceAnswersCallsByNameAndMethodId() {
        val calc = newCalc(10)
        assertEquals(13, calc.add(3))
        // Base 10 plus 3 gives 13; double(7) is sent as "twice" and times2 returns 14.
        assertEquals(14, calc.double(7))
    }

    @Test
    fun getInstanceUsesGetInstanceMethod() {
        var calc: CalcApi? = null
        IPC.safeGetInstance(app, service, CalcApi::class.java, { calc = it })
        idle()
        // get() builds Calc(100), so add(1) gives 101.
        assertEquals(101, calc!!.add(1))
    }

    @Test
    fun safeCallsWaitForTheRequestedService() {
        val other = IPCService.IPCService2::class.java
        // Another service, bound to a Binder that serves nothing, connects first.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setClassName(app, other.name), ComponentName(app, other), Binder())
        // Makes sure IPCService1 starts out not connected, so the safe call below has to wait for
        // it.
        IPC.disconnect(app, service)
        IPC.connect(app, other)
        var calc: CalcApi? = null
        IPC.safeGetInstance(app, service, CalcApi::class.java, { calc = it })
        // newCalc connects IPCService1 and idles; the earlier pending request is answered then
        // too, showing it waited for that service rather than using the other connection.
        assertEquals(13, newCalc(10).add(3))
        assertEquals(101, calc!!.add(1))
    }

    @Test
    fun getInstanceWithMethodName() {
        val calc = connected().getInstanceWithMethodNameInService(service, CalcApi::class.java, "withBase", 5)
        // withBase(5) builds Calc(5), so add(1) gives 6.
        assertEquals(6, calc!!.add(1))
    }

    @Test
    fun utilityClassCallsStaticMethods() {
        // No instance is held, so square runs as a static method: 3 × 3 is 9.
        assertEquals(9, connected().getUtilityClassInService(service, CalcApi::class.java)!!.square(3))
    }

    @Test
    fun unregisteredClassReachesOnFailed() {
        var error: Exception? = null
        IPC.safeNewInstance(app, service, Unregistered::class.java, { fail() }, { error = it })
        idle()
        // The failure reaches onFailed with a message that mentions registering.
        assertTrue(error!!.message!!.contains("register"))
    }

    @Test
    fun connectTellsListenersUntilDisconnect() {
        val events = mutableListOf<String>()
        val listener = object : IPCListener() {
            override fun onServiceConnected(service: Class<out IPCService>) {
                events += "connected " + service.simpleName
            }

            override fun onServiceDisconnected(service: Class<out IPCService>) {
                events += "disconnected " + service.simpleName
            }
        }
        val api = IPC.ipcApi
        api.addIPCListener(listener)
        api.connect(app)
        idle()
        assertTrue(api.isConnected())
        assertEquals(app, api.getContext())
        api.disconnect(app)
        idle()
        api.removeIPCListener(listener)
        assertFalse(api.isConnected())
        // Both events name the default service, IPCService0, used by the overloads without a
        // service class.
        assertEquals(listOf("connected IPCService0", "disconnected IPCService0"), events)
    }

    @Test
    fun callbackGetsValueComputedInService() {
        var got = 0
        newCalc(10).send(5) { got = it }
        // The lambda crosses as a binder and is called back with 10 + 5; the test thread is the
        // main looper thread, so it runs inline.
        assertEquals(15, got)
    }

    @Test
    fun callbackFromOtherThreadWaitsForMainLooperUnlessBackground() {
        val calc = newCalc(10)
        var got = 0
        thread { calc.send(1) { got = it } }.join()
        // Called from a worker thread, the callback is posted to the main looper, so got stays 0
        // until idle and then becomes 10 + 1 = 11.
        assertEquals(0, got)
        idle()
        assertEquals(11, got)
        thread { calc.sendInBackground(2) { got = it } }.join()
        // @Background lets the callback run inline on the worker thread, so 10 + 2 is visible as
        // soon as join returns.
        assertEquals(12, got)
    }
}
