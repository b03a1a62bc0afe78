/*
 * Fixed English texts for chat session status and errors, one per enum constant. They cover the
 * welcome and waiting states, session start and stop, a lost session, a login from another device,
 * and payment or coin shortages.
 */
package net.taltetix.app.core.webrtc

enum class ServiceMessage constructor(val message: String) {

    WELCOME("Send first message to start conversation! Chat and billing begins after Lady's answer."),
    WAITING("Waiting for Lady's answer to start chat. Chat and billing begins after Lady's answer."),
    TERMINATE("You have left the conversation. To resume please send another message."),
    START("Chat session has been started"),
    STOP("Chat session has been stopped"),
    RECONNECT_ERROR("You have logged in from a different device. Please close the other chat and try to reconnect"),
    PAYMENT_ERROR("Your payment can't be processed. Please contact us"),
    NO_COINS_ERROR("You don't have enough coins in your account. Please purchase coins and try to reconnect"),
    NO_COINS_WARNING("You don't have enough coins in your account. Please purchase coins and try again"),
    NO_COINS_SOON("Your coins is running out. Chat will be stopped soon"),
    CHAT_SESSION_DISCONNECTED("Your chat session is disconnect")

}
