package com.galrimex.lagu.pop;

/**
 * Listener handed to the analytics library at start; nothing calls into it.
 */
final class FlurryListener {
}
