package mx.fenleno.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {

    companion object {
        // Dominios que se quedan dentro de la propia app. Cualquier otro
        // enlace abre fuera.
        val HOSTS_PROPIOS = setOf(
            "sitio.example",
            "www.sitio.example",
            "staging.sitio.example",
        )
        const val ORIGEN = "https://sitio.example"

        // Marca de la app que se añade al user-agent del WebView.
        const val MARCA_UA = "SitioApp/1.0"
    }

    private lateinit var webView: WebView
    private lateinit var refresher: SwipeRefreshLayout
    private lateinit var offlinePanel: LinearLayout

    // Selector de archivos de la web.
    private lateinit var filePicker: ActivityResultLauncher<Intent>
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // Permiso de ubicación del SISTEMA, para la geolocalización del sitio.
    private lateinit var locationPermission: ActivityResultLauncher<String>
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null

    // Para saber si volvemos de una app externa y recargar.
    private var salioDeLaApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        refresher = findViewById(R.id.refresher)
        offlinePanel = findViewById(R.id.offline_panel)

        registrarLanzadores()
        configurarWebView()
        configurarBotonAtras()

        findViewById<Button>(R.id.btn_reintentar).setOnClickListener {
            cargarInicio()
        }
        refresher.setOnRefreshListener { webView.reload() }

        // Si el sistema destruyó la Activity en segundo plano, restauramos
        // el estado guardado en vez de recargar.
        if (savedInstanceState == null) {
            cargarInicio()
        }
    }

    // ── Restaurar sesión: guardar/recuperar el estado del WebView ──────────

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Al volver de una app externa, refrescamos la página mostrada.
        if (salioDeLaApp) {
            salioDeLaApp = false
            // No reload if nothing was ever loaded or the offline panel is showing.
            if (webView.url != null && offlinePanel.visibility != View.VISIBLE) {
                webView.reload()
            }
        }
    }

    // ── Lanzadores de permisos y archivos ──────────────────────────────────

    private fun registrarLanzadores() {
        filePicker = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { resultado ->
            val cb = fileCallback
            fileCallback = null
            cb?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultado.resultCode, resultado.data)
            )
        }

        locationPermission = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { concedido ->
            val origin = pendingGeoOrigin
            val cb = pendingGeoCallback
            // Pending state is cleared before invoking, so each site callback gets exactly one
            // answer. The last argument false means the decision is not remembered, and the site
            // asks again next time.
            pendingGeoOrigin = null
            pendingGeoCallback = null
            cb?.invoke(origin, concedido, false)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurarWebView() {
        // DevTools solo en compilaciones de depuración, inspeccionable desde Chrome (chrome://inspect).
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true              // localStorage
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.builtInZoomControls = true
        s.displayZoomControls = false
        s.setGeolocationEnabled(true)           // pide permiso del sistema si hace falta
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // Marca de la app en el user-agent.
        s.userAgentString = "${s.userAgentString} $MARCA_UA"

        webView.webViewClient = object : WebViewClient() {

            // Si navegan fuera del sitio, abrir en app externa.
            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                // Without a request there is nothing to check, so the WebView handles the load
                // itself.
                val uri = request?.url ?: return false
                if (!esDelSitio(uri)) {
                    abrirFuera(uri)
                    // Returning true cancels the load in the WebView. Returning false below lets
                    // it navigate normally.
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // This also stops the pull-to-refresh spinner started by reload().
                refresher.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // Solo el recurso principal (la página) muestra el aviso,
                // no fallos de una imagen o script suelto.
                if (request?.isForMainFrame == true) {
                    mostrarSinConexion()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Formularios que suben archivos ("elegir archivo" del selector).
            override fun onShowFileChooser(
                view: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // WebView expects each file-chooser callback to be answered exactly once. A
                // chooser still open is answered with null before the new one takes its place, so
                // the page's earlier request does not stay pending.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                val intent = params?.createIntent() ?: run {
                    fileCallback = null
                    callback?.onReceiveValue(null)
                    return false
                }
                return try {
                    filePicker.launch(intent)
                    true
                } catch (e: ActivityNotFoundException) {
                    fileCallback = null
                    callback?.onReceiveValue(null)
                    false
                }
            }

            // Permiso de geolocalización del sitio: lo concedemos si el
            // sistema ya da la ubicación; si no, pedimos el permiso.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, callback: GeolocationPermissions.Callback?
            ) {
                val tiene = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                if (tiene) {
                    // Same argument order as the launcher result: origin, allowed, not retained.
                    callback?.invoke(origin, true, false)
                } else {
                    pendingGeoOrigin = origin
                    pendingGeoCallback = callback
                    locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }

            // Cualquier otro permiso (cámara, mic): denegado.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request?.deny()
            }
        }
    }

    // Botón atrás: primero el historial interno; al llegar al inicio, sale.
    private fun configurarBotonAtras() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Si el historial de la página tiene más pasos atrás, retrocedemos ahí.
                    // history.length cuenta también los pasos hacia adelante: se descuentan.
                    val lista = webView.copyBackForwardList()
                    val adelante = lista.size - 1 - lista.currentIndex
                    webView.evaluateJavascript("history.length > ${1 + adelante}") { hayAtras ->
                        if (hayAtras == "true") {
                            webView.evaluateJavascript("history.back()", null)
                        } else {
                            // Sin historial: dejar que el sistema cierre la app.
                            isEnabled = false
                            onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            }
        })
    }

    private fun esDelSitio(uri: Uri): Boolean {
        // Hosts in HOSTS_PROPIOS are lowercase, so the host is lowercased before matching. A URI
        // with no host, such as mailto: or tel:, counts as outside the site.
        val host = uri.host?.lowercase() ?: return false
        return host in HOSTS_PROPIOS
    }

    private fun abrirFuera(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            // Al volver, onResume recarga la página.
            salioDeLaApp = true
        } catch (e: ActivityNotFoundException) {
            // Sin app que lo maneje: si es una web, la cargamos aquí mismo; otro
            // esquema (tel:, mailto:) el WebView no lo carga y daría el aviso sin conexión.
            if (uri.scheme == "http" || uri.scheme == "https") webView.loadUrl(uri.toString())
        }
    }

    private fun cargarInicio() {
        if (!hayRed()) {
            mostrarSinConexion()
            return
        }
        // The panel is hidden before loading so a retry after an outage shows the WebView again.
        offlinePanel.visibility = View.GONE
        refresher.visibility = View.VISIBLE
        webView.loadUrl(ORIGEN)
    }

    private fun mostrarSinConexion() {
        refresher.isRefreshing = false
        refresher.visibility = View.GONE
        offlinePanel.visibility = View.VISIBLE
    }

    private fun hayRed(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(red) ?: return false
        // This only checks that the active network reports internet capability. Pages that fail to
        // load still reach onReceivedError.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
