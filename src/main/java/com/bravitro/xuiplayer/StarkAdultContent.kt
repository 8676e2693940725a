/*
 * Gates adult categories behind a four-digit parental PIN. Category names are normalized and
 * matched against keyword lists. noteCategories records the matching ids per section, and
 * unlock/isUnlocked track which ones were opened this session; both live only in memory under the
 * object's lock. The PIN is stored as a salted SHA-256 hash in private SharedPreferences, and the
 * default PIN is accepted until setPin succeeds. showPinDialog creates or verifies the PIN and
 * reports through callbacks, and showChangePinDialog chains a verification dialog into a creation
 * one.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale

object StarkAdultContent {
    /** PIN de fábrica. Substituído localmente assim que o utilizador o altera. */
    const val DEFAULT_PIN = "0000"

    /** Substrings (contra o nome normalizado) que marcam uma categoria como adulta. */
    private val ADULT_SUBSTRINGS = listOf(
        "adulto", "adult", "xxx", "porn", "hentai", "erotic", "erotico", "onlyfans", "18+", "+18"
    )

    /** Palavras isoladas adicionais que marcam adulto ("Sex", "Adulto - XXX"). */
    private val ADULT_WORDS = setOf("sex", "sexo")

    /**
     * Preference file and keys for the salt and hash. setPin writes both together, and verifyPin
     * treats either one being absent as no custom PIN.
     */
    private const val PREFS = "stark_parental_v1"
    private const val KEY_HASH = "pin_hash"
    private const val KEY_SALT = "pin_salt"
    /**
     * Shared by isValidPin and the input filter in pinEdit, so a typed PIN can never be longer
     * than validation accepts.
     */
    const val PIN_LENGTH = 4

    // Categorias desbloqueadas na sessão atual. Nunca persistidas: ao reabrir a app, voltam a estar bloqueadas.
    private val unlockedIds = hashSetOf<String>()
    // Categorias adultas conhecidas por secção. Não são persistidas.
    private val adultIdsBySection = hashMapOf<String, MutableSet<String>>()

    /**
     * Converts dp to pixels through AppUi, used here only for the PIN dialog padding.
     */
    private fun Context.dpToPx(value: Int): Int =
        with(AppUi) { dp(value) }

    /** Minúsculas, sem acentos, para comparar nomes de categorias de forma robusta. */
    fun normalizeName(name: String): String {
        // NFD splits an accented letter into its base letter plus combining marks, so removing
        // \p{Mn} drops the accents: "Eróticos" becomes "Eroticos" before lowercasing.
        val decomposed = Normalizer.normalize(name, Normalizer.Form.NFD)
        val noAccents = decomposed.replace("\\p{Mn}+".toRegex(), "")
        // Locale.ROOT keeps the lowercasing independent of the device language.
        return noAccents.lowercase(Locale.ROOT)
    }

    /** Decide, pelo nome, se uma categoria contém conteúdo destinado a adultos. */
    fun isAdultCategoryName(name: String): Boolean {
        val normalized = normalizeName(name)
        // The substring match catches compound names such as "Adulto - XXX", or "Filmes Eróticos",
        // whose normalized form contains "erotic".
        if (ADULT_SUBSTRINGS.any { normalized.contains(it) }) return true
        // Short words match only as whole tokens. "Sex Education" splits into ["sex", "education"]
        // and matches, while "Essex" yields only "essex" and does not. The + is kept in the
        // character class so tokens like "18+" stay intact.
        val words = normalized.split(Regex("[^a-z0-9+]+")).filter { it.isNotEmpty() }
        return words.any { it in ADULT_WORDS }
    }

    /** Categoria adulta que deve ficar protegida por PIN (nunca o agregador [ALL] nem Favoritos). */
    fun isAdultCategory(category: XCategory): Boolean {
        // These pseudo-category ids are excluded before the name check, so they never ask for a
        // PIN even if their label matches a keyword.
        if (category.id == "__all__" || category.id == "__favorites__" || category.id == "__none__") return false
        return isAdultCategoryName(category.name)
    }

    /** Regista localmente quais categorias de [section] são adultas. */
    @Synchronized
    fun noteCategories(section: String, categories: List<XCategory>) {
        // Ids only accumulate. A category missing from a later list stays marked until the process
        // ends, and adding the same id twice changes nothing.
        val ids = adultIdsBySection.getOrPut(section) { hashSetOf() }
        categories.forEach { if (isAdultCategory(it)) ids.add(it.id) }
    }

    /**
     * toSet() returns a copy, so the caller can iterate it outside the lock while noteCategories
     * keeps adding. An unknown section gives an empty set.
     */
    @Synchronized
    fun adultCategoryIds(section: String): Set<String> = adultIdsBySection[section].orEmpty().toSet()

    /**
     * Returns false for any section never passed to noteCategories.
     */
    @Synchronized
    fun isAdultCategoryId(section: String, categoryId: String): Boolean = adultIdsBySection[section]?.contains(categoryId) == true

    /**
     * Unlock state is keyed by category id alone. An id unlocked in one section therefore counts
     * as unlocked in every section.
     */
    @Synchronized
    fun isUnlocked(categoryId: String): Boolean = categoryId in unlockedIds

    @Synchronized
    fun unlock(categoryId: String) {
        unlockedIds.add(categoryId)
    }

    /** Bloqueia de novo todas as categorias. */
    @Synchronized
    fun lockAll() {
        // Clears only the session unlocks; the recorded adult ids stay.
        unlockedIds.clear()
    }

    /**
     * Requires exactly PIN_LENGTH characters, each a digit: "1234" passes, while "123" and "12a4"
     * fail.
     */
    fun isValidPin(pin: String): Boolean = pin.length == PIN_LENGTH && pin.all { it.isDigit() }

    /**
     * The salt is fed to the digest before the UTF-8 PIN bytes. setPin and verifyPin both depend
     * on this order for stored hashes to match.
     */
    private fun hashPin(pin: String, salt: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        return digest.digest(pin.toByteArray(Charsets.UTF_8))
    }

    fun hasPin(context: Context): Boolean = true  // PIN de fábrica sempre disponível

    fun setPin(context: Context, pin: String): Boolean {
        if (!isValidPin(pin)) return false
        return try {
            // A fresh 16-byte random salt on every save means the same PIN is stored as a
            // different hash each time.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val hash = hashPin(pin, salt)
            // commit() writes synchronously and returns whether it succeeded, which becomes the
            // result. Any exception also yields false, so the dialog shows its retry message.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                .commit()
        } catch (_: Exception) {
            false
        }
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        if (!isValidPin(pin)) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored salt or hash, the factory PIN is the only value accepted.
        val saltB64 = prefs.getString(KEY_SALT, null) ?: return pin == DEFAULT_PIN
        val hashB64 = prefs.getString(KEY_HASH, null) ?: return pin == DEFAULT_PIN
        return try {
            // Malformed Base64 throws here, and the catch below treats it as a wrong PIN.
            val salt = Base64.decode(saltB64, Base64.DEFAULT)
            val expected = Base64.decode(hashB64, Base64.DEFAULT)
            MessageDigest.isEqual(expected, hashPin(pin, salt))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Diálogo in-app para criar o PIN (primeira vez, ou [forceCreate]) ou verificá-lo.
     * Mantém-se aberto até acertar ou cancelar.
     */
    fun showPinDialog(
        activity: Activity,
        forceCreate: Boolean = false,
        onUnlocked: () -> Unit,
        onCancelled: () -> Unit,
    ) {
        // Since hasPin returns true, the dialog enters create mode only when forceCreate is set;
        // otherwise it verifies.
        val creating = forceCreate || !hasPin(activity)
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dpToPx(20), activity.dpToPx(8), activity.dpToPx(20), activity.dpToPx(4))
        }
        val message = AppUi.label(activity, "", 14f)
        message.setTextColor(0xFFFFBBAE.toInt())

        val firstPin = pinEdit(activity, "PIN (4 dígitos)")
        container.addView(firstPin, AppUi.lineParams(activity, 4))
        // The confirmation field exists only in create mode.
        val secondPin = if (creating) pinEdit(activity, "Confirmar PIN") else null
        if (secondPin != null) container.addView(secondPin, AppUi.lineParams(activity, 10))
        container.addView(message, AppUi.lineParams(activity, 8))

        // The positive button gets a null listener here, and its real listener is attached in
        // setOnShowListener, because getButton returns the button only after the dialog is shown.
        // This keeps the dialog open after a failed attempt.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (creating) "Criar PIN parental" else "Conteúdo adulto")
            .setMessage(if (creating) "Define um PIN de 4 dígitos para os conteúdos adultos." else "Introduz o PIN parental para ver esta categoria.")
            .setView(container)
            .setNegativeButton("Cancelar") { _, _ -> onCancelled() }
            .setOnCancelListener { onCancelled() }
            .setPositiveButton("Confirmar", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = firstPin.text.toString()
                if (creating) {
                    val confirm = secondPin?.text.toString()
                    // Checks run in order: format, then match with the confirmation, then the
                    // save. The first failure sets the message and leaves the dialog open.
                    when {
                        !isValidPin(pin) -> { message.text = "O PIN tem de ter 4 dígitos."; firstPin.requestFocus() }
                        pin != confirm -> { message.text = "Os PINs não coincidem."; secondPin?.requestFocus() }
                        !setPin(activity, pin) -> { message.text = "Não foi possível guardar o PIN. Tenta de novo." }
                        else -> { dialog.dismiss(); onUnlocked() }
                    }
                } else {
                    if (verifyPin(activity, pin)) {
                        dialog.dismiss(); onUnlocked()
                    } else {
                        message.text = "PIN incorreto."
                        // Clears the wrong entry so the next attempt starts empty.
                        firstPin.text.clear()
                        firstPin.requestFocus()
                    }
                }
            }
        }
        dialog.show()
        firstPin.requestFocus()
    }

    /** Altera o PIN, pedindo o atual primeiro quando já existe um. */
    fun showChangePinDialog(activity: Activity, onDone: (changed: Boolean) -> Unit) {
        if (!hasPin(activity)) {
            showPinDialog(activity, forceCreate = false, onUnlocked = { onDone(true) }, onCancelled = { onDone(false) })
            return
        }
        // The current PIN is verified first, and only its onUnlocked opens a second dialog in
        // create mode. Cancelling either dialog reports onDone(false).
        showPinDialog(
            activity,
            onUnlocked = {
                showPinDialog(activity, forceCreate = true, onUnlocked = { onDone(true) }, onCancelled = { onDone(false) })
            },
            onCancelled = { onDone(false) },
        )
    }

    private fun pinEdit(ctx: Context, hint: String): EditText {
        val pinField = AppUi.edit(ctx, hint)
        // Numeric keypad with masked digits; the length filter stops input past PIN_LENGTH
        // characters.
        pinField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        pinField.filters = arrayOf(InputFilter.LengthFilter(PIN_LENGTH))
        pinField.gravity = Gravity.CENTER
        return pinField
    }
}
