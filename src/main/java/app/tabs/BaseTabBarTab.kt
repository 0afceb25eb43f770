/*
 * Describes one tab: its label, icon resource and screen factory.
 */
package app.tabs

import app.screens.Screen

data class BaseTabBarTab(
    val id: String = "",
    val title: String,
    val icon: Int,
    val createScreen: () -> Screen
)
