/*
 * Shows the VPN session log in a text view and lets the user copy it. onCreate wires the copy
 * button, then collects VpnStatus.log in the lifecycle scope; each emission updates currentLog,
 * which the copy handler reads, so a copy gives the latest collected text.
 */
package com.raltavik.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/** Shows the live session log from `VpnStatus.log`. */
class LogActivity : AppCompatActivity() {

    private lateinit var logFullText: TextView
    /**
     * Raw log text, empty until the first emission; copying uses this, never the placeholder shown
     * for an empty log.
     */
    private var currentLog: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        title = getString(R.string.log_title)

        logFullText = findViewById(R.id.logFullText)
        val copyButton: MaterialButton = findViewById(R.id.copyLogButton)
        copyButton.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("RaltaVik log", currentLog))
            Toast.makeText(this, R.string.log_copied, Toast.LENGTH_SHORT).show()
        }

        lifecycleScope.launch {
            VpnStatus.log.collect { log ->
                currentLog = log
                // An empty log shows the log_empty string instead of blank text.
                logFullText.text = if (log.isEmpty()) getString(R.string.log_empty) else log
            }
        }
    }
}
