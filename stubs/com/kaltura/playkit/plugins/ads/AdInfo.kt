// Stand-in for the video player SDK's ad info (an ad service, not rebuilt here; no registry serves it).
package com.kaltura.playkit.plugins.ads

class AdInfo(
    val adId: String?,
    val adSystem: String?,
    val adContentType: String?,
    val creativeId: String?,
    val advertiserName: String?,
    val adDuration: Long,
    val podCount: Int,
    val podIndex: Int,
    val adPodTimeOffset: Long,
    val adIndexInPod: Int,
    val totalAdsInPod: Int
)
