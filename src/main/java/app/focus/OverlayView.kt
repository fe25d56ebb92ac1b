package app.focus

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.mibelix.R

/**
 * Отвечает за отображение фокус-оверлея поверх всех окон.
 */
class OverlayView(
    private val context: Context,
    private val callbacks: Callbacks? = null
) {
    // RU: Корневое представление оверлея
    // EN: Root overlay view instance
    private val rootView: View =
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.overlay, null, false)

    // RU: Заголовок оверлея
    // EN: Overlay title view
    private val titleView: TextView = rootView.findViewById(R.id.titleText)

    // RU: Описание внутри оверлея
    // EN: Overlay message view
    private val messageView: TextView = rootView.findViewById(R.id.messageText)

    // RU: Кнопка белого списка
    // EN: Whitelist button view
    private val whitelistButton: LinearLayout = rootView.findViewById(R.id.whitelistButton)

    // RU: Кнопка быстрого звонка/набора номера
    // EN: Call button view inside overlay
    private val callButton: LinearLayout = rootView.findViewById(R.id.callButton)

    /**
     * All window and view changes go through this main-looper handler, since callers include
     * FocusSession's Timer thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        titleView.typeface = Typeface.DEFAULT_BOLD
        whitelistButton.setOnClickListener { callbacks?.onClickWhiteList?.invoke() }
        callButton.setOnClickListener { callbacks?.onClickCall?.invoke() }
    }

    fun showOverlay() {
        // A non-null windowToken means the view is attached. The check runs before the post, so
        // queued adds can overlap; the catch absorbs a failed addView.
        if (rootView.windowToken != null) {
            return
        }
        handler.post {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.TYPE_PHONE
                },
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                x = 0
                y = 0
                alpha = 1.0f
            }

            try {
                windowManager.addView(rootView, layoutParams)
            } catch (_: Exception) {
            }
        }
    }

    fun hideOverlay() {
        // Nothing to remove unless attached; a failed removeView is ignored. Checked when the post
        // runs, so that a show queued before this call is undone too.
        handler.post {
            if (rootView.windowToken == null) {
                return@post
            }
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            try {
                windowManager.removeView(rootView)
            } catch (_: Exception) {
            }
        }
    }

    fun setWhitelistVisible(visible: Boolean) {
        handler.post {
            whitelistButton.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    fun setMessage(text: String) {
        handler.post {
            messageView.text = text
        }
    }

    data class Callbacks(
        val onClickCall: (() -> Unit)? = null,
        val onClickWhiteList: (() -> Unit)? = null
    )
}
