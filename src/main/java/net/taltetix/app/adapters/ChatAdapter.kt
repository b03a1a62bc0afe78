/*
 * Shows a chat's messages in a RecyclerView, drawing each one as a sent, received or system
 * bubble. getItemViewType turns a message's type into one of three view type codes.
 * onCreateViewHolder uses that code to choose the layout and holder, and onBindViewHolder asks for
 * the code again so its holder cast matches. Sent and received bubbles turn emoji keys into
 * Unicode and show the send time as HH:mm. Every item also gets padding that depends on its place
 * in the list.
 */
package net.taltetix.app.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.realm.OrderedRealmCollection

import java.util.Date

import net.taltetix.app.R
import net.taltetix.app.core.MessageType
import net.taltetix.app.models.Message
import net.taltetix.app.utils.EmojiParser

/**Адаптер для RecyclerView*/
class ChatAdapter(var list: OrderedRealmCollection<Message>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These codes travel from getItemViewType to onCreateViewHolder and onBindViewHolder, so those
     * three must agree on them.
     */
    val VIEW_TYPE_OUTGOING = 0
    val VIEW_TYPE_INCOMING = 1
    val VIEW_TYPE_SYSTEM = 2

    /**
     * A message type that matches none of the three known types is drawn as a system message. The
     * !! throws if the collection has no object at this position.
     */
    override fun getItemViewType(position: Int): Int {
        return when (list[position]!!.getType()) {
            MessageType.typeOutgoing -> VIEW_TYPE_OUTGOING
            MessageType.typeIncoming -> VIEW_TYPE_INCOMING
            MessageType.typeSystem -> VIEW_TYPE_SYSTEM
            else -> VIEW_TYPE_SYSTEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == VIEW_TYPE_OUTGOING) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_sent, parent, false)
            return SentViewHolder(view)
        } else if (viewType == VIEW_TYPE_INCOMING) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_received, parent, false)
            return ReceivedViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message_system, parent, false)
            return SystemViewHolder(view)
        }

    }

    /**
     * A holder's class is fixed when it is created for its view type, so each cast here holds only
     * while the message at this position keeps the same type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_OUTGOING -> (holder as SentViewHolder).bind(list[position]!!)
            VIEW_TYPE_INCOMING -> (holder as ReceivedViewHolder).bind(list[position]!!)
            else -> (holder as SystemViewHolder).bind(list[position]!!)
        }

        setPaddingForItemView(holder.itemView, position)
    }

    /**
     * Only the first item gets 10dp above it. Every item gets 10dp below it, so messages sit 10dp
     * apart and the list has 10dp of space at the top.
     */
    private fun setPaddingForItemView(itemView: View, position: Int) {
        if (position == 0) {
            itemView.setPadding(0, convertDpToPx(10f), 0, convertDpToPx(10f))
        } else {
            itemView.setPadding(0, 0, 0, convertDpToPx(10f))
        }
    }

    /**
     * Converts using the screen density and drops any fraction. For example, 10dp at density 2.75
     * gives 27.5, which becomes 27px.
     */
    private fun convertDpToPx(dpValue: Float): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                context.resources.displayMetrics
        ).toInt()
    }

    override fun getItemCount(): Int = list.size

    /**
     * Pads the hour and the minute to two digits each, so 9:05 becomes "09:05" and 14:30 stays
     * "14:30". Date's hour and minute come from the default time zone.
     */
    private fun getTimeInString(date: Date): String {

        val hour = if (date.hours < 10) {
            "0" + date.hours
        } else {
            date.hours.toString()
        }


        val minutes = if (date.minutes < 10) {
            "0" + date.minutes
        } else {
            date.minutes.toString()
        }

        return "$hour:$minutes"

    }

    /**
     * Looks up its views again on every bind, and shows both the message text and the send time.
     */
    inner class SentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(message: Message) {
            val messageText = itemView.findViewById<TextView>(R.id.messageSent)
            messageText.text = EmojiParser.replaceKeyWithUnicode(message.text)

            val timeText = itemView.findViewById<TextView>(R.id.messageSentTime)
            timeText.setText(getTimeInString(message.sentDate))
        }


    }

    inner class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(message: Message) {
            val messageText = itemView.findViewById<TextView>(R.id.messageReceived)
            messageText.text = EmojiParser.replaceKeyWithUnicode(message.text)

            val timeText = itemView.findViewById<TextView>(R.id.messageReceivedTime)
            timeText.setText(getTimeInString(message.sentDate))
        }

    }

    /**
     * Shows only the text, with no time, and does not replace emoji keys.
     */
    inner class SystemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(message: Message) {
            val messageText = itemView.findViewById<TextView>(R.id.systemMessage)
            messageText.text = message.text
        }

    }

}
