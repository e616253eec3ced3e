package timing

import time.Clock

object Timer {
    /** Expires [delay] ms after it is made. */
    class IdleTimer(val delay: Long) {
        private val end = Clock.now() + delay

        fun isExpired(): Boolean = Clock.now() >= end
    }
}
