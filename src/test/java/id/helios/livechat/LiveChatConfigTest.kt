/*
 * Checks that a config built from only a widget id puts that id into fullUrl's query string.
 */
package id.helios.livechat

import org.junit.Assert.assertEquals
import org.junit.Test

class LiveChatConfigTest {
    @Test fun fullUrlCarriesTheWidgetId() {
        assertEquals(
            "https://livechat-widget.example/sdk-mobile?id=abc",
            LiveChatConfig(widgetId = "abc").fullUrl,
        )
    }
}
