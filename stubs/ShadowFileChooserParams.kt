// Stand-in (stubs/): Robolectric lacks Android's WebView provider, which answers
// WebChromeClient.FileChooserParams.parseResult. This shadow does that part: the picked URIs
// when the picker returns RESULT_OK, else null. Tests load it with @Config(shadows = ...).
package mx.fenleno.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
