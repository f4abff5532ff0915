/*
 * Backs up and restores the app's default preferences and three data files in the app's files
 * directory (filter.flt, history.list, favorite.list) to and from files in DIR. Each preference in
 * the backup screen is wired to a save or load call, either alone through
 * exportOperation/importOperation or all four together through exportAll/importAll. Each of these
 * only shows a success toast when its save or load returned true. Saves read the source file,
 * write it through writeFile and read it back to compare. Loads read and compare the backup, then
 * either parse the preferences XML into an editor or overwrite the data file and read it back.
 */
package ru.rentaza.num.activity.fragments

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import java.io.File
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import ru.rentaza.num.R
import ru.rentaza.num.activity.SettingsActivity
import ru.rentaza.num.activity.utils.DIR
import ru.rentaza.num.activity.utils.loadFile
import ru.rentaza.num.activity.utils.writeFile
import ru.rentaza.num.app.App

class BackupSettingsFragment : AppSettingsFragment() {

    companion object {
        private const val TAG = "BackupSettingsFragment"
        /**
         * Backup file names inside DIR; the three data backups pair with filter.flt, history.list
         * and favorite.list in the save/load helpers below.
         */
        private const val SETTINGS_BACKUP = "settings.backup"
        private const val FILTER_BACKUP = "filter.backup"
        private const val HISTORY_BACKUP = "history.backup"
        private const val FAVORITE_BACKUP = "favorite.backup"

        // Общий массив разрешений для хранения
        private val STORAGE_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    /**
     * Storage permissions are requested only when the host is a SettingsActivity and at least one
     * of them is not yet granted, and then only for the ones still missing, each through its own
     * launch call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Унифицированная проверка разрешений
        (activity as? SettingsActivity)?.takeIf {
            STORAGE_PERMISSIONS.any {
                ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
            }
        }?.let {
            STORAGE_PERMISSIONS.forEach { permission ->
                if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    it.requestPermissionLauncher.launch(permission)
                }
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.backup_preference)
        initPrefsUI()
    }

    /**
     * Every click listener below runs its operation and returns false, so the Boolean result of
     * the operation is not passed back to the preference.
     */
    private fun initPrefsUI() {
        // Обновляем информацию о директории бэкапов
        findPreference<Preference>("backup_directory")?.summary = DIR.toString()

        // Экспорт всех настроек
        findPreference<Preference>("export_all")?.setOnPreferenceClickListener {
            exportAll()
            false
        }

        // Импорт всех настроек
        findPreference<Preference>("import_all")?.setOnPreferenceClickListener {
            importAll()
            false
        }

        // Экспорт настроек приложения
        findPreference<Preference>("export_settings")?.setOnPreferenceClickListener {
            exportOperation(R.string.app_settings) { saveSettings() }
            false
        }

        // Импорт настроек приложения
        findPreference<Preference>("import_settings")?.setOnPreferenceClickListener {
            importOperation(R.string.app_settings) { loadSettings() }
            false
        }

        // Экспорт фильтров торрентов
        findPreference<Preference>("export_filters")?.setOnPreferenceClickListener {
            exportOperation(R.string.torrent_filters) { saveFilters() }
            false
        }

        // Импорт фильтров торрентов
        findPreference<Preference>("import_filters")?.setOnPreferenceClickListener {
            importOperation(R.string.torrent_filters) { loadFilters() }
            false
        }

        // Экспорт истории просмотров
        findPreference<Preference>("export_history")?.setOnPreferenceClickListener {
            exportOperation(R.string.history) { saveHistory() }
            false
        }

        // Импорт истории просмотров
        findPreference<Preference>("import_history")?.setOnPreferenceClickListener {
            importOperation(R.string.history) { loadHistory() }
            false
        }

        // Экспорт избранного
        findPreference<Preference>("export_favorite")?.setOnPreferenceClickListener {
            exportOperation(R.string.favorite) { saveFavorite() }
            false
        }

        // Импорт избранного
        findPreference<Preference>("import_favorite")?.setOnPreferenceClickListener {
            importOperation(R.string.favorite) { loadFavorite() }
            false
        }
    }

    private fun setupPreferenceClickListener(key: String, action: () -> Boolean) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener {
            action()
            false
        }
    }

    /**
     * Saves in a fixed order (settings, favorite, history, filters), and one failure does not stop
     * the later saves. Each failing step may already have shown its own error toast. Example: if
     * only settings and history succeed, the joined list is the two labels separated by ", ",
     * shown in one toast.
     */
    private fun exportAll(): Boolean {
        val savedItems = mutableListOf<Int>()

        if (saveSettings()) savedItems.add(R.string.app_settings)
        if (saveFavorite()) savedItems.add(R.string.favorite)
        if (saveHistory()) savedItems.add(R.string.history)
        if (saveFilters()) savedItems.add(R.string.torrent_filters)

        // Показываем тост только если было успешное сохранение
        if (savedItems.isNotEmpty()) {
            val savedStrings = savedItems.joinToString { getString(it) }
            App.toast(getString(R.string.export_message, savedStrings, DIR.toString()))
            return true
        }
        return false
    }

    /**
     * Same pattern as exportAll, but for loads. A settings load marks the activity for restart
     * even when the other loads fail.
     */
    private fun importAll(): Boolean {
        val loadedItems = mutableListOf<Int>()

        if (loadSettings()) loadedItems.add(R.string.app_settings)
        if (loadFavorite()) loadedItems.add(R.string.favorite)
        if (loadHistory()) loadedItems.add(R.string.history)
        if (loadFilters()) loadedItems.add(R.string.torrent_filters)

        // Показываем тост только если было успешное чтение
        if (loadedItems.isNotEmpty()) {
            val loadedStrings = loadedItems.joinToString { getString(it) }
            App.toast(getString(R.string.import_message, loadedStrings, DIR.toString()))
            return true
        }
        return false
    }

    // Универсальный метод для экспорта
    private inline fun exportOperation(stringRes: Int, operation: () -> Boolean): Boolean {
        // The toast names one section, for example the app settings label, and the directory.
        // Failure shows nothing here, because the operation reports its own errors.
        return operation().also { success ->
            if (success) {
                App.toast(getString(R.string.export_message, getString(stringRes), DIR.toString()))
            }
        }
    }

    // Универсальный метод для импорта
    private inline fun importOperation(stringRes: Int, operation: () -> Boolean): Boolean {
        return operation().also { success ->
            if (success) {
                App.toast(getString(R.string.import_message, getString(stringRes), DIR.toString()))
            }
        }
    }

    /**
     * Сохранение настроек приложения
     *
     * @return `true`, если сохранение прошло успешно, `false` в случае ошибки
     */
    fun saveSettings(): Boolean {
        // Reads the default SharedPreferences XML straight from the shared_prefs folder next to
        // filesDir. A blank file returns false without a toast, whereas a missing file throws and
        // is reported in the catch block.
        return try {
            val context = App.context
            File("${context.filesDir}/../shared_prefs/${context.packageName}_preferences.xml")
                .readText()
                .takeIf(String::isNotBlank)
                ?.let { writeFileWithValidation(SETTINGS_BACKUP, it) } ?: false
        } catch (e: Exception) {
            logAndToastError("Error saving settings", e)
            false
        }
    }

    /**
     * Универсальный метод для сохранения различных файлов
     *
     * @param filename исходное имя файла
     * @param backupName имя файла бэкапа
     * @return `true`, если сохранение прошло успешно, `false` в случае ошибки
     */
    private fun saveFileOperation(filename: String, backupName: String): Boolean {
        // Reads filename from filesDir. Blank content gives false silently, and a read error is
        // toasted with the file name.
        return try {
            val content = File(App.context.filesDir, filename).readText()
            if (content.isNotBlank()) {
                writeFileWithValidation(backupName, content)
            } else false
        } catch (e: Exception) {
            logAndToastError("Error saving $filename", e)
            false
        }
    }

    /**
     * Запись в файл с возможностью валидации
     */
    private fun writeFileWithValidation(filename: String, content: String): Boolean {
        // When writeFile returns false, this returns false with no toast of its own. When it
        // returns true, the file at DIR/filename is read again and must equal content exactly, so
        // a partial or changed write counts as failure.
        if (writeFile(filename, content)) {
            // Проверяем, что записанное совпадает с содержимым
            val writtenFile = File(DIR, filename)
            if (writtenFile.exists() && writtenFile.readText() == content) {
                return true
            }
            logAndToastError("Write verification failed for $filename", null)
        }
        return false
    }

    /**
     * Сохранение фильтров торрентов
     *
     * @return `true`, если сохранение прошло успешно, `false` в случае ошибки
     */
    fun saveFilters() = saveFileOperation("filter.flt", FILTER_BACKUP)

    /**
     * Сохранение истории просмотров
     *
     * @return `true`, если сохранение прошло успешно, `false` в случае ошибки
     */
    fun saveHistory() = saveFileOperation("history.list", HISTORY_BACKUP)

    /**
     * Сохранение списка избранного
     *
     * @return `true`, если сохранение прошло успешно, `false` в случае ошибки
     */
    fun saveFavorite() = saveFileOperation("favorite.list", FAVORITE_BACKUP)

    /**
     * Загрузка настроек приложения
     *
     * @return `true`, если загрузка прошла успешно, `false` в случае ошибки
     */
    fun loadSettings(): Boolean {
        // Returns false if the backup is missing, blank or differs on a second read, and
        // loadFileWithValidation has already toasted the reason.
        val content = loadFileWithValidation(SETTINGS_BACKUP) ?: return false

        val prefs = PreferenceManager.getDefaultSharedPreferences(App.context)
        val edit = prefs.edit()

        val factory = DocumentBuilderFactory.newInstance()
        try {
            // Запрещаем DOCTYPE, чтобы не разрешались внешние сущности
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
            // Парсер не поддерживает эту возможность
        }
        // A damaged backup, or one with a DOCTYPE, is reported and imports nothing.
        val xmlDocument = try {
            factory
                .newDocumentBuilder()
                .parse(InputSource(StringReader(content)))
        } catch (e: Exception) {
            logAndToastError("Error loading $SETTINGS_BACKUP", e)
            return false
        }

        // Only direct children of the root element are visited. Text and whitespace nodes between
        // entries are skipped by the node-type check.
        var node = xmlDocument.documentElement.firstChild
        while (node != null) {
            if (node.nodeType == Node.ELEMENT_NODE) {
                parsePreferenceElement(node as Element, edit)
            }
            node = node.nextSibling
        }

        // All entries are applied in one batch at the end. Keys that are not in the backup keep
        // their current values, because the editor is never cleared.
        edit.apply()
        // A successful parse always asks the settings screen to restart, even if no element
        // produced a value.
        SettingsActivity.needRestart = true
        return true
    }

    // Выделенная функция для парсинга элементов настроек
    private fun parsePreferenceElement(element: Element, edit: SharedPreferences.Editor) {
        // getAttribute returns an empty string when the attribute is absent, so a nameless element
        // is stored under an empty key.
        val name = element.getAttribute("name")
        when (element.nodeName) {
            "boolean" -> edit.putBoolean(name, element.getAttribute("value") == "true")
            "float" -> element.getAttribute("value")
                .takeIf(String::isNotBlank)
                ?.toFloatOrNull()
                ?.let { edit.putFloat(name, it) }
            "int" -> element.getAttribute("value")
                .takeIf(String::isNotBlank)
                ?.toIntOrNull()
                ?.let { edit.putInt(name, it) }
            "long" -> element.getAttribute("value")
                .takeIf(String::isNotBlank)
                ?.toLongOrNull()
                ?.let { edit.putLong(name, it) }
            "string" -> element.textContent
                .takeIf(String::isNotBlank)
                ?.let { edit.putString(name, it) }
            "set", "list" -> {
                // Both "set" and "list" are stored as a string set. Blank items are dropped, and
                // duplicates collapse in toSet, so items a, a and b become {a, b}. An empty result
                // writes nothing.
                val items = mutableListOf<String>()
                var node = element.firstChild
                while (node != null) {
                    if (node.nodeType == Node.ELEMENT_NODE) {
                        val itemValue = (node as Element).textContent
                        if (itemValue.isNotBlank()) {
                            items.add(itemValue)
                        }
                    }
                    node = node.nextSibling
                }

                if (items.isNotEmpty()) {
                    edit.putStringSet(name, items.toSet())
                }
            }
        }
    }

    // Загрузка файла бэкапа с проверкой прочитанного содержимого
    private fun loadFileWithValidation(filename: String): String? {
        return try {
            // loadFile's result is checked twice: it must be non-blank, and it must equal a direct
            // read of DIR/filename. Any exception is toasted and mapped to null.
            val content = loadFile(filename)
            if (content.isNullOrBlank()) {
                logAndToastError("Loaded empty content from $filename", null)
                return null
            }

            val loadedFile = File(DIR, filename)
            if (loadedFile.exists() && loadedFile.readText() == content) {
                content
            } else {
                logAndToastError("Verification failed for loaded file $filename", null)
                null
            }
        } catch(e: Exception) {
            logAndToastError("Error loading $filename", e)
            null
        }
    }

    // Универсальный метод для загрузки различных файлов
    private fun loadFileOperation(filename: String, backupName: String): Boolean {
        // The target in filesDir is replaced completely by the backup text, with no merge, and
        // then read back and compared. A mismatch or a write error returns false with a toast.
        val content = loadFileWithValidation(backupName) ?: return false

        return try {
            val targetFile = File(App.context.filesDir, filename)
            targetFile.writeText(content)

            if (targetFile.exists() && targetFile.readText() == content) {
                true
            } else {
                logAndToastError("Write verification failed for $filename", null)
                false
            }
        } catch (e: Exception) {
            logAndToastError("Error writing $filename", e)
            false
        }
    }

    /**
     * Only shows a toast. The exception's message, when there is one, is appended after a colon,
     * for example "Error loading settings.backup: <message>".
     */
    private fun logAndToastError(message: String, e: Exception?) {
        val fullMessage = e?.message?.let { "$message: $it" } ?: message
        App.toast(fullMessage)
    }

    /**
     * Загрузка фильтров торрентов
     *
     * @return `true`, если загрузка прошла успешно, `false` в случае ошибки
     */
    fun loadFilters() = loadFileOperation("filter.flt", FILTER_BACKUP)

    /**
     * Загрузка истории просмотров
     *
     * @return `true`, если загрузка прошла успешно, `false` в случае ошибки
     */
    fun loadHistory() = loadFileOperation("history.list", HISTORY_BACKUP)

    /**
     * Загрузка списка избранного
     *
     * @return `true`, если загрузка прошла успешно, `false` в случае ошибки
     */
    fun loadFavorite() = loadFileOperation("favorite.list", FAVORITE_BACKUP)
}
