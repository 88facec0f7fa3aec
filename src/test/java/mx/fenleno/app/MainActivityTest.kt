/*
 * Robolectric tests for MainActivity, a screen that shows one site in a WebView, cover loading,
 * the offline panel, pull to refresh, link routing, file upload, permissions, the back button and
 * recreation. Each test builds a new activity with iniciar(), which starts it the way the launcher
 * does. red() sets whether the active network has internet, and it must run before iniciar()
 * because the activity checks the network while it starts. The helper properties reach the WebView
 * and the clients it has installed through Robolectric shadows. The request and file-chooser
 * objects built here stand in for what the WebView would pass to those clients.
 */
package mx.fenleno.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * One application for the whole test, so settings changed on its shadow, such as
     * checkActivities or granted permissions, also hold for activities started later in the same
     * test.
     */
    private val app = RuntimeEnvironment.getApplication()

    // Da (o quita) internet a la red activa; sin llamarla, Robolectric no tiene internet.
    private fun red(internet: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A new capabilities object on each call, so red(false) leaves the active network with no
        // capabilities and takes away the internet that an earlier red(true) gave.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    // Arranca la app como Android: la actividad del lanzador del manifiesto.
    private fun iniciar(): ActivityController<MainActivity> {
        // The !! fails the test if the manifest declares no launcher activity, and the next line
        // checks that the launcher opens MainActivity.
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, lanzador.component!!.className)
        // setup() takes the activity through create, start, resume and visible, so anything the
        // activity does at startup has already run when a test reads its views.
        return Robolectric.buildActivity(MainActivity::class.java, lanzador).setup()
    }

    private val Activity.web get() = findViewById<WebView>(R.id.webview)
    private val Activity.panel get() = findViewById<View>(R.id.offline_panel)
    private val Activity.refresher get() = findViewById<SwipeRefreshLayout>(R.id.refresher)
    /**
     * These are read again on each access, so they follow whatever client the activity has
     * installed on the WebView at that moment.
     */
    private val Activity.cliente get() = shadowOf(web).webViewClient
    private val Activity.chrome get() = shadowOf(web).webChromeClient

    /**
     * principal defaults to true, a main-frame request. The tests pass false to show that failed
     * subresources are ignored.
     */
    private fun peticion(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * createIntent returns the given intent unchanged, so the test controls which picker the
     * activity starts.
     */
    private fun selector(intent: Intent?) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = intent
    }

    @Test
    fun inicioCargaElSitio() {
        red(true)
        val a = iniciar().get()
        assertEquals(MainActivity.ORIGEN, shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled && a.web.settings.domStorageEnabled)
        assertTrue(a.web.settings.userAgentString.endsWith(" SitioApp/1.0"))
        assertEquals(View.GONE, a.panel.visibility)
    }

    @Test
    fun sinRedOFalloDeLaPaginaMuestraElPanel() {
        // red() is not called, so the network has no internet. The panel shows, the refresher is
        // hidden, and no URL is ever loaded.
        val offline = iniciar().get()
        assertEquals(View.VISIBLE, offline.panel.visibility)
        assertEquals(View.GONE, offline.refresher.visibility)
        assertNull(shadowOf(offline.web).lastLoadedUrl)

        red(true)
        val a = iniciar().get()
        // A failed image, which is not a main-frame request, leaves the page visible.
        a.cliente.onReceivedError(a.web, peticion("https://sitio.example/logo.png", false), null)
        assertEquals(View.GONE, a.panel.visibility)
        a.cliente.onReceivedError(a.web, peticion(MainActivity.ORIGEN), null)
        assertEquals(View.VISIBLE, a.panel.visibility)
        assertEquals(View.GONE, a.refresher.visibility)
    }

    @Test
    fun reintentarCargaSoloConRed() {
        val a = iniciar().get()
        val boton = a.findViewById<Button>(R.id.btn_reintentar)
        // With no network the retry button keeps the panel up and loads nothing.
        boton.performClick()
        assertEquals(View.VISIBLE, a.panel.visibility)
        red(true)
        boton.performClick()
        assertEquals(View.GONE, a.panel.visibility)
        assertEquals(View.VISIBLE, a.refresher.visibility)
        assertEquals(MainActivity.ORIGEN, shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun tirarParaRecargarYParar() {
        red(true)
        val a = iniciar().get()
        // Robolectric does not set isRefreshing on its own, so the test sets it here to check that
        // onPageFinished clears it.
        a.refresher.isRefreshing = true
        // SwipeRefreshLayout has no getter for its listener, so the test reads the private field
        // and calls onRefresh directly. That call must reload the page exactly once.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(a.refresher, "mListener").onRefresh()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        a.cliente.onPageFinished(a.web, MainActivity.ORIGEN)
        assertFalse(a.refresher.isRefreshing)
    }

    @Test
    fun enlacesPropiosQuedanYLosDemasSalen() {
        red(true)
        val c = iniciar()
        val a = c.get()
        // Returning false keeps the link in the WebView. Host matching ignores case and accepts
        // www and other subdomains of the site.
        for (url in listOf("https://SITIO.example/x", "https://www.sitio.example", "https://staging.sitio.example")) {
            assertFalse(a.cliente.shouldOverrideUrlLoading(a.web, peticion(url)))
        }
        // Other hosts and non-web schemes return true and start an ACTION_VIEW for the same URI.
        for (url in listOf("https://otro.example/", "mailto:hola@sitio.example", "tel:5550000")) {
            assertTrue(a.cliente.shouldOverrideUrlLoading(a.web, peticion(url)))
            val salida = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), salida.action to salida.data)
        }
        c.pause().resume()
        // After the three external links, one pause and resume produce exactly one reload.
        assertEquals(1, shadowOf(a.web).reloadInvocations)

        // Con el panel sin conexión a la vista, volver no recarga.
        a.cliente.onReceivedError(a.web, peticion(MainActivity.ORIGEN), null)
        a.cliente.shouldOverrideUrlLoading(a.web, peticion("https://otro.example/"))
        c.pause().resume()
        // The count stays at 1 because the offline panel was showing when the user left.
        assertEquals(1, shadowOf(a.web).reloadInvocations)

        // Sin app que lo abra, se carga en el WebView.
        shadowOf(app).checkActivities(true)
        assertTrue(a.cliente.shouldOverrideUrlLoading(a.web, peticion("https://otro.example/x")))
        assertEquals("https://otro.example/x", shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun subirArchivos() {
        val a = iniciar().get()
        val respuestas = mutableListOf<List<Uri>?>()
        val pedir = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        assertTrue(a.chrome.onShowFileChooser(a.web, { respuestas.add(it?.toList()) }, selector(pedir)))
        // A second chooser opened while the first is pending answers the first callback with null,
        // which gives the single null below.
        assertTrue(a.chrome.onShowFileChooser(a.web, { respuestas.add(it?.toList()) }, selector(pedir)))
        assertEquals(listOf(null), respuestas)

        val foto = Uri.parse("content://fotos/1")
        // The picker result goes to the newest callback, and parseResult turns data.data into the
        // one-item list.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(foto))
        assertEquals(listOf(null, listOf(foto)), respuestas)

        shadowOf(app).checkActivities(true)
        // When no picker app exists, the method returns false and the callback still gets null, so
        // the page is not left waiting.
        assertFalse(a.chrome.onShowFileChooser(a.web, { respuestas.add(it?.toList()) }, selector(pedir)))
        assertEquals(listOf(null, listOf(foto), null), respuestas)
    }

    @Test
    fun ubicacionConPermisoOPreguntando() {
        val respuestas = mutableListOf<Triple<String?, Boolean, Boolean>>()
        val cb = GeolocationPermissions.Callback { o, permitido, recordar -> respuestas.add(Triple(o, permitido, recordar)) }
        // A new activity runs each path without the permission, so each one must ask for fine
        // location only.
        for (concedido in listOf(true, false)) {
            val a = iniciar().get()
            a.chrome.onGeolocationPermissionsShowPrompt(MainActivity.ORIGEN, cb)
            val pedido = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), pedido.requestedPermissions.toList())
            val r = if (concedido) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The test passes the permission result back itself, using the request code the
            // activity chose.
            a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(r))
            // Every answer passes false for retain, so the WebView asks again the next time.
            assertEquals(Triple(MainActivity.ORIGEN, concedido, false), respuestas.removeAt(0))
        }
        // With the permission already granted, no request is shown and the callback is allowed at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = iniciar().get()
        a.chrome.onGeolocationPermissionsShowPrompt(MainActivity.ORIGEN, cb)
        assertNull(shadowOf(a).lastRequestedPermission)
        assertEquals(listOf(Triple(MainActivity.ORIGEN, true, false)), respuestas)
    }

    @Test
    fun otrosPermisosSeNiegan() {
        val a = iniciar().get()
        var negado = false
        a.chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(MainActivity.ORIGEN)
            // Camera capture, like any resource other than location, gets deny().
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>?) = Unit
            override fun deny() { negado = true }
        })
        assertTrue(negado)
    }

    @Test
    fun atrasRecorreHistorialesYSale() {
        val a = iniciar().get()
        shadowOf(a.web).pushEntryToHistory("https://sitio.example/a")
        shadowOf(a.web).pushEntryToHistory("https://sitio.example/b")
        // First back press: the WebView history has a and b, so goBack lands on a.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://sitio.example/a", a.web.url)

        // La página responde si su propio historial tiene pasos atrás; el paso
        // hacia adelante (b) no cuenta como uno.
        fun atras(hayAtras: String) {
            a.onBackPressedDispatcher.onBackPressed()
            // At a the WebView cannot go back, so the activity asks the page, and the script text
            // must match exactly.
            assertEquals("history.length > 2", shadowOf(a.web).lastEvaluatedJavascript)
            shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue(hayAtras)
        }
        atras("true")
        assertEquals("history.back()", shadowOf(a.web).lastEvaluatedJavascript)
        assertFalse(a.isFinishing)
        atras("false")
        // When the page reports no back steps, the activity finishes.
        assertTrue(a.isFinishing)
    }

    @Test
    fun recrearRestauraLaSesion() {
        red(true)
        val c = iniciar()
        shadowOf(c.get().web).pushEntryToHistory("https://sitio.example/cuenta")
        // Internet is removed before recreate, so the visible URL and the hidden panel come from
        // the saved state and not from a new network check.
        red(false)
        val a = c.recreate().get()
        assertEquals("https://sitio.example/cuenta", a.web.url)
        assertEquals(View.GONE, a.panel.visibility)
    }
}
