/*
 * Stand-in for the maker's system tools library, which no registry serves: holds the Application
 * that the caller sets before using the BLE library.
 */
package com.brirenor.tools.system

import android.app.Application

object AppUtils {
    lateinit var app: Application
}
