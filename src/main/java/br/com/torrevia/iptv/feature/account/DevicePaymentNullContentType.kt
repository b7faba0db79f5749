/*
 * Content-type function that ignores its item and always returns null.
 */
package br.com.torrevia.iptv.feature.account

object DevicePaymentNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
