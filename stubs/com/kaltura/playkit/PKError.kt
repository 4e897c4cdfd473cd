// Stand-in for the video player SDK's error (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.playkit

class PKError(
    val errorType: Enum<*>,
    val message: String?,
    val exception: Throwable?,
    val errorCategory: Category = Category.FATAL
) {
    enum class Category { FATAL, RECOVERABLE }

    val isFatal: Boolean
        get() = errorCategory == Category.FATAL
}
