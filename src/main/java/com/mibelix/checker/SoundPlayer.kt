/*
 * Plays the bundled finish sound unless the user preference has turned it off; each SoundPlayer
 * creates one MediaPlayer and reuses it for every play.
 */
package com.mibelix.checker

import android.content.Context
import android.media.MediaPlayer
import com.mibelix.R

class SoundPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer = MediaPlayer.create(context, R.raw.finish_sound)

    fun play() {
        if (!CheckerUtil.isFinishSoundOn(context)) {
            return
        }

        mediaPlayer.start()
    }
}
