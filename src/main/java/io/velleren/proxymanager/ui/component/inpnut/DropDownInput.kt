/*
 * Renders a labelled field that opens a Material dropdown menu of items and reports a newly chosen
 * item to the caller. Three pieces of remembered state tie the parts together: the item shown in
 * the field, whether the menu is open, and the field's measured pixel size. Clicking the field
 * toggles the menu. The field's measured width sets the menu's width so the two line up. Choosing
 * an item closes the menu, and a different item also updates the field and triggers onValueChange.
 */
package io.velleren.proxymanager.ui.component.inpnut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.namedColors

/**
 * Input field with dropdown list
 *
 * @param T stands for the type of the item to be selected from dropdown
 * @param modifier - Modifier
 * @param enabled determines if the input can be clicked to open the dropdown
 * @param label for the input
 * @param items for the dropdown list
 * @param selectedItem for the dropdown list. If not specified the input is shown empty
 * @param onValueChange call when value is selected
 */
@Composable
fun <T> DropDownInput(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String,
    items: List<T>,
    selectedItem: T? = null,
    onValueChange: (value: T) -> Unit,
) {
    Column {
        // Seeded from selectedItem only on first composition, because remember has no key; after
        // that the field shows the last item picked here, even if the caller passes a different
        // selectedItem.
        var displayedItem: T? by remember { mutableStateOf(selectedItem) }
        var expanded by remember { mutableStateOf(false) }
        var inputFieldSize by remember { mutableStateOf(Size.Zero) }
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = label,
                color = MaterialTheme.namedColors.inputLabel,
                style = MaterialTheme.typography.subtitle2,
            )
            // This colour fills the row's background; the 1.dp outline uses inputBorder instead.
            val borderColor =
                if (enabled) MaterialTheme.namedColors.input else MaterialTheme.namedColors.inputDisabled
            Row(
                modifier = Modifier
                    .background(color = borderColor, shape = RoundedCornerShape(5.dp))
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.namedColors.inputBorder,
                        shape = RoundedCornerShape(5.dp)
                    )
                    .clickable(enabled = enabled) { expanded = !expanded }
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        // Runs after every layout. It sits before the padding and minimum-height
                        // modifiers in the chain, so it measures the whole bordered row, including
                        // its 12.dp side padding.
                        inputFieldSize = it.size.toSize()
                    }
                    .defaultMinSize(minHeight = 42.dp)
                    .padding(horizontal = 12.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null item shows as empty text; any other item is shown through its toString,
                // so T needs a readable toString.
                val text = displayedItem?.toString() ?: ""
                val textColor =
                    if (enabled) MaterialTheme.namedColors.onInput else MaterialTheme.namedColors.onInputDisabled
                Text(
                    text = text, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.body2.copy(color = textColor)
                )
                Icon(
                    painter = painterResource(id = R.drawable.ic_small_arrow_down),
                    contentDescription = "Select",
                    modifier = Modifier
                        .size(20.dp),
                    tint = if (enabled) MaterialTheme.namedColors.icon else MaterialTheme.namedColors.iconDisabled
                )
            }
        }
        // Converts the stored pixel width to dp for the menu, e.g. 720 px at density 2.0 gives
        // 360.dp.
        val density = LocalDensity.current
        // Disabling the field hides an open menu without resetting expanded, so the menu appears
        // again if the field is re-enabled.
        DropdownMenu(
            expanded = enabled && expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .background(
                    color = MaterialTheme.namedColors.input,
                    shape = RoundedCornerShape(5.dp)
                )
                .width(with(density) { inputFieldSize.width.toDp() })
                .defaultMinSize(minHeight = 10.dp),
        ) {
            items.forEach { item ->
                DropdownMenuItem(
                    onClick = {
                        expanded = false
                        if (item != displayedItem) {
                            // Reached only when the item differs from the shown one by equals;
                            // picking the current item just closes the menu and skips the
                            // callback.
                            displayedItem = item
                            // The shown item is updated before the caller is notified.
                            onValueChange(item)
                        }
                    },
                ) {
                    // Formats each entry the same way as the field text, so a null entry in a
                    // nullable T list shows as an empty row.
                    Text(
                        text = item?.toString() ?: "",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.body2.copy(color = MaterialTheme.namedColors.onInput),
                    )
                }
            }
        }
    }
}
