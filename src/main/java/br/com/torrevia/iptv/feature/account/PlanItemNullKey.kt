/*
 * Function object ignoring its argument; every call returns null.
 */
package br.com.torrevia.iptv.feature.account

private object PlanItemNullKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?) = null
}
