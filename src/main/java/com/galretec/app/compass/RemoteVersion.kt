package com.galretec.app.compass

/** Remote app version descriptor. */
data class RemoteVersion(
    val version: String,
    val versionCode: Long,
    val apkUrl: String,
    val sizeBytes: Long,
    val notes: String,
    val updatedAt: String
)
