/*
 * Tracks a trial or a server-granted license in private SharedPreferences, storing dates as
 * yyyy-MM-dd strings. init records the first-launch date once. getRemainingDays prefers a stored
 * expiry date and otherwise counts a 14-day trial from that first launch; isTrialExpired is built
 * on it. activateCodeOnline posts the code and the device's ANDROID_ID as JSON. On a success reply
 * that carries an expiry date, it stores that date and an activated flag, then reports the days
 * left.
 */
package com.example.meettranslator

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LicenseManager {

	private const val PREFS_LICENSE = "license_prefs"
	private const val KEY_FIRST_LAUNCH = "first_launch_date"
	private const val KEY_EXPIRY_DATE = "expiry_date"
	// Ключ для серверной проверки
	private const val KEY_IS_ACTIVATED = "is_activated_server"

	private const val TRIAL_DAYS = 14

	// !!! ЗАМЕНИТЕ ЭТО, ЕСЛИ ИЗМЕНИТЕ ПУТЬ API НА ВАШЕМ СЕРВЕРЕ
	private const val ACTIVATE_URL = "https://acme.example/api/activate.php"

	/**
	 * Must run before getRemainingDays can count a trial, because without a first-launch date that
	 * method returns 0 unless an expiry is stored. Later calls keep the original date.
	 */
	fun init(context: Context) {
		val prefs = context.getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE)
		if (!prefs.contains(KEY_FIRST_LAUNCH)) {
			val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
			prefs.edit().putString(KEY_FIRST_LAUNCH, today).apply()
		}
	}

	fun getRemainingDays(context: Context): Int {
		val prefs = context.getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE)

		// 1. Сначала проверяем активированную лицензию
		val expiryStr = prefs.getString(KEY_EXPIRY_DATE, null)
		// A stored expiry date wins over the trial. The result goes negative once the date has
		// passed, and integer division truncates toward zero, so 36 hours left gives 1.
		if (expiryStr != null) {
			val expiryDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(expiryStr)
			if (expiryDate != null) {
				val diff = expiryDate.time - System.currentTimeMillis()
				return (diff / (1000 * 60 * 60 * 24)).toInt()
			}
		}

		// 2. Если лицензии нет — проверяем ПРОБНЫЙ ПЕРИОД
		val firstLaunchStr = prefs.getString(KEY_FIRST_LAUNCH, null) ?: return 0
		val firstLaunch = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
			.parse(firstLaunchStr) ?: return 0
		// Counts whole days since first launch, so 3.5 days used leaves 14 - 3 = 11. The result is
		// clamped at 0.
		val daysUsed = ((System.currentTimeMillis() - firstLaunch.time) / (1000 * 60 * 60 * 24)).toInt()
		return (TRIAL_DAYS - daysUsed).coerceAtLeast(0)
	}

	/**
	 * Reads only the flag set by a successful activation, regardless of whether the stored expiry
	 * has since passed.
	 */
	fun isActivated(context: Context): Boolean {
		val prefs = context.getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE)
		return prefs.getBoolean(KEY_IS_ACTIVATED, false)
	}

	fun isTrialExpired(context: Context): Boolean = getRemainingDays(context) <= 0

	fun getDeviceId(context: Context): String {
		return android.provider.Settings.Secure.getString(
			context.contentResolver,
			android.provider.Settings.Secure.ANDROID_ID
		)
	}

	// Активация кода через сервер
	suspend fun activateCodeOnline(context: Context, code: String): String = withContext(Dispatchers.IO) {
		try {
			// A system property can override the endpoint; otherwise the built-in constant is
			// used.
			val url = URL(System.getProperty("meettranslator.license.url", ACTIVATE_URL))
			val conn = url.openConnection() as HttpURLConnection

			conn.requestMethod = "POST"
			conn.setRequestProperty("Content-Type", "application/json")
			conn.doOutput = true
			conn.connectTimeout = 15000
			conn.readTimeout = 15000

			val json = JSONObject().apply {
				put("code", code)
				put("device_id", getDeviceId(context))
			}

			val writer = OutputStreamWriter(conn.outputStream)
			writer.write(json.toString())
			writer.flush()
			writer.close()

			val responseCode = conn.responseCode
			// Non-200 replies are still parsed for a message. If there is no error body, the empty
			// string makes JSONObject throw, and control goes to the catch.
			val responseStr = if (responseCode == 200) {
				conn.inputStream.bufferedReader().readText()
			} else {
				conn.errorStream?.bufferedReader()?.readText() ?: ""
			}

			val response = JSONObject(responseStr)
			val success = response.optBoolean("success", false)
			val msg = response.optString("message", "Ошибка сервера")

			// A success reply without an expiry_date stores nothing and returns the server
			// message.
			if (success) {
				val expiryDate = response.optString("expiry_date", "")
				if (expiryDate.isNotEmpty()) {
					val prefs = context.getSharedPreferences(PREFS_LICENSE, Context.MODE_PRIVATE)
					prefs.edit()
						.putString(KEY_EXPIRY_DATE, expiryDate)
						.putBoolean(KEY_IS_ACTIVATED, true)
						.apply()

					val days = getRemainingDays(context)
					return@withContext "Активировано! Осталось $days дн."
				}
			}

			return@withContext msg

		} catch (e: Exception) {
			// Any network or JSON failure becomes a returned message string instead of a thrown
			// exception.
			return@withContext "Ошибка соединения: ${e.message}"
		}
	}
}
