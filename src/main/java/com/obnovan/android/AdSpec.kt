package com.obnovan.android

/** An ad, shown [commenceSeconds] into playback; CommenceSecondsComparator orders ads by it. */
data class AdSpec(val commenceSeconds: Int)
