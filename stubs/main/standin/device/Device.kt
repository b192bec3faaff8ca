// Stand-in for the phone's side under adbd and the helper: the shell that runs `shell:` lines (`id`, `cat`,
// redirections, `&`, app_process) and the device tools the helper calls (`settings`, `input`,
// `uiautomator dump`, `dumpsys window`, `wm size`), keeping plain state. Its app_process starts the named
// main class in this JVM, so the helper's real entry and its binder handover run.
package standin.device

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Device {
    const val WIDTH = 1080
    const val HEIGHT = 2400
    const val LAUNCHER = "com.android.launcher3"

    /** `namespace/key` to value, as `settings` keeps them. */
    val settings = ConcurrentHashMap<String, String>()
    /** Every `input` call, e.g. `tap 10 20`, `keyevent KEYCODE_WAKEUP`. */
    val input = CopyOnWriteArrayList<String>()
    @Volatile var screen = """<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation="0">""" +
        """<node index="0" text="" resource-id="" class="android.widget.FrameLayout" package="$LAUNCHER" """ +
        """content-desc="" clickable="false" bounds="[0,0][$WIDTH,$HEIGHT]" /></hierarchy>"""
    @Volatile var foreground = LAUNCHER
    @Volatile var awake = true
    @Volatile var locked = false
    @Volatile var pin = "1234"
    private var bouncer = false
    private val entry = StringBuilder()
    private val files = ConcurrentHashMap<String, ByteArrayOutputStream>()
    private val processes = ConcurrentHashMap.newKeySet<Thread>()
    private val console = InheritableThreadLocal<OutputStream?>()

    /** System.out goes to the console of the process (thread) printing, else where it went before. */
    private class Console(private val original: PrintStream) : PrintStream(object : OutputStream() {
        override fun write(b: Int) = (console.get() ?: original).write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = (console.get() ?: original).write(b, off, len)
        override fun flush() = (console.get() ?: original).flush()
    }, true)

    /** Runs one shell line as adbd's `shell:` service does, writing its output to [out]. */
    fun shell(line: String, out: OutputStream) {
        val words = Regex("""'[^']*'|\S+""").findAll(line).map { it.value.removeSurrounding("'") }.toMutableList()
        val background = words.lastOrNull() == "&"
        if (background) words.removeAt(words.lastIndex)
        val env = HashMap<String, String>()
        while (words.firstOrNull()?.matches(Regex("[A-Z_]+=.*")) == true) {
            words.removeAt(0).split('=', limit = 2).let { env[it[0]] = it[1] }
        }
        if (words.firstOrNull() == "nohup") words.removeAt(0)
        words.remove("2>&1")
        val sink = words.indexOf(">").takeIf { it >= 0 }?.let { i ->
            ByteArrayOutputStream().also { files[words[i + 1]] = it; words.subList(i, i + 2).clear() }
        } ?: out
        if (background) Thread { run(words, env, sink) }.apply { isDaemon = true; start() }
        else run(words, env, sink)
    }

    /** Starts a device tool the way the helper would start a process. */
    fun process(argv: List<String>): Process {
        val out = ByteArrayOutputStream()
        val code = run(argv, emptyMap(), out)
        return object : Process() {
            override fun getInputStream(): InputStream = ByteArrayInputStream(out.toByteArray())
            override fun getErrorStream(): InputStream = ByteArrayInputStream(ByteArray(0))
            override fun getOutputStream(): OutputStream = OutputStream.nullOutputStream()
            override fun waitFor() = code
            override fun exitValue() = code
            override fun destroy() = Unit
        }
    }

    private fun run(argv: List<String>, env: Map<String, String>, out: OutputStream): Int {
        fun print(text: String) = synchronized(out) { out.write(text.toByteArray()) }
        val a = argv.getOrElse(1) { "" }
        when (argv.firstOrNull()) {
            null -> Unit
            "id" -> print("uid=2000(shell) gid=2000(shell) groups=2000(shell),1004(input),1007(log),1011(adb),3003(inet) context=u:r:shell:s0\n")
            "cat" -> files[a]?.let { print(synchronized(it) { it.toString(Charsets.UTF_8) }) }
                ?: return 1.also { print("cat: $a: No such file or directory\n") }
            "settings" -> {
                val key = "${argv[2]}/${argv[3]}"
                when (a) {
                    "get" -> print((settings[key] ?: "null") + "\n")
                    "put" -> settings[key] = argv[4]
                    "delete" -> settings.remove(key)
                }
            }
            "input" -> input(argv.drop(1))
            "uiautomator" -> print("$screen\nUI hierchary dumped to: /dev/tty\n")
            "dumpsys" -> print("  mCurrentFocus=Window{7f3a2c1 u0 $foreground/$foreground.MainActivity}\n" +
                "  mAwake=$awake\n  mDreamingLockscreen=$locked\n")
            "wm" -> print("Physical size: ${WIDTH}x$HEIGHT\n")
            "app_process" -> return appProcess(argv.drop(1), env, out)
            else -> return 127.also { print("/system/bin/sh: ${argv[0]}: inaccessible or not found\n") }
        }
        return 0
    }

    @Synchronized
    private fun input(args: List<String>) {
        input += args.joinToString(" ")
        when (args.getOrNull(0)) {
            "keyevent" -> when (args[1]) {
                "KEYCODE_WAKEUP" -> awake = true
                "KEYCODE_SLEEP" -> { awake = false; locked = true; bouncer = false }
                "KEYCODE_ENTER" -> if (bouncer) {
                    if (entry.toString() == pin) { locked = false; bouncer = false }
                    entry.setLength(0)
                }
                "KEYCODE_HOME" -> if (!locked) foreground = LAUNCHER
            }
            // Swiping up on the lock screen shows the PIN pad; typed text goes into it.
            "swipe" -> if (locked && awake && args[4].toInt() < args[2].toInt()) bouncer = true
            "text" -> if (bouncer) entry.append(args[1].replace("%s", " "))
        }
    }

    /** `app_process <dir> [--nice-name=…] <class> [args…]` with the class taken from CLASSPATH. */
    private fun appProcess(args: List<String>, env: Map<String, String>, out: OutputStream): Int {
        val rest = args.drop(1).filterNot { it.startsWith("--") }
        if (env["CLASSPATH"].isNullOrEmpty() || rest.isEmpty()) {
            return 1.also { out.write("Error: no class name or CLASSPATH\n".toByteArray()) }
        }
        synchronized(this) { if (System.out !is Console) System.setOut(Console(System.out)) }
        console.set(out)
        processes += Thread.currentThread()
        try {
            // The helper's device tools are this stand-in's.
            com.galrilor.daemon.Tongsd.tools = ::process
            Class.forName(rest[0]).getMethod("main", Array<String>::class.java)
                .invoke(null, rest.drop(1).toTypedArray())
        } catch (e: Throwable) {
            val thrown = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
            out.write("Exception in thread \"main\" ${thrown.stackTraceToString()}".toByteArray())
            return 1
        } finally {
            processes -= Thread.currentThread()
            console.remove()
        }
        return 0
    }

    /** Ends every process started through adbd, as stopping adbd does. */
    fun killAll() = processes.forEach(Thread::interrupt)
}
