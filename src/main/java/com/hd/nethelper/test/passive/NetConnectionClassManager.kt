/*
 * Smooths bandwidth samples with an exponential geometric average and keeps a connection quality
 * that moves only after a hysteresis check. addBandwidth turns bytes and milliseconds into kbit/s
 * and adds the value to the average. When the quality mapped from the average differs from the
 * stored one, it starts a pending change. While the change is pending, each sample bumps a
 * counter; once at least five samples have been seen and the average lies outside the current band
 * widened by 20%, the stored quality switches and the callback gets the average.
 */
package com.hd.nethelper.test.passive

import com.hd.nethelper.test.NetConnectionQuality
import com.hd.nethelper.test.NetQualityControl
import java.util.concurrent.atomic.AtomicReference

/**
 * <pre>
 *     @description
 *           带宽任务.  仅仅负责管理速度，不负责抓取计算时间.
 * </pre>
 */
class NetConnectionClassManager {

    // 算法使用的默认样本数。在此样本数之后，算法才考虑将平均带宽移出当前网络质量范围。
    internal val DEFAULT_SAMPLES_TO_QUALITY_CHANGE = 5.0

    // 转换单位 字节到比特
    private val BYTES_TO_BITS = 8

    // 衰减常数
    private val DEFAULT_DECAY_CONSTANT = 0.05

    // 滞后百分比（20）
    internal val DEFAULT_HYSTERESIS_PERCENT = 20L

    // 上限质量乘数
    private val HYSTERESIS_TOP_MULTIPLIER = 100.0 / (100.0 - DEFAULT_HYSTERESIS_PERCENT)

    // 下限质量乘数
    private val HYSTERESIS_BOTTOM_MULTIPLIER = (100.0 - DEFAULT_HYSTERESIS_PERCENT) / 100.0

    private val bandwidth = ExponentialGeometricAverage(DEFAULT_DECAY_CONSTANT)
    private val mCurrentBandwidthConnectionQuality: AtomicReference<NetConnectionQuality> = AtomicReference(
        NetConnectionQuality.UNKNOWN)
    @Volatile
    private var mInitiateStateChange: Boolean = false
    private var mNextBandwidthConnectionQuality: AtomicReference<NetConnectionQuality>? = null
    private var mSampleCounter = 0
    private val netQualityControl = NetQualityControl ()
    // bytesQuad不健全，最小为10kbps
    internal val BANDWIDTH_LOWER_BOUND: Long = 10

    /**
     * 更新一些字节和记录的时间。
     */
    @Synchronized
    fun addBandwidth(
        bytes: Long,
        timeInMs: Long,
        notify: (kBitsPerSecond: Double) -> Unit) {
        // bytes/ms times 8 is bits/ms, which equals kbit/s. Example: 50,000 bytes in 400 ms gives
        // 125 * 8 = 1000 kbit/s.
        val bytesQuad: Double = bytes * 1.0 / timeInMs * BYTES_TO_BITS
        // Zero-duration samples and rates under 10 kbit/s are dropped before they touch the
        // average or the pending-change state.
        if (timeInMs == 0L || bytesQuad < BANDWIDTH_LOWER_BOUND) {
            return
        }
        bandwidth.addMeasurement(bytesQuad)

        // 如果状态更改正在进行，则检查是否将其设置为新状态或中止状态更改。
        // initateStateChange是volatile的，所以这里的检查不受锁的影响。
        if (mInitiateStateChange) {
            // 对所有正在进行的状态更改考虑此部分。
            mSampleCounter += 1

            val currentBandwidthQuality = getCurrentBandwidthQuality()

            // 如果下一个带宽测量不在当前范围内，那么就中止变化状态带宽
            if (currentBandwidthQuality != mNextBandwidthConnectionQuality!!.get()) {
                // The averaged quality has left the pending target, so the change is abandoned and
                // counting restarts at 1.
                mInitiateStateChange = false
                mSampleCounter = 1
            }

            // 如果足够多的样本表明我们远远超出了当前范围，那么提前更改状态
            if (mSampleCounter >= DEFAULT_SAMPLES_TO_QUALITY_CHANGE && significantlyOutsideCurrentBand()) {
                //取消状态变化
                mInitiateStateChange = false
                mSampleCounter = 1
                // Commits the pending target as the stored quality and reports the smoothed rate,
                // not the latest sample.
                mCurrentBandwidthConnectionQuality.set(mNextBandwidthConnectionQuality!!.get())
                notify(getKBitsPerSecond())
            }
        } else {
            // 检测当前带宽质量是否与记录的带宽质量不同
            if (mCurrentBandwidthConnectionQuality.get()!= getCurrentBandwidthQuality()) {
                // The sample counter is not reset here, so it keeps its value from the last switch
                // or abort.
                mInitiateStateChange = true
                mNextBandwidthConnectionQuality = AtomicReference (getCurrentBandwidthQuality())
            }
        }
    }

    /**
     * 判断是否需要开始改变状态
     */
    private fun significantlyOutsideCurrentBand(): Boolean {
        // A null or UNKNOWN quality returns true, so leaving UNKNOWN needs no margin.
        val quality = mCurrentBandwidthConnectionQuality.get() ?: return true

        val bottomOfBand: Double
        val topOfBand: Double
        when (quality) {

            // 尝试建立连接的最后一次带宽测量是0。
            NetConnectionQuality.POOR -> {
                bottomOfBand = 0.0
                topOfBand = NetQualityControl.DEFAULT_POOR_BANDWIDTH
            }

            NetConnectionQuality.MODERATE -> {
                bottomOfBand = NetQualityControl.DEFAULT_POOR_BANDWIDTH
                topOfBand = NetQualityControl.DEFAULT_MODERATE_BANDWIDTH

            }

            NetConnectionQuality.GOOD -> {
                bottomOfBand = NetQualityControl.DEFAULT_MODERATE_BANDWIDTH
                topOfBand = NetQualityControl.DEFAULT_GOOD_BANDWIDTH
            }

            NetConnectionQuality.EXCELLENT -> {
                bottomOfBand = NetQualityControl.DEFAULT_GOOD_BANDWIDTH
                // With no real upper bound, EXCELLENT can only be left downward.
                topOfBand = Float.MAX_VALUE.toDouble()
            }

            else -> {
                return true
            }
        }
        val bandwidthEstimate = bandwidth.average
        if (bandwidthEstimate > topOfBand) {
            // The multipliers are 100/80 = 1.25 and 80/100 = 0.8. Leaving a band upward needs the
            // average above 1.25 × top; leaving it downward needs it below 0.8 × bottom.
            if (bandwidthEstimate > topOfBand * HYSTERESIS_TOP_MULTIPLIER) {
                return true
            }
        } else if (bandwidthEstimate < bottomOfBand * HYSTERESIS_BOTTOM_MULTIPLIER) {
            return true
        }

        // 否则，保持当前的带宽质量。这是状态的默认状态。
        return false
    }

    fun reset() {
        // Only the average and the stored quality are cleared; the pending flag, counter and
        // target keep their values.
        bandwidth.reset()
        mCurrentBandwidthConnectionQuality.set(NetConnectionQuality.UNKNOWN)
    }

    /**
     * @return 当前带宽质量
     */
    @Synchronized
    fun getCurrentBandwidthQuality(): NetConnectionQuality {
        // Maps the current smoothed average, not the last sample, to a quality through
        // NetQualityControl.
        return netQualityControl.mapBandwidthQuality(bandwidth.average)
    }

    /**
     * @return 当前平均带宽(kbits/s)
     */
    @Synchronized
    fun getKBitsPerSecond(): Double {
        return bandwidth.average
    }

}
