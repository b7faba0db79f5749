/*
 * Renders a panel that reads playback options from an OwnTVPlaybackConfig and writes each tapped
 * choice straight back to it. Each option is a PlaybackOptionsRow whose buttons are highlighted by
 * comparing a remembered value with the button's own value. The values are read once per refresh
 * key rather than observed, so every click increments a counter that re-keys the remember calls
 * and the next recomposition reads fresh values. PlaybackOptionsRow switches between a stacked and
 * a side-by-side layout depending on the width available.
 */
package br.com.torrevia.iptv.core.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import br.com.torrevia.iptv.feature.settings.SettingIcon
import br.com.torrevia.iptv.feature.settings.SettingsButton
import br.com.torrevia.iptv.ui.components.UltraText

@Composable
fun PlaybackTestPanel() {
    val context = LocalContext.current
    // Remembered per context, so the same controller instance survives recompositions and a new
    // one is built only when the Context changes.
    val controller = remember(context) { OwnTVPlaybackConfig(context) }
    // Bumped after every change so the values below are read again from the config.
    var refresh by remember { mutableIntStateOf(0) }
    // Every read is keyed on refresh; without the increment after a write, the highlighted button
    // would keep showing the old value.
    val original = remember(refresh) { controller.original }
    val latency = remember(refresh) { controller.latency }
    val preroll = remember(refresh) { controller.preroll }
    val software = remember(refresh) { controller.softwareFirst }
    val stereo = remember(refresh) { controller.stereo }
    val shape = RoundedCornerShape(14.dp)

    Column(
        modifier = Modifier.widthIn(max = 820.dp).fillMaxWidth().verticalScroll(rememberScrollState())
            .background(Color(0xFF171E29), shape).border(1.dp, Color(0xFF354050), shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        PlaybackOptionsRow(title = "Buffer", icon = "play") {
            // The buffer choice is a single boolean: OwnTV is selected while original is false,
            // and TorreVia while it is true.
            SettingsButton("OwnTV", !original, Modifier.weight(1f)) {
                controller.original = false
                refresh++
            }
            SettingsButton("TorreVia", original, Modifier.weight(1f)) {
                controller.original = true
                refresh++
            }
        }
        PlaybackOptionsRow(title = "TV ao vivo", icon = "network") {
            listOf(
                "Baixa" to LiveLatency.LOW,
                "Equilibrada" to LiveLatency.BALANCED,
                "Estável" to LiveLatency.STABLE
            ).forEach { (label, value) ->
                SettingsButton(label, latency == value, Modifier.weight(1f)) {
                    controller.latency = value
                    refresh++
                }
            }
        }
        PlaybackOptionsRow(title = "Pré-carregamento", icon = "clock") {
            LiveBuffer.PREROLL_CHOICES.forEach { seconds ->
                val value = seconds.toInt()
                // A choice of 0 is labelled "Padrão", and any other choice gets an "s" suffix,
                // e.g. 10 becomes "10s". The highlighted button is the one whose converted value
                // equals the stored preroll.
                SettingsButton(if (value == 0) "Padrão" else "${value}s", preroll == value, Modifier.weight(1f)) {
                    controller.preroll = value
                    refresh++
                }
            }
        }
        PlaybackOptionsRow(title = "Vídeo", icon = "chip") {
            SettingsButton("Hardware", !software, Modifier.weight(1f)) {
                // Video is written through setSoftware rather than by assigning a property, while
                // the highlight reads softwareFirst.
                controller.setSoftware(false)
                refresh++
            }
            SettingsButton("Software", software, Modifier.weight(1f)) {
                controller.setSoftware(true)
                refresh++
            }
        }
        PlaybackOptionsRow(title = "Áudio", icon = "audio") {
            SettingsButton("Automático", !stereo, Modifier.weight(1f)) {
                controller.stereo = false
                refresh++
            }
            SettingsButton("Estéreo", stereo, Modifier.weight(1f)) {
                controller.stereo = true
                refresh++
            }
        }
    }
}

@Composable
private fun PlaybackOptionsRow(
    title: String,
    icon: String,
    options: @Composable RowScope.() -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Below 600 dp (e.g. a 400 dp wide screen) the header sits above the buttons; at 600 dp or
        // more it takes a fixed column on the left.
        val stacked = maxWidth < 600.dp
        // The header is a composable lambda taking a modifier, so both layouts share one header
        // and give it different widths.
        val header = @Composable { modifier: Modifier ->
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SettingIcon(icon, Modifier.size(22.dp))
                UltraText(title, fontSize = 12, bold = true)
            }
        }
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                header(Modifier.fillMaxWidth())
                // Options run in this RowScope, so the callers' Modifier.weight(1f) splits the row
                // evenly; three latency buttons each get a third of the width left after the 6 dp
                // gaps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                    content = options
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                header(Modifier.width(158.dp))
                // weight(1f) gives the buttons whatever width remains after the 158 dp header and
                // the 12 dp gap.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                    content = options
                )
            }
        }
    }
}
