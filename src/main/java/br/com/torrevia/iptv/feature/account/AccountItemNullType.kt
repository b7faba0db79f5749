/*
 * Function object that ignores its argument and always returns null.
 */
package br.com.torrevia.iptv.feature.account

private object AccountItemNullType : (Any?) -> Nothing? {
    override fun invoke(index: Any?) = null
}
