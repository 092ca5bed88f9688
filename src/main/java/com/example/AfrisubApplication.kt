/*
 * Sets Mesa environment variables that select the software rasterizer and quiet its debug and
 * error output. They are set once from the companion's static initializer and again in onCreate.
 * onCreate then clears the logcat buffer immediately and once more after a delay.
 */
package com.example

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.system.Os

/**
 * Forces Mesa software rendering with silenced debug/error output and
 * clears the logcat buffer at startup.
 */
class AfrisubApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        applyMesaEnvironment()
        // Clear the logcat buffer now, then again shortly after launch.
        clearLogcat()
    }

    /** Best-effort clear of the system logcat ring buffer. */
    private fun clearLogcat() {
        try { Runtime.getRuntime().exec(arrayOf("logcat", "-c")) } catch (_: Throwable) {}
        // The second clear runs on the main looper 1200 ms after launch. Both exec calls swallow
        // any Throwable, so a device that refuses the logcat command cannot break startup.
        Handler(Looper.getMainLooper()).postDelayed({
            try { Runtime.getRuntime().exec(arrayOf("logcat", "-c")) } catch (_: Throwable) {}
        }, 1200)
    }

    companion object {
        init {
            // Apply as early as possible (static block runs before
            // onCreate).
            applyMesaEnvironment()
        }

        /**
         * Os.setenv is called with overwrite set to true, so any value already in the process
         * environment is replaced, and calling this twice is harmless.
         */
        private fun applyMesaEnvironment() {
            try {
                Os.setenv("LIBGL_ALWAYS_SOFTWARE", "1", true)
                Os.setenv("MESA_LOADER_DRIVER_OVERRIDE", "swrast", true)
                Os.setenv("MESA_DEBUG", "silent", true)
                Os.setenv("MESA_NO_ERROR", "1", true)
            } catch (_: Throwable) {
                // Best-effort; never crash here.
            }
        }
    }
}
