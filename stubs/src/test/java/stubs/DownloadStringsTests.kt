package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import org.gradle.api.Project
import org.junit.jupiter.api.io.TempDir

/** The jobs of `downloadStrings`, run in Gradle; each part's test fills in its own settings block. */
abstract class DownloadStringsTests {
    @TempDir
    lateinit var dir: File

    /** [locales] maps a path under pathToModule to a language code. */
    abstract fun configure(project: Project, apiKey: String?, projectId: String?, pathToModule: String?, locales: Map<String, String>?)

    /** Runs the task against the stand-in with a stale English file in place; returns what it printed. */
    private fun downloadStrings(
        apiKey: String? = "token",
        projectId: String? = "7",
        pathToModule: String? = "$dir/",
        locales: Map<String, String>? = mapOf(EN to "en", UK to "uk"),
    ): String {
        File(dir, UK).parentFile.mkdirs()
        File(dir, EN).apply { parentFile.mkdirs() }.writeText("stale")
        val project = gradleProject(dir)
        project.pluginManager.apply("io.devlight.poeditor")
        configure(project, apiKey, projectId, pathToModule, locales)
        val translations = mapOf("en" to mapOf("hello" to "Hello & bye"), "uk" to mapOf("hello" to "Привіт"))
        val printed = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(printed, true, "UTF-8"))
        try {
            // runTask only executes this task's own actions, whereas `gradle downloadStrings`
            // would also run the tasks it depends on.
            PoEditorApi("token", setOf("7"), translations, File(System.getenv("CURL_HOME"))).use { runTask(project, "downloadStrings") }
        } finally {
            System.setOut(console)
        }
        return printed.toString("UTF-8")
    }

    @Test
    fun `each locale's file is downloaded to its path`() {
        downloadStrings()
        assertContains(File(dir, EN).readText(), "<string name=\"hello\">Hello &amp; bye</string>")
        assertContains(File(dir, UK).readText(), "<string name=\"hello\">Привіт</string>")
    }

    @Test
    fun `each missing setting is reported and nothing is downloaded`() {
        val printed = downloadStrings(null, null, null, null)
        listOf("apiKey", "projectId", "pathToModule", "locales").forEach { assertContains(printed, "You should declare $it") }
        assertEquals("You should declare apiKey", downloadStrings(apiKey = "").trim())
        assertEquals("stale", File(dir, EN).readText())
        assertFalse(File(dir, UK).exists())
    }

    @Test
    fun `a refused export fails the task and leaves no file`() {
        assertFails { downloadStrings(apiKey = "wrong") }
        assertFalse(File(dir, EN).exists())
    }

    private companion object {
        const val EN = "res/values/strings.xml"
        const val UK = "res/values-uk/strings.xml"
    }
}
