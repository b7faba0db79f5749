/*
 * Declares an empty internal class that has no members or behavior.
 */
package br.com.torrevia.iptv

internal class ExternalSyntheticBackport0
