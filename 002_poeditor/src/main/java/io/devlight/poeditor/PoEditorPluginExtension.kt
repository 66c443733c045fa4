/*
 * Holds settings for downloadStrings; each locales pair maps a language code to a destination
 * path.
 */
package io.devlight.poeditor

open class PoEditorPluginExtension {
    var apiKey: String? = null
    var projectId: String? = null
    var pathToModule: String? = null
    var locales: Array<Pair<String,String>>? = null
}
