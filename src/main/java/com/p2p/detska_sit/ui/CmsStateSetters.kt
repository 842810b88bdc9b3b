/*
 * Gathers small helpers for the CMS screens: one composable that draws an alignment label in the
 * block editor, and setters that each overwrite a Compose MutableState with the argument given.
 * The setters are grouped by screen area (page list, right menu column, page view, manager and
 * editor). None of them reads or merges the old value, so the last call wins.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.p2p.detska_sit.api.CmsMenuSection
import com.p2p.detska_sit.api.CmsOwners
import com.p2p.detska_sit.api.CmsPageEdit
import com.p2p.detska_sit.api.CmsPageRow
import com.p2p.detska_sit.api.CmsPageView

// Label of an alignment button in the block editor; the active alignment is highlighted and bold.
@Composable
private fun RowScope.BlockAlignLabel(label: String, block: EditBlock, align: String) {
    // The highlight test is exact string equality between block.align and align; a null font
    // weight keeps the weight inherited from the surrounding text style.
    Text(
        text = label,
        color = if (block.align == align) Indigo600 else Slate500,
        fontWeight = if (block.align == align) FontWeight.Bold else null
    )
}

/**
 * The whole menu list is swapped in one assignment, so readers see either the old list or the new
 * one.
 */
private fun setPagesMenus(state: MutableState<List<CmsMenuSection>>, list: List<CmsMenuSection>) {
    state.value = list
}

private fun setPagesMessage(state: MutableState<UiMessage>, message: UiMessage) {
    state.value = message
}

private fun setRightMenuColumnMenus(state: MutableState<List<CmsMenuSection>>, list: List<CmsMenuSection>) {
    state.value = list
}

private fun setPageView(state: MutableState<CmsPageView>, view: CmsPageView) {
    state.value = view
}

private fun setPageMessage(state: MutableState<UiMessage>, message: UiMessage) {
    state.value = message
}

private fun setManagerOwners(state: MutableState<CmsOwners>, owners: CmsOwners) {
    state.value = owners
}

private fun setManagerFilter(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setManagerSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setManagerPages(state: MutableState<List<CmsPageRow>>, list: List<CmsPageRow>) {
    state.value = list
}

/**
 * This setter is internal rather than private, so code elsewhere in the module can call it;
 * setManagerMessage and setEditMessage are the other two internal setters.
 */
internal fun setManagerText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setManagerMessage(state: MutableState<UiMessage>, message: UiMessage) {
    state.value = message
}

/**
 * Only the whole edit record is stored here; the title, subtitle, category, tags, text, block and
 * status states below are separate and are not updated by this call.
 */
private fun setEditPage(state: MutableState<CmsPageEdit>, edit: CmsPageEdit) {
    state.value = edit
}

private fun setEditTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditSubtitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditCategory(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditTags(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setEditText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Compose observes only this assignment to the state; changing a field inside the held EditBlock
 * is not a state write.
 */
private fun setEditBlock(state: MutableState<EditBlock>, block: EditBlock) {
    state.value = block
}

internal fun setEditMessage(state: MutableState<UiMessage>, message: UiMessage) {
    state.value = message
}

/**
 * Any status string passed in is stored unchecked.
 */
private fun setEditStatus(state: MutableState<String>, value: String) {
    state.value = value
}
