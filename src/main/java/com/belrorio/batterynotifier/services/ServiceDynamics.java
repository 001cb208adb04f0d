/*
 * Declares release(), which the sound and speech services implement to stop output.
 */
package com.belrorio.batterynotifier.services;

public interface ServiceDynamics {
    void release();
}
