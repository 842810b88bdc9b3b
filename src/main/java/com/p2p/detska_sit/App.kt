/*
 * Shows a 1.5-second splash, then renders the logged-in shell or one of two login screens, based
 * on the view model's session flow. A small back stack of Route values is kept in remembered
 * Compose state and changed only by navigateTo, navigateBack and navigateRoot. The shell lays out
 * a header, an optional sidebar, the main content and an optional right bar, depending on the
 * available width. MenuContent applies the profile's lock restriction before MenuScreen maps a
 * menu id to its native screen. An effect keeps the selected locale in sync across the device, the
 * account and the I18n selection.
 */
package com.p2p.detska_sit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.loadLocale
import com.p2p.detska_sit.platform.saveLocale
import com.p2p.detska_sit.platform.SystemBarsAppearance
import com.p2p.detska_sit.ui.AdminScreen
import com.p2p.detska_sit.ui.ALWAYS_OPEN_MENU
import com.p2p.detska_sit.ui.AcademyScreen
import com.p2p.detska_sit.ui.AnnouncementsScreen
import com.p2p.detska_sit.ui.AppViewModel
import com.p2p.detska_sit.ui.AuditScreen
import com.p2p.detska_sit.ui.BezpecnaSitTheme
import com.p2p.detska_sit.ui.CalendarScreen
import com.p2p.detska_sit.ui.ChildrenOverviewScreen
import com.p2p.detska_sit.ui.CmsEditScreen
import com.p2p.detska_sit.ui.CmsManagerScreen
import com.p2p.detska_sit.ui.FriendsScreen
import com.p2p.detska_sit.ui.GroupsScreen
import com.p2p.detska_sit.ui.HelpScreen
import com.p2p.detska_sit.ui.ImportScreen
import com.p2p.detska_sit.ui.KidsLoginScreen
import com.p2p.detska_sit.ui.LockBanner
import com.p2p.detska_sit.ui.LockedScreen
import com.p2p.detska_sit.ui.LoginScreen
import com.p2p.detska_sit.ui.ManagementSection
import com.p2p.detska_sit.ui.MessagesScreen
import com.p2p.detska_sit.ui.ModerationScreen
import com.p2p.detska_sit.ui.NotesScreen
import com.p2p.detska_sit.ui.NotificationBell
import com.p2p.detska_sit.ui.PageScreen
import com.p2p.detska_sit.ui.PagesScreen
import com.p2p.detska_sit.ui.RightMenuColumn
import com.p2p.detska_sit.ui.SchoolContactScreen
import com.p2p.detska_sit.ui.SessionState
import com.p2p.detska_sit.ui.SettingsScreen
import com.p2p.detska_sit.ui.SettingsTab
import com.p2p.detska_sit.ui.SitesScreen
import com.p2p.detska_sit.ui.StudentsScreen
import com.p2p.detska_sit.ui.SystemScreen
import com.p2p.detska_sit.ui.TermsScreen
import com.p2p.detska_sit.ui.TimetableEditScreen
import com.p2p.detska_sit.ui.UserMenu
import com.p2p.detska_sit.ui.WallScreen
import com.p2p.detska_sit.ui.WebOnlyScreen
import com.p2p.detska_sit.ui.resolveTheme
import com.p2p.detska_sit.ui.setPendingMessagePeer
import com.p2p.detska_sit.ui.tc
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val NAV_PAGES = "pages"

/**
 * openMenu intercepts this id and opens the Settings route on its Profile tab, so it never becomes
 * a MenuPage.
 */
const val NAV_SETTINGS = "settings"

/**
 * openMenu maps this id to the Settings route on its Security tab.
 */
const val NAV_SECURITY = "security"

@Composable
fun App(model: AppViewModel = viewModel { AppViewModel() }) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // session changes in the background are picked up on return.
    val session by model.session.collectAsStateWithLifecycle()
    val loginError by model.loginError.collectAsStateWithLifecycle()
    val profileLocale = (session as? SessionState.LoggedIn)?.profile?.locale

    // The keys restart the effect when the profile locale changes or when logging in or out. A
    // successful locale push below updates the profile, which changes profileLocale and runs the
    // effect once more.
    LaunchedEffect(profileLocale, session is SessionState.LoggedIn) {
        val deviceLocale = loadLocale()
        // The account locale takes precedence over the stored device one. The system language is
        // passed as the second argument.
        I18n.select(profileLocale ?: deviceLocale, Locale.current.language)
        // Keep the account's locale on the device.
        if (profileLocale != null && profileLocale != deviceLocale) saveLocale(profileLocale)
        // If the account has no locale yet, push the device locale to the server.
        if (session is SessionState.LoggedIn && profileLocale == null && deviceLocale != null) {
            // Any failure of updateMe is swallowed by runCatching. The profile is then left
            // unchanged, and the push is tried again on the next restart of the effect.
            runCatching { model.api.updateMe(buildJsonObject { put("locale", deviceLocale) }) }
                .getOrNull()?.let { model.updateProfile(it) }
        }
    }

    var showSplash by remember { mutableStateOf(true) }
    // Keyed on Unit, this runs once while App stays in composition. The locale effect above is
    // already running during the splash.
    LaunchedEffect(Unit) { delay(1500); showSplash = false }

    when {
        showSplash -> SplashScreen()
        else -> {
            val profile = (session as? SessionState.LoggedIn)?.profile
            BezpecnaSitTheme(resolveTheme(profile?.theme)) {
                // The surface colour's luminance splits at 0.5. A white surface has luminance 1.0
                // and counts as light, giving false.
                val darkSurface = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                SystemBarsAppearance(darkSurface)

                // The route state is remembered above the session branch, so it survives logout
                // and login. The logout callback resets it with navigateRoot.
                val current = remember { mutableStateOf<Route>(Route.MenuPage(null)) }
                val stack = remember { mutableStateListOf<Route>() }
                var showKidsLogin by remember { mutableStateOf(false) }

                when (val s = session) {
                    is SessionState.LoggedIn -> {
                        val prof = s.profile
                        ActivityHeartbeat(prof, model)
                        val sidebarItems = prof.menus.flatMap { it.items }
                        // Non-menu routes have no sidebar selection. MenuPage(null) selects the
                        // first sidebar item, for example "messages" if that item comes first.
                        // With no items at all, activeId stays null.
                        val activeId = (current.value as? Route.MenuPage)?.let { it.id ?: sidebarItems.firstOrNull()?.id }
                        // Sidebar and user-menu clicks go through navigateRoot, which clears the
                        // back stack. Opening a CMS page instead pushes onto it with navigateTo.
                        val openMenu: (String) -> Unit = { id ->
                            navigateRoot(stack, current, when (id) {
                                NAV_SETTINGS -> Route.Settings(SettingsTab.Profile)
                                NAV_SECURITY -> Route.Settings(SettingsTab.Security)
                                else -> Route.MenuPage(id)
                            })
                        }
                        AppShell(
                            profile = prof, api = model.api, activeId = activeId,
                            onNavigate = openMenu,
                            onOpenPage = { navigateTo(stack, current, Route.Page(it)) },
                            onLogout = {
                                model.logout(); navigateRoot(stack, current, Route.MenuPage(null))
                            },
                            onNavigateHome = { navigateRoot(stack, current, Route.MenuPage(null)) },
                        ) {
                            when (val activeRoute = current.value) {
                                is Route.Settings -> SettingsScreen(prof, model.api, activeRoute.tab, model::updateProfile)
                                is Route.Page -> {
                                    // The key gives each page id its own composition, so state
                                    // from a previously shown page is not reused.
                                    key(activeRoute.id) {
                                        Column {
                                            TextButton(
                                                onClick = { navigateBack(stack, current) },
                                                modifier = Modifier.padding(start = 8.dp, top = 4.dp)
                                            ) { Text(tr("‹ Zpět")) }
                                            // Editing pushes an EditPage route. Going back from
                                            // the editor returns to this Page route.
                                            PageScreen(model.api, activeRoute.id) { navigateTo(stack, current, Route.EditPage(it)) }
                                        }
                                    }
                                }
                                is Route.EditPage -> {
                                    key(activeRoute.id) {
                                        // The first callback pops the stack. The second pushes the
                                        // editor itself before opening a Page. Trace: Menu, then
                                        // Page(a), then EditPage(a), then the second callback
                                        // leaves the stack as [Menu, Page(a), EditPage(a)] with
                                        // Page(a) current, so Back leads to the editor.
                                        CmsEditScreen(
                                            model.api, activeRoute.id,
                                            { navigateBack(stack, current) },
                                            { navigateTo(stack, current, Route.Page(it)) }
                                        )
                                    }
                                }
                                else -> {
                                    // Keying on activeId discards the previous screen's remembered
                                    // state whenever a different menu item is selected.
                                    key(activeId) {
                                        // A null activeId only occurs when there are no sidebar
                                        // items. It falls back to "dashboard" with an empty title,
                                        // because no item matches null.
                                        val id = activeId ?: "dashboard"
                                        val title = sidebarItems.firstOrNull { it.id == activeId }?.label ?: ""
                                        MenuContent(id, title, prof, model.api,
                                            onNavigate = { navigateRoot(stack, current, Route.MenuPage(it)) },
                                            onOpenPage = { navigateTo(stack, current, Route.Page(it)) },
                                            onEditPage = { navigateTo(stack, current, Route.EditPage(it)) })
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // showKidsLogin chooses between the two login screens. LoginScreen's
                        // second callback switches to the kids screen, and the kids screen's
                        // trailing callback switches back.
                        if (showKidsLogin) KidsLoginScreen(
                            model.api,
                            s is SessionState.Loading,
                            loginError,
                            LoginWithPicturesRef(model)
                        ) { showKidsLogin = false }
                        else LoginScreen(
                            s is SessionState.Loading,
                            loginError,
                            { id, p -> model.login(id, p) },
                            { showKidsLogin = true }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pushes the route being left, so navigateBack can return to it.
 */
private fun navigateTo(stack: SnapshotStateList<Route>, current: MutableState<Route>, route: Route) {
    stack.add(current.value); current.value = route
}

/**
 * An empty stack falls back to the root menu page instead of doing nothing, so Back always changes
 * the route.
 */
internal fun navigateBack(stack: SnapshotStateList<Route>, current: MutableState<Route>) {
    val previous = stack.removeLastOrNull()
    current.value = previous ?: Route.MenuPage(null)
}

/**
 * Clears the history, so Back from the new route lands on MenuPage(null).
 */
private fun navigateRoot(stack: SnapshotStateList<Route>, current: MutableState<Route>, route: Route) {
    stack.clear(); current.value = route
}

@Composable
fun MenuContent(
    id: String, title: String, profile: Profile, api: ApiClient, onNavigate: (String) -> Unit, onOpenPage: (String) -> Unit,
    onEditPage: (String) -> Unit
) {
    val restriction = profile.restriction
    // A locked restriction replaces every screen except ids in ALWAYS_OPEN_MENU. LockedScreen
    // still receives onNavigate, so it can switch to another menu.
    if (restriction.locked && id !in ALWAYS_OPEN_MENU) {
        LockedScreen(restriction, onNavigate)
    } else {
        Column {
            // The banner sits above every unlocked screen. What it shows is decided by LockBanner
            // from the restriction.
            LockBanner(restriction)
            MenuScreen(id, title, profile, api, onNavigate, onOpenPage, onEditPage)
        }
    }
}

@Composable
private fun MenuScreen(
    id: String, title: String, profile: Profile, api: ApiClient, onNavigate: (String) -> Unit, onOpenPage: (String) -> Unit,
    onEditPage: (String) -> Unit
) {
    // Ids are matched exactly. Several ids share one screen, such as "approvals" and "students",
    // and any unlisted id reaches WebOnlyScreen with its sidebar title.
    when (id) {
        "dashboard" -> WallScreen(
            api, profile.hasRole("PARENT"),
            profile.role != "STUDENT_A",
            !profile.role.startsWith("STUDENT_"),
            onNavigate,
        )
        "school" -> AdminScreen(api, ManagementSection.Overview, title)
        "approvals", "students" -> StudentsScreen(profile, api)
        "groups" -> GroupsScreen(api, profile.id)
        "children" -> ChildrenOverviewScreen(api) { onNavigate("approvals") }
        "messages" -> MessagesScreen(api)
        "friends" -> FriendsScreen(api) { peer -> setPendingMessagePeer(peer); onNavigate("messages") }
        "calendar" -> CalendarScreen(api)
        "notes" -> NotesScreen(api)
        "timetable" -> TimetableEditScreen(api)
        "academy" -> AcademyScreen(api, profile.role.startsWith("STUDENT_"))
        "cms" -> CmsManagerScreen(api, title, listOf("GROUP"), onEditPage)
        "school-cms" -> CmsManagerScreen(api, title, listOf("SCHOOL", "GROUP"), onEditPage)
        "admin-cms" -> CmsManagerScreen(api, title, listOf("GLOBAL", "SCHOOL", "GROUP"), onEditPage)
        "admin-wiki" -> CmsManagerScreen(api, title, listOf("WIKI"), onEditPage)
        "sites" -> SitesScreen(api)
        "pages" -> PagesScreen(api, onOpenPage)
        "announcements" -> AnnouncementsScreen(api)
        "help" -> HelpScreen(api)
        "terms" -> TermsScreen(api)
        "audit" -> AuditScreen(api)
        "school-contact" -> SchoolContactScreen(api)
        "moderation" -> ModerationScreen(api)
        "school-people" -> AdminScreen(api, ManagementSection.People, title)
        "admin-parents" -> AdminScreen(api, ManagementSection.Parents, title)
        "school-groups", "admin-schools" -> AdminScreen(api, ManagementSection.Schools, title, onEditPage)
        "admin-users" -> AdminScreen(api, ManagementSection.Users, title)
        "admin-system" -> SystemScreen(api)
        "admin-import" -> ImportScreen(api, true)
        "school-import" -> ImportScreen(api, false)
        // Everything else has no native screen.
        else -> WebOnlyScreen(title)
    }
}

@Composable
fun AppShell(
    profile: Profile, api: ApiClient, activeId: String?, onNavigate: (String) -> Unit, onOpenPage: (String) -> Unit,
    onLogout: () -> Unit, onNavigateHome: () -> Unit, content: @Composable () -> Unit
) {
    // BoxWithConstraints exposes maxWidth after the safe-drawing insets are applied, so the
    // breakpoints below measure the usable width.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(tc(0xFFFFFFFF)).windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // The thresholds are independent. At 800 dp there is a sidebar but no right bar. At 1300
        // dp there are both. At 500 dp there is neither.
        val drawSidebar = maxWidth >= 720.dp
        val rightBar = maxWidth >= 1200.dp
        Column(Modifier.fillMaxSize()) {
            // Top header spanning full width
            Row(
                modifier = Modifier.fillMaxWidth().background(tc(0xFFFFFFFF)).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the logo or title calls onNavigateHome, which App wires to navigateRoot
                // with MenuPage(null).
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onNavigateHome() }) {
                    AppLogo(36.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(tr("Bezpečná síť"), color = MaterialTheme.colorScheme.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NotificationBell(api, onNavigate)
                    // The sidebar flag is passed once as-is and once negated.
                    UserMenu(profile, api, drawSidebar, !drawSidebar, onNavigate, onLogout)
                }
            }
            HorizontalDivider(color = tc(0xFFE2E8F0))

            // Content area: sidebar + main + right bar
            Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                if (drawSidebar) {
                    // The sidebar has a fixed 250 dp width and scrolls on its own, independently
                    // of the main content.
                    Column(
                        modifier = Modifier.width(250.dp).fillMaxHeight().background(tc(0xFFFFFFFF))
                            .verticalScroll(rememberScrollState()).padding(16.dp)
                    ) {
                        // Sidebar Nav
                        profile.menus.forEach { section ->
                            Text(
                                text = section.section.uppercase(),
                                modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                                color = tc(0xFF94A3B8), fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                            )
                            // Alert items are left out of their sections here and shown together
                            // at the bottom instead.
                            section.items.filter { !it.alert }.forEach { item ->
                                NavItem(item.label, isSelected = item.id == activeId, onClick = { onNavigate(item.id) })
                            }
                        }

                        Spacer(Modifier.height(16.dp))
                        // Alert items from every section are collected in menu order, below a 16
                        // dp gap.
                        profile.menus.flatMap { it.items }.filter { it.alert }.forEach { item ->
                            NavItem(item.label, isSelected = item.id == activeId, isAlert = true, onClick = { onNavigate(item.id) })
                        }
                    }
                    VerticalDivider(modifier = Modifier.width(1.dp).fillMaxHeight(), color = tc(0xFFE2E8F0))
                }

                // Main
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight().background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The content slot is the route body chosen in App, placed at the top start of
                    // the remaining area.
                    content()
                }

                if (rightBar) {
                    VerticalDivider(modifier = Modifier.width(1.dp).fillMaxHeight(), color = tc(0xFFE2E8F0))
                    // The right bar appears only at 1200 dp and wider. Its page links use
                    // onOpenPage, which pushes onto the back stack.
                    RightMenuColumn(api, onOpenPage)
                }
            }
        }
    }
}

@Composable
fun NavItem(title: String, isSelected: Boolean, isAlert: Boolean = false, onClick: () -> Unit = {}) {
    // For the background, selection wins over alert. An alert item that is also selected gets the
    // selected background.
    val bgColor = when {
        isSelected -> tc(0xFFF1F5F9)
        isAlert -> tc(0xFFFFF1F2)
        else -> Color.Transparent
    }
    // For the text colour the order is reversed: alert wins over selection. A selected alert item
    // therefore keeps the alert text colour on the selected background.
    val textColor = when {
        isAlert -> tc(0xFFE11D48)
        isSelected -> tc(0xFF0F172A)
        else -> tc(0xFF475569)
    }

    // The modifier order matters. clip precedes background and clickable, so both the fill and the
    // touch ripple are rounded. clickable precedes padding, so the padded area is part of the
    // touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(bgColor)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = textColor, fontWeight = FontWeight.Medium)
    }
}

// For students only: runs a heartbeat while the app is resumed.
@Composable
private fun ActivityHeartbeat(profile: Profile, model: AppViewModel) {
    // Non-student roles return before any effect is set up, so only roles starting with "STUDENT_"
    // get the heartbeat.
    if (!profile.role.startsWith("STUDENT_")) return
    val lifecycle = LocalLifecycleOwner.current
    // The effect restarts when the profile id or the locked flag changes.
    LaunchedEffect(profile.id, profile.restriction.locked) {
        // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and cancels
        // it when the lifecycle drops below that state.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { activityHeartbeat(profile, model) }
    }
}
