package com.p2p.detska_sit

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashScreenTest {
    // Robolectric does not create the manifest's content providers; compose resources needs this one
    @get:Rule(order = 0) val resources = object : ExternalResource() {
        override fun before() { Robolectric.setupContentProvider(AndroidContextProvider::class.java) }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun showsTheNameAndTheLogo() {
        rule.setContent { SplashScreen() }
        rule.onNodeWithText("Bezpečná síť").assertIsDisplayed()
        rule.onNodeWithContentDescription("Logo Bezpečná síť").assertIsDisplayed()
    }
}
