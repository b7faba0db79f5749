/*
 * A no-argument action whose every call does nothing and returns Unit.
 */
package br.com.torrevia.iptv.feature.account

private object ReferralsNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
