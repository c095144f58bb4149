/*
 * setTraffic stores four byte counts and writes them, formatted, as one line of text. setState
 * blanks that line for any state but Connected. showDetails builds its dialog from the stored
 * counts, not from the text.
 */
package com.valmeto.newapp.widgets

import android.app.AlertDialog
import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService.State

/**
 * Shows the traffic of the running connection: rates and totals while connected, nothing otherwise.
 */
class StatsBar(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * Holds upload rate, download rate, sent and received, in setTraffic's order. All are zero
     * until the first update.
     */
    private var traffic = LongArray(4)

    fun setState(state: State) {
        // Leaves traffic as it was, so details opened after a disconnect still show the last
        // counts.
        if (state != State.Connected) text = ""
    }

    fun setTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        traffic = longArrayOf(txRate, rxRate, txTotal, rxTotal)
        text = "▲ ${size(txRate)}/s  ▼ ${size(rxRate)}/s    Sent ${size(txTotal)}  Received ${size(rxTotal)}"
    }

    fun showDetails() {
        AlertDialog.Builder(context)
                .setTitle("Traffic")
                .setMessage("Upload: ${size(traffic[0])}/s\nDownload: ${size(traffic[1])}/s\n" +
                        "Sent: ${size(traffic[2])}\nReceived: ${size(traffic[3])}")
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    /**
     * Gives platform units for the locale; for example, 0 gives "0 B", which is why the tests look
     * for "0 B/s".
     */
    private fun size(bytes: Long) = Formatter.formatFileSize(context, bytes)
}
