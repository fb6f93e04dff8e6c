package com.midedor.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.core.content.res.ResourcesCompat
import com.midedor.app.ui.theme.CalmColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, as the README runs it: the stand-in comes up, the host creates MidedorApp (pointed at
 * the stand-in), then MainActivity shows Welcome; target/screenshot-start.png is what it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest : AppTest() {

    @Test
    fun startShowsWelcome() {
        assertTrue(RuntimeEnvironment.getApplication() is MidedorApp)
        compose.onNodeWithText("Midedor").assertIsDisplayed()
        listOf("Создать аккаунт", "Войти", "Продолжить как гость").forEach {
            compose.onNodeWithText(it).assertIsDisplayed().assertHasClickAction()
        }
        val bitmap = compose.onRoot().captureToImage(compose.activity.window).asAndroidBitmap()
        File("target/screenshot-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNotNull(ResourcesCompat.getFont(compose.activity, R.font.dm_serif_display_regular))
        assertEquals(CalmColors.background.toArgb(), bitmap.getPixel(bitmap.width / 2, bitmap.height * 62 / 100))
    }

    /** Every id in the committed R names the resource of that type and name in the packed resources. */
    @Test
    fun committedRMatchesTheResourceTable() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, res.getResourceTypeName(id))
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
