package com.dalravik.bcut.down.entity

import android.media.MediaPlayer

/**
 * One row of the merge and mix screens: the file, its chosen range in milliseconds, its player
 * and its volume factor (1 = as recorded, the seek bar's starting 100%).
 */
class MergeModel(val mediaModel: MediaModel) {
    var startTime = 0
    var endTime = 0
    var isPrepared = false
    var mediaPlayer: MediaPlayer? = null
    var volume = 1f
}
