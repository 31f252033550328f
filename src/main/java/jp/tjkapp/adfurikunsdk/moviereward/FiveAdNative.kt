/*
 * Wraps an untyped native ad object and reaches each of its members through reflection, so no
 * member here calls com.elvovia.ad.FiveAdNative directly. Every getter looks its method up by name
 * on each call. When detail is null, the method is missing, the call throws or the result has
 * another type, a getter falls back to an empty string, 0, null or NOT_LOADED. Image loads go
 * through a dynamic proxy built by registerLoadImageCallback, and its handler forwards onImageLoad
 * to a LoadImageListener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Bitmap
import android.view.View

import com.elvovia.ad.CreativeType
import com.elvovia.ad.FiveAdListener
import com.elvovia.ad.FiveAdState

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class FiveAdNative(private val detail: Any?) {

    /**
     * Returns null both when the object has no such view and when the call fails, so callers
     * cannot tell the two cases apart.
     */
    fun getVideoView(): View? = try {
        detail?.javaClass?.getMethod("getVideoView")?.invoke(detail) as? View
    } catch (e: Exception) {
        null
    }

    /**
     * Because of the as? cast and the elvis, a null or non-String result gives the same empty
     * string as a thrown exception; the other String getters below follow this pattern.
     */
    fun getAdTitle(): String = try {
        detail?.javaClass?.getMethod("getAdTitle")?.invoke(detail) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getAdvertiserName(): String = try {
        detail?.javaClass?.getMethod("getAdvertiserName")?.invoke(detail) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getDescriptionText(): String = try {
        detail?.javaClass?.getMethod("getDescriptionText")?.invoke(detail) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getButtonText(): String = try {
        detail?.javaClass?.getMethod("getButtonText")?.invoke(detail) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * invoke boxes a primitive int return into an Integer, which as? Int accepts; a missing
     * method, a null detail or another return type all give 0.
     */
    fun getContentViewLogicalWidth(): Int = try {
        detail?.javaClass?.getMethod("getContentViewLogicalWidth")?.invoke(detail) as? Int ?: 0
    } catch (e: Exception) {
        0
    }

    fun getContentViewLogicalHeight(): Int = try {
        detail?.javaClass?.getMethod("getContentViewLogicalHeight")?.invoke(detail) as? Int ?: 0
    } catch (e: Exception) {
        0
    }

    fun getListener(): FiveAdListener? = try {
        detail?.javaClass?.getMethod("getListener")?.invoke(detail) as? FiveAdListener
    } catch (e: Exception) {
        null
    }

    fun getSlotId(): String = try {
        detail?.javaClass?.getMethod("getSlotId")?.invoke(detail) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getFiveAdTag(): String = try {
        detail?.javaClass?.getMethod("getFiveAdTag")?.invoke(detail) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Unlike the other members, a failure here prints the stack trace instead of being dropped
     * silently.
     */
    fun setFiveAdTag(value: String) {
        try {
            detail?.javaClass?.getMethod("setFiveAdTag", String::class.java)?.invoke(detail, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * NOT_LOADED is the fallback, so a caller that compares against LOADED treats an unreachable
     * object as not ready.
     */
    fun getState(): FiveAdState = try {
        detail?.javaClass?.getMethod("getState")?.invoke(detail) as? FiveAdState
            ?: FiveAdState.NOT_LOADED
    } catch (e: Exception) {
        FiveAdState.NOT_LOADED
    }

    fun getCreativeType(): CreativeType = try {
        detail?.javaClass?.getMethod("getCreativeType")?.invoke(detail) as? CreativeType
            ?: CreativeType.NOT_LOADED
    } catch (e: Exception) {
        CreativeType.NOT_LOADED
    }

    fun getAdParameter(): String = try {
        detail?.javaClass?.getMethod("getAdParameter")?.invoke(detail) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * getMethod only finds a method whose declared parameter types are exactly View, View and
     * List; any other declaration is not found and the call is skipped silently.
     */
    fun registerViews(parent: View?, clickableView: View?, clickableViews: List<View>) {
        try {
            detail?.javaClass?.getMethod(
                "registerViews",
                View::class.java,
                View::class.java,
                List::class.java
            )?.invoke(detail, parent, clickableView, clickableViews)
        } catch (e: Exception) {
            // Empty
        }
    }

    interface LoadImageListener {
        fun onImageLoad(image: Bitmap?)
    }

    /**
     * invoke is the target of every method called on the proxy, but only onImageLoad is acted on;
     * any other method, including the Object methods, gets null back.
     */
    inner class LoadImageHandler(var listener: LoadImageListener?) : InvocationHandler {

        override fun invoke(proxy: Any?, method: Method?, arguments: Array<out Any?>?): Any? {
            try {
                if (method?.name == "onImageLoad") {
                    // The first argument is cast with as?, so a non-Bitmap value reaches the
                    // listener as null; an empty argument array throws, and the catch drops it.
                    listener?.onImageLoad(arguments?.get(0) as? Bitmap)
                }
            } catch (e: Exception) {
                // Empty
            }
            return null
        }
    }

    /**
     * Both loaders share registerLoadImageCallback and differ only in the method name looked up on
     * detail.
     */
    fun loadIconImageAsync(listener: LoadImageListener) {
        registerLoadImageCallback("loadIconImageAsync", listener)
    }

    fun loadInformationIconImageAsync(listener: LoadImageListener) {
        registerLoadImageCallback("loadInformationIconImageAsync", listener)
    }

    /**
     * methodName is the name of the loader method on detail. A dynamic proxy implementing
     * LoadImageCallback is passed to it, and each onImageLoad on the proxy reaches the listener.
     * Any failure here is swallowed, and the listener is then never called.
     */
    private fun registerLoadImageCallback(methodName: String, listener: LoadImageListener) {
        try {
            // The dollar sign selects the nested LoadImageCallback type inside the library's
            // FiveAdNative class.
            val callbackClass =
                Class.forName("com.elvovia.ad.FiveAdNative\$LoadImageCallback")
            // The proxy is built with the callback interface's own class loader, so the interface
            // it implements is the same Class that the loader method declares as its parameter.
            val proxyInstance = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass),
                LoadImageHandler(listener)
            )
            // If detail is null, the safe call skips this step and the listener is never called,
            // just as when an exception is thrown.
            detail?.javaClass?.getMethod(methodName, callbackClass)?.invoke(detail, proxyInstance)
        } catch (e: Exception) {
            // Empty
        }
    }

    fun replay() {
        try {
            detail?.javaClass?.getMethod("replay")?.invoke(detail)
        } catch (e: Exception) {
            // Empty
        }
    }

    /**
     * false is returned both when sound is off and when the value cannot be read.
     */
    fun isSoundEnabled(): Boolean {
        return try {
            detail?.javaClass?.getMethod("isSoundEnabled")?.invoke(detail) as? Boolean ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun enableSound(sound: Boolean) {
        try {
            // javaPrimitiveType gives boolean.class, so only a method declared with a primitive
            // boolean parameter matches; invoke unboxes the Boolean argument.
            detail?.javaClass?.getMethod("enableSound", Boolean::class.javaPrimitiveType)
                ?.invoke(detail, sound)
        } catch (e: Exception) {
            // Empty
        }
    }
}
