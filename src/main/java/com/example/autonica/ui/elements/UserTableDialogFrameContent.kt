/*
 * Lays out the inside of a dialog frame as a vertical stack: an optional message block first, then
 * one clickable button per action. All sizes come in from the caller as explicit dimensions, while
 * colours, fonts and alignment come from the shared dialog style.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Содержимое рамки диалога.
 *
 * @param horizontalPadding Внутренний отступ по горизонтали.
 * @param verticalPadding Внутренний отступ по вертикали.
 * @param text Текст сообщения.
 * @param messageHeight Высота блока сообщения.
 * @param style Единый стиль диалогового окна.
 * @param spacing Шаг между строками.
 * @param actions Действия диалога.
 * @param messageFontSize Размер текста сообщения.
 * @param buttonWidth Ширина кнопки действия.
 * @param buttonHeight Высота кнопки действия.
 * @param buttonShape Форма кнопки действия.
 * @param buttonFontSize Размер текста кнопки действия.
 */
@Composable
internal fun UserTableDialogFrameContent(
    horizontalPadding: Dp,
    verticalPadding: Dp,
    text: String?,
    messageHeight: Dp,
    style: UserTableDialogStyle,
    spacing: Dp,
    actions: List<Pair<String, () -> Unit>>,
    messageFontSize: TextUnit,
    buttonWidth: Dp,
    buttonHeight: Dp,
    buttonShape: Shape,
    buttonFontSize: TextUnit
) {
    // The padding is applied inside the full-size area, so it shrinks the space that both the
    // message and the buttons can use.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
    ) {
        // A null, empty or whitespace-only message skips both the message box and the spacer after
        // it, so the first button sits directly at the top padding.
        if (!text.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(messageHeight),
                contentAlignment = style.messageText.contentAlignment
            ) {
                Text(
                    text = text,
                    color = style.messageText.color,
                    fontSize = messageFontSize,
                    fontFamily = style.messageText.fontFamily,
                    textAlign = style.messageText.textAlign,
                    softWrap = style.messageText.softWrap
                )
            }
            // This gap separates the message from the first button, and it uses the same spacing
            // as the gap between buttons.
            Box(modifier = Modifier.height(spacing))
        }
        // Spacers go only between buttons, never before the first one or after the last, so three
        // actions give two gaps. An empty action list draws no buttons.
        actions.forEachIndexed { index, action ->
            if (index > 0) {
                Box(modifier = Modifier.height(spacing))
            }
            // The border width is a fraction of the button height; for example, a 40dp button with
            // a border factor of 0.05 gets a 2dp border. Each button invokes its action's callback
            // when clicked.
            Box(
                modifier = Modifier
                    .width(buttonWidth)
                    .align(Alignment.CenterHorizontally)
                    .height(buttonHeight)
                    .background(style.buttonBackground, buttonShape)
                    .border(buttonHeight * style.buttonBorderWidth, style.buttonBorderColor, buttonShape)
                    .clickable(onClick = action.second),
                contentAlignment = style.buttonText.contentAlignment
            ) {
                // The button label is the first element of the action pair, and its font size is
                // set per call rather than by the style.
                Text(
                    text = action.first,
                    color = style.buttonText.color,
                    fontSize = buttonFontSize,
                    fontFamily = style.buttonText.fontFamily,
                    textAlign = style.buttonText.textAlign,
                    softWrap = style.buttonText.softWrap
                )
            }
        }
    }
}
