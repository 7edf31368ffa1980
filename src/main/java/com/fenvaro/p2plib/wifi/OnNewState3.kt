/*
 * After this call, the scope cannot start new coroutines.
 */
package com.fenvaro.p2plib.wifi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

//取消当前协程作用域
fun CoroutineScope.onNewState3() {
    cancel()
}
