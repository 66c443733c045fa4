/*
 * Sets the PoEditor extension's fields from the arguments of the shared downloadStrings tests, so
 * those tests run against this extension.
 */
package io.devlight.poeditor

import org.gradle.api.Project
import stubs.DownloadStringsTests

class PoEditorPluginTest : DownloadStringsTests() {
    override fun configure(project: Project, apiKey: String?, projectId: String?, pathToModule: String?, locales: Map<String, String>?) {
        val extension = project.extensions.getByName("PoEditor") as PoEditorPluginExtension
        extension.apiKey = apiKey
        extension.projectId = projectId
        extension.pathToModule = pathToModule
        extension.locales = locales?.map { (path, language) -> language to path }?.toTypedArray()
    }
}
