/*
 * Registers a poEditor extension and a downloadStrings task that, for each configured locale,
 * deletes the old file, asks the POEditor export API through a curl subprocess for a download
 * link, then fetches that link and writes its bytes to the file. checkParams gates the whole loop:
 * if any setting is missing, it prints each problem and the task does nothing.
 */
package io.devlight.poeditor

import groovy.json.JsonSlurper
import java.io.File
import java.io.Reader
import java.net.URL
import org.gradle.api.Plugin
import org.gradle.api.Project

class PoEditorPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // The extension is created at configuration time but read only inside doLast, so values
        // set later in the build script are seen.
        val extension = project.extensions.create("poEditor", PoEditorPluginExtension::class.java)

        project.task("downloadStrings")
            .doLast {
                if (checkParams(extension)) {
                    // Each key is a file path under pathToModule and each value a POEditor
                    // language code; the !! cannot fail because checkParams has already rejected
                    // null.
                    for ((key, locale) in extension.locales!!) {
                        // This is plain concatenation, so pathToModule needs its own trailing
                        // separator: "app/" plus "values/strings.xml" gives
                        // "app/values/strings.xml".
                        val localePath = "${extension.pathToModule}${key}"

                        val fileToDelete = File(localePath)
                        if (fileToDelete.exists()) {
                            println("Delete file: ${fileToDelete.absolutePath}")
                            fileToDelete.delete()
                        }

                        println("Get language: $locale for project: ${extension.projectId}")
                        // Ask the POEditor export API for a download link to the Android strings file
                        val process = ProcessBuilder(
                            "curl",
                            "--location",
                            "--request",
                            "POST",
                            "https://api.poeditor.com/v2/projects/export",
                            "--form",
                            "api_token=${extension.apiKey}",
                            "--form",
                            "id=${extension.projectId}",
                            "--form",
                            "language=${locale}",
                            "--form",
                            "type=android_strings",
                        ).start()
                        process.waitFor()
                        println(process.errorStream.reader().use(Reader::readText))
                        val jsonText = process.inputStream.reader().use(Reader::readText)
                        println(jsonText)
                        val response = JsonSlurper().parseText(jsonText) as Map<*, *>
                        // Expects a JSON object whose result object holds a url string; any other
                        // shape throws a cast error and fails the task.
                        val transFile = (response["result"] as Map<*, *>)["url"] as String
                        println("Download file: $transFile")

                        val file = File(localePath)
                        file.writeBytes(URL(transFile).readBytes())

                        println(file.absolutePath)
                    }
                }
            }
    }

    private fun checkParams(extension: PoEditorPluginExtension): Boolean {
        val isApiKeyNullOrEmpty = extension.apiKey.isNullOrEmpty()
        val isProjectIdNullOrEmpty = extension.projectId.isNullOrEmpty()
        val isPathToModuleNullOrEmpty = extension.pathToModule.isNullOrEmpty()
        val isLocalesNullOrEmpty = extension.locales.isNullOrEmpty()

        if (isApiKeyNullOrEmpty) println("You should declare apiKey")
        if (isProjectIdNullOrEmpty) println("You should declare projectId")
        if (isPathToModuleNullOrEmpty) println("You should declare pathToModule")
        if (isLocalesNullOrEmpty) println("You should declare locales")

        // Returns true only when all four settings are non-null and non-empty.
        return !(isApiKeyNullOrEmpty || isProjectIdNullOrEmpty || isPathToModuleNullOrEmpty || isLocalesNullOrEmpty)
    }
}
