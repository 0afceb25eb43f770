/*
 * Provides Compose icon buttons for a top app bar, most of them an IconButton around an Icon whose
 * tint defaults to the surrounding LocalContentColor. The role-dependent buttons keep a remembered
 * Boolean taken from UserSession and refresh it on each ON_START lifecycle event, so they appear
 * or disappear when the screen returns. The overflow menu keeps its own expanded flag, toggled by
 * its icon and cleared on dismiss or after an item runs. The notifications button draws a bell
 * with a count badge positioned from the bell's measured size, animated in and out, and shrinks
 * its font until the number fits.
 */
package app.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import app.compose.extensions.widthAtLeastHeight
import app.compose.extensions.withDensity
import app.core.AppPart
import app.core.CountFormatter
import app.main.Icons
import app.notifications.NotificationsRepository
import app.session.CurrentUserLoader
import app.session.UserRole
import app.session.UserSession
import ui.theme.AppTheme

@Composable
fun NavigationBackButton(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(Icons.ArrowBack),
            contentDescription = null,
            tint = color
        )
    }
}

@Composable
fun NavigationCloseButton(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(Icons.Close),
            contentDescription = null,
            tint = color
        )
    }
}

@Composable
fun NavigationDeleteButton(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(Icons.delete),
            contentDescription = null,
            tint = color
        )
    }
}

@Composable
fun NavigationInfoButton(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(Icons.info),
            contentDescription = null,
            tint = color
        )
    }
}

@Composable
fun NavigationBelraRexNotificationsButtonIfApplicable(
    onClick: () -> Unit,
) {
    // The initial value comes from the session role when this composable first enters composition,
    // and remember keeps it across recompositions until the lifecycle observer below replaces it.
    val showButton = remember {
        mutableStateOf<Boolean>(
            UserSession.isLoggedInAs(UserRole.BelraRexUser)
        )
    }

    // Re-reads the role on each ON_START, so a role change made while this screen was stopped
    // shows up when it starts again; without this the remembered value would stay as first
    // computed.
    OnLocalLifecycleEvent { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            showButton.value = UserSession.isLoggedInAs(UserRole.BelraRexUser)
        }
    }

    if (showButton.value) {
        IconButton(onClick = onClick) {
            Icon(
                painter = painterResource(Icons.BelraRex),
                contentDescription = null
            )
        }
    }
}

@Composable
fun NavigationBelraRexUserButtonIfApplicable(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The button is shown unless the session is logged in as Member or Alumnus, and the same
    // negated check is repeated on each ON_START below.
    val showButton = remember {
        mutableStateOf<Boolean>(
            !UserSession.isLoggedInAsAny(UserRole.Member, UserRole.Alumnus)
        )
    }

    OnLocalLifecycleEvent { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            showButton.value = !UserSession.isLoggedInAsAny(UserRole.Member, UserRole.Alumnus)
        }
    }

    if (showButton.value) {
        // The caller's modifier goes to the IconButton, so it sizes or positions the touch target
        // rather than the icon.
        IconButton(
            onClick = onClick,
            modifier = modifier
        ) {
            Icon(
                painter = painterResource(Icons.BelraRex),
                contentDescription = null
            )
        }
    }
}

@Composable
fun NavigationManagerButton(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    IconButton(onClick = { onClick() }) {
        // The 32.dp size includes the 2.dp padding on every side, leaving the drawn icon 28.dp
        // across.
        Icon(
            painter = painterResource(Icons.Group),
            contentDescription = null,
            modifier = Modifier.size(32.dp).padding(2.dp),
            tint = color,
        )
    }
}

/**
 * Emits nothing when the check fails; otherwise it passes the same color and callback to
 * NavigationManagerButton.
 */
@Composable
fun NavigationManagerButtonIfNeeded(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    // A missing manager, missing permissions or a null flag all hide the button. It is also shown
    // only while AppPart.currentPart is MAIN.
    val showOverview = CurrentUserLoader.getCurrentUser()?.permissions?.isCanAccessManager == true
    if (showOverview && AppPart.currentPart == AppPart.MAIN) {
        NavigationManagerButton(color, onClick)
    }
}

@Composable
fun NavigationMoreMenuButton(
    color: Color = LocalContentColor.current,
    items: List<Pair<String, () -> Unit>>,
) {
    // The remembered menu state is local to this button: the icon toggles it, a dismiss request
    // clears it, and picking an item clears it after running that item's action.
    var expanded by remember { mutableStateOf(false) }
    IconButton(onClick = { expanded = !expanded }) {
        Icon(
            painter = painterResource(Icons.MoreVert),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = color,
        )
    }
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false }
    ) {
        // Each pair is a label and its action, drawn in list order; an empty list still lets the
        // menu open, with no items in it.
        items.forEach { (name, onClick) ->
            DropdownMenuItem(
                onClick = {
                    onClick()
                    expanded = false
                }
            ) {
                Text(
                    name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTheme.typography.body
                )
            }
        }
    }
}

@Composable
fun NavigationSearchButton(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    IconButton(onClick = { onClick() }) {
        Icon(
            painter = painterResource(Icons.Search),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = color
        )
    }
}

@Composable
fun NavigationSettingsButton(
    color: Color = LocalContentColor.current,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(
            painter = painterResource(Icons.Settings),
            contentDescription = null,
            tint = color
        )
    }
}

@Composable
fun TopAppBarNotificationsButton(
    notificationsCount: Int,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        // The bell fills the button's height and gets 16.dp of start padding inside the
        // IconButton.
        TopAppBarNotificationsIcon(Modifier.fillMaxHeight().padding(start = 16.dp), notificationsCount)
    }
}

/**
 * The count is read from NotificationsRepository each time this overload composes, then handed to
 * the overload that takes an explicit count.
 */
@Composable
fun TopAppBarNotificationsButton(
    onClick: () -> Unit,
) {
    TopAppBarNotificationsButton(NotificationsRepository.instance.count(), onClick)
}

@Composable
fun TopAppBarNotificationsIcon(modifier: Modifier, count: Int) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The size is 0 by 0 until onSizeChanged first reports, so on the first frame the badge
        // has no start padding, and the recomposition that follows moves it into place.
        val iconSize = remember { mutableStateOf(IntSize(0, 0)) }
        Icon(
            painter = painterResource(Icons.Notifications),
            contentDescription = null,
            modifier = Modifier
                .padding(vertical = 6.dp)
                .onSizeChanged {
                    iconSize.value = it
                },
            tint = AppTheme.colors.onSurface
        )

        // The badge shows only for a count above zero, so zero or a negative count hides it. Its
        // start padding is half the bell's width, so with a 24 px wide bell the badge starts 12 px
        // in and overlaps the bell's right half. Scale and vertical size both use a spring of
        // stiffness 1500, growing from the top and shrinking back towards it.
        AnimatedVisibility(
            visible = count > 0,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(start = withDensity { (iconSize.value.width / 2f).toDp() }),
            enter = scaleIn(spring(stiffness = 1500f)) + expandVertically(
                animationSpec = spring(stiffness = 1500f),
                expandFrom = Alignment.Top,
            ),
            exit = scaleOut(spring(stiffness = 1500f)) + shrinkVertically(
                animationSpec = spring(stiffness = 1500f),
                shrinkTowards = Alignment.Top,
            ),
        ) {
            val countText = remember(count) { CountFormatter.formatCount(count) }
            // Keyed on count, the size resets to 13.sp whenever the count changes, so each new
            // number starts shrinking from full size.
            val fontSize = remember(count) { mutableStateOf(13.sp) }
            // The first background and the 2.dp padding draw a surface-colored ring around the
            // primary-colored circle behind the number.
            Text(
                countText,
                modifier = Modifier
                    .background(AppTheme.colors.surface, CircleShape)
                    .padding(2.dp)
                    .background(AppTheme.colors.primary, CircleShape)
                    .widthAtLeastHeight()
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = AppTheme.colors.onPrimary,
                fontSize = fontSize.value,
                textAlign = TextAlign.Center,
                lineHeight = 1.em,
                maxLines = 1,
                onTextLayout = {
                    // Shrink the text step by step until it fits, down to 8.sp
                    if (it.didOverflowWidth || it.didOverflowHeight) {
                        // Each change of the size triggers a new layout and another onTextLayout
                        // call. Starting at 13.sp, the steps are 11.7, 10.53, 9.48 and 8.53, then
                        // 7.68. The check is made before multiplying, so the last step can end
                        // below 8.sp, after which shrinking stops.
                        if (fontSize.value > 8.sp) {
                            fontSize.value = fontSize.value * 0.9
                        }
                    }
                }
            )
        }
    }
}

/**
 * Forwards to NavigationBackButton with the same color and callback.
 */
@Composable
fun backButton(color: Color = LocalContentColor.current, onClick: () -> Unit) = NavigationBackButton(color, onClick)

/**
 * Same forwarding as backButton, under a capitalized name.
 */
@Composable
fun BackButton(color: Color = LocalContentColor.current, onClick: () -> Unit) = NavigationBackButton(color, onClick)
