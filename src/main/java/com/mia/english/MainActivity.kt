package com.mia.english

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.mia.english.ui.navigation.MiaNavHost
import com.mia.english.ui.theme.MiaTheme

/** 启动 Activity：内容是 MiaNavHost，容器取自 MiaApp。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as MiaApp).container
        setContent {
            MiaTheme { MiaNavHost(container) }
        }
    }
}
