// Stand-in for a lock's BLE side (a device, not rebuilt): what it advertises, the GATT service it
// serves (B6E60001-..., characteristic 0002 read/indicate with the protocol info, 0003 write) and
// its answers to what the phone writes. Protocol 0100: the key's identity, then a random nonce
// that the phone must sign with the key's tag 2, then the op result report. The Bluetooth link
// itself is Robolectric's shadows, driven by the test.
package lockstub

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BleLock(private val protocolInfo: ByteArray, private val authKey: ByteArray, private val report: ByteArray) {
    private var nonce: ByteArray? = null
    var identity: ByteArray? = null
        private set

    /** Scan record: TX power, then the manufacturer frame 99 01 with type 1 and the connectable flag. */
    fun advertisement(): ByteArray = byteArrayOf(0x02, 0x0A, 0xF8.toByte(), 0x06, 0xFF.toByte(), 0x99.toByte(), 0x01, 0x01, 0x00, 0x02)

    fun service(): BluetoothGattService = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ or
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            value = protocolInfo
        })
        addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE))
    }

    /** What the lock indicates after the phone wrote [data] to 0003, or null. */
    fun onWritten(data: ByteArray): ByteArray? {
        if (data.contentEquals(APP_PROTOCOL)) return null
        val sent = nonce
        if (sent == null) {
            identity = data
            return ByteArray(16).also { SecureRandom().nextBytes(it); nonce = it }
        }
        nonce = null
        val expected = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(authKey, "HmacSHA256")) }.doFinal(sent).copyOf(16)
        return if (MessageDigest.isEqual(expected, data)) report else byteArrayOf(0x20)
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")
        val NOTIFY: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        val WRITE: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val APP_PROTOCOL = byteArrayOf(0x00, 0x01, 0x01)
    }
}
