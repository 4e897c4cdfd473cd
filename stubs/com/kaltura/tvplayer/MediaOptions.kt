// Stand-in for the video player SDK's media options, which name what a provider loads (no registry serves it).
package com.kaltura.tvplayer

abstract class MediaOptions(val id: String?, val ks: String?)

class OVPMediaOptions(entryId: String?, ks: String?) : MediaOptions(entryId, ks)

class OTTMediaOptions(assetId: String?, ks: String?) : MediaOptions(assetId, ks)
