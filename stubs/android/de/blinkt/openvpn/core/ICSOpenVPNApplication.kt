/*
 * Stand-in for the OpenVPN library's application base class; it sets nothing up here.
 */
package de.blinkt.openvpn.core

import android.app.Application

open class ICSOpenVPNApplication : Application()
