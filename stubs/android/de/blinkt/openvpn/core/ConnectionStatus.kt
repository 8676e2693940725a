/*
 * Stand-in for the OpenVPN library's ConnectionStatus: the connection levels reported to
 * state listeners.
 */
package de.blinkt.openvpn.core

enum class ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    UNKNOWN_LEVEL,
}
