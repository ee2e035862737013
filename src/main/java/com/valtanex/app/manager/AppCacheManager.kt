/*
 * Keeps an in-memory list of installed, user-visible apps, backed by a JSON file in the cache
 * directory, a version number in shared preferences, and a map of icons by package name.
 * preloadApps tries the file first. If that works, it reports at once and then rescans in the
 * background. Otherwise it scans directly. scanAndCacheApps fills the list, the icon map and the
 * file. loadFromCache fills only the list. getCachedApps and hasCachedApps load the file lazily.
 * clearCache resets the list, the icon map, the file and the version together.
 */
package com.valtanex.app.manager

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.util.Log
import com.valtanex.app.adapter.LocalAppInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用缓存管理器
 * 负责应用列表的预加载、缓存和管理
 */
object AppCacheManager {
    
    private const val TAG = "AppCacheManager"
    private const val CACHE_FILE = "cached_apps.json"
    /**
     * Key for the stored version. A missing key reads as 0, so loadFromCache rejects the file
     * unless saveToCache has recorded CURRENT_CACHE_VERSION; raising that constant invalidates
     * every existing file.
     */
    private const val CACHE_VERSION_KEY = "app_cache_version"
    private const val CURRENT_CACHE_VERSION = 1
    
    // 内存缓存
    private val appInfoCache: MutableList<CachedAppInfo> = mutableListOf()
    /**
     * Set to true by either successful load path and back to false only by clearCache.
     * getCachedApps and hasCachedApps read the file only while it is false.
     */
    private var isLoaded = false
    /**
     * Filled during scans and lazily by toAppInfo. It is never written to the file, so after a
     * file-only load each icon is fetched on first use.
     */
    private val iconCache: ConcurrentHashMap<String, Drawable> = ConcurrentHashMap()
    
    /**
     * 缓存的应用信息（不包含Drawable）
     */
    data class CachedAppInfo(
        val packageName: String,
        val name: String,
        val versionName: String,
        val size: Long,
        val apkPath: String
    ) {
        // If the icon lookup fails, the default icon is returned but not stored, so the lookup is
        // retried on every later call for that package. A scan, by contrast, stores the default.
        fun toAppInfo(context: Context): LocalAppInfo {
            // 从缓存获取图标，如果没有则获取并缓存
            val icon = iconCache[packageName] ?: run {
                val drawable = try {
                    val app = context.packageManager.getApplicationIcon(packageName)
                    iconCache[packageName] = app
                    app
                } catch (e: Exception) {
                    context.resources.getDrawable(android.R.drawable.sym_def_app_icon, null)
                }
                drawable
            }
            
            return LocalAppInfo(
                packageName = packageName,
                name = name,
                versionName = versionName,
                size = size,
                icon = icon,
                apkPath = apkPath
            )
        }
    }
    
    /**
     * 预加载应用列表
     */
    fun preloadApps(context: Context, callback: ((success: Boolean, message: String) -> Unit)? = null) {
        // A new scope is created on each call and is not tied to any lifecycle. The callback is
        // always switched to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始预加载应用列表...")
                
                // 尝试从缓存加载
                if (loadFromCache(context)) {
                    Log.d(TAG, "从缓存加载应用列表成功，共${appInfoCache.size}个应用")
                    // The callback fires with file data that may be stale. The background rescan
                    // that follows replaces the list without invoking the callback again.
                    withContext(Dispatchers.Main) {
                        callback?.invoke(true, "从缓存加载完成")
                    }
                    
                    // 后台更新缓存（不阻塞UI）
                    updateCacheInBackground(context)
                } else {
                    // 缓存加载失败，重新扫描
                    Log.d(TAG, "缓存无效，开始重新扫描应用...")
                    val success = scanAndCacheApps(context)
                    withContext(Dispatchers.Main) {
                        callback?.invoke(success, if (success) "应用列表加载完成" else "应用列表加载失败")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "预加载应用列表失败", e)
                withContext(Dispatchers.Main) {
                    callback?.invoke(false, "预加载失败: 与服务器连接异常")
                }
            }
        }
    }
    
    /**
     * 获取缓存的应用列表
     */
    fun getCachedApps(context: Context): List<LocalAppInfo> {
        // If the file is missing or invalid, this returns an empty list; it does not start a scan.
        if (!isLoaded) {
            loadFromCache(context)
        }
        
        // Copies the list under the lock so a concurrent rescan's clear and addAll are never seen
        // half done. The mapping runs outside the lock and may call the package manager once per
        // entry.
        return synchronized(appInfoCache) { appInfoCache.toList() }.map { it.toAppInfo(context) }
    }
    
    /**
     * 检查是否有缓存
     */
    fun hasCachedApps(context: Context): Boolean {
        if (!isLoaded) {
            loadFromCache(context)
        }
        // True only if a load stored at least one entry. A file that holds an empty list gives
        // false.
        return appInfoCache.isNotEmpty()
    }
    
    /**
     * 强制刷新应用列表
     */
    fun refreshApps(context: Context, callback: ((success: Boolean, message: String) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始强制刷新应用列表...")
                val success = scanAndCacheApps(context)
                withContext(Dispatchers.Main) {
                    callback?.invoke(success, if (success) "应用列表刷新完成" else "应用列表刷新失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "刷新应用列表失败", e)
                withContext(Dispatchers.Main) {
                    callback?.invoke(false, "刷新失败: 与服务器连接异常")
                }
            }
        }
    }
    
    /**
     * 扫描并缓存应用列表
     */
    private suspend fun scanAndCacheApps(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val packageManager = context.packageManager
            val cachedApps = mutableListOf<CachedAppInfo>()
            
            // Returns every installed application. Filtering to visible apps happens per entry
            // below.
            val packages = packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA or PackageManager.GET_SHARED_LIBRARY_FILES
            )

            for (packageInfo in packages) {
                try {
                    // Hidden apps are skipped before the label, version, size and icon lookups.
                    if (!isUserVisibleApp(packageManager, packageInfo)) continue

                    val appName = packageManager.getApplicationLabel(packageInfo).toString()
                    // Apps whose label is blank are left out of the list entirely.
                    if (appName.isBlank()) continue

                    val versionName = try {
                        // A null versionName is stored as an empty string, and so is a lookup
                        // failure.
                        packageManager.getPackageInfo(packageInfo.packageName, 0).versionName ?: ""
                    } catch (_: Exception) { "" }

                    val size = try {
                        // File.length yields 0 for a missing file, and an exception also gives 0,
                        // so size is never negative.
                        File(packageInfo.sourceDir).length()
                    } catch (_: Exception) { 0L }

                    val apkPath = packageInfo.sourceDir
                    
                    // 预加载并缓存图标
                    try {
                        val icon = packageManager.getApplicationIcon(packageInfo)
                        // The icon is kept only in iconCache, since CachedAppInfo carries no
                        // Drawable.
                        iconCache[packageInfo.packageName] = icon
                    } catch (_: Exception) {
                        // 缓存默认图标
                        iconCache[packageInfo.packageName] = context.resources.getDrawable(android.R.drawable.sym_def_app_icon, null)
                    }

                    cachedApps.add(
                        CachedAppInfo(
                            packageName = packageInfo.packageName,
                            name = appName,
                            versionName = versionName,
                            size = size,
                            apkPath = apkPath
                        )
                    )
                } catch (_: Exception) {
                    // A failure on one app drops only that app; the loop continues with the rest.
                    Log.e(TAG, "处理应用信息时出错: 与服务器连接异常")
                }
            }

            // 排序
            val collator = Collator.getInstance(Locale.CHINA)
            // Uses a locale-aware collator for the Chinese locale rather than plain code-point
            // order.
            cachedApps.sortWith { app1, app2 -> collator.compare(app1.name, app2.name) }
            
            // 更新内存缓存
            synchronized(appInfoCache) {
                // The swap happens under the lock, so readers see either the old list or the new
                // one.
                appInfoCache.clear()
                appInfoCache.addAll(cachedApps)
            }
            // The list is marked loaded before saving. saveToCache catches its own errors, so the
            // scan still returns true if the file write fails.
            isLoaded = true
            
            // 保存到文件
            saveToCache(context)
            
            Log.d(TAG, "应用扫描完成，共${appInfoCache.size}个应用")
            true
        } catch (e: Exception) {
            Log.e(TAG, "扫描应用失败", e)
            false
        }
    }
    
    /**
     * 从文件缓存加载应用列表
     */
    private fun loadFromCache(context: Context): Boolean {
        // Returns false when the file is missing, the version mismatches, or parsing fails. In
        // those cases the in-memory list is left unchanged.
        return try {
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            if (!cacheFile.exists()) {
                Log.d(TAG, "缓存文件不存在")
                return false
            }
            
            // 检查缓存版本
            val sharedPrefs = context.getSharedPreferences("app_cache_prefs", Context.MODE_PRIVATE)
            val cachedVersion = sharedPrefs.getInt(CACHE_VERSION_KEY, 0)
            if (cachedVersion != CURRENT_CACHE_VERSION) {
                Log.d(TAG, "缓存版本不匹配，需要重新扫描")
                return false
            }
            
            val jsonString = cacheFile.readText()
            val gson = Gson()
            val type = object : TypeToken<List<CachedAppInfo>>() {}.type
            // TypeToken keeps the generic element type so Gson builds CachedAppInfo objects rather
            // than maps.
            val cachedList: List<CachedAppInfo> = gson.fromJson(jsonString, type)
            
            synchronized(appInfoCache) {
                appInfoCache.clear()
                appInfoCache.addAll(cachedList)
            }
            isLoaded = true
            
            Log.d(TAG, "从缓存加载${appInfoCache.size}个应用")
            true
        } catch (e: Exception) {
            Log.e(TAG, "从缓存加载失败", e)
            false
        }
    }
    
    /**
     * 保存应用列表到文件缓存
     */
    private fun saveToCache(context: Context) {
        try {
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            val gson = Gson()
            // Serialized under the lock so a concurrent scan cannot change the list mid-write.
            val jsonString = synchronized(appInfoCache) { gson.toJson(appInfoCache) }
            // If this write throws, control jumps to the catch block and the version is not
            // recorded.
            cacheFile.writeText(jsonString)
            
            // 保存缓存版本
            val sharedPrefs = context.getSharedPreferences("app_cache_prefs", Context.MODE_PRIVATE)
            sharedPrefs.edit().putInt(CACHE_VERSION_KEY, CURRENT_CACHE_VERSION).apply()

            Log.d(TAG, "应用列表已保存到缓存")
        } catch (e: Exception) {
            Log.e(TAG, "保存缓存失败", e)
        }
    }
    
    /**
     * 后台更新缓存
     */
    private fun updateCacheInBackground(context: Context) {
        // Runs in its own coroutine, so preloadApps returns without waiting for the rescan.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始后台更新应用缓存...")
                scanAndCacheApps(context)
                Log.d(TAG, "后台更新应用缓存完成")
            } catch (e: Exception) {
                Log.e(TAG, "后台更新缓存失败", e)
            }
        }
    }
    
    /**
     * 判断是否为用户可见的应用
     */
    private fun isUserVisibleApp(packageManager: PackageManager, appInfo: ApplicationInfo): Boolean {
        // An app with a launcher entry is always visible. Otherwise, any non-system app is
        // visible. A system app is visible only if it has been updated; for example, an unupdated
        // system app with no launcher entry is excluded.
        val launchIntent = packageManager.getLaunchIntentForPackage(appInfo.packageName)
        if (launchIntent != null) return true

        val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        if (!isSystemApp) return true

        val isUpdatedSystemApp = (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        return isUpdatedSystemApp
    }
    
    /**
     * 清理缓存
     */
    fun clearCache(context: Context) {
        try {
            // Clearing the icons too means the next toAppInfo call fetches them again.
            synchronized(appInfoCache) { appInfoCache.clear() }
            iconCache.clear()
            isLoaded = false
            
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            
            val sharedPrefs = context.getSharedPreferences("app_cache_prefs", Context.MODE_PRIVATE)
            // Removing the key makes any remaining file unreadable to loadFromCache (it reads 0),
            // even if the delete above failed.
            sharedPrefs.edit().remove(CACHE_VERSION_KEY).apply()
            
            Log.d(TAG, "应用缓存已清理")
        } catch (e: Exception) {
            Log.e(TAG, "清理缓存失败", e)
        }
    }
}
