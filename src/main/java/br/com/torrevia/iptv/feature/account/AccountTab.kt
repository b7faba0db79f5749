/*
 * Enumerates the six tabs of the account screen, in declaration order.
 */
package br.com.torrevia.iptv.feature.account

internal enum class AccountTab { OVERVIEW, PLANS, REFERRALS, PRIVACY, SETTINGS, PROFILE }
