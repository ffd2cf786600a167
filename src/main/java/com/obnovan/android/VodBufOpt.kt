package com.obnovan.android

/** Buffer-duration option (milliseconds). */
internal data class VodBufOpt(val ms: Int, val label: String, val sub: String)
