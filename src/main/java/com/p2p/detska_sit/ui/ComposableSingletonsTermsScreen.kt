/*
 * Holds fixed composable lambdas, each drawing one Text whose string comes from tr when it
 * composes, so the language shown follows tr's result at that time. Lambdas with a RowScope
 * receiver suit row-layout slots; the others take no receiver.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.p2p.detska_sit.i18n.tr

internal object ComposableSingletonsTermsScreen {
		
		
		val `lambda-1`: @Composable (RowScope.() -> Unit) = @Composable {
				Text(text = tr("Zrušit"))
			}
		
		
		val `lambda-2`: @Composable () -> Unit = @Composable {
				Text(text = tr("Hlídaný výraz"))
			}
		
		
		val `lambda-3`: @Composable () -> Unit = @Composable {
				Text(text = tr("Výjimku"))
			}
		
		
		val `lambda-4`: @Composable (RowScope.() -> Unit) = @Composable {
				Text(text = tr("Přidat"))
			}
		
		
		val `lambda-5`: @Composable (RowScope.() -> Unit) = @Composable {
				Text(text = tr("Schválit"))
			}
		
		
		val `lambda-6`: @Composable (RowScope.() -> Unit) = @Composable {
				Text(text = tr("Zamítnout"))
			}
		
		
		val `lambda-7`: @Composable (RowScope.() -> Unit) = @Composable {
				// Rose600 sets this label apart; the other labels keep the default text color.
				Text(text = tr("Odebrat"), color = Rose600)
			}
		
		
		val `lambda-8`: @Composable () -> Unit = @Composable {
				Text(text = tr("Hledat…"))
			}
		
		
		/**
		 * Same content as lambda-7, kept as its own instance.
		 */
		val `lambda-9`: @Composable (RowScope.() -> Unit) = @Composable {
				Text(text = tr("Odebrat"), color = Rose600)
			}
		
		}
