/*
 * Runs the main screen of a printer utility: it shows the signed-in user and the connected
 * printer, handles Bluetooth permissions and enabling, and opens dialogs for logout, reset,
 * reconnect, update results and firmware details. The activity registers itself with
 * PrinterObserverManager in onCreate and removes itself in onDestroy, and it moves each printer
 * callback onto the main thread. Connection state lives in three places that must stay in step:
 * the connectedT tag (1 connected, -1 not), the printer and printerInterface fields, and the
 * app-wide BaseApplication.printer. Firmware data flows from DashBoardViewModel LiveData through
 * updateFirmwareState into populateFirmwareCards, which writes only into aboutDialog while it is
 * showing. The Bluetooth version text from onBtVersion is stored in the BLE view, and
 * startFirmwareUpdate later reads it back from there.
 */
package com.dordefen.printerutility.ui.dashboard

import android.Manifest
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import callbacks.PrinterInfoTask

import com.dordefen.printerutility.R
import com.dordefen.printerutility.app.BaseApplication
import com.dordefen.printerutility.data.model.FirmWareFontResult
import com.dordefen.printerutility.data.model.LatestFirmware
import com.dordefen.printerutility.ui.splash.SplashActivity
import com.dordefen.printerutility.util.AppUtils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rt.printerlibrary.bean.PrinterInfoBean
import com.rt.printerlibrary.connect.PrinterInterface
import com.rt.printerlibrary.factory.printer.PinPrinterFactory
import com.rt.printerlibrary.observer.PrinterObserver
import com.rt.printerlibrary.observer.PrinterObserverManager
import com.rt.printerlibrary.printer.RTPrinter

import actions.ConnectAction

import app.dashboard.tasks.ActivityHolder
import app.dashboard.tasks.DashboardAction
import app.dashboard.tasks.DashboardCallback
import app.dashboard.tasks.DashboardClickListener
import app.dashboard.tasks.DashboardDismissListener
import app.dashboard.tasks.DashboardObserver
import app.dashboard.tasks.InjectableActivity
import app.dashboard.tasks.PrintDialogClickListener
import app.dashboard.tasks.PrinterStateUpdater

import databinding.ActivityDashboardBinding

import app.receivers.LoadingController
import app.receivers.MultiReceiver

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.core.PrefsStore
import app.core.UpdateType

import app.network.ApiResult
import app.network.ResultStatus

import runnables.ClockUpdateRunnable

import app.bluetooth.dialog.BluetoothScanDialog

import util.DialogUtils

/**
 * Implements PrinterObserver, so the printer library calls the three callbacks below while the
 * activity is registered, between onCreate and onDestroy.
 */
class DashboardActivity : InjectableActivity(0), PrinterObserver{

    /**
     * runOnUiThread runs the updater at once when already on the main thread and posts it
     * otherwise, so view changes driven by the state never happen on a library thread.
     */
    override fun printerObserverCallback(printerInterface: PrinterInterface?, state: Int) {
        runOnUiThread(PrinterStateUpdater(state, this, printerInterface))
    }

    /**
     * Raw data read from the printer is ignored here.
     */
    override fun printerReadMsgCallback(printerInterface: PrinterInterface?, data: ByteArray?) {
    }

    /**
     * Only the parsed PrinterInfoBean is passed on; the raw bytes are not used.
     */
    override fun printerInfoCallback(
        printerInterface: PrinterInterface?,
        bean: PrinterInfoBean?,
        data: ByteArray?
    ) {
        // Wraps the bean in a PrinterInfoTask and runs it on the main thread, because the task is
        // built with this activity and the bean.
        runOnUiThread(PrinterInfoTask(7, this, bean))
    }


    companion object{
        /**
         * Declared native; its body comes from the library that the instance init block loads.
         */
        external fun secretKey(): String


        /**
         * Shows a one-button dialog whose OK button disconnects the printer; nothing happens if
         * the activity is already finishing.
         */
        @JvmStatic
        fun showReconnectDialog(activity: DashboardActivity) {
            if (!activity.isFinishing) {

                val customDialog = AlertDialog.Builder(activity, R.style.CustomAlertDialog)
                    .create()
                val inflater = activity.layoutInflater
                val dialogView = inflater.inflate(R.layout.ic_logout_dialog, null)
                val okButton = dialogView.findViewById<AppCompatButton>(R.id.btn_ok)
                val cancelButton = dialogView.findViewById<AppCompatButton>(R.id.btn_cancel)
                // The layout is shared with the logout dialog, so the cancel button is hidden to
                // leave only the disconnect action.
                cancelButton.visibility = View.GONE
                okButton.backgroundTintList =
                    ContextCompat.getColorStateList(activity, R.color.button_color)
                okButton.text = activity.getString(R.string.disconect)
                // Initialize dialog views
                val dialogTitle = dialogView.findViewById<AppCompatTextView>(R.id.dialog_title)
                val dialogMessage = dialogView.findViewById<AppCompatTextView>(R.id.dialog_message)

                dialogTitle.text = activity.getString(R.string.reconnect_title)
                dialogMessage.text = activity.getString(R.string.reconnect_msg)
                customDialog.setView(dialogView)
                customDialog.window?.setGravity(Gravity.CENTER)
                customDialog.setCanceledOnTouchOutside(false)
                customDialog.show()

                cancelButton.setOnClickListener {
                    customDialog.dismiss()
                }
                // Calls disconnectPrinter before dismissing; disconnectPrinter returns early when
                // the tag already reads -1.
                okButton.setOnClickListener {
                    activity.disconnectPrinter()
                    customDialog.dismiss()
                }
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                val display = activity.windowManager.defaultDisplay
                display.getMetrics(displayMetrics)
                val screenWidth = displayMetrics.widthPixels
                // copyFrom keeps the window's other attributes, so only the width changes: 40% of
                // a 1080 px wide display gives 432 px.
                val layoutParams = WindowManager.LayoutParams().apply {
                    copyFrom(customDialog.window?.attributes)
                    width =
                        (screenWidth * 0.4f).toInt()  // 40% of screen width
                }
                customDialog.window?.attributes = layoutParams
            }
        }

        /**
         * Status changes are dropped unless the about dialog is currently showing. Views are
         * looked up with null-safe calls because the dialog layout may lack them.
         */
        @JvmStatic
        fun updateFirmwareState(activity: DashboardActivity, status: ResultStatus) {
            // Reads the field each time, so a dialog closed or replaced since the last call is
            // seen correctly.
            val dialog = activity.aboutDialog
            if (dialog != null && dialog.isShowing) {
                val mainLayout = dialog.findViewById<LinearLayout>(R.id.printer_lay)
                val shimmerLayout = dialog.findViewById<ShimmerFrameLayout>(R.id.lay_shimmer)

                // Update UI based on the resultStatus
                when (status) {
                    ResultStatus.SUCCESS -> {
                        shimmerLayout?.stopShimmer()  // Stop shimmer animation
                        shimmerLayout?.visibility = View.GONE
                        mainLayout?.visibility = View.VISIBLE

                        // Needs loadingState to hold a value, since !! throws on null. The
                        // observer in onStart only calls this after that LiveData has emitted.
                        activity.populateFirmwareCards(activity.viewModel.loadingState.value!!)
                    }

                    // On error both the shimmer placeholder and the content are hidden, and only a
                    // toast tells the user.
                    ResultStatus.ERROR -> {
                        shimmerLayout?.stopShimmer()  // Stop shimmer animation
                        shimmerLayout?.visibility = View.GONE
                        mainLayout?.visibility = View.GONE
                        AppUtils.showToast(
                            activity,
                            "Error fetching firmware details."
                        )
                    }

                    // While loading, the shimmer placeholder takes the place of the content.
                    ResultStatus.LOADING -> {
                        shimmerLayout?.startShimmer()  // Start shimmer animation
                        shimmerLayout?.visibility = View.VISIBLE
                        mainLayout?.visibility = View.GONE
                    }

                }
            }
        }

    }

    /**
     * Holds the "go to settings" dialog so onRequestPermissionsResult does not open a second one
     * while this one is showing.
     */
    @JvmField var permissionDialog: AlertDialog? = null
    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var firmwareList: List<FirmWareFontResult>
    /**
     * Assigned first thing in onCreate; every view access goes through it, so no method that
     * touches views may run before then.
     */
    lateinit var binding: ActivityDashboardBinding
    lateinit var sharedPref: PrefsStore
    /**
     * lateinit; startFirmwareUpdate reads its name, so it must be set before that call.
     */
    lateinit var updateType: UpdateType
    /**
     * Created lazily by viewModels() and kept across configuration changes by the ViewModel store.
     */
    val viewModel: DashBoardViewModel by viewModels()
    /**
     * showConnectedPrinter appends to this list on every call without checking for duplicates.
     */
    @JvmField val connectedPrinters = ArrayList<Any?>()
    @JvmField val loadingController = LoadingController(14, 0)
    /**
     * -1 until a download id is stored.
     */
    var downloadId: Long = -1
    val clickInterval = 1000
    /**
     * Created in onCreate by PinPrinterFactory; showConnectedPrinter attaches an interface to it
     * and disconnectPrinter disconnects it.
     */
    @JvmField var printer: RTPrinter? = null
    /**
     * Typed Any? and not read by the code here.
     */
    @JvmField var selectedDeviceConfig: Any? = null

    /**
     * The interface of the printer shown as connected, set by showConnectedPrinter.
     */
    @JvmField var printerInterface: PrinterInterface? = null
    @JvmField var deviceName: String? = null
    /**
     * Holds the raw version from onBtVersion at first, then the shortened form of at most two
     * words.
     */
    var btVersion: String? = null

    /**
     * Source of the firmware, font, chipset and model values that startFirmwareUpdate needs; if
     * any one is null the update request is not sent.
     */
    @JvmField var printerInfo: PrinterInfoBean? = null
    @JvmField var handler: Handler? = null
    @JvmField var displayedTime: Long = 0
    /**
     * Changes two things: disconnectPrinter skips the loading overlay, and showUpdateResultDialog
     * shows the restart title and an OK label in place of disconnect.
     */
    @JvmField var restartRequired: Boolean = false
    /**
     * Re-entry guard for disconnectPrinter; it is reset on every exit path.
     */
    var disconnecting: Boolean = false
    @JvmField val splashActivity : SplashActivity = SplashActivity()
    /**
     * The firmware details dialog; updateFirmwareState and populateFirmwareCards only touch it
     * while it is showing.
     */
    @JvmField var aboutDialog: AlertDialog? = null
    /**
     * Runs during construction, in declaration order with the property initializers;
     * System.loadLibrary ignores repeat calls for the same library, so later instances do not load
     * it again.
     */
    init {
        System.loadLibrary("native-lib")
    }
    @JvmField val updateRunnable = ClockUpdateRunnable(this, 11)

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregistering a receiver that was never registered throws.
     */
    val downloadReceiver: MultiReceiver = MultiReceiver(this, 2)

    /**
     * Sets up the views, user identity, printer object, observers, click listeners and download
     * receiver, in that order; binding must be inflated before anything reads a view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the display on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only when a value is returned is it passed to crash reports and analytics as the user id.
        val loggedInUser = AppUtils.getLoggedInEmail(this)
        // With no logged-in email, no user id or user property is set.
        if (loggedInUser != null) {
            FirebaseCrashlytics.getInstance().setUserId(loggedInUser)
            val analyticsClient = BaseApplication.firebaseAnalytics
            analyticsClient.setUserProperty("User", loggedInUser)
        }
        // Observers registered with this activity as owner are removed automatically when it is
        // destroyed.
        viewModel.resultLiveData.observe(this, DashboardObserver(this, 1))

        // printerType holds 5 while the factory creates the printer, then is set to 4 for the rest
        // of the app.
        BaseApplication.printerType = 5
        printer = PinPrinterFactory().create()
        // From here on the library delivers callbacks to this activity until onDestroy removes it.
        PrinterObserverManager.getInstance().add(this)
        BaseApplication.printerType = 4

        sharedPref = PrefsStore(this)
        val email = AppUtils.getLoggedInEmail(this)
        val firstName = sharedPref.prefs.getString("firstName", "")
        val lastName = sharedPref.prefs.getString("lastName", "")
        // Concatenate first name and last name
        val fullName = "$firstName $lastName".trim()

        // Set the full name if available, otherwise show email ID
        val displayName = if (fullName.isNotEmpty()) {
            fullName
        } else {
            // Uses only the part of the email before the first "@" as the display name.
            email?.substring(0, email.indexOf("@")) // Extract the part of the email before "@"
        }
        // Set the display name in the TextView
        binding.tvName.text = displayName
        binding.tvEmail.text = email

        // Starts as not connected (-1); showConnectedPrinter sets it to 1 and disconnectPrinter
        // sets it back to -1.
        binding.connectedT.tag =-1
        binding.included.baseCardview.setOnClickListener(DashboardClickListener(this,0))
        binding.included.printerSettingCardview.setOnClickListener(DashboardClickListener(this,1))
        binding.included.bluetoothSettingCardview.setOnClickListener(DashboardClickListener(this,2))
        binding.disconnectBtn.setOnClickListener(DashboardClickListener(this,3))

        binding.included.includeSetting.resetAll.setOnClickListener(DashboardClickListener(this,4))
        binding.included.includeSetting.resetMedia.setOnClickListener(DashboardClickListener(this,5))

        // An app-wide printer that is already set is shown as connected; otherwise a dialog at the
        // top offers to open the scanner.
        BaseApplication.printer?.let { showConnectedPrinter(it.printerInterface) } ?: run {
            if (!isFinishing) {
                val customDialog = AlertDialog.Builder(this, R.style.NoPrinterAlertDialog)
                    .create()
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.no_printer_dialog, null)
                val okButton = dialogView.findViewById<AppCompatButton>(R.id.btn_connect)
                customDialog.setView(dialogView)
                customDialog.window?.setGravity(Gravity.TOP)
                // Unlike the other dialogs here, this one can be dismissed by touching outside it.
                customDialog.setCanceledOnTouchOutside(true)
                customDialog.show()

                okButton.setOnClickListener {
                    showDeviceScanner()
                    customDialog.dismiss()
                }
            }
        }
        binding.btnUpdatePrinter.setOnClickListener(DashboardClickListener(this,6))
        binding.btnUpdateFont.setOnClickListener(DashboardClickListener(this,7))
        binding.btnPrintTestPage.setOnClickListener(DashboardClickListener(this,8))
        binding.btnPrintText.setOnClickListener(DashboardClickListener(this,9))
        binding.btnLogout.setOnClickListener(DashboardClickListener(this,10))
        binding.ivAbout.setOnClickListener(DashboardClickListener(this,11))
        // Register download completion receiver
        val filter = IntentFilter().apply {
            // The action is added before registering, and registration runs inside apply where
            // this is the filter, so the receiver never sees an empty filter. From API 33 the
            // exported flag must be given explicitly.
            addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this@DashboardActivity.registerReceiver(
                    downloadReceiver,
                    this,
                    RECEIVER_EXPORTED
                )
            } else {
                registerReceiver(downloadReceiver, this)
            }
        }
        // Sets the buttons for the printer state at startup; showConnectedPrinter calls it again.
        updateButtonsState()

        // Registered last, after binding and listeners exist, so a value delivered right away
        // finds the views ready.
        viewModel.state.observe(this, DashboardObserver(this,0))


    }


    /**
     * Enables the update and print buttons only while BaseApplication.printer is set; the
     * connectedT tag is not consulted.
     */
    fun updateButtonsState() {
        val isPrinterConnected = BaseApplication.printer != null
        binding.btnUpdatePrinter.isEnabled = isPrinterConnected
        binding.btnUpdatePrinter.isClickable = isPrinterConnected
        binding.btnUpdateFont.isEnabled = isPrinterConnected
        binding.btnUpdateFont.isClickable = isPrinterConnected
        binding.btnPrintTestPage.isEnabled = isPrinterConnected
        binding.btnPrintTestPage.isClickable = isPrinterConnected
        binding.btnPrintText.isEnabled = isPrinterConnected
        binding.btnPrintText.isClickable = isPrinterConnected
    }

    /**
     * Runs on every return to the foreground, so Bluetooth is checked and the dashboard refreshed
     * each time.
     */
    override fun onStart() {
        super.onStart()
        ensureBluetoothEnabled()

        // Each emission's status goes to updateFirmwareState, which does nothing unless
        // aboutDialog is showing.
        viewModel.loadingState.observe(this) { result ->
            updateFirmwareState(this, result.status)
        }

        viewModel.refreshDashboard()
    }

    /**
     * Returns true when Bluetooth is ready to use and false after it has started a request, so
     * callers go on only on true. From API 31 it checks only the two runtime permissions; below
     * that it checks only whether the adapter is on.
     */
    fun ensureBluetoothEnabled(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val connectDenied = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
            val scanDenied = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED

            // Both permissions are requested together even if only one is missing; the answer goes
            // to DashboardCallback 2.
            if (connectDenied || scanDenied) {
                // Request permissions
                bluetoothPermissionsLauncher.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
                return false
            }

            return true
        } else {
            // Only check Bluetooth adapter on devices < S
            val bluetoothManager = ContextCompat.getSystemService(this, BluetoothManager::class.java)
            // If the BluetoothManager or its adapter is null, the let block is skipped and the
            // method returns true.
            bluetoothManager?.adapter?.let { adapter ->
                if (!adapter.isEnabled) {
                    // Request to enable Bluetooth
                    bluetoothEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    // The enable request's result is ignored by bluetoothEnableLauncher, so the
                    // caller must try again later.
                    return false
                }
            }
            return true // Proceed if Bluetooth is enabled
        }



    }


    /**
     * Fills the firmware cards in aboutDialog from a successful result; any other status, a null
     * or empty list, or a dialog that is not showing leaves it unchanged.
     */
    fun populateFirmwareCards(result: ApiResult) {
        val dialog = aboutDialog
        if (dialog != null && dialog.isShowing) {
            val matt85layout1 = dialog.findViewById<ConstraintLayout>(R.id.matt_fw1)
            val matt85layout2 = dialog.findViewById<ConstraintLayout>(R.id.matt_fw2)
            val matt77Layout = dialog.findViewById<ConstraintLayout>(R.id.matt77_fw)

            // Check if the result is successful and contains data
            if (result.status == ResultStatus.SUCCESS) {
                // The cast is unchecked: elements are treated as LatestFirmware without being
                // checked.
                @Suppress("UNCHECKED_CAST")
                val firmwareList = result.data as List<LatestFirmware>?
                if (firmwareList != null && firmwareList.size > 0) {
                    // Show the dialog and set data
                    val mainLayout = dialog.findViewById<LinearLayout>(R.id.printer_lay)
                    // The label is found with a null-safe call, so a layout without it is
                    // tolerated.
                    val label = dialog.findViewById<AppCompatTextView>(R.id.recent_firmware_label)
                    mainLayout?.visibility = View.VISIBLE
                    label?.visibility = View.VISIBLE

                    // Loop through the firmware list and update the corresponding printer cards
                    for (firmware in firmwareList) {
                        // Model matching ignores case: "matt85" matches "MATT85". A null model or
                        // any other model matches no branch and is skipped.
                        when (firmware.model?.uppercase(Locale.ROOT)) {
                            "MATT85" -> {
                                // The chipset picks the card: a value containing "NXP" fills
                                // matt_fw2, one containing "GD207" fills matt_fw1, and any other
                                // leaves both alone. A later entry for the same card overwrites an
                                // earlier one.
                                if (firmware.chipset.contains("NXP")) {
                                    // Update matt85layout2 with NXP details
                                    matt85layout2?.let {
                                        it.visibility = View.VISIBLE
                                        it.findViewById<ImageView>(R.id.printer_img)
                                            ?.setImageResource(R.drawable.matt85_new2)
                                        it.findViewById<AppCompatTextView>(R.id.text_firmware)?.text =
                                            firmware.version

                                    }
                                    // The label keeps the model's original case: model "matt85"
                                    // gives "matt85-NXP".
                                    matt85layout2?.findViewById<AppCompatTextView>(R.id.text_printer)
                                        ?.text = "${firmware.model}-NXP"
                                } else if (firmware.chipset.contains("GD207")) {
                                    // Update matt85layout1 with GD207 details
                                    matt85layout1?.let {
                                        it.visibility = View.VISIBLE
                                        it.findViewById<ImageView>(R.id.printer_img)
                                            ?.setImageResource(R.drawable.matt85_new2)
                                        it.findViewById<AppCompatTextView>(R.id.text_firmware)?.text =
                                            firmware.version
                                    }
                                    matt85layout1?.findViewById<AppCompatTextView>(R.id.text_printer)
                                        ?.text = "${firmware.model}-GD207"
                                }
                            }

                            "MATT77" -> {
                                // Update the single MATT77 layout
                                matt77Layout?.let {
                                    // There is one MATT77 card, so every MATT77 entry writes to it
                                    // whatever its chipset.
                                    it.visibility = View.VISIBLE
                                    it.findViewById<ImageView>(R.id.printer_img)
                                        ?.setImageResource(R.drawable.matt77_new2)
                                    it.findViewById<AppCompatTextView>(R.id.text_firmware)?.text =
                                        firmware.version
                                }
                                // The suffix is always "-NXP" for this model.
                                matt77Layout?.findViewById<AppCompatTextView>(R.id.text_printer)?.text =
                                    "${firmware.model}-NXP"
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Launchers are created as property initializers, during construction, because the Activity
     * Result API requires registration before the activity is started. This one carries the
     * enable-Bluetooth request from showDeviceScanner.
     */
    val bluetoothConnectLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            DashboardCallback(this, 0)::onActivityResult
        )

    /**
     * Single-permission request whose result goes to DashboardCallback 1.
     */
    @JvmField val phoneStateLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        DashboardCallback(this, 1)::onActivityResult
    )

    /**
     * The result is discarded; ensureBluetoothEnabled returns false after launching it.
     */
    val bluetoothEnableLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Gets the map of permission results for the BLUETOOTH_SCAN and BLUETOOTH_CONNECT request.
     */
    val bluetoothPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        DashboardCallback(this, 2)::onActivityResult
    )


    /**
     * Shows the loading overlay, then sends a firmware and font request only when all four
     * printerInfo values are non-null. The request runs on an IO thread and its result arrives
     * through resultLiveData.
     */
    fun startFirmwareUpdate() {
        if(!isFinishing) {
            loadingController.showLoading(
                this,
                ConnectAction.PRINTERINFO
            )
            val firmwareVersion = printerInfo?.firmwareVersion
            val fontVersion = printerInfo?.fontType
            val chipSet = printerInfo?.chipVersion
            val model = printerInfo?.model

            if (firmwareVersion != null && fontVersion != null && chipSet != null && model != null) {
                // Read here on the main thread, before the coroutine starts, because views must
                // not be read from the IO thread.
                val ble = binding.included.includeInfo.bleValue.text.toString()
                FirebaseCrashlytics.getInstance().setCustomKey("BLE", ble)
                FirebaseCrashlytics.getInstance().setCustomKey("FIRMWARE", firmwareVersion)
                FirebaseCrashlytics.getInstance().setCustomKey("FONT", fontVersion)
                FirebaseCrashlytics.getInstance().setCustomKey("CHIPSET", chipSet)
                FirebaseCrashlytics.getInstance().setCustomKey("MODEL", model)

                // LiveData.value may only be set on the main thread, so LOADING is posted here,
                // before the IO work is launched.
                val dashboardViewModel = viewModel
                val updateTypeName = updateType.name
                dashboardViewModel.resultLiveData.value = ApiResult(ResultStatus.LOADING, null, null)
                val userName = AppUtils.getLoggedInEmail(dashboardViewModel.context)
                // The IO coroutine receives only values captured above, so it touches neither
                // views nor lateinit fields.
                CoroutineScope(Dispatchers.IO).launch {
                    dashboardViewModel.fetchFirmwareFonts(
                        firmwareVersion,
                        fontVersion,
                        ble,
                        updateTypeName,
                        chipSet,
                        model,
                        userName
                    )
                }
            }
        }
    }


    /**
     * Disconnects the current printer once, with the loading overlay unless restartRequired is
     * set.
     */
    fun disconnectPrinter() {
        if (disconnecting) return // Prevent duplicate disconnection
        disconnecting = true

        // A tag of -1 means no printer is connected
        val isPrinterDisconnected = binding.connectedT.tag.toString().toInt()==-1
        if(isPrinterDisconnected){
            disconnecting = false
            return
        }
        // When restartRequired is set, no overlay is shown, because the printer is expected to
        // restart.
        if (!restartRequired) {
            loadingController.showLoading(
                this,
                ConnectAction.DISCONNECT
            )
        }
        // disConnect is called only when an interface is attached, and BaseApplication.printer is
        // not cleared here.
        if (printer?.printerInterface != null) {
            printer?.disConnect()
        }

        // Reset even when no interface was attached, so the screen counts as disconnected either
        // way.
        binding.connectedT.tag = -1 // Mark as disconnected
        disconnecting = false
    }

    /**
     * super is not called, so back never closes the screen; it always opens the logout
     * confirmation.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        showLogoutDialog()

    }


    /**
     * Builds the logout confirmation from the shared dialog layout; OK is handled by
     * PrintDialogClickListener, which gets the dialog, this activity and the title view.
     */
    fun showLogoutDialog() {
        if (!isFinishing) {

            val customDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .create()

            // Inflate the custom layout
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.ic_logout_dialog, null)

            // Initialize dialog views

            val okButton = dialogView.findViewById<AppCompatButton>(R.id.btn_ok)
            val cancelButton = dialogView.findViewById<AppCompatButton>(R.id.btn_cancel)

            val dialogTitle = dialogView.findViewById<AppCompatTextView>(R.id.dialog_title)
            val dialogMessage = dialogView.findViewById<AppCompatTextView>(R.id.dialog_message)

            dialogTitle.text = "Logout"
            dialogMessage.text =
                if ("Logout" == "Logout") getString(R.string.logout_message) else getString(R.string.exit_message)

            customDialog.setView(dialogView)
            customDialog.window?.setGravity(Gravity.CENTER)
            customDialog.setCanceledOnTouchOutside(false)
            customDialog.show()

            // Set click listeners for OK and Cancel buttons
            cancelButton.setOnClickListener {
                customDialog.dismiss()
            }
            // The title view is passed to the listener as well as the dialog and activity.
            okButton.setOnClickListener(PrintDialogClickListener(customDialog, this, dialogTitle))

            // Initialize DisplayMetrics to determine screen size
            val displayMetrics = DisplayMetrics()

            @Suppress("DEPRECATION")
            val display = windowManager.defaultDisplay
            display.getMetrics(displayMetrics)

            val screenWidth = displayMetrics.widthPixels
            // Same width rule as the other dialogs: 40% of the screen width, other window
            // attributes kept.
            val layoutParams = WindowManager.LayoutParams().apply {
                copyFrom(customDialog.window?.attributes)
                width =
                    (screenWidth * 0.4f).toInt()  // 40% of screen width
            }

            customDialog.window?.attributes = layoutParams
        }
    }

    /**
     * Confirms a reset. The message depends on the title: a title equal to the reset_all string
     * gets reset_all_msg, and any other title gets the media reset message.
     */
    fun showResetDialog(title: String) {
        if (!isFinishing) {

            try {


                val customDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .create()

                // Inflate the custom layout
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.ic_logout_dialog, null)

                // Initialize dialog views

                val okButton = dialogView.findViewById<AppCompatButton>(R.id.btn_ok)
                val cancelButton = dialogView.findViewById<AppCompatButton>(R.id.btn_cancel)

                val dialogTitle = dialogView.findViewById<AppCompatTextView>(R.id.dialog_title)
                val dialogMessage =
                    dialogView.findViewById<AppCompatTextView>(R.id.dialog_message)

                dialogTitle.text = title
                dialogMessage.text =
                    if (title == getString(R.string.reset_all)) getString(R.string.reset_all_msg) else getString(
                        R.string.reset_media_msg
                    )

                customDialog.setView(dialogView)
                customDialog.window?.setGravity(Gravity.CENTER)
                customDialog.setCanceledOnTouchOutside(false)
                customDialog.show()

                // Set click listeners for OK and Cancel buttons
                cancelButton.setOnClickListener {
                    customDialog.dismiss()
                }
                // Here the title view comes before the activity in the listener's arguments,
                // unlike the call in showLogoutDialog.
                okButton.setOnClickListener(PrintDialogClickListener(customDialog, dialogTitle, this))

                // Initialize DisplayMetrics to determine screen size
                val displayMetrics = DisplayMetrics()

                @Suppress("DEPRECATION")
                val display = windowManager.defaultDisplay
                display.getMetrics(displayMetrics)

                val screenWidth = displayMetrics.widthPixels
                val layoutParams = WindowManager.LayoutParams().apply {
                    copyFrom(customDialog.window?.attributes)
                    width =
                        (screenWidth * 0.4f).toInt()  // 40% of screen width
                }

                customDialog.window?.attributes = layoutParams
            } catch (e: Exception) {
                // Any failure while building or showing the dialog is only printed, so the user
                // sees no dialog and no error.
                e.printStackTrace()
            }
        }
    }


    /**
     * Goes on only when ensureBluetoothEnabled returns true; otherwise that method has already
     * started a permission or enable request.
     */
    fun showDeviceScanner() {
        if (ensureBluetoothEnabled()) {
            val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager

            // On API 31+ ensureBluetoothEnabled checked permissions only, so the adapter state is
            // checked here.
            if (!bluetoothManager.adapter.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Goes through bluetoothConnectLauncher, so DashboardCallback 0 gets the result.
                bluetoothConnectLauncher.launch(enableBtIntent)
            } else {
                val scanDialog = BluetoothScanDialog()
                scanDialog.dialog?.setCanceledOnTouchOutside(false)
                // ActivityHolder gives the scan dialog a way back to this activity.
                scanDialog.holder = ActivityHolder(this)
                scanDialog.show(supportFragmentManager,null)
            }
        }
    }


    /**
     * Reports an update result. restartRequired chooses the title, button tint and button label;
     * the OK button always dismisses and then calls disconnectPrinter.
     */
    fun showUpdateResultDialog(message: String) {
        val customDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .create()
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.ic_logout_dialog, null)
        val okButton = dialogView.findViewById<AppCompatButton>(R.id.btn_ok)
        val cancelButton = dialogView.findViewById<AppCompatButton>(R.id.btn_cancel)
        cancelButton.visibility = View.GONE
        val dialogTitle = dialogView.findViewById<AppCompatTextView>(R.id.dialog_title)
        // The if expression sets the title and tint as side effects and yields the button label.
        okButton.text =
            if (restartRequired) {
                dialogTitle.text = getString(R.string.restart_printer_title)
                okButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.black)
                getString(R.string.ok)
            }
            else {
                dialogTitle.text = getString(R.string.update_success_title)
                okButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.button_color)
                getString(R.string.disconect)
            }

        // The views above are built in every case, but the dialog is shown only while the activity
        // is not finishing.
        if (!isFinishing) {
            try {
                val dialogMessage = dialogView.findViewById<AppCompatTextView>(R.id.dialog_message)

                dialogMessage.text = message
                customDialog.setView(dialogView)
                customDialog.window?.setGravity(Gravity.CENTER)
                customDialog.setCanceledOnTouchOutside(true)
                customDialog.show()

                // Set click listeners for OK and Cancel buttons
                cancelButton.setOnClickListener {
                    customDialog.dismiss()
                }
                // Dismisses first, so the dialog is gone before disconnectPrinter shows its
                // loading overlay.
                okButton.setOnClickListener {
                    customDialog.dismiss()
                    disconnectPrinter()
                }

                // Initialize DisplayMetrics to determine screen size
                val displayMetrics = DisplayMetrics()

                @Suppress("DEPRECATION")
                val display = windowManager.defaultDisplay
                display.getMetrics(displayMetrics)

                val screenWidth = displayMetrics.widthPixels
                val layoutParams = WindowManager.LayoutParams().apply {
                    copyFrom(customDialog.window?.attributes)
                    width =
                        (screenWidth * 0.4f).toInt()  // 40% of screen width
                }

                customDialog.window?.attributes = layoutParams
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Switches the screen to the connected state and shares the printer app-wide through
     * BaseApplication.printer.
     */
    fun showConnectedPrinter(printer: PrinterInterface?) {
        binding.llNoPrinter.visibility = View.GONE
        binding.nestedScrollView2.visibility = View.VISIBLE
        // The config object's text is split on "|" and only the first part is used as the name:
        // "MATT85 A|rest" shows "Connected to MATT85 A".
        val deviceNameParts = printer?.configObject.toString().split("|").toTypedArray()
        binding.connectedT.text = "Connected to ${deviceNameParts[0]}"
        binding.connectedT.tag = 1
        binding.connectedT.setTextColor(ContextCompat.getColor(this, R.color.white))
        binding.printerImage.visibility = View.VISIBLE
        binding.printerImageOverlay.visibility = View.VISIBLE
        binding.printerImage.setImageResource(
            if (deviceNameParts[0].lowercase().contains("matt85")) {
                R.drawable.matt85_banner
            } else {
                R.drawable.matt77_banner
            }
        )
        printerInterface = printer

        // Appends even if the same interface is already in the list.
        printerInterface?.let {
            connectedPrinters.add(it)

        }
        updateButtonsState()
        printerInterface.let {
            this.printer?.setPrinterInterface(it)
        }
        // Publishes the printer app-wide; updateButtonsState and the onCreate check both read
        // BaseApplication.printer.
        BaseApplication.printer = this.printer

        binding.connectedToTxt.text = getString(R.string.connected_to)
        binding.connectedToTxt.setTextColor(ContextCompat.getColorStateList(this, R.color.success))
        binding.disconnectBtn.backgroundTintList =
            ContextCompat.getColorStateList(this, R.color.button_color)
        binding.disconnectBtn.text = getString(R.string.disconect)
    }


    /**
     * Undoes the two registrations made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(downloadReceiver)
        PrinterObserverManager.getInstance().remove(this)
    }


    /**
     * Handles only request code 1011; any other code is passed to super and then ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 1011) {
            return
        }
        // An empty result array, which comes back when the request is interrupted, is ignored.
        if (grantResults.isNotEmpty()) {
            val deniedPermissions = HashMap<String, Int>()
            var deniedCount = 0
            // Gather denied permissions
            for (i in grantResults.indices) {
                // Denied permissions are collected into a HashMap keyed by name, so the loop below
                // visits them in no set order.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions[permissions[i]] = grantResults[i]
                    deniedCount++
                }
            }
            // When everything was granted, no dialog is shown.
            if (deniedCount == 0) {
                return
            }

            // Process denied permissions
            for ((permName, value) in deniedPermissions) {


                // Handle permission denial based on its rationale status
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permName
                    )
                ) {
                    // One rationale dialog is opened for each denied permission that still allows
                    // a rationale, so two such denials open two dialogs.
                    val title = getString(R.string.permission_required)
                    val description = "Some permissions are required to do the task."
                    val positiveButtonText = getString(R.string.ok)
                    DialogUtils.showAlertDialog(
                        this,
                        title,
                        description,
                        positiveButtonText,
                        DashboardAction(
                            this,
                            0
                        )
                    )
                } else {
                    // Permissions that can no longer be requested share a single settings dialog;
                    // a new one opens only when none is showing.
                    if (permissionDialog == null || !(permissionDialog?.isShowing == true)) {
                        val title = getString(R.string.permission_required)
                        val description = "You have denied few important permission which are needed for the application. Please allow all permission at Settings -> Permissions"
                        val positiveButtonText = getString(R.string.go_to_settings)
                        permissionDialog = DialogUtils.showAlertDialog(
                            this,
                            title,
                            description,
                            positiveButtonText,
                            DashboardAction(
                                this,
                                1
                            )
                        )
                        // The dismiss listener is attached after creation, so it sees every way
                        // the dialog closes.
                        permissionDialog?.setOnDismissListener(
                            DashboardDismissListener(
                                this,
                                0
                            )
                        )
                    }
                }
            }
        }
    }
    /**
     * Receives the printer's Bluetooth version text, cleans it, keeps at most two words and shows
     * them in the BLE view that startFirmwareUpdate reads later.
     */
    override fun onBtVersion(btVersion: String?, isGD: Boolean) {
        this.btVersion = btVersion
        Log.d(
            "TAG",
            "onBtVersion:recived $btVersion"
        )
        // The !! throws NullPointerException if the version is null.
        val cleanedVersion = replaceNoneAsciiChar(btVersion!!)

        Log.d(
            "TAG",
            "onBtVersion:replaced $cleanedVersion"
        )
        // The cleaned text has single spaces and no leading or trailing space, so splitting on " "
        // gives the words.
        val textList = cleanedVersion.trim().split(" ")

        textList.let {
            val finalText: String
            // split always returns at least one element, so the first branch is the one taken.
            if (it.isNotEmpty() && it.size > 0) {
                // Keep at most the first two words of the version text
                finalText = if (it.size > 1) {
                    // "V2.1 build 7" gives "V2.1 build"; a single word such as "V2.1" is kept
                    // whole.
                    it[0] + " " + it[1]
                } else {
                    it[0]
                }
                this.btVersion = finalText
                binding.included.includeInfo.bleValue.text = finalText
            }
            else{
                binding.included.includeInfo.bleValue.text = btVersion
            }
        } ?: run {
            binding.included.includeInfo.bleValue.text = btVersion
        }

    }

    /**
     * Returns the text with every non-ASCII and control character turned into a space, runs of
     * spaces collapsed to one, and the ends trimmed.
     */
    private fun replaceNoneAsciiChar(content: String): String {
        var newContent: String
        //replace non ascii code to space
        content.let {
            // Each character outside 0x00 to 0x7F becomes one space.
            newContent =
                it.replace("[^\\x00-\\x7F]".toRegex(), " ")
            // Turns control characters other than CR, LF and tab into spaces.
            newContent = newContent.replace("[\\p{Cntrl}&&[^\r\n\t]]".toRegex(), " ")
            // \p{C} also covers CR, LF and tab, so after this step the text has no line breaks or
            // tabs: "V1\tX" becomes "V1 X".
            newContent = newContent.replace("\\p{C}".toRegex(), " ")
            // Collapses the spaces left by the steps above; this is what lets onBtVersion split on
            // a single space.
            newContent = newContent.replace("( )+".toRegex(), " ")
            Log.d("TAG", "cleanTextContent: $newContent")
            // Trims after logging, so the log line can still show a leading or trailing space.
            newContent = newContent.trim()
        }
        return newContent
    }

}
