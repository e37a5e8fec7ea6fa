/*
 * Runs ClaySDK end to end as a host app would and prints each callback without asserting anything.
 * A VirgilCrypto key pair plays the backend: its public key goes to init, and the device key from
 * getPublicKey receives a signed and encrypted digital key. That key is sent over BLE, with
 * Robolectric shadows carrying traffic between the SDK and a BleLock, and then given to the HCE
 * service, which a LockReader drives. The order matters: the service binding comes before
 * sendDigitalKey, then the scan result, the GATT connection and finally the loop that relays
 * written bytes.
 */
package example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import com.elririx.claysdk.api.ClayResult
import com.elririx.claysdk.api.ClaySDK
import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.NeedsVirgilNative
import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.obscured.HexCodec
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.hce.JustinHceService
import com.virgilsecurity.sdk.crypto.KeyPairType
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import lockstub.BleLock
import lockstub.LockReader
import org.junit.Test
import org.junit.experimental.categories.Category
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: plays the host app (init, getPublicKey, a digital key from the backend, a BLE unlock
 * against the lock stand-in, NFC against the reader stand-in) and prints each callback. Run it with
 * `mvn -q test -Dtest=HostAppExample`; Virgil's native library needs an x86-64 JVM (on Arm, see pom.xml's arm profile).
 */
@RunWith(RobolectricTestRunner::class)
@Category(NeedsVirgilNative::class)
class HostAppExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's paused main looper runs queued tasks only when idled, so idle() follows each
     * step that needs the SDK to react.
     */
    private val idle = { shadowOf(Looper.getMainLooper()).idle() }
    private val callback = object : IDigitalKeyCallback {
        override fun onLockFound() = println("onLockFound")
        override fun onSuccess(result: ClayResult, auditTrailEvents: String?) = println("onSuccess $result audit=$auditTrailEvents")
        override fun onFailure(clayException: ClayException) = println("onFailure ${clayException.errorCode}: ${clayException.message}")
    }

    @Test
    fun run() {
        val crypto = VirgilCrypto(KeyPairType.SECP256R1, true)
        val backend = crypto.generateKeyPair()
        // The backend public key is passed as Base64 without line breaks, and !! ends the run if
        // init returns null.
        val sdk = ClaySDK.init(app, Base64.encodeToString(crypto.exportPublicKey(backend.publicKey), Base64.NO_WRAP), "installation-1")!!
        val publicKey = sdk.getPublicKey()
        println("getPublicKey: $publicKey")
        // The device key is imported so the backend side can encrypt to it.
        val device = crypto.importPublicKey(Base64.decode(publicKey, Base64.NO_WRAP))
        val keyHex = "C001AAC1080A0B0C0D0E0F1011C210" + "00112233445566778899AABBCCDDEEFF"
        // keyHex is signed with the backend's private key and encrypted to the device key, giving
        // the Base64 form that both sendDigitalKey and initializeHCEService take here.
        val digitalKey = Base64.encodeToString(crypto.signThenEncrypt(keyHex.toByteArray(), backend.privateKey, device), Base64.NO_WRAP)
        // Both BleLock and LockReader check the phone's HMAC with this key, which repeats the last
        // 16 bytes of keyHex.
        val authKey = HexCodec.parseHexBytes("00112233445566778899AABBCCDDEEFF")

        try {
            // Any ClayException is printed with its code and the run continues.
            sdk.sendDigitalKey("", callback)
        } catch (e: ClayException) {
            println("sendDigitalKey(\"\"): ${e.errorCode}")
        }

        // BLE: the Android platform as Robolectric plays it, and the lock stand-in on the radio.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val bleService = Robolectric.setupService(JustinBleService::class.java)
        // Binding an intent for JustinBleService returns this service's binder, so the SDK reaches
        // the instance created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, JustinBleService::class.java), ComponentName(app, JustinBleService::class.java), bleService.onBind(Intent())
        )
        sdk.sendDigitalKey(digitalKey, callback)
        idle()
        val lock = BleLock(HexCodec.parseHexBytes("010100"), authKey, HexCodec.parseHexBytes("00C10411223344C2025566"))
        val lockDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        // parseFromBytes is a hidden method, reached by reflection, that turns the advertisement
        // bytes into a ScanRecord.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, lock.advertisement()) as ScanRecord
        // Every scan callback that is registered gets the lock at RSSI -40, with 1 as the callback
        // type.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, ScanResult(lockDevice, record, -40, 0)) }
        idle()
        // The GATT opened most recently is taken as the one the SDK opened after the scan result.
        val gatt = shadowOf(lockDevice).bluetoothGatts.last()
        val service = lock.service()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(BleLock.NOTIFY))
        // The connection is reported by calling the GATT callback directly, where status 0 means
        // success.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        idle()
        var seen: ByteArray? = null
        // Each round hands a newly written array to the lock and feeds its answer back as an
        // indication. Against BleLock the exchange is the protocol bytes, which get no answer,
        // then the identity, which gets a nonce, then the proof, which gets the report, so ten
        // rounds leave room for it.
        repeat(10) {
            val written = shadowOf(gatt).latestWrittenBytes
            // The reference check (!==) keeps one written array from being fed to the lock twice.
            if (written != null && written !== seen) {
                seen = written
                lock.onWritten(written)?.let { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, service.getCharacteristic(BleLock.NOTIFY), it) }
            }
            idle()
        }

        // NFC: the reader stand-in talks to the SDK's card service.
        sdk.initializeHCEService(digitalKey, callback)
        val card = Robolectric.setupService(JustinHceService::class.java)
        // The reader calls the card's processCommandApdu directly, with no NFC link in between.
        val reader = LockReader({ card.processCommandApdu(it, null) }, authKey)
        reader.select(HexCodec.parseHexBytes("F04A4D4B0100"))
        reader.open(HexCodec.parseHexBytes("0102030405060708"))
        reader.authenticate()
        reader.writeTag(11, HexCodec.parseHexBytes("00C10411223344C2025566"))
        // The op result is 0, and nothing here checks the answers to these commands.
        reader.close(0)
        card.onDeactivated(0)
    }
}
