/*
 * Renders a form that creates a proxy when proxy is null and edits the given one otherwise,
 * holding every field as Compose state seeded from that proxy. Typing only updates state.
 * Validation runs when the primary button is pressed and stores string resource ids as errors,
 * which the fields show through stringResource. When no error slot is set, a new Proxy is built
 * and handed to onProxy, while onCancel goes straight to the cancel button. Keyboard actions move
 * focus down the fields in order, each field's focus triggers an animated scroll through one
 * shared ComposableScroller, and the bottom buttons float over the scrolling content and change
 * their look with isImeVisible.
 */
package io.velleren.proxymanager.ui.component.page

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.text.isDigitsOnly
import androidx.core.util.PatternsCompat
import io.velleren.proxymanager.Analytics
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.ComposableScroller
import io.velleren.proxymanager.ui.trackScrollable
import io.velleren.proxymanager.ui.component.BackgroundVerticalGradient
import io.velleren.proxymanager.ui.component.LogoHeader
import io.velleren.proxymanager.ui.component.button.PrimaryButton
import io.velleren.proxymanager.ui.component.button.SecondaryButton
import io.velleren.proxymanager.ui.component.inpnut.DropDownInput
import io.velleren.proxymanager.ui.component.inpnut.TextInputField

@Composable
fun ProxyEditor(
    proxy: Proxy?,
    isImeVisible: Boolean,
    onProxy: (Proxy) -> Unit,
    onCancel: () -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        // A null proxy means creation; the title, the button label and the id passed to onProxy
        // all branch on the same test.
        if (proxy == null) {
            Analytics.trackScreenView("Create Proxy")
        } else {
            Analytics.trackScreenView("Edit Proxy")
        }
        // Errors are string resource ids rather than text, so they can be resolved with
        // stringResource during composition; null means the field is valid. remember has no key,
        // so every value here is seeded from proxy on first composition and then kept across
        // recompositions.
        var nameError by remember { mutableStateOf<Int?>(null) }
        var name by remember { mutableStateOf(proxy?.name.orEmpty()) }
        var nameScroll by remember { mutableStateOf(ComposableScroller.ScrollToInfo(0f, 0)) }

        var addressError by remember { mutableStateOf<Int?>(null) }
        var address by remember { mutableStateOf(proxy?.address.orEmpty()) }
        var addressScroll by remember { mutableStateOf(ComposableScroller.ScrollToInfo(0f, 0)) }

        var portError by remember { mutableStateOf<Int?>(null) }
        // The port is held as text so the field can be empty or half typed; it becomes an Int only
        // after checkPortError has accepted it.
        var port by remember { mutableStateOf(proxy?.port?.toString().orEmpty()) }

        var usernameError by remember { mutableStateOf<Int?>(null) }
        var username by remember { mutableStateOf(proxy?.username.orEmpty()) }
        var usernameScroll by remember { mutableStateOf(ComposableScroller.ScrollToInfo(0f, 0)) }

        var passwordError by remember { mutableStateOf<Int?>(null) }
        var password by remember { mutableStateOf(proxy?.password.orEmpty()) }
        var passwordScroll by remember { mutableStateOf(ComposableScroller.ScrollToInfo(0f, 0)) }

        // With no proxy, HTTP is the preselected connection type.
        var type by remember { mutableStateOf(proxy?.type ?: Proxy.Type.HTTP) }

        val coroutineScope = rememberCoroutineScope()
        // Passed as a MutableState to scrollOnFocus, which reads scroller.value only when focus
        // arrives; its scrollState also drives the verticalScroll of the form column.
        val scroller = remember { mutableStateOf(ComposableScroller(scope = coroutineScope)) }

        // The name field has no requester because nothing moves focus to it; each requester is the
        // target of the previous field's ImeAction.Next, giving the chain name, address, port,
        // username, password.
        val addressFocus = remember { FocusRequester() }
        val portFocus = remember { FocusRequester() }
        val usernameFocus = remember { FocusRequester() }
        val passwordFocus = remember { FocusRequester() }

        // 56 dp converted to whole pixels for the current screen; at a density of 2.0 this gives
        // 112, and scrollOnFocus passes -112 to animateScrollTo.
        val offset = with(LocalDensity.current) { 56.dp.toPx().toInt() }

        Column(
            modifier = Modifier
                .background(MaterialTheme.colors.background)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LogoHeader()

            // The 118 dp bottom padding adds scroll room so the lowest fields can be moved clear
            // of the button row, which the Box draws over this column.
            Column(
                modifier = Modifier
                    .verticalScroll(scroller.value.scrollState)
                    .padding(start = 32.dp, top = 32.dp, end = 32.dp, bottom = 118.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (proxy == null) {
                        stringResource(R.string.add_new_proxy_title)
                    } else {
                        stringResource(R.string.edit_proxy_title)
                    },
                    style = MaterialTheme.typography.h1.copy(color = MaterialTheme.colors.onSurface),
                    modifier = Modifier.padding(vertical = 16.dp)
                )

                // Each scrollable field passes the same ScrollToInfo to trackScrollable and to
                // scrollOnFocus, so the position tracked for a field is the one scrolled to when
                // it gains focus.
                TextInputField(
                    modifier = Modifier
                        .trackScrollable(nameScroll)
                        .scrollOnFocus(
                            offset = offset,
                            scroller = scroller,
                            toInfo = nameScroll
                        ),
                    label = stringResource(R.string.name),
                    text = name,
                    error = nameError?.let { stringResource(it) },
                    onAction = ImeAction.Next to addressFocus::requestFocus,
                    onValueChange = {
                        name = it
                    }
                )

                Text(
                    text = stringResource(R.string.connection_information),
                    style = MaterialTheme.typography.h2.copy(color = MaterialTheme.colors.onSurface),
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                DropDownInput(
                    label = stringResource(R.string.connection_type),
                    items = Proxy.Type.values().toList(),
                    selectedItem = type,
                    onValueChange = { type = it }
                )

                // The row, not its fields, is tracked with addressScroll, and both the address and
                // port fields scroll to it, so focusing either one targets the whole row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max)
                        .trackScrollable(addressScroll),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A Uri keyboard with no capitalisation suits host names and IP addresses, the
                    // forms checkAddressError later accepts.
                    TextInputField(
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(addressFocus)
                            .scrollOnFocus(
                                offset = offset,
                                scroller = scroller,
                                toInfo = addressScroll
                            ),
                        label = stringResource(R.string.server_ip),
                        text = address,
                        error = addressError?.let { stringResource(it) },
                        keyboardType = KeyboardType.Uri,
                        capitalization = KeyboardCapitalization.None,
                        onAction = ImeAction.Next to portFocus::requestFocus,
                        onValueChange = {
                            address = it
                        }
                    )

                    // inputLimiter is given isDigitsOnly, which is true for an empty string and
                    // false once any sign, space or separator appears.
                    TextInputField(
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(portFocus)
                            .scrollOnFocus(
                                offset = offset,
                                scroller = scroller,
                                toInfo = addressScroll
                            ),
                        label = stringResource(R.string.port),
                        text = port,
                        error = portError?.let { stringResource(it) },
                        keyboardType = KeyboardType.Number,
                        inputLimiter = { it.isDigitsOnly() },
                        onAction = ImeAction.Next to usernameFocus::requestFocus,
                        onValueChange = {
                            port = it
                        }
                    )
                }

                Text(
                    text = stringResource(R.string.credentials),
                    style = MaterialTheme.typography.h2.copy(color = MaterialTheme.colors.onSurface),
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                TextInputField(
                    modifier = Modifier
                        .focusRequester(usernameFocus)
                        .trackScrollable(usernameScroll)
                        .scrollOnFocus(
                            offset = offset,
                            scroller = scroller,
                            toInfo = usernameScroll
                        ),
                    label = stringResource(R.string.username),
                    text = username,
                    error = usernameError?.let { stringResource(it) },
                    capitalization = KeyboardCapitalization.None,
                    onAction = ImeAction.Next to passwordFocus::requestFocus,
                    onValueChange = {
                        username = it
                    }
                )

                // Read here during composition because a CompositionLocal cannot be read inside
                // the onAction lambda, which is not composable.
                val focusManager = LocalFocusManager.current
                TextInputField(
                    modifier = Modifier
                        .focusRequester(passwordFocus)
                        .trackScrollable(passwordScroll)
                        .scrollOnFocus(
                            offset = offset,
                            scroller = scroller,
                            toInfo = passwordScroll
                        ),
                    label = stringResource(R.string.password),
                    text = password,
                    error = passwordError?.let { stringResource(it) },
                    keyboardType = KeyboardType.Password,
                    capitalization = KeyboardCapitalization.None,
                    onAction = ImeAction.Done to { focusManager.clearFocus() },
                    onValueChange = {
                        password = it
                    }
                )
            }
        }

        // The gradient is drawn only while the keyboard is hidden; while it is shown, the button
        // row instead gets an opaque background and a 16 dp shadow so it stands apart from the
        // fields scrolled beneath it.
        if (!isImeVisible) {
            BackgroundVerticalGradient(
                modifier = Modifier
                    .height(274.dp)
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
            )
        }

        // Declared after the column and the gradient, so it draws on top of both, pinned to the
        // bottom of the Box; its bottom padding drops from 32 dp to 8 dp while the keyboard is
        // visible.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .shadow(if (isImeVisible) 16.dp else 0.dp)
                .background(if (isImeVisible) MaterialTheme.colors.background else Color.Transparent)
                .padding(
                    start = 32.dp,
                    top = 8.dp,
                    end = 32.dp,
                    bottom = if (isImeVisible) 8.dp else 32.dp
                )
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top
        ) {
            SecondaryButton.Medium(
                modifier = Modifier.weight(1f),
                text = stringResource(R.string.cancel),
                onClick = onCancel
            )
            PrimaryButton.Medium(
                modifier = Modifier.weight(1f),
                text = stringResource(if (proxy == null) R.string.create else R.string.save)
            ) {
                // Only name, port and address are checked here, and each press overwrites their
                // previous results, so a corrected field loses its error on the next press; the
                // other error slots keep whatever they already hold.
                nameError = checkEmptyError(name)
                portError = checkPortError(port)
                addressError = checkAddressError(address)

                // listOfNotNull drops the valid slots, so an empty list means every error is null;
                // a blank name with a port of 8080 leaves one entry, and nothing is sent.
                val errors = listOfNotNull(nameError, usernameError, passwordError, portError, addressError)
                if (errors.isEmpty()) {
                    // port.toInt() cannot throw here because an empty error list implies
                    // checkPortError returned null, which requires toIntOrNull to succeed; id
                    // carries the edited proxy's id and stays null for a new one.
                    onProxy(
                        Proxy(
                            id = proxy?.id,
                            name = name,
                            address = address,
                            port = port.toInt(),
                            username = username,
                            password = password,
                            type = type
                        )
                    )
                }
            }
        }
    }
}

/**
 * Only a zero-length string counts as empty, so a name made of a single space passes.
 */
private fun checkEmptyError(text: String): Int? {
    return if (text.isEmpty()) {
        R.string.cannot_be_empty
    } else {
        null
    }
}

/**
 * Checks run in the order empty, numeric, range: "" gives cannot_be_empty, "99999999999" overflows
 * Int so toIntOrNull is null and gives invalid_number, "0" and "65536" give port_not_in_range, and
 * "8080" gives null. The range 1 until 65536 covers 1 to 65535 inclusive.
 */
private fun checkPortError(port: String): Int? {
    return checkEmptyError(port) ?: run {
        if (port.toIntOrNull() == null) {
            R.string.invalid_number
        } else {
            val number = port.toInt()
            if (number in 1 until 65536) {
                null
            } else {
                R.string.port_not_in_range
            }
        }
    }
}

private fun checkAddressError(address: String): Int? {
    return checkEmptyError(address) ?: run {
        if (!PatternsCompat.DOMAIN_NAME.matcher(address).matches()) {
            R.string.invalid_address
        } else {
            null
        }
    }
}

// Scrolls to the given position, keeping `offset` pixels above it, when the field gains focus.
private fun Modifier.scrollOnFocus(
    offset: Int,
    scroller: MutableState<ComposableScroller>,
    toInfo: ComposableScroller.ScrollToInfo
): Modifier {
    // onFocusChanged also fires when focus is lost, so the isFocused test limits scrolling to
    // focus gain, and scroller.value is read at that moment rather than when the modifier was
    // built.
    return onFocusChanged { focusState ->
        if (focusState.isFocused) {
            scroller.value.animateScrollTo(toInfo, -offset)
        }
    }
}
