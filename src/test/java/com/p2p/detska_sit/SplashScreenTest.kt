/*
 * Renders SplashScreen alone in a plain ComponentActivity and checks that its title text and its
 * logo are displayed.
 */
package com.p2p.detska_sit

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashScreenTest {
    @get:Rule(order = 0) val resources = ComposeResourcesRule()
    /**
     * Order 1 makes the activity start only after the compose resources provider exists.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun showsTheNameAndTheLogo() {
        rule.setContent { SplashScreen() }
        rule.onNodeWithText("Bezpečná síť").assertIsDisplayed()
        // The logo is an image without text, so it is matched by its content description.
        rule.onNodeWithContentDescription("Logo Bezpečná síť").assertIsDisplayed()
    }
}
