package br.com.torrevia.iptv.data.f1

/** The server refused the session (HTTP 401 or 403). */
class F1AccessDenied : IllegalStateException("Acesso à F1 não autorizado. Entre novamente.")
