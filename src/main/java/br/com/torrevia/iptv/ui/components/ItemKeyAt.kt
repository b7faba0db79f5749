package br.com.torrevia.iptv.ui.components

// Chave do item na posição `index`, a partir da lista e do closure de chave.
class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : Function1<Int?, Any?> {
    /**
     * A null index throws NullPointerException; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int?): Any {
        return key(items[index!!])
    }
}
