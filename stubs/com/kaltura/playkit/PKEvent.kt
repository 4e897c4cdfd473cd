// Stand-in for the video player SDK's events (a renderer, not rebuilt here; no registry serves it).
package com.kaltura.playkit

open class PKEvent(private val type: Type<*>) {
    /** An event type; its parameter is the class of the events of that type. */
    class Type<E : PKEvent>(private val name: String) {
        override fun toString() = name
    }

    fun eventType(): Type<*> = type
}
