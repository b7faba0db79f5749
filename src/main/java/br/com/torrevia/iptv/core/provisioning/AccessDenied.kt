/*
 * IllegalStateException subtype that carries only a message and is visible within the module.
 */
package br.com.torrevia.iptv.core.provisioning

internal class AccessDenied(message: String) : IllegalStateException(message)
