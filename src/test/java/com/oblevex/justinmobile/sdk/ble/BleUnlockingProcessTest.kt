/*
 * Drives BleUnlockingProcess under Robolectric against a stub lock. setUp clears the SDK's static
 * state and grants the Bluetooth permissions. It also binds the real JustinBleService, so the
 * process talks to that service. runLock then plays the lock's side of the radio: it hands over
 * scan results, accepts the connection, exposes the lock's service and answers each new write with
 * a notification. Each test starts one unlock and checks the ordered callback events.
 */
package com.oblevex.justinmobile.sdk.ble

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.oblevex.justinmobile.obscured.BackendRunningStateStore
import com.oblevex.justinmobile.obscured.BackendType
import com.oblevex.justinmobile.obscured.BleHandlerFactory
import com.oblevex.justinmobile.obscured.HexCodec
import com.oblevex.justinmobile.obscured.ServiceUuid
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import lockstub.BleLock
import lockstub.LockReader
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleUnlockingProcessTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val authKey = HexCodec.parseHexBytes("00112233445566778899AABBCCDDEEFF")
    private val keyHex = "C001AAC1080A0B0C0D0E0F1011C210" + "00112233445566778899AABBCCDDEEFF"
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // A new app process: no unlock running and no connection handler kept from an earlier test.
        BackendRunningStateStore.setState(BackendType.BLE, false)
        (BleHandlerFactory::class.java.getDeclaredField("handlers").apply { isAccessible = true }.get(BleHandlerFactory) as MutableMap<*, *>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        val service = Robolectric.setupService(JustinBleService::class.java)
        // Any bind to JustinBleService gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, JustinBleService::class.java), ComponentName(app, JustinBleService::class.java), service.onBind(Intent())
        )
    }

    /**
     * Runs the tasks queued on the main looper. The callbacks and broadcasts between the process
     * and the service depend on this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Plays the radio between the phone and the lock: advertising, accepting the link, answering writes. */
    private fun runLock(lock: BleLock, dropLink: Boolean = false, advertisement: ByteArray = lock.advertisement(), stack: ((BluetoothGatt) -> Unit)? = null) {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // parseFromBytes is hidden from apps, so it is reached through reflection.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement) as ScanRecord
        // Lets the scan that start queued register its callbacks first.
        idle()
        // Copies the callbacks first, since a callback may stop the scan while the loop runs.
        for (callback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()) {
            // The arguments are the callback type, the device, the record, -40 as the RSSI and 0
            // as the timestamp.
            callback.onScanResult(ScanSettingsCallbackType, ScanResult(device, record, -40, 0))
        }
        idle()
        // The connection the process opened most recently.
        val gatt: BluetoothGatt = shadowOf(device).bluetoothGatts.last()
        val service = lock.service()
        shadowOf(gatt).addDiscoverableService(service)
        // Allowing notifications lets enableIndication succeed.
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(BleLock.NOTIFY))
        val callback = shadowOf(gatt).gattCallback
        // The service then broadcasts ACTION_GATT_CONNECTED and starts service discovery.
        callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        idle()
        // A test can take over the link here in place of the usual write-and-answer loop.
        if (stack != null) return stack(gatt)
        var seen: ByteArray? = null
        repeat(20) {
            val written = shadowOf(gatt).latestWrittenBytes
            // Compares object identity, so the same written array is answered only once.
            if (written != null && written !== seen) {
                seen = written
                // With dropLink set, any write other than that one, made before the lock has an
                // identity, drops the link instead of getting an answer.
                if (dropLink && lock.identity == null && !written.contentEquals(byteArrayOf(0x00, 0x01, 0x01))) {
                    callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED)
                } else {
                    lock.onWritten(written)?.let { answer ->
                        val notify = gatt.services.single().getCharacteristic(BleLock.NOTIFY)
                        callback.onCharacteristicChanged(gatt, notify, answer)
                    }
                }
            }
            // Twenty rounds are the limit, so an exchange that needs more writes would stop
            // partway.
            idle()
        }
    }

    private fun start(events: MutableList<String> = this.events): BleUnlockingProcess = BleUnlockingProcess(app).apply {
        idle()
        // Every unlock gets the same fixed key.
        startUnlocking(object : IJustinBleDigitalKeyRetriever {
            override fun retrieve(params: DigitalKeyRetrieveParams): DigitalKey = DigitalKey(keyHex)
        }, object : IJustinBleResultAndDiscoverCallbacks {
            override fun onDeviceFound() { events += "found" }
            override fun onSuccess(justinResult: JustinResult) { events += "success ${justinResult.opResult}" }
            override fun onFailure(ex: JustinException) { events += "failure ${ex.errorCode}" }
        })
    }

    @Test
    fun protocol0100UnlocksWithTheLocksOpResult() {
        start()
        runLock(BleLock(HexCodec.parseHexBytes("010100"), authKey, HexCodec.parseHexBytes("02C10411223344C2025566")))
        // The lock's report starts with 02, so success carries opResult 2.
        assertEquals(listOf("found", "success 2"), events)
    }

    @Test
    fun aLockThatDropsTheLinkEndsInFailure() {
        start()
        runLock(BleLock(HexCodec.parseHexBytes("010100"), authKey, byteArrayOf(0)), dropLink = true)
        // Waits 11 seconds of looper time, so that a timeout the process schedules can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals("found", events.first())
        // Either a disconnect (406) or a timeout (410) counts as the failure.
        assertEquals(true, events.last() == "failure 406" || events.last() == "failure 410")
    }

    @Test
    fun protocol0200RunsTheNfcStackOverBleAndReportsTheAuditResult() {
        start()
        val info = HexCodec.parseHexBytes("010200" + "C0080102030405060708" + "C10411223344")
        runLock(BleLock(info, authKey, byteArrayOf(0))) { gatt ->
            val callback = shadowOf(gatt).gattCallback
            val notify = gatt.services.single().getCharacteristic(BleLock.NOTIFY)
            val reader = LockReader({ apdu ->
                callback.onCharacteristicChanged(gatt, notify, apdu.copyOfRange(5, apdu.size - 1))
                idle()
                // The phone's reply is returned with status 9000 appended.
                shadowOf(gatt).latestWrittenBytes + byteArrayOf(0x90.toByte(), 0x00)
            }, authKey)
            assertEquals(true, reader.authenticate())
            reader.writeTag(11, HexCodec.parseHexBytes("00C10411223344C2025566"))
            reader.close(4)
            // An empty notification closes the exchange after the reader's result.
            callback.onCharacteristicChanged(gatt, notify, byteArrayOf())
            idle()
        }
        assertEquals(listOf("found", "success 4"), events)
    }

    @Test
    fun protocolInfoOfAnotherTypeOrLengthEndsIn413() {
        // A lock without the manufacturer frame, found by the service UUID it lists, is a legacy one.
        val legacy = byteArrayOf(0x02, 0x0A, 0xF8.toByte(), 0x11, 0x07) + ServiceUuid.uuidBytes.reversedArray()
        // Three cases: the standard advertisement with other info, and the legacy advertisement
        // with two kinds of info. Each is found and then refused with 413.
        for ((advertisement, info) in listOf(null to "020200", legacy to "020100", legacy to "0101")) {
            events.clear()
            start()
            val lock = BleLock(HexCodec.parseHexBytes(info), authKey, byteArrayOf(0))
            runLock(lock, advertisement = advertisement ?: lock.advertisement())
            assertEquals(listOf("found", "failure 413"), events)
        }
    }

    @Test
    fun aSecondUnlockWhileOneRunsIsRefusedWith401ToItsOwnCaller() {
        start()
        val second = mutableListOf<String>()
        start(second)
        idle()
        // Only the second caller hears 401. The first unlock keeps running and reports nothing,
        // since no lock answers.
        assertEquals(listOf("failure 401"), second)
        assertEquals(emptyList<String>(), events)
    }

    private companion object {
        /**
         * Equals ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
         */
        const val ScanSettingsCallbackType = 1
    }
}
