/*
 * Holds the one AppContainer, made when the application object is created.
 */
package com.zenteren.play

import android.app.Application

class MainApplication : Application() {
    val appContainer = AppContainer()
}
