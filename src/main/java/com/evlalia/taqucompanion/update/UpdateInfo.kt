package com.evlalia.taqucompanion.update

/** 版本更新信息。 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val size: Long,
    val md5: String,
    val changelog: String,
    val force: Boolean
)
