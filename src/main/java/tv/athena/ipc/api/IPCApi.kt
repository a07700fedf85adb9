/*
 * Contract for the IPC layer that IPC delegates to: registering classes, creating or obtaining
 * their instances, optionally in a chosen service's process, connecting to and disconnecting from
 * service processes, and telling IPCListener objects about connections. The instance methods
 * return nullable T, and IPC treats a null return as a failed request.
 */
package tv.athena.ipc.api

import android.content.Context
import android.os.Binder

interface IPCApi {
    /**
     * 必须注册后才能使用
     */
    fun register(clazz: Class<*>)

    /**
     * IPC.init forwards here unchanged.
     */
    fun init(context: Context)

    /**
     * 默认使用Not占位进程启动服务构建Class，
     * 如果是动态组件提供的服务则使用 [newInstanceInService]指定使用进程的服务
     */
    fun <T> newInstance(clazz: Class<T>, vararg parameters: Any): T?


    /**
     * 指定在对应服务的进程创建一个请求类的实例.
     */
    fun <T> newInstanceInService(service: Class<out IPCService>, clazz: Class<T>, vararg parameters: Any): T?


    /**
     * 指定在对应服务的进程获取一个请求类的实例.
     */
    fun <T> getInstanceInService(service: Class<out IPCService>, clazz: Class<T>, vararg parameters: Any): T?



    fun <T> getInstance(clazz: Class<T>, vararg parameters: Any): T?

    /**
     * 获取一个请求类的实例. with 反射的 触发方法
     */
    fun <T> getInstanceWithMethodName(
        clazz: Class<T>,
        methodName: String,
        vararg parameters: Any
    ): T?

    fun <T> getInstanceWithMethodNameInService(
        service: Class<out IPCService>,
        clazz: Class<T>,
        methodName: String,
        vararg parameters: Any
    ): T?

    /**
     * 获取一个工具类实例
     */
    fun <T> getUtilityClass(clazz: Class<T>): T?

    /**
     * 指定在对应服务的进程中获取请求的类的实例.
     */
    fun <T> getUtilityClassInService(service: Class<out IPCService>, clazz: Class<T>): T?


    //↓↓↓↓↓↓【服务链接相关】↓↓↓↓↓↓↓↓

    /**
     * 连接本组建进程的Not占位进程
     */
    fun connect(context: Context)

    /**
     * 连接当前应用的指定Service的动态进程，如果未启动则进行启动。
     */
    fun connect(context: Context, service: Class<out IPCService>)

    /** 连接指定应用的动态进程 不支持 占位Not 进程*/
    fun connectApp(context: Context, packageName: String, serviceName: String)

    /** 连接指定应用的主进程 不支持 占位Not 进程*/
    fun connectApp(context: Context, packageName: String)

    /** 连接制定应用的指定进程*/
    fun connectApp(context: Context, packageName: String?, service: Class<out IPCService>)

    /**
     * 断开本组建进程的Not占位进程
     */
    fun disconnect(context: Context)

    /**
     * 断开当前应用的指定Service的动态进程，如果已经断开处理停止状态。
     */
    fun disconnect(context: Context, service: Class<out IPCService>)


    /**
     * Tells nothing about any single dynamic service; IPC's helpers use the overload that takes a
     * service class.
     */
    fun isConnected(): Boolean

    fun isConnected(service: Class<out IPCService>): Boolean


    //↓↓↓↓↓↓【辅助相关】↓↓↓↓↓↓↓↓
    fun addIPCListener(listener: IPCListener)

    /**
     * IPC calls this from inside onServiceConnected, so removing a listener can happen while
     * connection events are being delivered to it.
     */
    fun removeIPCListener(listener: IPCListener)


    //↓↓↓↓↓↓【核心相关】↓↓↓↓↓↓↓↓
    fun getContext(): Context
    /**
     * IPCService.onBind returns this binder for every subclass, so each bound service hands
     * clients this same object.
     */
    fun getBinder(): Binder
}
