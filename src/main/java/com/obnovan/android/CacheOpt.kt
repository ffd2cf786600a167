package com.obnovan.android

/** Buffer-cache option entry: duration in ms, label and sub-description. */
data class CacheOpt(val ms: Int, val label: String, val sub: String)
