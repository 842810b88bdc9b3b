/*
 * Keeps shared composable label lambdas whose Czech strings go through tr, so each label is
 * translated when it is composed.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.p2p.detska_sit.i18n.tr

internal val copyAccessCsvLabel: @Composable RowScope.() -> Unit = { Text(tr("Kopírovat přístupy (CSV)")) }

/**
 * Shows the same text as uploadAnotherFileOutlinedLabel, and the two differ only by name.
 */
internal val uploadAnotherFileLabel: @Composable RowScope.() -> Unit = { Text(tr("Nahrát další soubor")) }

internal val uploadAnotherFileOutlinedLabel: @Composable RowScope.() -> Unit = { Text(tr("Nahrát další soubor")) }

internal val downloadSampleFileLabel: @Composable RowScope.() -> Unit = { Text(tr("📄 Stáhnout vzorový soubor")) }

internal val chooseTxtFileLabel: @Composable RowScope.() -> Unit = { Text(tr("Vybrat soubor (.txt)")) }

/**
 * Unlike the others, this one has no RowScope receiver, so it fits a plain composable slot.
 */
internal val fileContentTitle: @Composable () -> Unit = { Text(tr("Obsah souboru")) }

internal val uploadToSchoolLabel: @Composable RowScope.() -> Unit = { Text(tr("Nahrát do školy")) }
