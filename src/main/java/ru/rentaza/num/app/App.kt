/*
 * Sets up process-wide state when the application starts and exposes it through the companion
 * object: the application context, language and country codes for API requests, the current
 * activity taken from the lifecycle callbacks, and the proxy and authenticator that network code
 * reads. onCreate applies language and density, stores the context, registers the callbacks, and
 * migrates old preferences when Prefs.firstRun() is true. It then starts an IO coroutine that
 * builds the proxy, prepares the HTTP client, refreshes TMDB URLs, loads genres and clears old
 * cache. The two toast overloads post to the main looper and style a Snackbar in whichever
 * activity is current at that moment, and the memory callbacks forward to Glide.
 */
package ru.rentaza.num.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Authenticator
import okhttp3.Credentials
import ru.rentaza.num.R
import ru.rentaza.num.activity.collections.DefMenuOrder
import ru.rentaza.num.activity.utils.dpToPx
import ru.rentaza.num.activity.utils.getScreenHeight
import ru.rentaza.num.activity.utils.getScreenWidth
import ru.rentaza.num.activity.utils.setDensity
import ru.rentaza.num.activity.utils.setLanguage
import ru.rentaza.num.cache.CacheStorage
import ru.rentaza.num.tmdb.TMDB
import ru.rentaza.num.tmdb.Urls
import ru.rentaza.num.utils.Prefs
import ru.rentaza.num.utils.ThemeUtil
import ru.rentaza.num.utils.Utils

class App : Application() {

    // ============== COMPANION OBJECT ==============
    companion object {
        /**
         * Custom Snackbar duration in milliseconds, used in place of Snackbar.LENGTH_LONG when a
         * caller asks for a long message.
         */
        const val TOAST_DURATION_LONG = 5000

        /**
         * Assigned in onCreate; reading context or getContext() before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var appContext: Context
        /**
         * Set by the init block when App is constructed, so currentActivity and inForeground read
         * the callbacks of this single instance.
         */
        private var instance: App? = null

        /**
         * Контекст в любой момент. Для UI операций лучше использовать
         * currentActivity, так как App.context может быть старым контекстом
         * (Application context), который не обновляется при смене темы
         */
        val context: Context
            /**
             * The JvmName is needed because the default getter name would clash on the JVM with
             * the explicit getContext() function below.
             */
            @JvmName("appContextProperty") get() = appContext

        fun getContext(): Context = appContext

        /**
         * Volatile so a value written by setProxy() on the IO coroutine is seen by other threads;
         * the setter JvmName avoids a clash with setProxy(value).
         */
        @Volatile
        @set:JvmName("proxyProperty")
        var proxy: Proxy? = null

        /**
         * Same visibility and naming rules as proxy; for HTTP proxies it holds the OkHttp
         * authenticator built by configureAuthenticator.
         */
        @Volatile
        @set:JvmName("proxyAuthenticatorProperty")
        var proxyAuthenticator: Authenticator? = null

        /**
         * Assigns directly, without the lock that setProxy() takes when it replaces proxy and
         * authenticator together.
         */
        fun setProxy(value: Proxy?) {
            proxy = value
        }

        fun setProxyAuthenticator(value: Authenticator?) {
            proxyAuthenticator = value
        }

        /**
         * Получить код языка для API запросов (ru, en, de и т.д.)
         * Priority: appLocaleOverride > system locale
         */
        val lang: String
            get() {
                // An override such as "pt-BR" yields "pt"; an empty override falls back to the
                // system locale's language.
                return if (Prefs.appLocaleOverride.isNotEmpty()) {
                    parseLanguageCode(Prefs.appLocaleOverride)
                } else {
                    Locale.getDefault().language.lowercase()
                }
            }

        /**
         * Получить код страны для API запросов (US, RU, GB, FR и т.д.)
         * Priority: appLocaleOverride > system locale
         */
        val country: String
            get() {
                // Examples: override "pt-BR" gives "BR", "ja" gives "JP", and "en-GB" gives "US"
                // because "en" is handled before any country part is read.
                return if (Prefs.appLocaleOverride.isNotEmpty()) {
                    mapLanguageToCountry(Prefs.appLocaleOverride)
                } else {
                    Locale.getDefault().country.uppercase()
                }
            }

        /**
         * Текущая активная Activity для показа UI.
         */
        val currentActivity: Activity?
            get() = instance?.mActivityLifecycleCallbacks?.currentActivity

        /**
         * Есть activity в foreground
         */
        val inForeground: Boolean
            get() = instance?.mActivityLifecycleCallbacks?.numStarted!! > 0

        /**
         * Парсит код языка из BCP47 или ISO 639 формата
         * Примеры:
         * - "ru" → "ru"
         * - "en" → "en"
         * - "en-US" → "en"
         * - "pt-BR" → "pt"
         */
        private fun parseLanguageCode(code: String): String {
            // With limit = 2, "zh-Hant-TW" splits into "zh" and "Hant-TW"; the second part only
            // feeds the Locale, and just its language is returned.
            return try {
                // Обрабатываем формат "en-US", "pt-BR" и т.д.
                val parsed = code.split("-", "_", limit = 2)
                when {
                    parsed.size == 2 -> Locale(parsed[0].lowercase(), parsed[1].uppercase()).language.lowercase()
                    parsed.size == 1 -> Locale(parsed[0].lowercase()).language.lowercase()
                    else -> Locale.getDefault().language.lowercase()
                }
            } catch (e: Exception) {
                // Fallback если не удалось распарсить
                Locale.getDefault().language.lowercase()
            }
        }

        /**
         * Маппит код языка на страну для API
         * Для некоторых языков страна задана всегда;
         * если код содержит страну (pt-BR), использует её,
         * иначе маппит язык на основную страну
         */
        private fun mapLanguageToCountry(localeCode: String): String {
            // Only the segment before the first "-" or "_" decides the special cases below, so
            // "ru_KZ" still maps to "RU".
            val langOnly = localeCode.split("-", "_")[0].lowercase()
            
            // Специальные случаи
            when (langOnly) {
                // Китайский - основная страна Китай; zh-TW is told apart by its whole code
                "zh" -> return if (localeCode.replace('_', '-').equals("zh-tw", true)) "TW" else "CN"
                "uk" -> return "UA"  // Украинский
                "ru" -> return "RU"  // Русский
                "en" -> return "US"  // Английский (по умолчанию США)
                "zh-tw" -> return "TW"  // Tайваньский китайский
                "tw" -> return "TW"  // Тайвань (альтернативный код)
            }

            // Код без страны
            if (!localeCode.contains("-") && !localeCode.contains("_")) {
                // Only reached for a bare language code; an unlisted one such as "it" falls
                // through to "US".
                return when (langOnly) {
                    "ja" -> "JP"  // Японский
                    "ko" -> "KR"  // Корейский
                    "de" -> "DE"  // Немецкий
                    "fr" -> "FR"  // Французский
                    "es" -> "ES"  // Испанский
                    // По умолчанию
                    else -> "US"
                }
            }

            // Язык уже содержит страну (например pt-BR)
            val parsed = localeCode.split("-", "_")
            // A separator is present here, so the split has at least two parts: "pt_br" gives
            // "BR", while "pt-" gives an empty string.
            return parsed[1].uppercase()
        }

        /**
         * Показать сообщение как Snackbar в текущей activity
         */
        fun toast(message: String, longDuration: Boolean = false) {
            // Posting to the main looper lets callers on any thread use this; the activity is
            // looked up when the runnable runs, and nothing is shown if there is none.
            Handler(Looper.getMainLooper()).post {
                val activity = currentActivity ?: return@post
                val duration = if (longDuration) TOAST_DURATION_LONG else Snackbar.LENGTH_LONG

                val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@post
                val screenWidth = activity.getScreenWidth()
                val screenHeight = activity.getScreenHeight()
                val isLandscape = screenWidth > screenHeight

                // The app context is wrapped with the selected theme so the primary color and
                // background drawable follow the user's theme.
                val activityContext = ContextThemeWrapper(context, ThemeUtil.selectedTheme)
                val primaryColor = ThemeUtil.getColorFromAttr(activityContext, R.attr.colorPrimary)

                // Создаём Snackbar на root view activity (не fragment)
                Snackbar.make(rootView, message, duration).apply {
                    view.background = AppCompatResources.getDrawable(activityContext, R.drawable.snackbar)

                    // In landscape each side margin is a sixth of the width: at 2400 px wide that
                    // is 400 px per side, leaving a 1600 px bar; portrait uses a fixed 64 dp.
                    val marginWidth = if (isLandscape) screenWidth / 6 else view.dpToPx(64.0F)
                    val marginHeight = view.dpToPx(64.0F)
                    // The cast assumes the Snackbar view sits in a parent with margin layout
                    // params; reassigning layoutParams applies the new margins.
                    val params = view.layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(
                        marginWidth, marginHeight,
                        marginWidth, marginHeight
                    )
                    view.layoutParams = params

                    // setPadding takes left and right, so the values are swapped for right-to-left
                    // layouts to keep 1 dp on the start side and 2 dp on the end side.
                    val paddingStartPx = if (Utils.isRtL()) view.dpToPx(2.0F) else view.dpToPx(1.0F)
                    val paddingEndPx = if (Utils.isRtL()) view.dpToPx(1.0F) else view.dpToPx(2.0F)
                    
                    view.setPadding(
                        paddingStartPx,
                        view.dpToPx(2.0F),
                        paddingEndPx,
                        view.dpToPx(2.0F)
                    )

                    val textView = view.findViewById<TextView>(R.id.snackbar_text)
                    textView?.apply {
                        maxLines = 15
                        textSize = 18F
                        setTextColor(primaryColor)

                        // lineHeight is read after textSize is set, so the icon matches 18 sp
                        // text; at 3x density with a 60 px line the bounds become 66 by 66 px.
                        val iconSize = lineHeight
                        val iconPadding = resources.getDimensionPixelOffset(R.dimen.snackbar_icon_padding)
                        
                        // Inside apply, context resolves to the TextView's own context, not the
                        // companion's application context.
                        val icon = ContextCompat.getDrawable(context, R.drawable.num_round_black)
                        icon?.setBounds(
                            0, 0,
                            dpToPx(2.0F) + iconSize,
                            iconSize + dpToPx(2.0F)
                        )
                        
                        // setCompoundDrawables uses the bounds set just above, so the icon is
                        // drawn at that size rather than its intrinsic size.
                        setCompoundDrawables(icon, null, null, null)
                        setCompoundDrawablePadding(iconPadding)
                    }
                }.show()
            }
        }

        /**
         * Показать сообщение по ресурсу строки (как Snackbar)
         */
        fun toast(resId: Int, longDuration: Boolean = false) {
            // Repeats the String overload step for step, except that Snackbar.make resolves the
            // text from a string resource; styling changes have to be made in both.
            Handler(Looper.getMainLooper()).post {
                val activity = currentActivity ?: return@post
                val duration = if (longDuration) TOAST_DURATION_LONG else Snackbar.LENGTH_LONG

                val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@post
                val screenWidth = activity.getScreenWidth()
                val screenHeight = activity.getScreenHeight()
                val isLandscape = screenWidth > screenHeight

                val activityContext = ContextThemeWrapper(context, ThemeUtil.selectedTheme)
                val primaryColor = ThemeUtil.getColorFromAttr(activityContext, R.attr.colorPrimary)

                Snackbar.make(rootView, resId, duration).apply {
                    view.background = AppCompatResources.getDrawable(activityContext, R.drawable.snackbar)

                    val marginWidth = if (isLandscape) screenWidth / 6 else view.dpToPx(64.0F)
                    val marginHeight = view.dpToPx(64.0F)
                    val params = view.layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(
                        marginWidth, marginHeight,
                        marginWidth, marginHeight
                    )
                    view.layoutParams = params

                    val paddingStartPx = if (Utils.isRtL()) view.dpToPx(2.0F) else view.dpToPx(1.0F)
                    val paddingEndPx = if (Utils.isRtL()) view.dpToPx(1.0F) else view.dpToPx(2.0F)
                    
                    view.setPadding(
                        paddingStartPx,
                        view.dpToPx(2.0F),
                        paddingEndPx,
                        view.dpToPx(2.0F)
                    )

                    val textView = view.findViewById<TextView>(R.id.snackbar_text)
                    textView?.apply {
                        maxLines = 15
                        textSize = 18F
                        setTextColor(primaryColor)

                        val iconSize = lineHeight
                        val iconPadding = resources.getDimensionPixelOffset(R.dimen.snackbar_icon_padding)
                        
                        val icon = ContextCompat.getDrawable(context, R.drawable.num_round_black)
                        icon?.setBounds(
                            0, 0,
                            dpToPx(2.0F) + iconSize,
                            iconSize + dpToPx(2.0F)
                        )
                        
                        setCompoundDrawables(icon, null, null, null)
                        setCompoundDrawablePadding(iconPadding)
                    }
                }.show()
            }
        }

        fun setProxy() {
            try {
                // Any mode other than "proxy" clears both the proxy and the authenticator and
                // returns early.
                val networkMode = Prefs.networkMode
                
                // Очищаем proxy/auth если НЕ в proxy режиме
                if (networkMode != "proxy") {
                    // Locking on the companion makes concurrent setProxy() calls replace the proxy
                    // and authenticator as a pair.
                    synchronized(this) {
                        proxy = null
                        proxyAuthenticator = null
                    }
                    Log.i("ProxyConfig", "🧹 Proxy cleared (not in proxy mode: $networkMode)")
                    return
                }

                // A blank host falls back to defaultProxyHost; a missing or non-numeric port such
                // as "80a" falls back to defaultProxyPort.
                val host = Prefs.get("proxy_host", "").ifBlank { defaultProxyHost }
                val port = Prefs.get("proxy_port", "").toIntOrNull() ?: defaultProxyPort
                // InetSocketAddress resolves the host here and throws IllegalArgumentException for
                // a port outside 0..65535; the catch below then clears the proxy.
                val address = InetSocketAddress(host, port)
                // Stored type "2" selects SOCKS; "1", a missing value or anything else selects
                // HTTP.
                val type = when (Prefs.get("proxy_type", "").toIntOrNull()) {
                    1 -> Proxy.Type.HTTP
                    2 -> Proxy.Type.SOCKS
                    else -> Proxy.Type.HTTP
                }
                val newProxy = Proxy(type, address)
                val (username, password) = getProxyCredentials(host)
                val authenticator = configureAuthenticator(type, username, password, address)

                synchronized(this) {
                    // A blank host stores no proxy, but the authenticator is still stored
                    // alongside it.
                    proxy = if (host.isBlank()) null else newProxy
                    proxyAuthenticator = authenticator
                }

                Log.i("ProxyConfig", "✅ Proxy configuration updated: $host:$port")
            } catch (e: Exception) {
                // On any failure both fields are reset, so clients built afterwards connect
                // without a proxy.
                Log.e("ProxyConfig", "Error setting proxy", e)
                synchronized(this) {
                    proxy = null
                    proxyAuthenticator = null
                }
            }
        }

        private fun getProxyCredentials(proxyHost: String): Pair<String, String> {
            // Missing preferences fall back to defaultProxyUser and defaultProxyPass.
            var username = Prefs.get("proxy_user", defaultProxyUser)
            var password = Prefs.get("proxy_pass", defaultProxyPass)

            // Для локального адреса пустые учетные данные приводим к ""
            if (proxyHost.equals("127.0.0.1", ignoreCase = true)) {
                username = username.takeIf { it.isNotBlank() } ?: ""
                password = password.takeIf { it.isNotBlank() } ?: ""
            }

            return username to password
        }

        private fun configureAuthenticator(
            proxyType: Proxy.Type,
            username: String,
            password: String,
            proxyAddress: InetSocketAddress
        ): Authenticator? {
            return when (proxyType) {
                // For HTTP, OkHttp calls the returned authenticator on a proxy challenge, and it
                // retries the request with a Basic Proxy-Authorization header; without both
                // username and password it returns null and no retry happens.
                Proxy.Type.HTTP -> {
                    if (username.isNotEmpty() && password.isNotEmpty()) {
                        Authenticator { _, response ->
                            response.request.newBuilder()
                                .header("Proxy-Authorization", Credentials.basic(username, password))
                                .build()
                        }
                    } else null
                }

                // For SOCKS the credentials are installed as the process-wide java.net default
                // authenticator and only answered for the proxy's host name; this branch always
                // returns null, so proxyAuthenticator stays unset.
                Proxy.Type.SOCKS -> {
                    if (username.isNotEmpty() && password.isNotEmpty()) {
                        java.net.Authenticator.setDefault(object : java.net.Authenticator() {
                            override fun getPasswordAuthentication(): PasswordAuthentication? {
                                return if (requestingHost.equals(proxyAddress.hostName, ignoreCase = true)) {
                                    PasswordAuthentication(username, password.toCharArray())
                                } else null
                            }
                        })
                    }
                    null
                }

                else -> null
            }
        }

        private fun logProxyConfiguration(proxy: Proxy?, username: String, password: String) {
        }
    }

    // ============== INSTANCE ==============
    val mActivityLifecycleCallbacks = ActivityCallbacks()

    // Флаг: плотность уже установлена
    // Плотность применяется только при первом вызове getBaseContext()
    private val densityApplied = AtomicBoolean(false)

    /**
     * Assigned in onCreate.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    init {
        // This runs at construction, before onCreate, so instance is set before appContext.
        instance = this
    }

    /**
     * Версия приложения из package manager
     */
    val versionCode: Long by lazy {
        // Computed once on first access; API 28+ uses longVersionCode, older versions use the
        // deprecated int field, and a missing package gives 0.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(packageName, 0).longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }

    /**
     * Каждый раз применяет язык к baseContext,
     * плотность - только при первом обращении
     */
    override fun getBaseContext(): Context? {
        // Language is applied on every call; compareAndSet lets exactly one call, even across
        // threads, return the result of setDensity(), and later calls return the plain base
        // context.
        val context = super.getBaseContext()
        context?.setLanguage()
        if (densityApplied.compareAndSet(false, true)) {
            return context?.setDensity()
        }
        return context
    }

    override fun onCreate() {
        super.onCreate()
        
        // Применяем локализацию и density для Application контекста
        applicationContext.setLanguage()
        // Done before appContext is stored, so App.context carries the configured language and
        // density.
        applicationContext.setDensity()

        // Сохраняем Application context
        appContext = applicationContext
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Регистрируем ActivityCallbacks
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)

        // Инициализируем HandleException
        handleUncaughtException(true)

        // Определяем предыдущую версию приложения по настройке last_run_version
        // Если настройки нет (первый запуск) или версия не разобрана - -1
        val previousVersionCode = try {
            // "1.2.151-release" gives "151-release", then "151", then 151; a missing value gives
            // "" and falls to -1.
            Prefs.appPrefs
                .getString("last_run_version", "")
                ?.substringAfterLast('.')  // Берём последнюю часть после .
                ?.substringBefore('-')     // Убираем -debug, -release и т.д.
                ?.toIntOrNull() ?: -1
        } catch (e: Exception) {
            -1 // Неизвестная версия или ошибка
        }


        // All migrations below run only when Prefs.firstRun() is true.
        if (Prefs.firstRun()) {
            // A Ukrainian system language preselects the "ua" theme.
            if (Locale.getDefault().language == "uk")
                Prefs.appPrefs.edit {
                    putString("app_theme", "ua")
                }
            // A legacy use_proxy flag becomes tmdb_access "2" and is then removed, so this runs at
            // most once.
            if (Prefs.appPrefs.getBoolean("use_proxy", false)) {
                Prefs.appPrefs.edit {
                    putString("tmdb_access", "2")
                }
                Prefs.appPrefs.edit {
                    remove("use_proxy")
                }
            }

            // Миграция настроек с предыдущих версий
            // previousVersionCode > 0 означает: настройка существует И версия известна
            if (previousVersionCode in 1..134) {
                if (!Prefs.appPrefs.getString("menu_order", "").isNullOrEmpty()) {
                    Prefs.menuOrder = DefMenuOrder()
                }
            }

            // Example: a stored API host of 2 becomes -1 and an image host of 3 becomes 1; values
            // already in range stay unchanged.
            if (previousVersionCode in 1..151) {
                // Исправляем TMDB API хосты, настроенные в старых версиях
                if (Prefs.numTMDBApiHost >= 0) Prefs.numTMDBApiHost = -1
                if (Prefs.numTMDBImgHost > 1) Prefs.numTMDBImgHost = 1
                
                // Удаляем устаревшую настройку Rutor Library
                if (Prefs.appPrefs.getBoolean("rutor_lib_enable", false)) {
                    Prefs.appPrefs.edit { remove("rutor_lib_enable") }
                }
            }
        }

        // Отключаем debug логирование OkHttpClientFactory
        OkHttpClientFactory.debugMode = false
        // Turns off DNS cache debugging before any client is created in the coroutine below.
        OkHttpClientFactory.dnsCacheDebug = false

        // Инициализируем HttpClientManager в фоне, не блокируя UI
        // Urls.refresh() вызывается после готовности HTTP клиента
        CoroutineScope(Dispatchers.IO).launch {
            try {
                setProxy() // подготовим узлы для прокси
                // Without braces, only refreshClient() depends on a proxy being set; initIPList(),
                // getClient() and prefetchCommonDomains() always run.
                if (proxy != null)
                    HttpClientManager.refreshClient()
                        OkHttpClientFactory.initIPList() // подготовим ip для dns
                        HttpClientManager.getClient() // это инициализирует OkHttp
                        HttpClientManager.prefetchCommonDomains()
                // Urls.refresh() runs only if the steps above succeed; an exception skips it,
                // while the genre and cache steps below still run.
                Log.i("App", "✅ HTTP client initialized")

                // После готовности HTTP клиента - обновляем URL TMDB
                Urls.refresh()
            } catch (e: Exception) {
                Log.e("App", "Failed to initialize", e)
            }

            // Инициализируем жанры TMDB
            TMDB.initGenres()
            // These two calls are outside the try, so an exception from them is not caught here.
            CacheStorage.clearOld()
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // Android calls onTerminate only in emulated processes, never on production devices, so
        // shutdownAll() cannot be relied on there.
        HttpClientManager.shutdownAll()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Passes the memory level to Glide so it can shrink its caches to match.
        Glide.get(this).trimMemory(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Low memory drops everything Glide holds in memory.
        Glide.get(this).clearMemory()
    }
}
