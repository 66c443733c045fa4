// Stand-in for `gradle <task>`, as no Gradle can be had here: Gradle's own ProjectBuilder makes the
// project, evaluates its build script and runs the task.
package stubs

import groovy.json.JsonSlurper
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

fun gradleProject(dir: File): Project = ProjectBuilder.builder().withProjectDir(dir).build()

fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    task.actions.forEach { it.execute(task) }
}

/** Arguments: the stand-in's data (JSON), the project folder, its build script and the task to run. */
@Suppress("UNCHECKED_CAST")
fun main(args: Array<String>) {
    val result = runCatching {
        val data = JsonSlurper().parse(File(args[0])) as Map<String, Any>
        val projectIds = (data["projectIds"] as List<String>).toSet()
        val translations = data["translations"] as Map<String, Map<String, String>>
        PoEditorApi(data["apiToken"] as String, projectIds, translations, File(System.getenv("CURL_HOME"))).use {
            val project = gradleProject(File(args[1]))
            project.apply(mapOf("from" to args[2]))
            runTask(project, args[3])
        }
    }
    result.exceptionOrNull()?.printStackTrace()
    // ProjectBuilder leaves threads running that would keep the JVM alive.
    exitProcess(if (result.isSuccess) 0 else 1)
}
