/*
 * Names the three kinds of message: incoming, outgoing and system.
 */
package net.taltetix.app.core

enum class MessageType {
    typeIncoming,
    typeOutgoing,
    typeSystem
}
