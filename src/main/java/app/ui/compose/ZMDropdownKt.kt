/*
 * A Compose dropdown field stacks an optional label, a clickable header row and a popup menu that
 * lists the options by title. One remembered boolean drives the menu: tapping the header toggles
 * it, and dismissing the menu or picking an item closes it. Selection is not stored here. The
 * caller passes selectedText and selectedOption and updates them from onSelectItem. The option
 * whose id equals selectedOption's id gets a check mark.
 */
package app.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import app.core.AppDimens
import ui.theme.AppTheme
import app.core.Dimens

/**
 * Reusable dropdown menu component
 */

@Composable
fun <T : IdTitleItem> zmDropdown(

    modifier: Modifier = Modifier,

    labelModifier: Modifier = Modifier,

    label: String? = null,
    labelFontSize: TextUnit = 14.sp,

    enabled: Boolean = true,

    selectedText: String = "",

    placeholder: String = "",

    // List of options
    options: List<T>,

    highlighted: Boolean = false,

    selectedOption: T?,

    // Option selection callback
    onSelectItem: (T) -> Unit

) {
    // This state is local to each call site and survives recomposition. It starts closed and is
    // set back to false on dismiss and on every item click.
    var isExpanded by remember { mutableStateOf(false) }

    // The caller's modifier applies to the whole column (label, header and menu anchor), not only
    // to the header row.
    Column(
        modifier = modifier
    ) {
        /*Label*/
        if (label != null) {
            // The label is drawn only when label is non-null, so an empty string still draws an
            // empty label. The 5.dp bottom padding is appended after the caller's labelModifier.
            formLabel(
                labelModifier
                    .padding(bottom = 5.dp),
                label,
                labelFontSize,
                highlighted
            )
        }

        /*Header - display selected option or placeholder*/
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .inputBackground(enabled, PaddingValues(0.dp))
                .clickable(
                    enabled = enabled,
                    onClick = { isExpanded = !isExpanded })
                .padding(Dimens.spacingM),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Display selected text or placeholder
            Text(
                text = selectedText.ifEmpty { placeholder },
                modifier = Modifier
                    .weight(1f)
                    .alpha(if (selectedText.isNotEmpty() && enabled) 1F else 0.5F),
                fontStyle = if (selectedText.isEmpty()) FontStyle.Italic else FontStyle.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            // When disabled, the arrow and its spacer are left out. The header's clickable is also
            // disabled, so the menu cannot be opened from the header. The header text stays at 0.5
            // alpha even when a value is selected.
            if (enabled) {
                Spacer(modifier = Modifier.width(10.dp))

                Image(
                    painter = painterResource(R.drawable.ic_dropdown_arrow),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(AppTheme.colors.iconTint)
                )
            }
        }

        /*Dropdown menu*/
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // BoxWithConstraints provides maxWidth, the width given to this column, so the menu
            // matches the header's width. Because the box comes after the header in the Column,
            // the menu anchors below the header.
            DropdownMenu(
                expanded = isExpanded,
                onDismissRequest = { isExpanded = false },
                modifier = Modifier
                    .width(maxWidth)
            ) {
                // Each option becomes one menu item, in list order. An empty list still opens an
                // empty menu.
                options.forEach {
                    // The click closes the menu and then calls onSelectItem with the clicked
                    // option. This happens even if that option is already selected, so the
                    // callback may receive the current selection again.
                    DropdownMenuItem(
                        onClick = {
                            isExpanded = false
                            onSelectItem(it)
                        },
                        content = {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                            ) {
                                /*Item text*/
                                Text(
                                    modifier = Modifier.weight(1f),
                                    text = it.title,
                                    style = AppTheme.typography.body
                                )
                                /*Icon*/
                                if (selectedOption?.id == it.id) {
                                    // Items are matched by id, not by object equality. A different
                                    // instance with the same id still shows the check. When
                                    // selectedOption is null, no item shows the check.
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Image(
                                        painter = painterResource(R.drawable.ic_check),
                                        contentDescription = null,
                                        colorFilter = ColorFilter.tint(AppTheme.colors.iconTint)
                                    )
                                }
                            }

                        },
                    )
                }
            }
        }
    }

}
