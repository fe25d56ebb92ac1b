/*
 * Plays the finish sound from one player built when the instance is created, and only while the
 * finish-sound setting is on.
 */
package app.focus

import android.content.Context
import android.media.MediaPlayer
import com.mibelix.R
import com.mibelix.checker.CheckerUtil

/**
 * Воспроизводит звук окончания фокус-сессии.
 */
class SoundPlayer(private val context: Context) {
    private val mediaPlayer: MediaPlayer = MediaPlayer.create(context, R.raw.finish_sound)

    fun playFinishSound() {
        // The setting is read on every call, so a change takes effect at the next finish.
        if (!CheckerUtil.isFinishSoundOn(context)) {
            return
        }
        mediaPlayer.start()
    }
}
