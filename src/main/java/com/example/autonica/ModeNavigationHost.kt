package com.example.autonica

/** Переход на страницу с ожидаемым режимом, заданным байтами команды. */
internal fun interface ModeNavigationHost {
    /**
     * Single abstract method, so a lambda can implement this interface.
     */
    fun navigateToWithExpectedMode(page: String, commandBytes: ByteArray)
}
