/*
 * Maps session flags to a gate: active comes first, then awaiting_credential, then an expired
 * trial; any other case yields ACCOUNT.
 */
@file:JvmName("SessionAccessGateKt")

package br.com.torrevia.iptv.core.provisioning

fun sessionAccessGate(active: Boolean, isTrial: Boolean, reason: String): SessionAccessGate = if (active) SessionAccessGate.CATALOG else if (reason == "awaiting_credential") SessionAccessGate.PROVISIONING else if (isTrial && reason == "license_expired") SessionAccessGate.TRIAL_EXPIRED else SessionAccessGate.ACCOUNT
