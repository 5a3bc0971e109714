/*
 * Shows a scrollable panel of order numbers sized from an enclosing BoxWithConstraints. Tapping a
 * row passes that order to OrderManager.select and then hides the panel by setting the shared
 * showOrderList flag to false. The panel, rows, corner radii and font size all scale with the
 * parent's constraints. The caller must invoke it inside a BoxWithConstraints and pass that scope.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.autonica.order.OrderManager

class OrderListContent(private val orderNumbers: List<String>, private val showOrderList: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The panel takes 32% of the parent's width and 70% of its height, so a 1000dp by 600dp
        // parent gives a 320dp by 420dp panel.
        val availableWidth = scope.maxWidth * 0.32f
        val availableHeight = scope.maxHeight * 0.70f

        // The corner radius is 3% of the panel height, which is 12.6dp for a 420dp panel. The
        // padding comes after the background and border, so the rows are inset inside the border.
        Box(
            modifier = Modifier
                .size(width = availableWidth, height = availableHeight)
                .background(
                    color = Color(0xFF181818),
                    shape = RoundedCornerShape(availableHeight * 0.03f)
                )
                .border(
                    width = 2.dp,
                    color = Color(0xFF707070),
                    shape = RoundedCornerShape(availableHeight * 0.03f)
                )
                .padding(availableWidth * 0.04f)
        ) {
            // Vertical scrolling makes rows past the panel height reachable. An empty list leaves
            // the panel blank.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                // Each row is 12% of the panel height, which is 50.4dp for a 420dp panel. The font
                // is converted through the current density to 42% of that row height, so the text
                // scales with the row.
                val itemHeight = availableHeight * 0.12f
                val fontSize = with(LocalDensity.current) { (itemHeight.toPx() * 0.42f).toSp() }
                for (order in orderNumbers) {
                    // The vertical padding is applied before the background, so it leaves a
                    // visible gap between rows. The selection happens before the panel is hidden
                    // on each tap.
                    Box(
                        modifier = Modifier
                            .size(width = availableWidth, height = itemHeight)
                            .padding(vertical = itemHeight * 0.06f)
                            .background(
                                color = Color(0xFF303030),
                                shape = RoundedCornerShape(itemHeight * 0.12f)
                            )
                            .border(
                                width = 1.dp,
                                color = Color(0xFF606060),
                                shape = RoundedCornerShape(itemHeight * 0.12f)
                            )
                            .clickable(
                                onClick = {
                                    OrderManager.select(order)
                                    showOrderList.value = false
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // No soft wrap and clipped overflow keep each order number on one line, so
                        // long numbers are cut at the row edge.
                        Text(
                            text = order,
                            color = Color.White,
                            fontSize = fontSize,
                            fontFamily = FontFamily.Default,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Clip,
                            softWrap = false
                        )
                    }
                }
            }
        }
    }
}
