/*
 * Switches the language to the code at the tapped index, but skips the call when it already
 * matches the current setting.
 */
package com.example.audiobtbridge

internal class LangSegmentChoose(
    private val codes: List<String>,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        codes[index].takeIf { it != I18n.setting(activity) }?.let { I18n.choose(activity, it) }
    }
}
