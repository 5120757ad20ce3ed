package app.speed

import java.util.Date

/**
 * The day's byte counters that the data line counts from, one pair per network type, and the
 * dates of the service's start and of the last reset of those baselines.
 */
object TrafficSnapshot {
    @JvmField var startDate: Date = Date()
    @JvmField var lastResetDate: Date = Date()
    @JvmField var mobileTxStart: Long = 0L
    @JvmField var mobileRxStart: Long = 0L
    @JvmField var wifiTxStart: Long = 0L
    @JvmField var wifiRxStart: Long = 0L
}
