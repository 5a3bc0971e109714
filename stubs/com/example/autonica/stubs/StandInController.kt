// Stand-in for the Autonica controller (the device on the far end of the RFCOMM/SPP link), for
// tests that run the app under Robolectric. It plays the device's side of the wire protocol on
// the streams of the socket Robolectric's Bluetooth shadows hand to BluetoothClassicManager,
// with the command codes of the command.h and the <protocol>/<flash> settings the app loaded.
// The firmware bootloader: updateStart is answered with updateNextData; each updateAppData block
// (header, then its raw bytes) whose CRC holds is kept and acknowledged with updateConfirm, and a
// new updateNextData asks for more after every 8th block and after the short (last) block;
// updateEndData puts the blocks together as the device's [firmware].
package com.example.autonica.stubs

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import com.example.autonica.commands.CommandManager
import com.example.autonica.protocol.FlashManager.ObjectType
import com.example.autonica.protocol.FlashSettingsManager
import com.example.autonica.protocol.ProtocolSettingsManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class StandInController private constructor(val device: BluetoothDevice) : AutoCloseable {

    /** One frame received from the app: the 8-byte packet, and the body of an array frame. */
    class Frame(val packet: ByteArray, val body: ByteArray?) {
        val code: Int get() = packet[0].toInt() and 0xFF
        override fun toString() = packet.hex() + (body?.let { " + ${it.size} body bytes" } ?: "")
    }

    /**
     * Faults for the next frame the stand-in sends (under a given command, or any): SPLIT writes it
     * in two parts 30 ms apart, cut 3 bytes past its middle; BAD_HEADER_CRC spoils the packet CRC;
     * BAD_BODY_CRC spoils the body CRC of an array frame (and the packet CRC of a plain one).
     */
    enum class Fault { SPLIT, BAD_HEADER_CRC, BAD_BODY_CRC }

    // ---- device state ----
    /** Mode bytes reported after the mode request code; null: [modeStop] until a mode set. */
    @Volatile var mode: ByteArray? = null
    /** 6 little-endian words: unique id W0..W2, DEVID, REVID, device type. */
    @Volatile var uid: ByteArray = uidOf(0x12345678, 0x9ABCDEF0, 0x0F1E2D3C, 0x413, 0x1001, 1)
    @Volatile var pairTabletId: ByteArray = ByteArray(8)
    @Volatile var licenseEnd: Long = 0
    @Volatile var appVersion: IntArray = intArrayOf(1, 0, 0)
    /** Flash objects as the device holds them. */
    val flash = ConcurrentHashMap<ObjectType, ByteArray>()
    private val values = ConcurrentHashMap<Pair<Int, Int>, Float>()
    /** The firmware image the device runs: the blocks of the last completed update. */
    @Volatile var firmware: ByteArray = ByteArray(0)
    private val bootBlocks = ConcurrentHashMap<Int, ByteArray>()

    // ---- silence and faults ----
    /** Reads and records everything, answers nothing. */
    @Volatile var silent = false
    /** The next N frames are recorded but not acted on. */
    @Volatile var dropNext = 0
    /** Command names whose frames are recorded but not acted on (for example the mode set). */
    val ignored: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val faults = CopyOnWriteArrayList<Pair<Fault, Int?>>()
    private var flashFailState: ((FlashSettingsManager.States) -> Int)? = null
    private var flashFailCount = 0

    private val received = CopyOnWriteArrayList<Frame>()
    private val receivedLock = Object()

    // ---- link ----
    private val link = Any()
    /** The socket the app is connected on, and the fresh one its next connect will get. */
    @Volatile private var current: BluetoothSocket? = null
    private var next: BluetoothSocket = newSocket()
    @Volatile private var running = true
    private val output = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-out").apply { isDaemon = true } }
    private val input = Thread(::serve, "stand-in-in").apply { isDaemon = true }
    private var streaming: ScheduledFuture<*>? = null
    private var rx = ByteArray(0)

    fun code(name: String): Int = CommandManager.getCommand(name) ?: error("not in command.h: $name")
    private fun codeOf(name: String?): Int? = name?.let(CommandManager::getCommand)

    // ---- what tests call ----
    fun setMode(vararg names: String) { mode = names.map { code(it).toByte() }.toByteArray().copyOf(5) }

    fun setUid(w0: Long, w1: Long, w2: Long, devId: Long, revId: Long, deviceType: Long) {
        uid = uidOf(w0, w1, w2, devId, revId, deviceType)
    }

    /** Keeps a value under (command, attribute); that command is then answered as a value command. */
    fun setValue(command: String, value: Float, attribute: Int = 0) { values[code(command) to (attribute and 0xFF)] = value }

    fun value(command: String, attribute: Int = 0): Float? = values[code(command) to (attribute and 0xFF)]

    /** Sends [command, f32 LE, attribute], with [value] or the value kept for it. */
    fun sendValue(command: String, value: Float? = null, attribute: Int = 0) {
        value?.let { setValue(command, it, attribute) }
        val v = value(command, attribute) ?: error("no value for $command/$attribute")
        plain(valuePacket(code(command), v, attribute))
    }

    /** Sends a plain packet [command, states…] (names from command.h). */
    fun sendState(command: String, vararg states: String) = sendState(code(command), *states.map(::code).toIntArray())

    fun sendState(code: Int, vararg bytes: Int) = plain(byteArrayOf(code.toByte()) + bytes.map { it.toByte() })

    /** Sends one trace as array packets 0, 1, … of at most [packetSize] bytes (16-bit LE samples). */
    fun streamOscilloscope(command: String, samples: ShortArray, color: Int = 0, packetSize: Int = 256) {
        val data = ByteArray(samples.size * 2) { (samples[it / 2].toInt() shr (8 * (it % 2))).toByte() }
        data.toList().chunked(packetSize).forEachIndexed { n, chunk -> array(code(command), chunk.toByteArray(), n, color) }
    }

    /** Sends a changing trace of [sampleCount] samples on colours 0 until [colors] every [periodMs]. */
    fun startStreaming(command: String, sampleCount: Int, colors: Int = 1, periodMs: Long = 200) {
        stopStreaming()
        var frame = 0
        streaming = output.scheduleAtFixedRate({
            frame++
            for (c in 0 until colors) streamOscilloscope(command, ShortArray(sampleCount) { ((it * 16 + frame * 64 + c * 512) % 4096).toShort() }, c)
        }, 0, periodMs, TimeUnit.MILLISECONDS)
    }

    fun stopStreaming() { streaming?.cancel(false); streaming = null }

    /** The next [times] flash operations are answered with this state (for example { it.writeError }). */
    @Synchronized fun failFlash(times: Int = 1, state: (FlashSettingsManager.States) -> Int) {
        flashFailState = state; flashFailCount = times
    }

    /** The next frame sent under [command] (any frame if null) gets [fault]. */
    fun fault(fault: Fault, command: String? = null) { faults += fault to command?.let(::code) }

    /** Raw bytes onto the wire, as they are. */
    fun sendRaw(bytes: ByteArray) = write(bytes, null)

    fun received(): List<Frame> = received.toList()
    fun clearReceived() = received.clear()

    /** Waits for a received frame with [command]'s code and the given following packet bytes. */
    fun awaitFrame(command: String, vararg after: Int, timeoutMs: Long = 3000): Frame? =
        awaitFrame(timeoutMs) { f -> f.code == code(command) && after.withIndex().all { (i, b) -> f.packet[i + 1] == b.toByte() } }

    fun awaitFrame(timeoutMs: Long = 3000, match: (Frame) -> Boolean): Frame? {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(receivedLock) {
            while (true) {
                received.firstOrNull(match)?.let { return it }
                val left = end - System.currentTimeMillis()
                if (left <= 0) return null
                receivedLock.wait(left)
            }
        }
    }

    /** The device drops the link (the app sees the stream end) and serves the next connect. */
    fun dropLink() = synchronized(link) { current?.let(::closePipes); current = null }

    /** The device goes away: link closed, nothing served any more. */
    fun detach() {
        running = false
        stopStreaming()
        input.interrupt()
        synchronized(link) {
            current?.let(::closePipes); current = null
            closePipes(next); next.close()
        }
        output.shutdownNow()
    }

    override fun close() = detach()

    // ---- answering ----
    private fun handle(frame: Frame) {
        synchronized(receivedLock) { received += frame; receivedLock.notifyAll() }
        if (silent || ignored.any { codeOf(it) == frame.code }) return
        if (dropNext > 0) { dropNext--; return }
        val s = ProtocolSettingsManager.settings.value
        val p = frame.packet
        val c = frame.code
        when (c) {
            codeOf(s.modeRequest) -> plain(byteArrayOf(c.toByte()) + (mode ?: byteArrayOf((codeOf(s.modeStop) ?: 0).toByte())))
            codeOf(s.modeSet) -> mode = p.copyOfRange(1, 6)
            codeOf(s.appVersionCommand) -> plain(byteArrayOf(c.toByte()) + appVersion.map { it.toByte() })
            codeOf(s.uidRequest) -> codeOf(s.uidResponse)?.let { array(it, uid) }
            codeOf(s.pairInfoRequest) -> codeOf(s.pairInfoResponse)?.let {
                array(it, pairTabletId.copyOf(8) + ByteArray(4) { i -> (licenseEnd shr (24 - 8 * i)).toByte() })
            }
            // The bootloader needs a moment to start before it asks for the first block.
            codeOf(s.updateStart) -> { bootBlocks.clear(); codeOf(s.updateNextData)?.let { output.schedule(Runnable { plain(byteArrayOf(it.toByte())) }, 20, TimeUnit.MILLISECONDS) } }
            codeOf(s.updateAppData) -> frame.body?.let { body ->
                val block = (p[1].toInt() and 0xFF) or ((p[2].toInt() and 0xFF) shl 8)
                bootBlocks[block] = body
                codeOf(s.updateConfirm)?.let { plain(byteArrayOf(it.toByte())) }
                if (body.size < 256 || block % 8 == 7) codeOf(s.updateNextData)?.let { plain(byteArrayOf(it.toByte())) }
            }
            codeOf(s.updateEndData) -> {
                firmware = bootBlocks.toSortedMap().values.fold(ByteArray(0), ByteArray::plus)
                codeOf(s.updateConfirm)?.let { plain(byteArrayOf(it.toByte()) + p.copyOfRange(0, 5)) }
            }
            codeOf(s.updateNextData), codeOf(s.updateConfirm) -> Unit
            else -> when {
                flashOperation(c, frame.body) -> Unit
                values.keys.any { it.first == c } -> {
                    val attribute = p[5].toInt() and 0xFF
                    val bits = (p[1].toInt() and 0xFF) or ((p[2].toInt() and 0xFF) shl 8) or
                        ((p[3].toInt() and 0xFF) shl 16) or ((p[4].toInt() and 0xFF) shl 24)
                    val v = Float.fromBits(bits)
                    values[c to attribute] = v
                    plain(valuePacket(c, v, attribute))
                }
                // A confirmed write is answered with [updateConfirm, its bytes…].
                else -> codeOf(s.updateConfirm)?.let { plain(byteArrayOf(it.toByte()) + p.copyOfRange(0, 5)) }
            }
        }
    }

    private fun flashOperation(c: Int, body: ByteArray?): Boolean {
        val f = FlashSettingsManager.settings.value ?: return false
        val k = f.commands
        val ops = listOf(
            Triple(k.ownerWrite, ObjectType.OWNER, 'W'), Triple(k.ownerRead, ObjectType.OWNER, 'R'),
            Triple(k.ownerDelete, ObjectType.OWNER, 'D'), Triple(k.dealerWrite, ObjectType.DILER, 'W'),
            Triple(k.dealerRead, ObjectType.DILER, 'R'), Triple(k.androidIdWrite, ObjectType.ANDROID_ID, 'W'),
            Triple(k.androidIdRead, ObjectType.ANDROID_ID, 'R'), Triple(k.androidIdDelete, ObjectType.ANDROID_ID, 'D')
        )
        val (_, obj, op) = ops.firstOrNull { codeOf(it.first) == c } ?: return false
        val state = codeOf(k.state) ?: return true
        val st = f.states
        fun reply(value: Int) = sendState(state, value)
        synchronized(this) {
            flashFailState?.let { fail ->
                if (--flashFailCount <= 0) flashFailState = null
                reply(fail(st)); return true
            }
        }
        when (op) {
            'W' -> { flash[obj] = body ?: return true; reply(st.pageOk) }
            'R' -> flash[obj]?.let { data ->
                array(codeOf(ops.first { it.second == obj && it.third == 'W' }.first)!!, data)
                reply(st.msgReadOk)
            } ?: reply(st.msgReadNotFound)
            else -> reply(if (flash.remove(obj) != null) st.msgDeleteOk else st.msgDeleteNotFound)
        }
        return true
    }

    // ---- framing ----
    private fun isArrayFromApp(c: Int): Boolean {
        val k = FlashSettingsManager.settings.value?.commands ?: return false
        return c == codeOf(k.ownerWrite) || c == codeOf(k.dealerWrite) || c == codeOf(k.androidIdWrite)
    }

    /** Same framing as the app's parser: resync on the sync bytes, drop a byte on a bad header. */
    private fun feed(data: ByteArray) {
        rx += data
        while (true) {
            val i = (0..rx.size - 8).firstOrNull { at -> SYNC.indices.all { rx[at + it] == SYNC[it] } }
            if (i == null) { rx = rx.copyOfRange(maxOf(0, rx.size - 7), rx.size); return }
            rx = rx.copyOfRange(i, rx.size)
            if (rx.size < 16) return
            val packet = rx.copyOfRange(8, 16)
            if (crc16(packet) != 0) { rx = rx.copyOfRange(1, rx.size); continue }
            var size = 16
            var body: ByteArray? = null
            val bodyCrc = (packet[3].toInt() and 0xFF) or ((packet[4].toInt() and 0xFF) shl 8)
            // A firmware block's raw bytes follow its header; bytes past the given length (the zero
            // padding of a resent short block) are dropped by the resync. Length 0 means 256,
            // except for the empty closing block, whose CRC is that of no bytes.
            val firmwareBlock = (packet[0].toInt() and 0xFF) == codeOf(ProtocolSettingsManager.settings.value.updateAppData)
            if (isArrayFromApp(packet[0].toInt() and 0xFF) || firmwareBlock) {
                val length = (packet[5].toInt() and 0xFF).let { if (it == 0 && !(firmwareBlock && bodyCrc == crc16(ByteArray(0)))) 256 else it }
                if (rx.size < 16 + length) return
                body = rx.copyOfRange(16, 16 + length)
                size += length
            }
            rx = rx.copyOfRange(size, rx.size)
            if (body != null && crc16(body) != bodyCrc) continue
            handle(Frame(packet, body))
        }
    }

    private fun plain(bytes: ByteArray) {
        val packet = bytes.copyOf(6).copyOf(8)
        putCrc(packet)
        send(SYNC + packet, bytes[0].toInt() and 0xFF, array = false)
    }

    private fun array(code: Int, body: ByteArray, packetNo: Int = 0, color: Int = 0) {
        val crc = crc16(body)
        val header = byteArrayOf(code.toByte(), packetNo.toByte(), color.toByte(), crc.toByte(), (crc shr 8).toByte(), body.size.toByte(), 0, 0)
        putCrc(header)
        send(SYNC + header + body, code, array = true)
    }

    private fun send(frame: ByteArray, code: Int, array: Boolean) {
        val applied = faults.filter { (_, c) -> c == null || c == code }.distinctBy { it.first }
        applied.forEach { faults.remove(it) }
        var split = false
        for ((fault) in applied) when {
            fault == Fault.SPLIT -> split = true
            fault == Fault.BAD_BODY_CRC && array -> { frame[11] = (frame[11].toInt() xor 0xFF).toByte(); putCrc(frame, 8) }
            else -> frame[15] = (frame[15].toInt() xor 0xFF).toByte()
        }
        write(frame, if (split) frame.size / 2 + 3 else null)
    }

    /** All writes go through one thread. Nothing is sent while the app is not connected. */
    private fun write(bytes: ByteArray, splitAt: Int?) {
        if (!running) return
        output.execute {
            val socket = current
            if (socket == null || !socket.isConnected) return@execute
            try {
                val feeder = shadowOf(socket).inputStreamFeeder
                if (splitAt == null) feeder.write(bytes) else {
                    feeder.write(bytes, 0, splitAt); feeder.flush()
                    Thread.sleep(30)
                    feeder.write(bytes, splitAt, bytes.size - splitAt)
                }
                feeder.flush()
            } catch (_: Exception) {
            }
        }
    }

    // ---- the socket ----
    /**
     * The shadows hand every createRfcommSocketToServiceRecord one static socket, until
     * ShadowBluetoothDevice.reset(). So a fresh socket always waits there for the app's next
     * connect: a closed one must never be handed out, and the app may connect again as soon as
     * a reply ends its blocked read.
     */
    private fun newSocket(): BluetoothSocket {
        ShadowBluetoothDevice.reset()
        return device.createRfcommSocketToServiceRecord(SPP_UUID)
    }

    /** Reads what the app writes, polling so that a connect and a close by the app are noticed. */
    private fun serve() {
        val buffer = ByteArray(1024)
        while (running) {
            try {
                val idle = synchronized(link) {
                    if (next.isConnected) {
                        current?.let(::closePipes)
                        current = next
                        rx = ByteArray(0)
                        next = newSocket()
                    }
                    val socket = current
                    val sink = socket?.let { shadowOf(it).outputStreamSink }
                    when {
                        socket == null || sink == null -> true
                        !socket.isConnected -> { closePipes(socket); current = null; true }
                        sink.available() > 0 -> { feed(buffer.copyOf(sink.read(buffer))); false }
                        else -> true
                    }
                }
                if (idle) Thread.sleep(2)
            } catch (_: InterruptedException) {
                return
            } catch (_: Exception) {
            }
        }
    }

    /** Closing the app's input ends its read with end of stream; closing its output fails its writes. */
    private fun closePipes(socket: BluetoothSocket) {
        runCatching { shadowOf(socket).inputStreamFeeder.close() }
        runCatching { shadowOf(socket).outputStreamSink.close() }
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val SYNC = byteArrayOf(-1, -1, -1, -1, -1, -1, 0x01, 0x94.toByte())

        /**
         * Makes Robolectric's adapter enabled, grants BLUETOOTH_CONNECT/SCAN, adds a bonded device
         * [name]/[address], and serves the socket the app connects to it on. One at a time: the
         * shadows share one socket among all devices.
         */
        fun attach(name: String, address: String): StandInController {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address.trim().uppercase())
            shadowOf(device).setName(name)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(device).setCreatedBond(true) // the host holds its bond, so it can be removed
            shadowOf(adapter).setBondedDevices((adapter.bondedDevices ?: emptySet()) + device)
            return StandInController(device).also { it.input.start() }
        }

        fun crc16(data: ByteArray, size: Int = data.size): Int {
            var crc = 0xFFFF
            for (i in 0 until size) {
                crc = crc xor (data[i].toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1 }
            }
            return crc
        }

        /** The CRC of the 6 bytes at [at] goes into the 2 bytes after them, low byte first. */
        private fun putCrc(b: ByteArray, at: Int = 0) {
            val crc = crc16(b.copyOfRange(at, at + 6))
            b[at + 6] = crc.toByte(); b[at + 7] = (crc shr 8).toByte()
        }

        fun uidOf(vararg words: Long): ByteArray = ByteArray(24) { (words[it / 4] shr (8 * (it % 4))).toByte() }

        private fun valuePacket(code: Int, value: Float, attribute: Int): ByteArray {
            val bits = value.toBits()
            return byteArrayOf(code.toByte(), bits.toByte(), (bits shr 8).toByte(), (bits shr 16).toByte(), (bits shr 24).toByte(), attribute.toByte())
        }

        private fun ByteArray.hex() = joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
    }
}
