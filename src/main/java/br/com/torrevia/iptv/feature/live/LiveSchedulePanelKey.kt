/*
 * Turns a schedule list index into the caller's key for the status tag at that position. The index
 * must lie within items.
 */
package br.com.torrevia.iptv.feature.live

internal class LiveSchedulePanelKey(
    private val key: (LiveScheduleStatusTag) -> Any,
    private val items: List<LiveScheduleStatusTag>,
) : (Int) -> Any? {
    override fun invoke(
        p1: Int,
    ): Any? {
        val upcomingItem = items[p1]
        return key(upcomingItem)
    }
}
