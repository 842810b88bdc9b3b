/*
 * Renders an account chip that opens a dropdown menu. The chip shows an avatar and a caret, with
 * the name and role before them when showName is set. The dropdown lists, in order, a profile
 * header, optional role-specific sections taken from profile.menus, a fixed set of navigation
 * links and a logout entry. One remembered flag controls whether the menu is open, and every entry
 * closes the menu before calling onNavigate or onLogout.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.tr

/**
 * Navigation is passed up as string targets through onNavigate, so the caller decides how each id
 * or route is handled.
 */
@Composable
fun UserMenu(
    profile: Profile,
    api: ApiClient,
    showName: Boolean,
    showRoleMenu: Boolean,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // Remembered across recompositions and starts closed; only a chip click opens it, while
    // dismissal or any entry click closes it.
    var expanded by remember { mutableStateOf(false) }
    // Wrapping the chip and the menu in one Box places the DropdownMenu relative to the chip.
    Box {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .clickable { expanded = true }
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When showName is false the chip shows only the avatar and the caret.
            if (showName) {
                Text(profile.name, fontWeight = FontWeight.Medium, color = Slate900)
                Text(" (${profile.roleLabel})", color = Slate500)
                Spacer(Modifier.width(12.dp))
            }
            // The chip avatar is 36 dp and the header avatar below is 40 dp.
            UserAvatar(profile.avatar, profile.name, api, 36.dp)
            Text(" ▾", color = Slate500)
        }
        // Dismissing by tapping outside or pressing back only closes the menu and triggers no
        // navigation.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UserAvatar(profile.avatar, profile.name, api, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(profile.name, fontWeight = FontWeight.SemiBold, color = Slate900)
                    Text(profile.roleLabel, color = Slate500, fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = Slate200)
            // Each section prints its uppercased heading and then its items, and items flagged
            // alert are drawn in Rose600. The closing divider appears only when these sections are
            // shown.
            if (showRoleMenu) {
                profile.menus.forEach { menu ->
                    Text(
                        menu.section.uppercase(),
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp),
                        color = tc(0xFF94A3B8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Role items navigate by item.id, while the default entries below navigate by
                    // fixed target strings.
                    menu.items.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.label, color = if (item.alert) Rose600 else Color.Unspecified) },
                            onClick = { expanded = false; onNavigate(item.id) },
                        )
                    }
                }
                HorizontalDivider(color = Slate200)
            }
            // Rebuilt on each recomposition as label-to-target pairs, giving four entries or five
            // when profile.canManageChildren adds "students".
            val defaultItems = buildList {
                add(tr("Můj profil a nastavení") to "settings")
                add(tr("Heslo a zabezpečení") to "security")
                add(tr("Moje skupiny") to "groups")
                add(tr("Stránky školy a tříd") to "pages")
                if (profile.canManageChildren) add(tr("Děti a schvalování") to "students")
            }
            defaultItems.forEach { (label, target) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { expanded = false; onNavigate(target) },
                )
            }
            HorizontalDivider(color = Slate200)
            // Logout sits after its own divider and goes through onLogout instead of onNavigate.
            DropdownMenuItem(
                text = { Text(tr("Odhlásit se"), color = Rose600, fontWeight = FontWeight.SemiBold) },
                onClick = { expanded = false; onLogout() },
            )
        }
    }
}
