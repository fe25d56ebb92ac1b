/*
 * Keeps one shared overlay view and adds it to, or removes it from, the window manager as a
 * full-screen, non-focusable, translucent window. inflateOverlay must run first. It stores the
 * view and the opacity that createLayoutParams later copies into the window parameters. Show and
 * hide requests are posted to the main looper, so the window changes run on the UI thread in the
 * order they were requested. The view's window token tells whether the view is currently attached.
 */
package app.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams

object OverlayManager {

    private var overlayView: View? = null
    private var overlayAlpha: Float = 1.0f
    private val mainHandler = Handler(Looper.getMainLooper())
    
    fun inflateOverlay(context: Context, layoutResId: Int, alpha: Float): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        overlayView = inflater.inflate(layoutResId, null, false)
        overlayAlpha = alpha
        return overlayView!!
    }
    
    fun showOverlay(context: Context) {
        // The attached state is tested when this method is called, not when the post runs. A null
        // view makes the call do nothing.
        if (overlayView != null && overlayView!!.windowToken == null) {
            mainHandler.post { addOverlay(context) }
        }
    }
    
    fun hideOverlay(context: Context) {
        // Checked when the post runs, so that a show queued before this call is undone too.
        mainHandler.post {
            if (overlayView != null && overlayView!!.windowToken != null) {
                removeOverlay(context)
            }
        }
    }
    
    private fun addOverlay(context: Context) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val params = createLayoutParams()
        try {
            windowManager.addView(overlayView, params)
        } catch (e: Exception) {
            // ignore
        }
    }
    
    private fun removeOverlay(context: Context) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            windowManager.removeView(overlayView)
        } catch (e: Exception) {
            // ignore
        }
    }
    
    /**
     * The window spans the whole screen from the top-left corner, and FLAG_NOT_FOCUSABLE leaves
     * key input with the window underneath.
     */
    fun createLayoutParams(): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            getWindowType(),
            LayoutParams.FLAG_NOT_FOCUSABLE or LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        params.x = 0
        params.y = 0
        params.alpha = overlayAlpha
        return params
    }
    
    /**
     * From API 26 on, overlays over other apps must use TYPE_APPLICATION_OVERLAY, so only older
     * versions use TYPE_PHONE.
     */
    fun getWindowType(): Int = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> LayoutParams.TYPE_APPLICATION_OVERLAY
        else -> LayoutParams.TYPE_PHONE
    }
}
