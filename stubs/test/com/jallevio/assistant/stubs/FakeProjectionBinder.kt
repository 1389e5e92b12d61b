// Stand-in for the system's MediaProjection token (IMediaProjection, granted through the screen-capture
// permission dialog), which Robolectric lacks. Put into the permission result Intent under
// MediaProjectionManager.EXTRA_MEDIA_PROJECTION, getMediaProjection then returns a real MediaProjection.
package com.jallevio.assistant.stubs

import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.IInterface
import java.lang.reflect.Proxy

class FakeProjectionBinder : Binder() {
    var callback: IMediaProjectionCallback? = null
    private val self = this
    private val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { proxy, m, args ->
        when (m.name) {
            "asBinder" -> self
            "start", "registerCallback" -> { callback = args[0] as IMediaProjectionCallback; null }
            "stop" -> { callback?.onStop(); null }
            "canProjectVideo", "isValid" -> true
            "canProjectAudio", "canProjectSecureVideo" -> false
            "applyVirtualDisplayFlags" -> args[0]
            "getTaskId" -> -1
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "FakeIMediaProjection"
            else -> null
        }
    } as IMediaProjection
    override fun queryLocalInterface(descriptor: String): IInterface = impl
}
