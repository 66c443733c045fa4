/*
 * Adds a PoEditor settings block and a downloadStrings task that fetches an Android strings export
 * for each configured language. The task first checks the settings. For each locale it then calls
 * the POEditor export endpoint through a curl subprocess. It reads the download URL from the JSON
 * reply and writes the downloaded bytes over the destination file.
 */
package io.devlight.poeditor

import groovy.json.JsonSlurper
import java.io.File
import java.net.URL
import org.gradle.api.Plugin
import org.gradle.api.Project

open class PoEditorPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("PoEditor", PoEditorPluginExtension::class.java)

        project.task("downloadStrings") {
            it.doLast {
                // Missing settings end this action after printing messages, without failing the
                // build.
                if(!checkParams(extension))
                    return@doLast

                extension.locales!!.forEach { (lang, dest) ->
                    val file = File(extension.pathToModule + dest)
                    if (file.exists()) {
                        println("Delete file: ${file.absolutePath}")
                        file.delete()
                    }
                    println("Get language: $lang for project: ${extension.projectId}")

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
                        "language=$lang",
                        "--form",
                        "type=android_strings"
                    ).start()
                    // The task waits for curl to exit and then reads each output stream whole.
                    process.waitFor()
                    process.errorStream.reader().use { println(it.readText()) }
                    // The reply must look like {"result":{"url":...}}; a missing key or a non-JSON
                    // body makes a parse or cast throw and stops the task.
                    val transFile = process.inputStream.reader()
                        .use { it.readText() }
                        .also { println(it) }
                        .let { JsonSlurper().parseText(it) as Map<*, *> }
                        .let { it["result"] as Map<*, *> }
                        .let { it["url"] as String }
                    println("Download file: $transFile")
                    file.writeBytes(URL(transFile).readBytes())
                    println(file.absolutePath)
                }
            }
        }
    }

    private fun checkParams(extension: PoEditorPluginExtension): Boolean {

        val isApi = extension.apiKey.isNullOrEmpty()
        val isProjectId = extension.projectId.isNullOrEmpty()
        val isPathToModule = extension.pathToModule.isNullOrEmpty()
        val isLocale = extension.locales.isNullOrEmpty()

        if(isApi) println("You should declare apiKey")
        if(isProjectId) println("You should declare projectId")
        if(isPathToModule) println("You should declare pathToModule")
        if(isLocale) println("You should declare locales")

        // Returns true only when all four settings are non-null and non-empty.
        return !(isApi || isProjectId || isPathToModule || isLocale)
    }
}
