/*
 * The four outcomes that sessionAccessGate chooses between.
 */
package br.com.torrevia.iptv.core.provisioning

enum class SessionAccessGate { CATALOG, PROVISIONING, TRIAL_EXPIRED, ACCOUNT }
