/*
 * Spins an ImageView on the main thread by reposting itself through a main-looper Handler; each
 * frame checks running before it turns the image. With the default step of 10, a full turn takes
 * 36 frames, and the rotation wraps, so 350 + 10 gives 0.
 */
package app.swipe

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

/**
 * Turns the image by step degrees about every 16 ms until stop() is called or the image is
 * removed from its parent.
 */
class LoadingAnimator @JvmOverloads constructor(
    private val context: Context,
    private val imageView: ImageView,
    private val step: Int = 10
) : Runnable {

    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var running = false

    fun start() {
        running = true
        handler.post(this)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(this)
        // The reset is posted, so it runs on the main thread after any frame already in progress.
        handler.post { imageView.rotation = 0f }
    }

    override fun run() {
        if (!running || imageView.parent == null) return
        imageView.rotation = (imageView.rotation + step) % 360
        handler.postDelayed(this, 16)
    }
}
