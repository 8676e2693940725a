/*
 * Stores per-account playback positions for VOD items as small JSON strings in private
 * SharedPreferences, and decides whether to offer resuming. save writes or removes the entry under
 * a key built from username, kind and id. load reads it back as Saved, treating a non-positive or
 * unreadable position as absent. isFinished and isResumable filter out items watched to 95
 * percent. playWithResume chains load, isResumable and the askToResume dialog before calling
 * launch with the chosen start position.
 */
package com.bravitro.xuiplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import org.json.JSONObject

/**
 * "Continuar de onde parou" local (sem backend): posição salva por
 * conta+tipo(movie|series)+id do VOD.
 *
 * Regras:
 * - Progresso <= 0 → nada a oferecer (remove a chave).
 * - >= 95% vista → considerada concluída (não volta).
 * - Gravação síncrona (commit()).
 * - Chave isolada por username (contas não compartilham).
 */
object StarkResumePosition {
    private const val PREFS = "stark_resume_v1"

    data class Saved(val positionMs: Long, val durationMs: Long)

    /**
     * For example, user u1, kind movie and id 42 give the key resume|u1|movie|42.
     */
    private fun key(username: String, kind: String, contentId: Int) =
        "resume|$username|$kind|$contentId"

    fun save(context: Context, username: String, kind: String, contentId: Int,
             positionMs: Long, durationMs: Long): Boolean {
        // Blank usernames, non-positive ids and unknown kinds return false without touching
        // storage.
        if (username.isBlank() || contentId <= 0) return false
        if (kind != "movie" && kind != "series") return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = key(username, kind, contentId)
        if (positionMs <= 0L) {
            // A zero or negative position deletes the entry, and the result of the synchronous
            // commit is returned to the caller.
            return prefs.edit().remove(k).commit()
        }
        val max = durationMs.coerceAtLeast(0L)
        // With a known duration the position is clamped to it, so 700000 ms into a 600000 ms item
        // stores 600000. With a duration of zero or less, the position is stored as is and dur is
        // stored as 0.
        val capped = if (max > 0L) positionMs.coerceIn(0L, max) else positionMs.coerceAtLeast(0L)
        return prefs.edit().putString(k, JSONObject()
            .put("pos", capped)
            .put("dur", max)
            .toString()).commit()
    }

    fun load(context: Context, username: String, kind: String, contentId: Int): Saved? {
        if (username.isBlank() || contentId <= 0) return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(key(username, kind, contentId), null) ?: return null
        return try {
            val json = JSONObject(raw)
            val pos = json.optLong("pos", 0L)
            val dur = json.optLong("dur", 0L)
            // A missing or non-positive pos means nothing to resume; dur may still be 0.
            if (pos > 0L) Saved(pos, dur) else null
        } catch (e: Exception) { null }
    }

    fun clear(context: Context, username: String, kind: String, contentId: Int): Boolean {
        if (username.isBlank() || contentId <= 0) return false
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(key(username, kind, contentId)).commit()
    }

    /** Já vista até o fim (>= 95%) — não retomar. */
    fun isFinished(saved: Saved): Boolean {
        // An unknown duration can never count as finished.
        if (saved.durationMs <= 0L) return false
        // Compares percentages without division: 570000 of 600000 gives 57000000 >= 57000000, so
        // the item counts as finished.
        if (saved.positionMs * 100L >= saved.durationMs * 95L) return true
        return false
    }

    /** Há posição relevante e não já vista até o fim. */
    fun isResumable(saved: Saved?): Boolean {
        if (saved == null) return false
        if (saved.positionMs <= 0L) return false
        return !isFinished(saved)
    }

    fun formatMmSs(ms: Long): String {
        val total = (ms / 1000L).coerceAtLeast(0L)
        // Minutes are not split into hours, so 3723000 ms prints as 62:03.
        return String.format("%d:%02d", total / 60L, total % 60L)
    }

    /** Dialog focável-TV: "Continuar de onde parou?" (18:42) */
    fun askToResume(
        activity: Activity,
        title: String,
        saved: Saved,
        onContinue: () -> Unit,
        onFromStart: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage("Continuar de onde parou? (${formatMmSs(saved.positionMs)})")
            .setPositiveButton("Continuar") { _, _ -> onContinue() }
            .setNegativeButton("Do início") { _, _ -> onFromStart() }
            .create()
        // Moves focus to the Continue button once the dialog shows, so the confirm key on a remote
        // resumes by default.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
        dialog.show()
    }

    /**
     * Ponto único de retomada: lê a posição salva e, se houver, oferece
     * "Continuar de xx:xx"/"Do início" antes de chamar [launch] com a
     * posição inicial escolhida (0 = início). Se não houver progresso
     * retomável, chama [launch] direto com 0.
     */
    fun playWithResume(
        activity: Activity,
        title: String,
        kind: String,
        contentId: Int,
        launch: (startMs: Long) -> Unit
    ) {
        val session = AppSession.get(activity)
        // A null session or username skips the lookup, so playback starts at 0.
        val saved = session?.username?.let { load(activity, it, kind, contentId) }
        if (!isResumable(saved)) {
            launch(0L)
            return
        }
        // isResumable returns true only for a non-null saved, so the non-null assertion below
        // cannot fail.
        askToResume(
            activity,
            title,
            saved!!,
            onContinue = { launch(saved.positionMs) },
            onFromStart = { launch(0L) }
        )
    }
}
