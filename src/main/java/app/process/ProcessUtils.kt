package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import report.ProcessInfo

object ProcessUtils {

    /**
     * Returns the name of the current process, or an empty string when it can't be determined on this API level
     */
    private fun currentProcessName(): String {
        return when {
            // Strictly greater than TIRAMISU, so API 33 itself falls through to
            // Application.getProcessName().
            Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU -> Process.myProcessName()

            // Application.getProcessName() exists from API 28; a null result becomes an empty
            // string, as do older levels.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName() ?: ""
            else -> ""
        }
    }

    /**
     * Creates a ProcessInfo object that isn't marked as the default process of the application
     */
    fun createProcessInfo(processName: String, processId: Int, importance: Int) = buildProcessInfo(processName, processId, importance, false)

    /**
     * Builds a ProcessInfo object
     *
     * @param processName the name of the process
     * @param processId the id of the process (uses `0` by default)
     * @param importance the importance score of the (uses `0` by default)
     * @param isCurrent if this denotes the default process of the application or not (uses `false` by default)
     * @return a [ProcessInfo] data object
     */
    fun buildProcessInfo(
        processName: String,
        processId: Int = 0,
        importance:  Int = 0,
        isCurrent: Boolean = false
    ) =
        ProcessInfo.builder()
            .setProcessName(processName)
            .setPid(processId)
            .setImportance(importance)
            .setDefaultProcess(isCurrent)
            .build()


    /**
     * Go over all the current running processes, find which are created by this application, build a [List] with data
     * for each process
     *
     * @param context is the [Context] used for getting the current application process and name
     * @return a [List] of [ProcessInfo] containing data about the app processes that are currently running
     */
    fun getAppProcesses(context: Context): List<ProcessInfo> {
        // Processes are matched by uid, so every running process sharing this app's uid is
        // included.
        val currentAppClsId = context.applicationInfo.uid
        // The manifest process name identifies the default process; only entries with an equal
        // name are marked default.
        val currentAppClsIdProcessName = context.applicationInfo.processName
        //list all the context process
        val mRunningAppProcess =
            context.getSystemService(Context.ACTIVITY_SERVICE).let { it as? ActivityManager }?.runningAppProcesses.orEmpty().filterNotNull()
        // A missing ActivityManager or a null process list gives an empty list instead of
        // throwing.
        return mRunningAppProcess.asSequence()
            .filter { it.uid == currentAppClsId }
            .map {
                ProcessInfo.builder()
                    .setProcessName(it.processName)
                    .setPid(it.pid)
                    .setImportance(it.importance)
                    .setDefaultProcess(it.processName == currentAppClsIdProcessName)
                    .build()
            }
            .toList()
    }

    /**
     * Find the current process of the current app
     *
     * @param context is the [Context] used for getting the current application process and name
     * @return a [ProcessInfo] containing data about the current app process
     */
    fun findCurrentProcess(context: Context): ProcessInfo {
        val currentPid = Process.myPid()
        // When the current pid isn't listed, a local entry is built with importance 0 and never
        // marked default.
        return getAppProcesses(context).find { it.pid == currentPid } ?: buildProcessInfo(currentProcessName(), currentPid)
    }
}
