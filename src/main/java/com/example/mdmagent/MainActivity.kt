/*
 * Rebuilds the agent's home screen in code on every resume, so it shows config changes that sync
 * made while it was hidden. The first matching state wins: update maintenance, then user lock,
 * then not registered, and only then the kiosk tiles for allowed apps and web links. After
 * drawing, it starts lock task mode whenever device policy permits this package.
 */
package com.example.mdmagent

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Startbildschirm des Agenten: Update-Wartung, Benutzersperre, Warten auf Registrierung oder Kiosk.
 */
class MainActivity : Activity() {

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        val kiosk = KioskManager(this)
        val agent = AgentClient(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(Color.WHITE)
        }
        root.addView(ImageView(this).apply { setImageResource(R.drawable.waltrone_logo) })
        // The order sets precedence. For example, with both a user lock and update maintenance
        // active, only the update message shows.
        when {
            kiosk.isUpdateMaintenanceActive -> root.addView(line("Systemupdate wird installiert · Bitte warten"))
            kiosk.isUserLockActive -> root.addView(line("Tablet gesperrt · Bitte an die Verwaltung wenden"))
            !agent.isRegistered -> {
                root.setBackgroundResource(R.drawable.waltrone_waiting_wallpaper)
                root.addView(line("Warte auf Registrierung beim Verwaltungsserver …"))
            }
            else -> addTiles(root, kiosk)
        }
        // The time status and install status lines are shown in every state.
        root.addView(line(TimeSyncManager(this).statusText()))
        root.addView(line(agent.installStatus))
        setContentView(ScrollView(this).apply { addView(root) })

        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Lock task starts only when this package is on the list KioskManager set; otherwise the
        // screen stays unpinned.
        if (dpm.isLockTaskPermitted(packageName)) startLockTask()
    }

    /**
     * Apps and links are merged into one list of (position, label, target) and sorted together. A
     * target counts as an app only when it equals an allowed package name; any other target is
     * opened as a URI.
     */
    private fun addTiles(root: LinearLayout, kiosk: KioskManager) {
        val apps = kiosk.allowedApps()
        val packages = apps.map { it.packageName }.toSet()
        val tiles = apps.map { Triple(it.position, it.label, it.packageName) } +
            kiosk.webLinks().map { Triple(it.position, it.title, it.url) }
        for ((_, label, target) in tiles.sortedWith(RenderKioskThenByThird(RenderKioskThenBySecond(RenderKioskByFirst())))) {
            root.addView(Button(this).apply {
                text = label
                setOnClickListener { open(target, target in packages) }
            })
        }
    }

    private fun open(target: String, isApp: Boolean) {
        try {
            // An app without a launch intent is ignored, and any failure to start is swallowed, so
            // a bad tile cannot crash the home screen.
            val intent = if (isApp) packageManager.getLaunchIntentForPackage(target) ?: return
            else Intent(Intent.ACTION_VIEW, Uri.parse(target))
            startActivity(intent)
        } catch (_: Exception) {}
    }

    private fun line(text: String): View = TextView(this).apply {
        this.text = text
        textSize = 18f
        setTextColor(Color.BLACK)
    }
}
