package com.mivorio.dev689882.app735469;

/**
 * Told by AudioFocusHelper when audio focus is gained or lost.
 */
public interface FocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
