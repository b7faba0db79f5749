package br.com.torrevia.iptv.feature.account

/** Content type padrão dos itens: sempre null. */
internal val DefaultContentType: (Any?) -> Any? = { null }
