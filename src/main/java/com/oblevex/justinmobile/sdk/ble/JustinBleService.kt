/*
 * Keeps one GATT connection to a lock and reports each event on it as a broadcast that only this
 * app receives. A client binds through LocalBinder, calls initialize, then connect. Once the link
 * is up, the callback starts service discovery. Reads, writes and descriptor setup are then issued
 * through the gatt field, and their results come back as more broadcasts. The gatt field is the
 * only connection state: connect replaces it, and close, unbinding and destroying the service all
 * clear it.
 */
package com.oblevex.justinmobile.sdk.ble

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import com.oblevex.justinmobile.obscured.ByteArrays
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager
import java.util.UUID

/**
 * Holds the GATT connection to a lock and broadcasts what happens on it as
 * com.oblevex.bluetooth.ACTION_* with the hex data in EXTRA_DATA; BleServiceEventManager, which
 * this service registers, hands the broadcasts to the SDK's listeners.
 */
class JustinBleService : Service() {

    /**
     * Binding clients get this service instance itself, so they call its methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: JustinBleService get() = this@JustinBleService
    }

    /**
     * The same binder is returned on every bind.
     */
    private val binder = LocalBinder()
    /**
     * Receives this service's own broadcasts. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private val receiver = BleServiceEventManager()
    /**
     * Stays null until initialize runs. While it is null, connect returns false.
     */
    private var bluetoothManager: BluetoothManager? = null
    /**
     * At most one connection is held at a time. connect swaps it and close sets it back to null.
     */
    private var gatt: BluetoothGatt? = null

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter()
        // Only the six actions in ACTIONS reach the receiver. An action added to broadcast but
        // missing from that list would never be delivered.
        ACTIONS.forEach { filter.addAction(it) }
        // RECEIVER_NOT_EXPORTED stops other apps from sending to the receiver. This matches the
        // setPackage call in broadcast.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        // close does nothing when no connection exists.
        close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onUnbind(intent: Intent): Boolean {
        // Unbinding drops the link, so a connection lasts only while a client is bound.
        close()
        return super.onUnbind(intent)
    }

    /** False when the device has no Bluetooth adapter. */
    fun initialize(): Boolean {
        // The nullable cast gives null when the service is missing. The check below then returns
        // false.
        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return bluetoothManager?.adapter != null
    }

    /** Starts a GATT connection to the device; the outcome arrives as a broadcast. */
    fun connect(address: String): Boolean {
        val adapter = bluetoothManager?.adapter ?: return false
        // getRemoteDevice throws on a malformed address, and runCatching turns that into false
        // instead of a crash.
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return false
        // Releases any earlier connection first, so its callbacks cannot mix with the new one.
        close()
        // With autoConnect false, Android makes one direct attempt. TRANSPORT_LE forces Bluetooth
        // LE. Success shows up later as ACTION_GATT_CONNECTED.
        gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
        return gatt != null
    }

    fun disconnect() {
        // Keeps the gatt object. The link loss arrives as ACTION_GATT_DISCONNECTED, and close is
        // still needed to release it.
        gatt?.disconnect()
    }

    fun close() {
        gatt?.close()
        gatt = null
    }

    /**
     * Null when not connected. The list is complete only after ACTION_GATT_SERVICES_DISCOVERED.
     */
    val supportedGattServices: List<BluetoothGattService>?
        get() = gatt?.services

    /**
     * True only means the read was queued. The value arrives as ACTION_DATA_AVAILABLE.
     */
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean =
        characteristic != null && gatt?.readCharacteristic(characteristic) == true

    /**
     * Sends the value already set on the characteristic. Completion arrives as
     * ACTION_DATA_WRITE_FINISHED.
     */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean =
        characteristic != null && gatt?.writeCharacteristic(characteristic) == true

    /** Asks the lock to indicate changes of the characteristic. */
    fun enableIndication(characteristic: BluetoothGattCharacteristic?): Boolean {
        val g = gatt ?: return false
        // The local setting lets Android deliver the changes. The descriptor write below asks the
        // lock to send them.
        if (characteristic == null || !g.setCharacteristicNotification(characteristic, true)) return false
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG) ?: return false
        descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        // Only a successful write broadcasts ACTION_DESCRIPTOR_WRITE_FINISHED. A failed one
        // broadcasts nothing.
        return g.writeDescriptor(descriptor)
    }

    private fun broadcast(action: String, data: ByteArray? = null) {
        val intent = Intent(action).setPackage(packageName)
        // Events without data carry no EXTRA_DATA.
        if (data != null) intent.putExtra(EXTRA_DATA, ByteArrays.bytesToHex(data))
        sendBroadcast(intent)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // The status argument is not checked. Connecting and disconnecting states broadcast
            // nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // A failed discovery broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        // Older Android versions call this overload and newer ones call the one taking value. Both
        // produce the same broadcast.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, c.value)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, value)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // A failed write is reported as a lost link, so listeners handle it the same way as a
            // disconnect.
            broadcast(if (status == BluetoothGatt.GATT_SUCCESS) ACTION_DATA_WRITE_FINISHED else ACTION_GATT_DISCONNECTED)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Indications also arrive here. Like reads, they become ACTION_DATA_AVAILABLE.
            broadcast(ACTION_DATA_AVAILABLE, c.value)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            broadcast(ACTION_DATA_AVAILABLE, value)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DESCRIPTOR_WRITE_FINISHED)
        }
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE"
        const val ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED"
        const val ACTION_DESCRIPTOR_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DESCRIPTOR_WRITE_FINISHED"
        const val EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA"
        /**
         * Feeds the IntentFilter in onCreate. It must list every action that broadcast sends.
         */
        private val ACTIONS = listOf(
            ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED,
            ACTION_DATA_AVAILABLE, ACTION_DATA_WRITE_FINISHED, ACTION_DESCRIPTOR_WRITE_FINISHED
        )
        /**
         * The standard Bluetooth Client Characteristic Configuration descriptor, which
         * enableIndication writes to.
         */
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
