/*
 * Drives a receipt printer from Android through one of three backends: a bound Sunmi/Woyou
 * service, a USB device written through a bulk OUT endpoint, or a character device under /dev
 * written as a file. diagnosePrinter finds a backend and stores it in sunmiService, usbTarget or
 * serialPath. dispatchPrint sends each job to the first of those that is set, in that order, and
 * runs a detection when none is. Two steps finish later through callbacks: the Sunmi bind and the
 * USB permission dialog. Jobs that arrive meanwhile wait in pendingPrints until onServiceConnected
 * or permissionReceiver retries or fails them. Steps are logged into a bounded in-memory list that
 * is copied into each status and result map, and because the constructor registers a broadcast
 * receiver, release is the place that unregisters it and unbinds the service.
 */
package com.example.telhome_app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import c2.i_2
import c2.j_2

import f3.a_2
import f3.b_2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The context is held until release and supplies the USB service, the package manager, the
 * registration of permissionReceiver and the Sunmi bind.
 */
class PrinterBridge(private val context: Context) {
    companion object {
        /**
         * Used both in the PendingIntent given to UsbManager.requestPermission and in the
         * receiver's IntentFilter; the two must match or the permission answer never reaches
         * permissionReceiver.
         */
        private const val ACTION_USB_PERMISSION = "com.example.telhome_app.USB_PERMISSION"

        /**
         * Text for the USB and serial backends is encoded with this code page; String.toByteArray
         * swaps characters the charset cannot map for its replacement byte instead of throwing.
         */
        private val printerCharset: Charset = Charset.forName("CP850")

        /**
         * writeLine ends every line with this single line feed.
         */
        private val lineFeedBytes = byteArrayOf(0x0A)
        /**
         * The ESC/POS initialise command opens every ESC/POS payload, and it is also the only data
         * written when probing a USB target or a serial port, so a completed write of these bytes
         * is what marks a device as usable.
         */
        private val initBytes = byteArrayOf(0x1B, 0x40)
        /**
         * Sent last, both at the end of the ESC/POS payload and at the end of a Sunmi job.
         */
        private val cutBytes = byteArrayOf(0x1D, 0x56, 0x42, 0x00)
        /**
         * searchSerialPorts tries these in list order and keeps the first path that exists and
         * accepts a write, so earlier entries win when several nodes exist.
         */
        private val serialPorts = listOf(
            "/dev/ttyS1",
            "/dev/ttyS2",
            "/dev/ttyS3",
            "/dev/ttyS4",
            "/dev/ttyUSB0",
            "/dev/ttyUSB1",
            "/dev/ttyMT1",
            "/dev/ttyMT2",
        )
        /**
         * A device whose vendor and product id both match an entry gets the top USB score, has its
         * first interface with a bulk OUT endpoint picked without a class check, and gets the
         * printer class soft reset; the list holds one profile.
         */
        private val knownProfiles = listOf(
            KnownUsbPrinterProfile(
                vendorId = 8137,
                productId = 8214,
                label = "POS Receipt Printer / Sewoo CB125",
            ),
        )
    }

    /**
     * A hard cast, so a context that returns no USB service makes construction throw here.
     */
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Rolling log that log trims to the newest 250 entries; copies of it go into status and into
     * every result map.
     */
    private val logLines = mutableListOf<String>()
    private val logTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * These two formats are used only for the date and time printed on the test ticket.
     */
    private val receiptDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    private val receiptTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Last state recorded by updateStatus; its logs list is frozen at that moment, which is why
     * readers go through currentStatus for the live log.
     */
    private var status = PrinterPreparationResult(
        ready = false,
        backend = "none",
        message = "Esperando diagnostico de impresora.",
        logs = listOf("Esperando diagnostico de impresora."),
    )

    /**
     * Set only in onServiceConnected and cleared on disconnect or release; while it is non-null it
     * takes precedence over USB and serial in dispatchPrint and retryPendingPrints.
     */
    private var sunmiService: b_2? = null
    /**
     * dispatchPrint reads this flag to decide that a job should wait for the bind instead of
     * failing.
     */
    private var sunmiBindInProgress = false
    /**
     * Records that bindService succeeded, so release knows whether there is a connection to
     * unbind.
     */
    private var sunmiConnectionRegistered = false
    /**
     * Path of a /dev node that accepted the init write; it is cleared when the node disappears or
     * a write to it fails.
     */
    private var serialPath: String? = null
    /**
     * Holds only the device name and two indexes; openUsbConnection resolves them again against
     * the current device list on every open.
     */
    private var usbTarget: UsbPrinterTarget? = null
    /**
     * Device name whose permission dialog is still unanswered; requestUsbPermission uses it to
     * avoid asking twice for the same device, and diagnosePrinter uses it to report that the
     * bridge is waiting.
     */
    private var pendingPermissionDevice: String? = null
    private var receiverRegistered = false
    /**
     * Jobs kept with their result objects until a backend becomes ready or the permission step
     * fails; failPendingPrints and retryPendingPrints take the whole list at once.
     */
    private val pendingPrints = mutableListOf<PendingPrintRequest>()

    /**
     * Passed with every service call; all three overrides do nothing, so whatever arrives through
     * them is ignored and only an exception thrown by a call marks a Sunmi job as failed.
     */
    private val sunmiCallback = object : a_2.a_3() {
        override fun i(text: String?) = Unit

        override fun f(code: Int, msg: String?) = Unit

        override fun c(value: Boolean) = Unit
    }

    private val sunmiConnection = object : ServiceConnection {
        // Arrives after bindSunmiService has returned; it stores the service object made from the
        // binder, marks the bridge ready, and only then flushes the queue, because
        // retryPendingPrints would re-queue the jobs if sunmiService were still null.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            log("Servicio Sunmi/Woyou conectado correctamente.")
            sunmiService = b_2.a_2.j(binder)
            // sunmiBindInProgress means a bind request is still waiting for this callback. Once
            // connected, sunmiService alone marks readiness, so the flag is cleared.
            sunmiBindInProgress = false
            updateStatus(
                ready = true,
                backend = "sunmi",
                message = "Impresora integrada lista para usar.",
            )
            retryPendingPrints()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Queued jobs are neither failed nor retried here. Both flags end up clear, so the
            // next diagnosis binds again. The connection stays registered until release unbinds it.
            log("Servicio Sunmi/Woyou desconectado.")
            sunmiService = null
            sunmiBindInProgress = false
            updateStatus(
                ready = false,
                backend = "sunmi",
                message = "Se perdio la conexion con la impresora integrada.",
            )
        }
    }

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other broadcasts and a null intent are ignored.
            if (intent == null || intent.action != ACTION_USB_PERMISSION) return

            val device = getUsbDeviceFromIntent(intent)
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            log("Respuesta de permiso USB recibida. device=${device?.deviceName ?: "desconocido"} granted=$granted")
            // A denial or a missing device clears both USB fields, so the next diagnosis starts a
            // fresh search, and every queued job gets a failure because no backend is left to take
            // it.
            if (!granted || device == null) {
                pendingPermissionDevice = null
                usbTarget = null
                updateStatus(
                    ready = false,
                    backend = "usb",
                    message = "Se detecto una impresora USB, pero Android no concedio permiso para usarla.",
                    devicePath = device?.deviceName,
                )
                failPendingPrints("Se detecto una impresora USB, pero Android no concedio permiso para usarla.")
                return
            }

            // Only the device name was stored when permission was requested, so the granted device
            // is searched again for a usable bulk OUT endpoint.
            val target = findBulkOutTarget(device)
            if (target == null) {
                log("El dispositivo USB autorizado no expone un endpoint bulk OUT compatible.")
                pendingPermissionDevice = null
                usbTarget = null
                updateStatus(
                    ready = false,
                    backend = "usb",
                    message = "Android concedio permiso, pero no se encontro un canal de impresion USB compatible.",
                    devicePath = device.deviceName,
                )
                failPendingPrints("Android concedio permiso, pero no se encontro un canal de impresion USB compatible.")
                return
            }

            // The probe opens the device and writes initBytes; only after it succeeds does the
            // device become usbTarget, so the queued jobs that follow go through the new target.
            if (probeUsbPrinter(target)) {
                log("La impresora USB quedo lista despues del permiso del sistema.")
                pendingPermissionDevice = null
                usbTarget = target
                updateStatus(
                    ready = true,
                    backend = "usb",
                    message = "Impresora USB lista para usar en ${device.deviceName}.",
                    devicePath = device.deviceName,
                )
                retryPendingPrints()
            } else {
                pendingPermissionDevice = null
                usbTarget = null
                updateStatus(
                    ready = false,
                    backend = "usb",
                    message = "No fue posible inicializar la impresora USB detectada.",
                    devicePath = device.deviceName,
                )
                failPendingPrints("No fue posible inicializar la impresora USB detectada.")
            }
        }
    }

    /**
     * The receiver is registered before any search can ask for USB permission, so the answer
     * cannot be missed; no search runs here, the first one happens in refreshStatus or on the
     * first print.
     */
    init {
        registerPermissionReceiver()
        log("Bridge de impresion inicializado.")
        updateStatus(
            ready = false,
            backend = "none",
            message = "Iniciando busqueda de impresoras disponibles.",
        )
    }

    /**
     * Gives the stored status with a fresh copy of the log, without running any detection.
     */
    fun statusSnapshot(): Map<String, Any?> = currentStatus().toMap()

    /**
     * forceSearch true skips the reuse of stored backends in diagnosePrinter and goes to a full
     * search; the status map is handed to result.b when a result is given, and nothing is sent
     * when it is null.
     */
    fun refreshStatus(result: j_2.d_2? = null) {
        val status = diagnosePrinter(forceSearch = true)
        result?.b(status.toMap())
    }

    /**
     * VoucherPrintJob.fromCall builds the job; the source text only appears in the log.
     */
    fun printTicket(call: i_2, result: j_2.d_2) {
        val job = VoucherPrintJob.fromCall(call)
        dispatchPrint(
            job = job,
            result = result,
            source = "ticket ${job.code}",
        )
    }

    /**
     * Apart from an optional appName taken when call.b is a map, every field of this job is fixed
     * or taken from the current time.
     */
    fun printTestTicket(call: i_2, result: j_2.d_2) {
        val payload = call.b as? Map<*, *>
        // Example: an appName of "  acme " becomes "acme", which the layouts print upper-cased; a
        // missing, null or blank value falls back to "ACME".
        val appName = payload?.get("appName")?.toString()?.trim().orEmpty().ifEmpty { "ACME" }
        val now = Date()
        // The printed date and time both come from the single instant now, so they cannot disagree
        // across a midnight boundary.
        val job = VoucherPrintJob(
            appName = appName,
            statusMessage = "Prueba directa de la impresora USB del totem.",
            created = true,
            code = "PRUEBA USB",
            mealName = "Diagnostico de impresion",
            workerName = "Totem Acme",
            workerRut = "N/A",
            ticketDateLabel = receiptDateFormat.format(now),
            issuedTimeLabel = receiptTimeFormat.format(now),
            channel = "DEBUG",
            company = "POS Receipt Printer / Sewoo CB125",
            employeeCode = "VID 8137 PID 8214",
            department = "USB Printer Class 7",
            observation = "Prueba manual",
            statusLabel = "Si este comprobante sale impreso, la impresora y el canal USB quedaron operativos.",
        )
        dispatchPrint(
            job = job,
            result = result,
            source = "prueba de impresion",
        )
    }

    /**
     * Both the unbind and the unregister are guarded by their flags, which are reset afterwards,
     * so a second call to release only clears fields.
     */
    fun release() {
        log("Liberando recursos del bridge de impresion.")
        // Unbind only when a bind was made, even if its service has since disconnected.
        // runCatching absorbs the exception unbindService throws for a connection that is not
        // registered.
        if (sunmiConnectionRegistered) {
            runCatching { context.unbindService(sunmiConnection) }
            sunmiConnectionRegistered = false
        }
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(permissionReceiver) }
            receiverRegistered = false
        }
        // With every backend field cleared, the next dispatchPrint finds nothing stored and starts
        // with a new diagnosis.
        sunmiService = null
        sunmiBindInProgress = false
        serialPath = null
        usbTarget = null
        pendingPermissionDevice = null
        pendingPrints.clear()
    }

    /**
     * Makes two passes over the stored backends in the order Sunmi, USB, serial: one with what is
     * already stored and one after diagnosePrinter(false), which may have stored a backend. Each
     * printVia method either answers result or queues the job itself, so the return after it keeps
     * a job from being handled twice.
     */
    private fun dispatchPrint(job: VoucherPrintJob, result: j_2.d_2, source: String) {
        log("Solicitud de impresion recibida para $source.")
        sunmiService?.let { service ->
            printViaSunmi(service, job, result)
            return
        }

        usbTarget?.let { target ->
            printViaUsb(target, job, result)
            return
        }

        serialPath?.let { path ->
            printViaSerial(path, job, result)
            return
        }

        // forceSearch false lets diagnosePrinter report a bind or permission request that is
        // already under way instead of starting another.
        log("No habia backend listo. Se ejecutara una nueva deteccion antes de imprimir.")
        val preparedStatus = diagnosePrinter(forceSearch = false)
        sunmiService?.let { service ->
            printViaSunmi(service, job, result)
            return
        }

        usbTarget?.let { target ->
            printViaUsb(target, job, result)
            return
        }

        serialPath?.let { path ->
            printViaSerial(path, job, result)
            return
        }

        // Only the two asynchronous states queue a job, because their callbacks retry the queue
        // later. Example: a new permission request leaves backend "usb", ready false and
        // pendingPermissionDevice set, so the job waits for the dialog.
        if (
            (preparedStatus.backend == "sunmi" && sunmiBindInProgress) ||
            (preparedStatus.backend == "usb" && pendingPermissionDevice != null)
        ) {
            log("La impresion quedo en espera mientras el backend termina de prepararse.")
            pendingPrints.add(PendingPrintRequest(job, result))
            return
        }

        // Any other state that is not ready, such as backend "none", ends the job at once with the
        // diagnosis message.
        log("No fue posible encontrar una impresora lista para imprimir.")
        result.b(
            buildPrintResult(
                success = false,
                message = preparedStatus.message,
            ),
        )
    }

    /**
     * Sends the same text lines as buildEscPosPayload, in the same order, as calls on the bound
     * service instead of as raw bytes.
     */
    private fun printViaSunmi(service: b_2, job: VoucherPrintJob, result: j_2.d_2) {
        log("Imprimiendo con backend Sunmi/Woyou. ticket=${job.code}")
        try {
            // An exception from any of these calls jumps to the catch, which marks the status not
            // ready and answers failure; sunmiService stays set, so the next job goes to the same
            // service again.
            service.d(sunmiCallback)
            service.g(1, sunmiCallback)
            service.h(30f, sunmiCallback)
            service.a("${job.appName.uppercase()}\n", sunmiCallback)
            service.h(24f, sunmiCallback)
            service.a("VOUCHER DE COMIDA\n", sunmiCallback)
            service.a("${if (job.created) "TICKET EMITIDO" else "REIMPRESION DE TICKET"}\n", sunmiCallback)
            service.e(1, sunmiCallback)
            service.h(32f, sunmiCallback)
            service.a("${job.code}\n", sunmiCallback)
            service.e(1, sunmiCallback)
            service.g(0, sunmiCallback)
            service.h(22f, sunmiCallback)
            buildTicketLines(job).forEach { line ->
                service.a("$line\n", sunmiCallback)
            }
            service.e(1, sunmiCallback)
            service.g(1, sunmiCallback)
            service.a("Presenta este voucher para retirar tu comida.\n", sunmiCallback)
            service.a("Un ticket por persona, comida y dia.\n", sunmiCallback)
            service.e(4, sunmiCallback)
            // The cut is wrapped on its own so that a failure in this last call does not turn an
            // already sent job into a failure.
            runCatching { service.b(cutBytes, sunmiCallback) }
            log("La impresora Sunmi/Woyou acepto el trabajo de impresion.")
            updateStatus(
                ready = true,
                backend = "sunmi",
                message = "Orden de impresion enviada automaticamente.",
            )
            result.b(
                buildPrintResult(
                    success = true,
                    message = "Orden de impresion enviada automaticamente.",
                ),
            )
        } catch (error: Exception) {
            log("Error al imprimir con Sunmi/Woyou: ${describeError(error)}")
            updateStatus(
                ready = false,
                backend = "sunmi",
                message = error.message ?: "No se pudo enviar la impresion a la impresora integrada.",
            )
            result.b(
                buildPrintResult(
                    success = false,
                    message = error.message ?: "No se pudo enviar la impresion a la impresora integrada.",
                ),
            )
        }
    }

    /**
     * Runs the checks in order: device still listed, permission held, device opened and interface
     * claimed; only then is the payload built and written.
     */
    private fun printViaUsb(target: UsbPrinterTarget, job: VoucherPrintJob, result: j_2.d_2) {
        log("Imprimiendo con backend USB. device=${target.deviceName} ticket=${job.code}")
        // deviceList is keyed by device name, which is what the target stores.
        val usbDevice = usbManager.deviceList[target.deviceName]
        if (usbDevice == null) {
            log("La impresora USB configurada ya no esta disponible en deviceList.")
            usbTarget = null
            updateStatus(
                ready = false,
                backend = "usb",
                message = "La impresora USB configurada ya no esta disponible.",
                devicePath = target.deviceName,
            )
            result.b(buildPrintResult(success = false, message = "La impresora USB configurada ya no esta disponible."))
            return
        }

        // Android can drop permission, for instance after the device is plugged in again; the
        // target is kept and the job queued so permissionReceiver can send it.
        // requestUsbPermission skips a second dialog for the same device name but the job is still
        // queued.
        if (!usbManager.hasPermission(usbDevice)) {
            log("La app no tiene permiso USB para ${usbDevice.deviceName}. Se solicitara nuevamente.")
            requestUsbPermission(usbDevice)
            pendingPrints.add(PendingPrintRequest(job, result))
            return
        }

        // openUsbConnection checks device and permission again and can still return null, for
        // instance when claiming the interface fails.
        val session = openUsbConnection(target)
        if (session == null) {
            log("No fue posible abrir la impresora USB para imprimir.")
            usbTarget = null
            updateStatus(
                ready = false,
                backend = "usb",
                message = "No fue posible abrir la impresora USB para imprimir.",
                devicePath = target.deviceName,
            )
            result.b(buildPrintResult(success = false, message = "No fue posible abrir la impresora USB para imprimir."))
            return
        }

        val payload = buildEscPosPayload(job)
        log("Payload ESC/POS generado para USB con ${payload.size} bytes.")
        try {
            // use calls the session's close whether the write finishes or throws.
            session.use {
                bulkWriteAll(it.connection, it.endpoint, payload)
            }
            log("Orden de impresion enviada correctamente por USB.")
            updateStatus(
                ready = true,
                backend = "usb",
                message = "Orden de impresion enviada automaticamente por USB.",
                devicePath = target.deviceName,
            )
            result.b(
                buildPrintResult(
                    success = true,
                    message = "Orden de impresion enviada automaticamente por USB.",
                ),
            )
        } catch (error: Exception) {
            // Any transfer error drops the stored target, so the next job runs a new USB search
            // instead of reusing this device.
            usbTarget = null
            log("Error al imprimir por USB: ${describeError(error)}")
            updateStatus(
                ready = false,
                backend = "usb",
                message = error.message ?: "No se pudo imprimir por la impresora USB integrada.",
                devicePath = target.deviceName,
            )
            result.b(
                buildPrintResult(
                    success = false,
                    message = error.message ?: "No se pudo imprimir por la impresora USB integrada.",
                ),
            )
        }
    }

    /**
     * Opens the device node as a file for each job and writes the whole payload in one call,
     * closed by use.
     */
    private fun printViaSerial(path: String, job: VoucherPrintJob, result: j_2.d_2) {
        log("Imprimiendo con backend serial. path=$path ticket=${job.code}")
        // Existence is checked first so a node that vanished gets a clear message and the path is
        // forgotten before any write.
        val device = File(path)
        if (!device.exists()) {
            log("La impresora serial configurada ya no existe en $path.")
            serialPath = null
            updateStatus(
                ready = false,
                backend = "serial",
                message = "La impresora serial configurada ya no esta disponible.",
                devicePath = path,
            )
            result.b(buildPrintResult(success = false, message = "La impresora serial configurada ya no esta disponible."))
            return
        }

        val payload = buildEscPosPayload(job)
        log("Payload ESC/POS generado para serial con ${payload.size} bytes.")
        try {
            FileOutputStream(device).use { output ->
                output.write(payload)
                output.flush()
            }
            log("Orden de impresion enviada correctamente por serial.")
            updateStatus(
                ready = true,
                backend = "serial",
                message = "Orden de impresion enviada automaticamente por $path.",
                devicePath = path,
            )
            result.b(
                buildPrintResult(
                    success = true,
                    message = "Orden de impresion enviada automaticamente por $path.",
                ),
            )
        } catch (error: Exception) {
            // A failed write forgets the path, so the next dispatch runs a full detection again.
            serialPath = null
            log("Error al imprimir por serial: ${describeError(error)}")
            updateStatus(
                ready = false,
                backend = "serial",
                message = error.message ?: "No se pudo imprimir por la impresora serial integrada.",
                devicePath = path,
            )
            result.b(
                buildPrintResult(
                    success = false,
                    message = error.message ?: "No se pudo imprimir por la impresora serial integrada.",
                ),
            )
        }
    }

    /**
     * Builds the byte stream for the USB and serial backends: initBytes, then mode bytes written
     * before a section and written again with 0x00 after it, text lines through writeLine, the
     * shared ticket lines, the footer, a feed command and the cut.
     */
    private fun buildEscPosPayload(job: VoucherPrintJob): ByteArray {
        val stream = ByteArrayOutputStream()
        stream.write(initBytes)
        stream.writeBytes(0x1B, 0x74, 0x02)
        stream.writeBytes(0x1B, 0x61, 0x01)
        stream.writeBytes(0x1B, 0x45, 0x01)
        stream.writeLine(job.appName.uppercase())
        stream.writeBytes(0x1B, 0x45, 0x00)
        stream.writeLine("VOUCHER DE COMIDA")
        stream.writeLine(if (job.created) "TICKET EMITIDO" else "REIMPRESION DE TICKET")
        stream.writeLine("")
        // The 0x1D 0x21 pair with 0x11 before and 0x00 after wraps only the code line, so the
        // lines that follow return to the normal setting.
        stream.writeBytes(0x1D, 0x21, 0x11)
        stream.writeLine(job.code)
        stream.writeBytes(0x1D, 0x21, 0x00)
        stream.writeBytes(0x1B, 0x61, 0x00)
        stream.writeLine("")
        // Every ticket line gets its own line feed; buildTicketLines adds none itself.
        buildTicketLines(job).forEach { stream.writeLine(it) }
        stream.writeLine("")
        stream.writeBytes(0x1B, 0x61, 0x01)
        stream.writeLine("Presenta este voucher para retirar tu comida.")
        stream.writeLine("Un ticket por persona, comida y dia.")
        stream.writeBytes(0x1B, 0x64, 0x04)
        // The cut comes last so the feed before it moves all printed lines past the cutter first.
        stream.write(cutBytes)
        return stream.toByteArray()
    }

    /**
     * Example: writeBytes(0x1B, 0x61, 0x01) appends the bytes 27, 97 and 1; toByte keeps only the
     * low 8 bits, so values above 255 would wrap.
     */
    private fun ByteArrayOutputStream.writeBytes(vararg values: Int) {
        write(values.map { it.toByte() }.toByteArray())
    }

    /**
     * writeLine("") emits just the line feed, which is how the payload gets its blank lines.
     */
    private fun ByteArrayOutputStream.writeLine(value: String) {
        write(value.toByteArray(printerCharset))
        write(lineFeedBytes)
    }

    /**
     * Shared by the Sunmi and ESC/POS paths so both layouts carry the same fields; labels are
     * padded so every colon sits in the same column.
     */
    private fun buildTicketLines(job: VoucherPrintJob): List<String> {
        val separator = separatorLine()
        return buildList {
            add(separator)
            add("Servicio      : ${job.mealName}")
            add("Trabajador    : ${job.workerName}")
            add("RUT           : ${job.workerRut}")
            // A null optional field is left out entirely, while a blank string still prints its
            // label.
            job.company?.let { add("Empresa       : $it") }
            job.employeeCode?.let { add("Codigo        : $it") }
            job.department?.let { add("Departamento  : $it") }
            job.statusLabel?.let { add("Estado        : $it") }
            add("Fecha         : ${job.ticketDateLabel}")
            add("Hora          : ${job.issuedTimeLabel}")
            add("Canal         : ${job.channel}")
            add(separator)
            // An observation adds a heading, its text and another separator; the status message is
            // the last line in every case.
            job.observation?.let {
                add("Observaciones :")
                add(it)
                add(separator)
            }
            add(job.statusMessage)
        }
    }

    /**
     * The same fixed-width dash line is used for every separator in the ticket body.
     */
    private fun separatorLine(): String = "-----------------------------------------------"

    /**
     * Guarded by receiverRegistered, so only the first call registers and later calls do nothing.
     */
    private fun registerPermissionReceiver() {
        if (receiverRegistered) return

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From Android 13 an export flag is passed; not exported keeps other apps from sending
        // this action, while the permission answer still arrives because the PendingIntent is sent
        // as this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(permissionReceiver, filter)
        }
        receiverRegistered = true
        log("Receiver de permiso USB registrado.")
    }

    /**
     * Records and returns the new status. With forceSearch false it first reuses or revalidates
     * stored state and reports steps still under way; otherwise, or when nothing applies, it
     * searches in the order Sunmi package, USB host, serial ports.
     */
    private fun diagnosePrinter(forceSearch: Boolean): PrinterPreparationResult {
        log("Iniciando diagnostico de impresora. forceRefresh=$forceSearch")
        if (!forceSearch) {
            if (sunmiService != null) {
                log("Se reutiliza backend Sunmi/Woyou ya conectado.")
                return updateStatus(
                    ready = true,
                    backend = "sunmi",
                    message = "Impresora integrada lista para usar.",
                )
            }

            // A stored USB target is revalidated by a real open and init write; on failure it is
            // cleared and the checks continue.
            usbTarget?.let { target ->
                log("Se validara el backend USB previamente detectado: ${target.deviceName}.")
                if (probeUsbPrinter(target)) {
                    return updateStatus(
                        ready = true,
                        backend = "usb",
                        message = "Impresora USB lista para usar.",
                        devicePath = target.deviceName,
                    )
                }
                log("El backend USB almacenado ya no pudo inicializarse.")
                usbTarget = null
            }

            // A stored serial path is revalidated only by checking that the node still exists.
            serialPath?.let { path ->
                log("Se validara el backend serial previamente detectado: $path")
                if (File(path).exists()) {
                    return updateStatus(
                        ready = true,
                        backend = "serial",
                        message = "Impresora serial lista para usar en $path.",
                        devicePath = path,
                    )
                }
                log("El backend serial almacenado ya no existe en el sistema.")
                serialPath = null
            }

            // These two checks come after the stored backends so a ready backend beats a pending
            // one, and they stop the search below from issuing a second bind or permission
            // request.
            if (sunmiBindInProgress) {
                log("El servicio Sunmi sigue en proceso de enlace.")
                return updateStatus(
                    ready = false,
                    backend = "sunmi",
                    message = "Impresora integrada detectada. Preparando servicio...",
                )
            }

            pendingPermissionDevice?.let { deviceName ->
                log("Aun esta pendiente el permiso USB para $deviceName")
                return updateStatus(
                    ready = false,
                    backend = "usb",
                    message = "Impresora USB detectada. Esperando permiso del sistema.",
                    devicePath = deviceName,
                )
            }
        }

        // When the package is present and the bind call succeeds, the method returns preparing at
        // once and USB and serial are not searched in this run.
        val hasSunmiPackage = isSunmiPackageInstalled()
        log(if (hasSunmiPackage) "Se detecto el paquete Sunmi/Woyou instalado." else "No se detecto el paquete Sunmi/Woyou.")
        if (hasSunmiPackage) {
            val bound = bindSunmiService()
            log("Resultado de bind Sunmi: bound=$bound isBinding=$sunmiBindInProgress serviceReady=${sunmiService != null}")
            if (sunmiService != null) {
                return updateStatus(
                    ready = true,
                    backend = "sunmi",
                    message = "Impresora integrada lista para usar.",
                )
            }
            // bound is also true when bindSunmiService found a connection or bind already under
            // way; only a false return from bindService lets the search move on to USB.
            if (bound || sunmiBindInProgress) {
                return updateStatus(
                    ready = false,
                    backend = "sunmi",
                    message = "Impresora integrada detectada. Preparando servicio...",
                )
            }
        }

        // A result with backend "usb" returns even when not ready, for example while permission is
        // requested, so serial ports are tried only when no USB candidate got that far.
        val usbStatus = searchUsbPrinters()
        if (usbStatus.backend != "none") {
            return usbStatus
        }

        return searchSerialPorts(forceSearch)
    }

    private fun searchUsbPrinters(): PrinterPreparationResult {
        // Best printer candidates first, then by device name.
        val orderedDevices = usbManager.deviceList.values
            .sortedWith(
                compareByDescending<UsbDevice> { usbPrinterScore(it) }
                    .thenBy { it.deviceName },
            )
        log("USB host reporta ${orderedDevices.size} dispositivo(s) conectado(s).")
        if (orderedDevices.isEmpty()) {
            log("No se encontraron dispositivos USB conectados.")
        }
        // Devices without a bulk OUT target are skipped, the first one lacking permission ends the
        // loop with a permission request, and the first one that passes the probe is stored as
        // usbTarget.
        for (device in orderedDevices) {
            val knownProfile = findKnownProfile(device)
            val priorityMessage = when {
                knownProfile != null ->
                    "El dispositivo ${device.deviceName} coincide exactamente con el perfil soportado ${knownProfile.label} (${knownProfile.vendorId}:${knownProfile.productId})."
                isUsbPrinterClass(device) ->
                    "El dispositivo ${device.deviceName} se priorizara por ser clase impresora USB."
                else ->
                    "El dispositivo ${device.deviceName} solo se evaluara como fallback USB generico."
            }
            log(priorityMessage)
            logUsbDeviceInfo(device)
            val target = findBulkOutTarget(device)
            if (target == null) {
                log("El dispositivo ${device.deviceName} no expone un endpoint bulk OUT utilizable para ESC/POS.")
                continue
            }

            log("Se encontro un candidato USB en ${device.deviceName} interface=${target.interfaceIndex} endpoint=${target.outEndpointIndex}")
            // At most one permission dialog is raised per search; the devices after this one are
            // not examined until it is answered.
            if (!usbManager.hasPermission(device)) {
                log("Android todavia no concede permiso para usar ${device.deviceName}.")
                requestUsbPermission(device)
                return updateStatus(
                    ready = false,
                    backend = "usb",
                    message = "Impresora USB detectada. Solicitando permiso del sistema para usarla.",
                    devicePath = device.deviceName,
                )
            }

            log("Android ya concede permiso para usar ${device.deviceName}.")
            if (probeUsbPrinter(target)) {
                usbTarget = target
                pendingPermissionDevice = null
                log("La impresora USB respondio correctamente al comando de inicializacion.")
                return updateStatus(
                    ready = true,
                    backend = "usb",
                    message = "Impresora USB lista para usar en ${device.deviceName}.",
                    devicePath = device.deviceName,
                )
            }

            log("La impresora USB candidata ${device.deviceName} no pudo inicializarse.")
        }

        // Reached when no device yielded a permission request or a passing probe, so both USB
        // fields are cleared.
        usbTarget = null
        pendingPermissionDevice = null
        log("No se detecto una impresora USB compatible.")
        return updateStatus(
            ready = false,
            backend = "none",
            message = "No se detecto una impresora USB compatible.",
        )
    }

    /**
     * A second request for the same device name is skipped while the first is unanswered, but a
     * request for another device replaces pendingPermissionDevice.
     */
    private fun requestUsbPermission(device: UsbDevice) {
        if (pendingPermissionDevice == device.deviceName) {
            log("Ya existe una solicitud de permiso USB pendiente para ${device.deviceName}.")
            return
        }

        // From Android 12 the mutability flag is required; mutable is chosen because UsbManager
        // adds the device and granted extras to this intent when it sends the answer, and
        // permissionReceiver reads both.
        val mutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every request share one PendingIntent;
        // setPackage confines the broadcast to this app.
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or mutableFlag,
        )
        pendingPermissionDevice = device.deviceName
        log("Se solicita permiso USB para ${device.deviceName}.")
        usbManager.requestPermission(device, intent)
    }

    /**
     * Scans interfaces in order and takes the first bulk OUT endpoint of each; a known profile or
     * a printer-class match returns at once, otherwise the first non-HID interface with such an
     * endpoint is kept as fallback. Example: HID interface 0 is skipped, vendor interface 1
     * becomes the fallback, and printer interface 2 is returned immediately.
     */
    private fun findBulkOutTarget(device: UsbDevice): UsbPrinterTarget? {
        val knownProfile = findKnownProfile(device)
        var fallbackTarget: UsbPrinterTarget? = null
        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)
            var outEndpointIndex = -1
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) {
                    outEndpointIndex = endpointIndex
                    break
                }
            }
            // The known-profile test looks at the device, not the interface, so for a known device
            // the first interface with a bulk OUT endpoint is chosen whatever its class.
            if (outEndpointIndex >= 0) {
                val candidate = UsbPrinterTarget(
                    deviceName = device.deviceName,
                    interfaceIndex = interfaceIndex,
                    outEndpointIndex = outEndpointIndex,
                )
                val preferredByClass =
                    device.deviceClass == UsbConstants.USB_CLASS_PRINTER ||
                        usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER
                when {
                    knownProfile != null -> {
                        log("Se selecciona interfaz $interfaceIndex del perfil conocido ${knownProfile.label} en ${device.deviceName}.")
                        return candidate
                    }
                    preferredByClass -> {
                        log("El dispositivo ${device.deviceName} se reconocio como clase impresora USB.")
                        return candidate
                    }
                    // Once fallbackTarget is set it is not replaced, so the first eligible
                    // interface wins among non-printer ones.
                    usbInterface.interfaceClass != UsbConstants.USB_CLASS_HID && fallbackTarget == null -> {
                        fallbackTarget = candidate
                    }
                }
            }
        }
        if (fallbackTarget != null) {
            log("El dispositivo ${device.deviceName} no es clase impresora, pero se usara un endpoint bulk OUT como fallback.")
        }
        return fallbackTarget
    }

    /**
     * Success means the open worked and initBytes was written in full; any exception during the
     * write is logged and turned into false, and use closes the session either way.
     */
    private fun probeUsbPrinter(target: UsbPrinterTarget): Boolean {
        log("Intentando abrir conexion USB con ${target.deviceName} interface=${target.interfaceIndex} endpoint=${target.outEndpointIndex}")
        val session = openUsbConnection(target) ?: return false
        return session.use {
            runCatching {
                bulkWriteAll(
                    connection = it.connection,
                    endpoint = it.endpoint,
                    payload = initBytes,
                )
                log("Comando ESC/POS INIT enviado correctamente a ${target.deviceName}.")
            }.onFailure { error ->
                log("Fallo la inicializacion USB en ${target.deviceName}: ${describeError(error)}")
            }.isSuccess
        }
    }

    /**
     * Returns true without binding again when the service is connected or a bind is under way,
     * which diagnosePrinter treats as preparing.
     */
    private fun bindSunmiService(): Boolean {
        if (sunmiService != null || sunmiBindInProgress) {
            log("El servicio Sunmi ya esta conectado o en proceso de enlace.")
            return true
        }

        val intent = Intent("woyou.aidlservice.jiuiv5.IWoyouService").apply {
            setPackage("woyou.aidlservice.jiuiv5")
        }
        // A true return only means the bind started; the service arrives later in
        // onServiceConnected, so sunmiService is usually still null when this returns.
        val bind = context.bindService(intent, sunmiConnection, Context.BIND_AUTO_CREATE)
        sunmiBindInProgress = bind
        if (bind) sunmiConnectionRegistered = true
        if (!bind) {
            log("No fue posible enlazar el servicio Sunmi/Woyou.")
        }
        return bind
    }

    /**
     * getPackageInfo throws when the package is not found, which runCatching turns into false.
     */
    private fun isSunmiPackageInstalled(): Boolean {
        return runCatching {
            context.packageManager.getPackageInfo("woyou.aidlservice.jiuiv5", 0)
        }.isSuccess
    }

    /**
     * backend, devicePath and logs come from the latest status, which is why the print paths call
     * updateStatus before building their result; the message is passed separately.
     */
    private fun buildPrintResult(success: Boolean, message: String): Map<String, Any?> {
        val status = currentStatus()
        return mapOf(
            "success" to success,
            "message" to message,
            "backend" to status.backend,
            "devicePath" to status.devicePath,
            "logs" to status.logs,
        )
    }

    /**
     * Android 13 adds the typed overload of getParcelableExtra; older versions use the untyped
     * one.
     */
    private fun getUsbDeviceFromIntent(intent: Intent): UsbDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    /**
     * Both ids must match; with no match the device is treated as unknown.
     */
    private fun findKnownProfile(device: UsbDevice): KnownUsbPrinterProfile? {
        return knownProfiles.firstOrNull {
            it.vendorId == device.vendorId && it.productId == device.productId
        }
    }

    /**
     * Used to order devices in searchUsbPrinters. Example: a generic device, a printer-class
     * device and a known-profile device score 0, 200 and 300, so they are tried known first, then
     * printer class, then generic, with ties ordered by device name.
     */
    private fun usbPrinterScore(device: UsbDevice): Int {
        return when {
            findKnownProfile(device) != null -> 300
            isUsbPrinterClass(device) -> 200
            else -> 0
        }
    }

    /**
     * Returns null at the first failing step and logs which one; the connection is closed when the
     * claim fails, and on success it belongs to the returned session, which callers close through
     * use.
     */
    private fun openUsbConnection(target: UsbPrinterTarget): UsbPrinterSession? {
        val usbDevice = usbManager.deviceList[target.deviceName] ?: run {
            log("No se encontro el dispositivo USB ${target.deviceName} en el deviceList actual.")
            return null
        }
        if (!usbManager.hasPermission(usbDevice)) {
            log("No hay permiso USB para abrir ${target.deviceName}.")
            return null
        }

        val usbInterface = interfaceAt(usbDevice, target.interfaceIndex) ?: run {
            log("No se encontro la interfaz ${target.interfaceIndex} en ${target.deviceName}.")
            return null
        }
        val endpoint = endpointAt(usbInterface, target.outEndpointIndex) ?: run {
            log("No se encontro el endpoint ${target.outEndpointIndex} en ${target.deviceName}.")
            return null
        }
        val connection = usbManager.openDevice(usbDevice) ?: run {
            log("UsbManager.openDevice devolvio null para ${target.deviceName}.")
            return null
        }
        // force true lets Android detach a kernel driver that holds the interface before claiming
        // it.
        if (!connection.claimInterface(usbInterface, true)) {
            log("No se pudo reclamar la interfaz USB ${target.interfaceIndex} de ${target.deviceName}.")
            connection.close()
            return null
        }
        // The soft reset runs on every open, so every probe and every print first resets a
        // matching printer.
        softResetUsbPrinter(
            device = usbDevice,
            connection = connection,
            usbInterface = usbInterface,
        )
        log("Conexion USB abierta y la interfaz ${target.interfaceIndex} fue reclamada correctamente.")
        return UsbPrinterSession(
            connection = connection,
            usbInterface = usbInterface,
            endpoint = endpoint,
        )
    }

    /**
     * Runs only for known profiles or printer-class interfaces; the results of both requests are
     * only logged and never make the open fail.
     */
    private fun softResetUsbPrinter(
        device: UsbDevice,
        connection: UsbDeviceConnection,
        usbInterface: UsbInterface,
    ) {
        val isPrinterCandidate =
            findKnownProfile(device) != null || usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER
        if (!isPrinterCandidate) return

        // USB printer class request SOFT_RESET
        val softResetResult = connection.controlTransfer(
            0x21,
            0x02,
            0x0000,
            usbInterface.id,
            ByteArray(0),
            0,
            5_000,
        )
        log(
            "USB printer SOFT_RESET result=$softResetResult interfaceId=${usbInterface.id} device=${device.deviceName}.",
        )

        // controlTransfer returns a negative value on failure; the 80 ms pause follows only an
        // accepted reset, and an interrupted sleep is swallowed.
        if (softResetResult >= 0) {
            runCatching { Thread.sleep(80) }
        }

        // USB printer class request GET_PORT_STATUS
        val statusBuffer = ByteArray(1)
        // Asks for one status byte into statusBuffer, with the same 5 second timeout as the reset.
        val statusResult = connection.controlTransfer(
            0xA1,
            0x01,
            0x0000,
            usbInterface.id,
            statusBuffer,
            statusBuffer.size,
            5_000,
        )
        // Example: a status byte of -24 masked with 0xFF is 232 and prints as "e8"; a byte of 8
        // prints as "08" because of padStart.
        val statusMessage = if (statusResult > 0) {
            val suffix = statusBuffer[0].toInt().and(0xFF).toString(16).padStart(2, '0')
            "USB printer GET_PORT_STATUS=0x$suffix para ${device.deviceName}."
        } else {
            "USB printer GET_PORT_STATUS no disponible para ${device.deviceName}. result=$statusResult"
        }
        log(statusMessage)
    }

    /**
     * An index outside the interface's endpoints gives null instead of an exception, e.g. index 2
     * on an interface with one endpoint.
     */
    private fun endpointAt(usbInterface: UsbInterface, index: Int): UsbEndpoint? {
        return if (index in 0 until usbInterface.endpointCount) {
            usbInterface.getEndpoint(index)
        } else {
            null
        }
    }

    /**
     * Same bounds check for interfaces, so a stored index that no longer fits the device gives
     * null.
     */
    private fun interfaceAt(device: UsbDevice, index: Int): UsbInterface? {
        return if (index in 0 until device.interfaceCount) device.getInterface(index) else null
    }

    /**
     * True when the device class or the class of any one interface is printer.
     */
    private fun isUsbPrinterClass(device: UsbDevice): Boolean {
        if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true
        for (interfaceIndex in 0 until device.interfaceCount) {
            if (device.getInterface(interfaceIndex).interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                return true
            }
        }
        return false
    }

    /**
     * Loops because bulkTransfer can accept fewer bytes than offered, and each call offers at most
     * 2048 bytes. Example: a 5000-byte payload fully accepted each time goes as 2048, 2048 and 904
     * bytes, with offsets 2048, 4096 and 5000.
     */
    private fun bulkWriteAll(connection: UsbDeviceConnection, endpoint: UsbEndpoint, payload: ByteArray) {
        var offset = 0
        while (offset < payload.size) {
            val transferred = connection.bulkTransfer(
                endpoint,
                payload,
                offset,
                minOf(2 * 1024, payload.size - offset),
                5_000,
            )
            // A zero or negative count, from an error or the 5 second timeout, throws so callers
            // mark the job failed; without it a count of 0 would loop forever.
            if (transferred <= 0) {
                throw IllegalStateException("No se pudo transferir el contenido a la impresora USB.")
            }
            offset += transferred
            log("USB bulkTransfer: enviados $transferred bytes, offset actual $offset/${payload.size}.")
        }
    }

    /**
     * The list is copied and cleared before any result is called, so it is empty while failures
     * are delivered.
     */
    private fun failPendingPrints(reason: String) {
        if (pendingPrints.isEmpty()) return
        log("Se marcaran ${pendingPrints.size} impresion(es) pendientes como fallidas. reason=$reason")
        val pending = pendingPrints.toList()
        pendingPrints.clear()
        pending.forEach { request ->
            request.result.b(
                buildPrintResult(
                    success = false,
                    message = reason,
                ),
            )
        }
    }

    /**
     * Backends are read once into locals, so every queued job goes to the same backend even if
     * printViaUsb or printViaSerial clears the field after a failed job; the list is cleared first
     * because printViaUsb can queue a job again.
     */
    private fun retryPendingPrints() {
        if (pendingPrints.isEmpty()) return
        log("Se reintentaran ${pendingPrints.size} impresion(es) pendientes.")
        val pending = pendingPrints.toList()
        pendingPrints.clear()
        val sunmiReady = sunmiService
        val usbReady = usbTarget
        val serialReady = serialPath
        // Same priority as dispatchPrint; with no backend ready the jobs go back into the list
        // unchanged.
        when {
            sunmiReady != null -> pending.forEach { printViaSunmi(sunmiReady, it.job, it.result) }
            usbReady != null -> pending.forEach { printViaUsb(usbReady, it.job, it.result) }
            serialReady != null -> pending.forEach { printViaSerial(serialReady, it.job, it.result) }
            else -> {
                log("Todavia no hay backend listo. Las impresiones seguiran pendientes.")
                pendingPrints.addAll(pending)
            }
        }
    }

    /**
     * With forceSearch false and a stored path that still exists the scan is skipped; otherwise
     * each listed port is tried in order.
     */
    private fun searchSerialPorts(forceSearch: Boolean): PrinterPreparationResult {
        if (!forceSearch && serialPath != null && File(serialPath!!).exists()) {
            log("El backend serial almacenado sigue disponible en ${serialPath!!}.")
            return updateStatus(
                ready = true,
                backend = "serial",
                message = "Impresora serial lista para usar en ${serialPath!!}.",
                devicePath = serialPath,
            )
        }

        log("Se inicia busqueda serial de respaldo sobre ${serialPorts.size} puertos.")
        for (path in serialPorts) {
            val device = File(path)
            if (!device.exists()) {
                log("Serial $path: no existe.")
                continue
            }
            log("Serial $path: existe. Se intenta enviar comando INIT.")
            // A port counts as found when opening it and writing initBytes both succeed; an
            // exception such as missing write access is logged and the next port is tried.
            runCatching {
                FileOutputStream(device).use { output ->
                    output.write(initBytes)
                    output.flush()
                }
            }.onFailure { error ->
                log("Serial $path: fallo ${describeError(error)}")
            }.onSuccess {
                // onSuccess is inline, so this return leaves searchSerialPorts and stops at the
                // first port that succeeds.
                serialPath = path
                log("La impresora serial respondio correctamente en $path.")
                return updateStatus(
                    ready = true,
                    backend = "serial",
                    message = "Impresora serial detectada en $path.",
                    devicePath = path,
                )
            }
        }

        serialPath = null
        log("No se encontro una impresora serial utilizable.")
        return updateStatus(
            ready = false,
            backend = "none",
            message = "No se encontro una impresora integrada compatible. Se probaron USB host y los puertos seriales mas comunes del totem.",
        )
    }

    /**
     * Replaces the stored status with a copy of the log so far; devicePath defaults to null, so a
     * call that omits it clears any earlier path.
     */
    private fun updateStatus(
        ready: Boolean,
        backend: String,
        message: String,
        devicePath: String? = null,
    ): PrinterPreparationResult {
        status = PrinterPreparationResult(
            ready = ready,
            backend = backend,
            message = message,
            devicePath = devicePath,
            logs = logLines.toList(),
        )
        return status
    }

    /**
     * Example: a line logged after the last updateStatus appears in this copy but not in
     * status.logs.
     */
    private fun currentStatus(): PrinterPreparationResult = status.copy(logs = logLines.toList())

    /**
     * Each line is stamped with the time of day and also written to logcat under the tag
     * AcmePrinter.
     */
    private fun log(message: String) {
        val line = "[${logTimeFormat.format(Date())}] $message"
        logLines.add(line)
        // Example: adding the 251st line drops the oldest one, so the list keeps the newest 250.
        if (logLines.size > 250) {
            logLines.removeAt(0)
        }
        Log.d("AcmePrinter", line)
    }

    /**
     * Logs one line per device, one per interface and one per endpoint, indented to show which
     * belongs to which.
     */
    private fun logUsbDeviceInfo(device: UsbDevice) {
        log(
            "USB device ${device.deviceName}: vendor=${device.vendorId} product=${device.productId} class=${device.deviceClass} subclass=${device.deviceSubclass} protocol=${device.deviceProtocol} interfaces=${device.interfaceCount}",
        )
        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)
            log(
                "  interface[$interfaceIndex]: class=${usbInterface.interfaceClass} subclass=${usbInterface.interfaceSubclass} protocol=${usbInterface.interfaceProtocol} endpoints=${usbInterface.endpointCount}",
            )
            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)
                log(
                    "    endpoint[$endpointIndex]: type=${endpointTypeName(endpoint.type)} direction=${endpointDirectionName(endpoint.direction)} address=${endpoint.address} maxPacket=${endpoint.maxPacketSize}",
                )
            }
        }
    }

    /**
     * Turns endpoint constants into names for the log; an unrecognised value keeps its number, as
     * in "unknown(7)".
     */
    private fun endpointTypeName(type: Int): String {
        return when (type) {
            UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
            UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "control"
            UsbConstants.USB_ENDPOINT_XFER_INT -> "interrupt"
            UsbConstants.USB_ENDPOINT_XFER_ISOC -> "isochronous"
            else -> "unknown($type)"
        }
    }

    /**
     * Same for the direction; an unrecognised value keeps its number.
     */
    private fun endpointDirectionName(direction: Int): String {
        return when (direction) {
            UsbConstants.USB_DIR_OUT -> "out"
            UsbConstants.USB_DIR_IN -> "in"
            else -> "unknown($direction)"
        }
    }

    /**
     * Example: an IOException whose message is blank gives "IOException", and one with message "x"
     * gives "IOException: x".
     */
    private fun describeError(error: Throwable): String {
        val type = error::class.java.simpleName
        val message = error.message?.trim().orEmpty()
        return if (message.isEmpty()) type else "$type: $message"
    }
}
