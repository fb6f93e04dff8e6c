package com.midedor.app.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val tabs = listOf(
    Triple(Screen.Feed, "Лента", Icons.Filled.Home),
    Triple(Screen.ChatList, "Чаты", Icons.Filled.Email),
    Triple(Screen.Profile, "Профиль", Icons.Filled.Person),
)

@Composable
fun BottomTabBar(currentRoute: String?, onTabClick: (tab: Screen) -> Unit) {
    NavigationBar {
        tabs.forEach { (screen, label, icon) ->
            NavigationBarItem(
                selected = currentRoute == screen.route,
                onClick = { onTabClick(screen) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
