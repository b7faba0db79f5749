package br.com.torrevia.iptv.data.football

/**
 * Keys stay unique per list, e.g. [a, a, b] gives 1:a:0, 1:a:1, 1:b:0.
 */
fun footballListKeys(identities: List<String>): List<String> {
    val used = mutableMapOf<String, Int>()
    return identities.map { identity ->
        val position = used.getOrDefault(identity, 0)
        used[identity] = position + 1

        // The length prefix keeps keys unambiguous when identities contain separators;
        // the occurrence index distinguishes repeated identities.
        "${identity.length}:$identity:$position"
    }
}
