package com.example.autonica.update

import android.util.Log
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateFileSettingsManager {

    private const val TAG = "AUTONICA_UPDATE_FILES"

    data class Settings(
        /** Только имя APP-файла. Путь на сервере: update/<имя_файла> */
        val appFile: String? = null,
        /**
         * Шаблон имени FW-файла с маркерами {type} и {version}.
         * Пример: "RC_CU-{type}_{version}"
         *
         * {type}    — строка, описывающая тип устройства (например "RC_CU")
         * {version} — версия в формате digits и точек (1, 1.2, 1.2.5)
         */
        val firmwareFile: String? = null
    )

    private val _settings = MutableStateFlow(Settings())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    /**
     * Загружаем настройки из атрибутов XML-элемента.
     *
     * Ожидаемые атрибуты: appFile и firmwareFile.
     * Шаблон firmwareFile без {type} или {version} отклоняется.
     */
    fun loadFromElement(element: XmlElement) {
        /**
         * Missing or blank attributes become null.
         */
        val appFile = element.attributes["appFile"]?.trim()?.takeIf { it.isNotEmpty() }
        val firmwareFile = element.attributes["firmwareFile"]?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * A bad template rejects the whole element, and the previous settings, appFile included,
         * stay unchanged.
         */
        if (firmwareFile != null) {
            if (!(firmwareFile.contains("{type}") && firmwareFile.contains("{version}"))) {
                Log.e(TAG, "firmwareFile must contain {type} and {version}: $firmwareFile")
                return
            }
        }

        /**
         * Both fields are replaced together, so an attribute absent here clears its earlier value.
         */
        _settings.value = Settings(
            appFile = appFile,
            firmwareFile = firmwareFile
        )

        Log.i(TAG, "Update files: appFile=${appFile ?: "-"} firmwareFile=${firmwareFile ?: "-"}")
    }

    /**
     * Серверный путь к APP-файлу: update/<appFile>
     */
    fun getAppServerPath(): String? {
        val file = _settings.value.appFile ?: return null
        return "update/$file"
    }

    /**
     * Разбирает имя файла на сервере по шаблону firmwareFile.
     *
     * @param fileName имя файла из листинга сервера, например "RC_CU-RC-550_2"
     * @return пара (type, version) или null, если firmwareFile не задан / файл не матчится
     *
     * Алгоритм:
     * 1. Берём шаблон, пример "RC_CU-{type}_{version}"
     * 2. Находим позиции маркеров {type} и {version}
     * 3. Строим regex: предыдущий литерал + (capture для type) + разделитель + (capture для version) + последующий литерал
     * 4. Сопоставляем с fileName
     */
    fun parseFirmwareFileName(fileName: String): Pair<String, String>? {
        val template = _settings.value.firmwareFile ?: return null

        // Only the first occurrence of each marker is captured. A repeated marker is matched as
        // literal text.
        val typeStart = template.indexOf("{type}")
        val versionStart = template.indexOf("{version}")

        if (typeStart < 0 || versionStart < 0) return null

        // Разбираемся, что между {type} и {version}, что до {type}, что после {version}
        // и строим regex строго по шаблону.
        // Если type идёт первым → group(1) = type, group(2) = version
        // Если version идёт первым → group(1) = version, group(2) = type

        // Делим шаблон на фрагменты между маркерами
        val markers = listOf(
            typeStart to "{type}",
            versionStart to "{version}"
        ).sortedBy { it.first }

        val regexPattern = buildString {
            append("^")
            var lastEnd = 0
            for ((start, marker) in markers) {
                // Текст между предыдущим концом и этим началом
                val between = template.substring(lastEnd, start)
                // Literal fragments are matched verbatim, so characters like "." or "_" need no
                // escaping in the template.
                append(Regex.escape(between))

                // Сам маркер — поймаем содержимое через capture group
                when (marker) {
                    "{type}" -> append("(.+)")
                    "{version}" -> append("(\\d+(?:\\.\\d+)*)")
                }
                lastEnd = start + marker.length
            }
            // Хвост после последнего маркера — записываем как есть
            append(Regex.escape(template.substring(lastEnd)))
            append("$")
        }

        // Case is ignored in the literals too, while the captured type keeps the file name's own
        // case.
        val regex = Regex(regexPattern, RegexOption.IGNORE_CASE)
        val match = regex.matchEntire(fileName) ?: return null

        // Определяем какой group содержит что
        val typeGroupIndex = if (typeStart < versionStart) 1 else 2
        val versionGroupIndex = if (versionStart < typeStart) 1 else 2

        val type = match.groupValues[typeGroupIndex].trim()
        val version = match.groupValues[versionGroupIndex].trim()

        // Only the type can end up empty here, when it held nothing but whitespace. The version
        // pattern always requires a digit.
        if (type.isEmpty() || version.isEmpty()) return null

        return type to version
    }
}
