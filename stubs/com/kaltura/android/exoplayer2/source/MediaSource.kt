// Stand-in for the video player SDK's ExoPlayer fork, which no registry serves: only a type, since IPlayer names it.
package com.kaltura.android.exoplayer2.source

interface MediaSource
