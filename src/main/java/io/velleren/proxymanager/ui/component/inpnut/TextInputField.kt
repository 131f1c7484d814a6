/*
 * Draws a labelled, rounded text input with an error line beneath it, and keeps its own copy of
 * the typed text in remembered state. Each edit goes through an optional limiter. Accepted edits
 * are reported to the caller and then stored, while rejected ones leave the field as it was.
 * Colours follow the enabled flag and whether an error is given, and password keyboard types mask
 * what is typed.
 */
package io.velleren.proxymanager.ui.component.inpnut

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.ui.namedColors

@Composable
fun TextInputField(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String,
    text: String = "",
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    inputLimiter: ((String) -> Boolean)? = null,
    onAction: Pair<ImeAction, (() -> Unit)> = Pair(ImeAction.Default, {}),
    onValueChange: (String) -> Unit,
    error: String? = null
) {
    // The state is seeded from text only on first composition, because remember has no key, so
    // later changes to text from the caller do not reach the field.
    val currentValue = remember { mutableStateOf(text) }
    val value = currentValue.value
    val keyboardOptions = KeyboardOptions(
        capitalization = capitalization,
        keyboardType = keyboardType,
        imeAction = onAction.first
    )
    // onAny runs the same callback whatever IME action fires, so the ImeAction in onAction only
    // chooses which action key the keyboard offers.
    val keyboardActions = KeyboardActions(
        onAny = { onAction.second.invoke() }
    )

    val transformation = when (keyboardType) {
        // Both password types mask each character, and every other keyboard type shows the text as
        // typed.
        KeyboardType.Password, KeyboardType.NumberPassword -> PasswordVisualTransformation()
        else -> VisualTransformation.None
    }

    val textStyle = MaterialTheme.typography.body2.copy(
        color = when (enabled) {
            true -> MaterialTheme.namedColors.onInput
            false -> MaterialTheme.namedColors.onInputDisabled
        }
    )

    val cursorBrush = SolidColor(MaterialTheme.namedColors.onInput)

    val textFieldBackgroundColor = when (enabled) {
        true -> MaterialTheme.namedColors.input
        false -> MaterialTheme.namedColors.inputDisabled
    }

    // Any non-null error, even an empty string, switches the border to the onError colour.
    val inputBorderColor = when (error == null) {
        true -> MaterialTheme.namedColors.inputBorder
        false -> MaterialTheme.colors.onError
    }

    // Input rejected by the limiter is dropped without notifying the caller
    val onValueHolder = remember(inputLimiter, onValueChange) { { newValue: String ->
        if (inputLimiter == null || inputLimiter(newValue)) {
            // The caller is told of the value before local state changes, and both happen only
            // when there is no limiter or it returns true. For example, a limiter accepting
            // lengths up to 5 drops a sixth typed character. Keying the handler on inputLimiter
            // and onValueChange rebuilds it when either lambda changes.
            onValueChange(newValue)
            currentValue.value = newValue
        }
    }}

    // Background and border share the same 5.dp corners, and the padding comes after them so it
    // insets the text but not the drawn box.
    val textFieldModifier = Modifier
        .background(
            color = textFieldBackgroundColor,
            shape = RoundedCornerShape(5.dp)
        )
        .border(
            width = 1.dp,
            color = inputBorderColor,
            shape = RoundedCornerShape(5.dp)
        )
        .defaultMinSize(minHeight = 42.dp)
        .padding(horizontal = 12.dp)
        .wrapContentHeight()
        .fillMaxWidth()

    // spacedBy puts 4.dp between the label, the field and the error row.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = MaterialTheme.namedColors.inputLabel,
            style = MaterialTheme.typography.subtitle2
        )

        BasicTextField(
            modifier = textFieldModifier,
            value = value,
            onValueChange = onValueHolder,
            enabled = enabled,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            visualTransformation = transformation,
            cursorBrush = cursorBrush,
        )

        // The error Text is always composed, showing an empty string when error is null, so the
        // column keeps a slot for it either way.
        Text(
            text = error ?: "",
            color = MaterialTheme.colors.onError,
            style = MaterialTheme.typography.subtitle2
        )
    }
}
