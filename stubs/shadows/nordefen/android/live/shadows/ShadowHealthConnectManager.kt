/*
 * Stand-in for the on-device Health Connect service (API 34+), which these machines lack: a Robolectric
 * shadow of android.health.connect.HealthConnectManager that keeps records in memory, so that the real,
 * unchanged client library (androidx connect-client) runs against it. It does only what the app's calls
 * reach: insert, read by time range or id (with order and pages), delete by id, the changes token and
 * change log, and the permission checks. Registered for every run in src/test/resources/robolectric.properties;
 * a test calls install() to publish the service and grant() for permissions. See README.
 */
package nordefen.android.live.shadows

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsRequestUsingIds
import android.health.connect.ReadRecordsResponse
import android.health.connect.RecordIdFilter
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

/**
 * Unlike the platform, which serves these calls from its own service, every shadowed
 * HealthConnectManager call is answered here from one in-memory store, change list and token map,
 * shared by all instances and kept until install() or reset() clears them.
 */
@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    private data class Change(val id: String, val type: Class<*>, val deleted: Boolean, val time: Instant)
    private data class Token(val position: Int, val types: Set<Class<*>>)

    companion object {
        private val lock = Any()
        private val store = LinkedHashMap<String, Record>()
        private val changes = mutableListOf<Change>()
        private val tokens = mutableMapOf<String, Token>()
        private val PERMISSION_SUFFIX = mapOf<Class<*>, String>(
            ExerciseSessionRecord::class.java to "EXERCISE", DistanceRecord::class.java to "DISTANCE",
            StepsRecord::class.java to "STEPS", SleepSessionRecord::class.java to "SLEEP",
            HeartRateRecord::class.java to "HEART_RATE",
        )

        /** Publishes the "healthconnect" service, so that Context.getSystemService finds Health Connect. */
        @JvmStatic
        fun install() {
            synchronized(lock) { store.clear(); changes.clear(); tokens.clear() }
            // Any binder call that reaches this proxy throws, unlike the platform's service, so
            // only the methods shadowed below work; the toString, hashCode and equals cases keep
            // the proxy usable as an ordinary object.
            val service = Proxy.newProxyInstance(
                IHealthConnectService::class.java.classLoader, arrayOf(IHealthConnectService::class.java),
            ) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "HealthConnectStandIn"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    else -> throw UnsupportedOperationException("Health Connect stand-in does not support ${method.name}")
                }
            } as IHealthConnectService
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
            ShadowServiceManager.setServiceAvailability("healthconnect", true)
        }

        /**
         * Grants health permissions the way the platform reports them: as granted requested permissions in the
         * app's PackageInfo (what the client reads) and to checkSelfPermission.
         */
        @JvmStatic
        fun grant(vararg permissions: String) {
            val app = RuntimeEnvironment.getApplication()
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            val names = info.requestedPermissions.orEmpty().toMutableList()
            val flags = (info.requestedPermissionsFlags ?: IntArray(names.size)).toMutableList()
            for (p in permissions) {
                if (p !in names) { names += p; flags += 0 }
                val i = names.indexOf(p)
                flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
            info.requestedPermissions = names.toTypedArray()
            info.requestedPermissionsFlags = flags.toIntArray()
            shadowOf(app).grantPermissions(*permissions)
        }

        /** What a deletion by the user in Health Connect looks like to the app. */
        @JvmStatic
        fun deleteAsUser(id: String) = synchronized(lock) { store[id]?.let(::delete) }

        /** The records held, oldest write first. */
        @JvmStatic
        fun records(): List<Record> = synchronized(lock) { store.values.toList() }

        /** Empties the service and takes it off the device, where install() left it for a later test. */
        @JvmStatic
        fun reset() = synchronized(lock) {
            store.clear(); changes.clear(); tokens.clear()
            ShadowServiceManager.setServiceAvailability("healthconnect", false)
        }

        private val caller get() = RuntimeEnvironment.getApplication().packageName
        private fun granted(p: String) =
            RuntimeEnvironment.getApplication().checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
        private fun requireGranted(p: String) {
            if (!granted(p)) throw HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't hold $p")
        }
        /**
         * Only the five record types in PERMISSION_SUFFIX get a permission name; any other type
         * throws UnsupportedOperationException, where the platform has permissions for many more
         * record types.
         */
        private fun permission(access: String, type: Class<*>) = "android.permission.health.${access}_" +
            (PERMISSION_SUFFIX[type] ?: throw UnsupportedOperationException("stand-in: no permission for ${type.simpleName}"))
        private fun startOf(r: Record): Instant = when (r) {
            is IntervalRecord -> r.startTime
            is InstantRecord -> r.time
            else -> throw UnsupportedOperationException("stand-in: ${r.javaClass}")
        }
        /** The platform filters on a record's start time: start <= t < end. */
        private fun inRange(r: Record, f: TimeRangeFilter?): Boolean {
            if (f == null) return true
            // A LocalTimeRangeFilter, which the platform accepts, throws here.
            if (f !is TimeInstantRangeFilter) throw UnsupportedOperationException("stand-in: only Instant time filters")
            val t = startOf(r)
            return (f.startTime == null || t >= f.startTime) && (f.endTime == null || t < f.endTime)
        }
        private fun find(f: RecordIdFilter): Record? =
            if (f.id != null) store[f.id]?.takeIf { it.javaClass == f.recordType }
            else store.values.firstOrNull { it.javaClass == f.recordType && it.metadata.clientRecordId == f.clientRecordId }
        /** Assigns the id (the same clientRecordId keeps its id: an update), the origin and the modification time. */
        private fun put(record: Record): Record {
            val clientId = record.metadata.clientRecordId
            val id = if (clientId == null) UUID.randomUUID()
                else UUID.nameUUIDFromBytes("$caller/${record.javaClass.name}/$clientId".toByteArray())
            val stored = record.toRecordInternal().setUuid(id).setPackageName(caller)
                .setLastModifiedTime(System.currentTimeMillis()).toExternalRecord()
            store[id.toString()] = stored
            changes += Change(id.toString(), record.javaClass, deleted = false, time = Instant.now())
            return stored
        }
        private fun delete(r: Record) {
            store.remove(r.metadata.id)
            changes += Change(r.metadata.id, r.javaClass, deleted = true, time = Instant.now())
        }
        private fun newToken(position: Int, types: Set<Class<*>>): String =
            (tokens.size + 1).toString().also { tokens[it] = Token(position, types) }

        private fun <R> answer(executor: Executor, callback: OutcomeReceiver<R, HealthConnectException>, work: () -> R) {
            // The work runs on the calling thread before this returns, unlike the platform, where
            // the service does it in its own process; an exception other than
            // HealthConnectException escapes to the caller instead of reaching onError.
            val result = try { synchronized(lock, work) } catch (e: HealthConnectException) {
                executor.execute { callback.onError(e) }
                return
            }
            executor.execute { callback.onResult(result) }
        }
    }

    @Implementation
    fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) =
        answer(executor, callback) {
            for (record in records) {
                requireGranted(permission("WRITE", record.javaClass))
                if (record is ExerciseSessionRecord && record.route != null) requireGranted("android.permission.health.WRITE_EXERCISE_ROUTE")
            }
            InsertRecordsResponse(records.map(::put))
        }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) =
        answer(executor, callback) {
            val type = request.recordType
            val readAll = granted(permission("READ", type))
            if (!readAll) requireGranted(permission("WRITE", type)) // write-only callers read their own data
            fun readable(r: Record) = r.javaClass == type && (readAll || r.metadata.dataOrigin.packageName == caller)
            val (matches, pageSize, token) = when (request) {
                is ReadRecordsRequestUsingIds -> Triple(request.recordIdFilters.mapNotNull(::find).filter(::readable), Int.MAX_VALUE, -1L)
                is ReadRecordsRequestUsingFilters -> {
                    val sorted = store.values.filter { readable(it) && inRange(it, request.timeRangeFilter) }.sortedBy(::startOf)
                    Triple(if (request.isAscending) sorted else sorted.reversed(), request.pageSize, request.pageToken)
                }
                else -> throw UnsupportedOperationException("stand-in: ${request.javaClass}")
            }
            // Page token = offset << 1 | descending bit: the platform request reads the order from bit 0 of a token.
            val offset = if (token < 0) 0 else (token ushr 1).toInt()
            val page = matches.drop(offset).take(pageSize)
            val end = offset + page.size
            val descending = if (request is ReadRecordsRequestUsingFilters && !request.isAscending) 1L else 0L
            val next = if (end < matches.size) (end.toLong() shl 1) or descending else -1L
            @Suppress("UNCHECKED_CAST")
            ReadRecordsResponse(page as List<T>, next)
        }

    @Implementation
    fun deleteRecords(ids: List<RecordIdFilter>, executor: Executor, callback: OutcomeReceiver<Void?, HealthConnectException>) =
        answer(executor, callback) {
            for (r in ids.mapNotNull(::find)) {
                requireGranted(permission("WRITE", r.javaClass))
                delete(r)
            }
            null
        }

    /**
     * Any data-origin filters in the request are ignored: the token keeps only the change position
     * and the record types.
     */
    @Implementation
    fun getChangeLogToken(request: ChangeLogTokenRequest, executor: Executor, callback: OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException>) =
        answer(executor, callback) { ChangeLogTokenResponse(newToken(changes.size, request.recordTypes)) }

    @Implementation
    fun getChangeLogs(request: ChangeLogsRequest, executor: Executor, callback: OutcomeReceiver<ChangeLogsResponse, HealthConnectException>) =
        answer(executor, callback) {
            val t = tokens[request.token]
                ?: throw HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "Invalid changes token: ${request.token}")
            val batch = changes.drop(t.position).take(request.pageSize)
            val mine = batch.filter { it.type in t.types }
            val upserted = mine.filter { !it.deleted }.map { it.id }.distinct().mapNotNull { store[it]?.toRecordInternal() }
            val deleted = mine.filter { it.deleted }.map { ChangeLogsResponse.DeletedLog(it.id, it.time.toEpochMilli()) }
            val end = t.position + batch.size
            ChangeLogsResponse(RecordsParcel(upserted), deleted, newToken(end, t.types), end < changes.size)
        }
}
