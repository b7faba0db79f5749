/*
 * Builds a comparison key for a movie from its title and year, and checks trailer links.
 * movieIdentity cleans the title, splits off any year found in it, and normalizes the remaining
 * text. youtubeTrailerId pulls a video id out of a bare id or a YouTube URL. validTrailerUrl tries
 * that first and otherwise keeps only acceptable http(s) links.
 */
package br.com.torrevia.iptv.core.model

fun movieIdentity(title: String, year: String): String {
    // Tags such as (DUBLADO) or (4K) are removed case-insensitively before the year search, so
    // they never reach the key.
    val clean = title
        .replace(Regex("", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\((?:DUBLADO|LEGENDADO|HD|FHD|4K)\\)", RegexOption.IGNORE_CASE), "")
        .trim()
    val yearMatch = Regex("").find(clean)
    // Group 1 of the match is the year; when nothing matches, parsedYear is empty rather than
    // null.
    val parsedYear = yearMatch?.groupValues?.get(1).orEmpty()
    // Everything from the year match onwards is dropped from the title.
    val titleWithoutYear = yearMatch?.let { clean.substring(0, it.range.first).trim() } ?: clean
    // NFD splits combined characters before the replacements below, and Locale.ROOT keeps
    // lowercasing independent of the device language.
    val visibleTitle = java.text.Normalizer.normalize(titleWithoutYear, java.text.Normalizer.Form.NFD)
        .replace(Regex(""), "")
        .lowercase(java.util.Locale.ROOT)
        .replace(Regex(""), " ")
        .trim()
    val explicitYear = Regex("").find(year.trim())?.value
    // A year found in the year argument takes priority over one parsed from the title.
    val resolvedYear = explicitYear ?: parsedYear
    // The key has the form title|year, e.g. "matrix" with 1999 gives matrix|1999; an unknown year
    // leaves a trailing bar.
    return "$visibleTitle|$resolvedYear"
}

fun youtubeTrailerId(raw: String): String? {
    val source = raw.trim()
    val idPattern = Regex("")
    // Input that is already a bare id is returned unchanged, without any URL parsing.
    if (idPattern.matches(source)) return source

    // Malformed URIs give null instead of throwing.
    val uri = runCatching { java.net.URI(source) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase(java.util.Locale.ROOT) !in listOf("http", "https")) return null
    if (uri.userInfo != null) return null
    val host = uri.host?.lowercase(java.util.Locale.ROOT) ?: return null
    // Hosts outside the listed YouTube domains give null. YouTube hosts try an 11-character
    // /embed/ or /shorts/ segment first, then fall back to the query string, URL-decoded as UTF-8.
    // Any candidate must still match idPattern.
    val videoId = when (host) {
        "youtu.be" -> uri.path.trim(*charArrayOf())
        "youtube.com", "www.youtube.com", "m.youtube.com",
        "youtube-nocookie.com", "www.youtube-nocookie.com" ->
            Regex("^/(?:embed|shorts)/([A-Za-z0-9_-]{11})").find(uri.path)
                ?.groupValues
                ?.get(1)
                ?: uri.rawQuery
                    .orEmpty()
                    .split(*charArrayOf())
                    .firstOrNull { it.startsWith("") }
                    ?.substringAfter("")
                    ?.let { runCatching { java.net.URLDecoder.decode(it, "UTF-8") }.getOrNull() }
        else -> null
    }?.takeIf { idPattern.matches(it) }
    return videoId
}

fun validTrailerUrl(raw: String): String {
    val youtubeId = youtubeTrailerId(raw)
    // A YouTube link in any accepted form is rewritten to one canonical watch URL.
    if (youtubeId != null) return "https://www.youtube.com/watch?v=$youtubeId"
    val uri = runCatching { java.net.URI(raw.trim()) }.getOrNull() ?: return ""
    if (uri.scheme?.lowercase(java.util.Locale.ROOT) !in listOf("http", "https")) return ""
    // Other links need an http(s) scheme, a non-blank host and no user info.
    if (uri.host.isNullOrBlank() || uri.userInfo != null) return ""
    return raw.trim()
        .takeIf {
            // The trimmed original is returned only if its path matches; every rejection yields an
            // empty string, never null.
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(uri.path.orEmpty())
        }
        .orEmpty()
}
