/*
 * Full-screen overlays that sit over a movie's detail view: a grid of catalog titles featuring one
 * cast member, a scrollable full synopsis, and a trailer player, all using the shared
 * ExtrasButton. Each overlay registers a BackHandler that calls onClose. Each one also waits for a
 * frame and then moves focus to a FocusRequester it owns, so D-pad navigation starts somewhere
 * sensible. ActorMoviesOverlay fetches its list through the supplied suspend function and shows a
 * loading, error, empty or grid state. TrailerOverlay uses a WebView with the YouTube iframe
 * player when youtubeTrailerId yields an id, and ExoPlayer otherwise, releasing whichever it built
 * when it leaves composition or the url changes.
 */
package br.com.torrevia.iptv.ui.components

import android.content.Intent
import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import br.com.torrevia.iptv.core.database.CatalogItemEntity
import br.com.torrevia.iptv.core.model.CastMember
import br.com.torrevia.iptv.core.model.youtubeTrailerId
import br.com.torrevia.iptv.ui.theme.UltraColors
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Shows the titles returned by load for one person over a dimmed backdrop. All list state is keyed
 * on person.id, so switching person resets to loading with an empty list. retry is a plain counter
 * whose increments relaunch the load effect.
 */
@Composable
fun ActorMoviesOverlay(person: CastMember, backdrop: String, load: suspend (CastMember) -> List<CatalogItemEntity>, onMovie: (CatalogItemEntity) -> Unit, onClose: () -> Unit) {
    var movies by remember(person.id) { mutableStateOf(emptyList<CatalogItemEntity>()) }
    var loading by remember(person.id) { mutableStateOf(true) }
    var error by remember(person.id) { mutableStateOf(false) }
    var retry by remember(person.id) { mutableStateOf(0) }
    val backRequester = remember { FocusRequester() }
    val firstMovieRequester = remember { FocusRequester() }
    BackHandler(onBack = onClose)
    // Reruns for each new person or retry value. CancellationException is rethrown so leaving the
    // overlay cancels the load instead of showing the error state; any other exception sets error
    // and leaves movies unchanged. Two frames are awaited so the grid or button exists before
    // focus is requested, and runCatching drops the failure if it still isn't attached.
    LaunchedEffect(person.id, retry) {
        loading = true; error = false
        try { movies = load(person) } catch (cause: CancellationException) { throw cause } catch (e: Exception) { error = true }
        loading = false
        repeat(2) { withFrameNanos { } }
        runCatching { if (movies.isNotEmpty()) firstMovieRequester.requestFocus() else backRequester.requestFocus() }
    }
    // Focuses the back button once, right after the first frame, so something holds focus while
    // the load is still running.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { backRequester.requestFocus() }
    }
    Box(Modifier.fillMaxSize().background(Color(0xFF02050E))) {
        // A blank backdrop skips the image and leaves the solid dark fill; the column above paints
        // a mostly opaque layer of the same colour so the text stays readable either way.
        if (backdrop.isNotBlank()) AsyncImage(backdrop, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Column(Modifier.fillMaxSize().background(Color(0xEC02050E)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                if (person.photoUrl.isNotBlank()) AsyncImage(person.photoUrl, person.name, Modifier.width(75.dp).height(90.dp), contentScale = ContentScale.Crop)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    UltraText("Filmes com ${person.name}", fontSize = 23, bold = true)
                    UltraText("Disponíveis no seu catálogo", color = UltraColors.Muted, fontSize = 12)
                }
                // The first poster is passed as the down target only when there are movies; with
                // an empty list no down target is given.
                ExtrasButton("← Voltar", backRequester, if (movies.isNotEmpty()) firstMovieRequester else null, onClose)
            }
            when {
                // The order of checks matters: loading wins over a stale error, and error wins
                // over an empty list, so a failed load shows the retry button rather than the
                // empty-catalog message.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { UltraText("Carregando filmes do ator...", fontSize = 16) }
                error -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    UltraText("Não foi possível carregar o catálogo. Tente novamente.", fontSize = 14)
                    // Incrementing retry restarts the LaunchedEffect keyed on it; for example 0
                    // becomes 1 and load is called again for the same person.
                    ExtrasButton("Tentar novamente") { retry += 1 }
                }
                movies.isEmpty() -> UltraText("Nenhum filme deste ator foi encontrado no seu catálogo.", fontSize = 16)
                else -> LazyVerticalGrid(GridCells.Adaptive(125.dp), Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The lazy grid requires item keys to be unique, so each entity's key must
                    // differ within the loaded list.
                    itemsIndexed(movies, key = { _, item -> item.key }) { index, item ->
                        ActorMoviesItemContent(movies, onMovie, firstMovieRequester, backRequester)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Full-screen reader for a long synopsis. Focus starts on the text box, and D-pad up and down
 * scroll it in 90-pixel steps until an edge is reached.
 */
@Composable
fun FullSynopsisOverlay(title: String, synopsis: String, onClose: () -> Unit) {
    val backRequester = remember { FocusRequester() }
    val textRequester = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onClose)
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { textRequester.requestFocus() }
    }
    Column(Modifier.fillMaxSize().background(Color(0xFF090E19)).padding(26.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                UltraText(title, fontSize = 22, bold = true)
                UltraText("Sinopse completa", color = UltraColors.Muted, fontSize = 13)
            }
            // Down from Voltar returns focus to the text box.
            ExtrasButton("← Voltar", backRequester, textRequester, onClose)
        }
        // Each D-pad handler returns true only when it launched a scroll. At the top, value is 0,
        // so up returns false and the key goes back to TvFocusableBox with focusUp pointing at
        // Voltar. At the bottom, value equals maxValue, so down returns false and focusDown is
        // Cancel. Example: value 40, maxValue 300; up animates by −90 and the scroll state stops
        // at 0, while down animates by +90 to 130.
        TvFocusableBox(
            onClick = {},
            modifier = Modifier.fillMaxWidth().weight(1f),
            radius = 12.dp,
            focusRequester = textRequester,
            focusUp = backRequester,
            focusDown = FocusRequester.Cancel,
            onDpadUp = {
                val canScroll = scrollState.value > 0
                if (canScroll) scope.launch { scrollState.animateScrollBy(-90f) }
                canScroll
            },
            onDpadDown = {
                val canScroll = scrollState.value < scrollState.maxValue
                if (canScroll) scope.launch { scrollState.animateScrollBy(90f) }
                canScroll
            }
        ) {
            // The scroll state lives on this inner column, so the outer focusable box stays fixed
            // while the text moves inside it.
            Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(20.dp)) { UltraText(synopsis, fontSize = 17) }
        }
        UltraText("↑ ↓ Ler sinopse    •    Voltar Retornar ao filme", color = UltraColors.Muted, fontSize = 11)
    }
}

/**
 * Fixed-size white button shared by every overlay. requester lets callers focus it, and down names
 * the target for a D-pad down press.
 */
@Composable
fun ExtrasButton(label: String, requester: FocusRequester? = null, down: FocusRequester? = null, onClick: () -> Unit) = TvFocusableBox(
    onClick = onClick, modifier = Modifier.width(150.dp).height(38.dp), background = Color.White, radius = 9.dp,
    focusRequester = requester, focusDown = down
) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { UltraText(label, fontSize = 11, bold = true, maxLines = 1) } }

/**
 * Plays a trailer url either through the YouTube iframe API in a WebView or through ExoPlayer. It
 * reports visibility true while shown and false on dispose.
 */
@Composable
fun TrailerOverlay(title: String, url: String, onVisibility: (Boolean) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // A non-null id selects the WebView path. The same check decides what the three transport
    // buttons call and whether the external-open button appears.
    val youtubeId = youtubeTrailerId(url)
    val backRequester = remember { FocusRequester() }
    // Holds the live WebView so the transport buttons can run its JavaScript functions; keyed on
    // url so a new url starts with none.
    var webView by remember(url) { mutableStateOf<WebView?>(null) }
    // Non-blank text shows the error layer over the player. Both the ExoPlayer listener and the
    // WebView console hook write it.
    var playerError by remember { mutableStateOf("") }

    // Built with the application context and starts playing at once. remember(url) builds a fresh
    // player for a new url, and the DisposableEffect keyed on the same url releases the old one.
    val player = remember(url) {
        if (youtubeId != null) {
            null
        } else {
            ExoPlayer.Builder(context.applicationContext).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = true
            }
        }
    }

    // Runs once per url. On dispose it removes the listener, releases the player and destroys any
    // WebView, so nothing keeps playing after the overlay closes; the two onVisibility calls
    // bracket that lifetime.
    DisposableEffect(url) {
        onVisibility(true)
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                playerError = "Não foi possível abrir o trailer." }
        }
        player?.addListener(listener)
        onDispose {
            player?.removeListener(listener)
            player?.release()
            webView?.apply { stopLoading(); destroy() }
            webView = null
            onVisibility(false)
        }
    }
    BackHandler(onBack = onClose)
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { backRequester.requestFocus() }
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            UltraText("Trailer • $title", Modifier.weight(1f), fontSize = 17, bold = true, maxLines = 1)
            ExtrasButton("← Voltar", backRequester, onClick = onClose)
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // key(url) forces a new WebView for a new url instead of reusing the previous page.
            if (youtubeId != null) key(url) {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // JavaScript is needed for the iframe API, and autoplay depends on
                            // dropping the user-gesture requirement; file and content access stay
                            // off.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.mediaPlaybackRequiresUserGesture = false
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            // Kept out of focus so D-pad focus stays on the Compose buttons, which
                            // drive playback through evaluateJavascript.
                            isFocusable = false
                            isFocusableInTouchMode = false
                            setBackgroundColor(android.graphics.Color.BLACK)
                            // The page reports iframe player errors with console.error and a fixed
                            // prefix, and that prefix is matched here to show the error layer.
                            // Returning true consumes every console message.
                            webChromeClient = object : WebChromeClient() {
                                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                                    if (message.message().startsWith("TORREVIA_TRAILER_ERROR"))
                                        playerError = "O YouTube não aceitou reproduzir este trailer dentro do aplicativo."
                                    return true
                                }
                            }
                            webViewClient = WebViewClient()
                            // The same origin goes into playerVars without a trailing slash and,
                            // with the slash added back, becomes the base URL for
                            // loadDataWithBaseURL, so the inline page runs under that origin
                            // instead of a blank one.
                            val origin = "https://trailers.example/".trimEnd('/')
                            val html = """
                                <!doctype html><html><head><meta name="viewport" content="width=device-width, initial-scale=1"></head>
                                <body style="margin:0;background:black"><div id="player"></div>
                                <script src="https://www.youtube.com/iframe_api"></script><script>
                                var player; function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:window.innerHeight,videoId:'$youtubeId',playerVars:{autoplay:1,playsinline:1,origin:'$origin'},
                                events:{onReady:function(e){e.target.playVideo()},onError:function(e){console.error('TORREVIA_TRAILER_ERROR:'+e.data)}}})}
                                function toggle(){if(player){if(player.getPlayerState()==1)player.pauseVideo(); else player.playVideo()}}
                                function seek(s){if(player)player.seekTo(Math.max(0,player.getCurrentTime()+s),true)}
                                </script></body></html>
                            """.trimIndent()
                            loadDataWithBaseURL("$origin/", html, "text/html", "UTF-8", null)
                            // Stored so the transport buttons and the dispose block can reach this
                            // instance.
                            webView = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.stopLoading(); it.destroy(); if (webView === it) webView = null }
                )
            } else if (player != null) {
                PlayerPane(player, Modifier.fillMaxSize(), false)
            }
            // Translucent panel over the player. On the YouTube path it also offers opening the
            // video externally, and runCatching ignores failures such as no app handling the
            // intent.
            if (playerError.isNotBlank()) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xE6000000))
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    UltraText(playerError, fontSize = 15)
                    Spacer(Modifier.height(15.dp))
                    if (youtubeId != null) {
                        ExtrasButton("Abrir no YouTube") {
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://www.youtube.com/watch?v=$youtubeId")
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Seeks back 10 s. The ExoPlayer position is clamped at 0, so 4 000 ms becomes 0; the
            // page's seek function clamps the same way with Math.max.
            ExtrasButton("◀ 10 segundos") {
                if (youtubeId != null) webView?.evaluateJavascript("seek(-10)", null)
                else player?.seekTo((player.currentPosition - 10_000).coerceAtLeast(0))
            }
            // Toggles by current state. In the page, state 1 means playing, so it pauses, and any
            // other state plays; for ExoPlayer, isPlaying decides.
            ExtrasButton("▶ / Ⅱ") {
                if (youtubeId != null) webView?.evaluateJavascript("toggle()", null)
                else player?.let { if (it.isPlaying) it.pause() else it.play() }
            }
            // Seeks forward by adding 10 000 ms. A null webView or player turns every control into
            // a no-op through the safe calls.
            ExtrasButton("10 segundos ▶") {
                if (youtubeId != null) webView?.evaluateJavascript("seek(10)", null)
                else player?.seekTo(player.currentPosition + 10_000)
            }
        }
    }
}
