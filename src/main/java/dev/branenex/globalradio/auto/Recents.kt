package dev.branenex.globalradio.auto

import android.content.Context
import android.content.SharedPreferences

/** "Últimas tocadas" do Auto. Guarda até [MAX] pares `cc/id`, mais recente primeiro. */
class Recents(context: Context) {
    private val prefs = context.getSharedPreferences("recents", Context.MODE_PRIVATE)

    /** Lista os pares `(cc, id)` por ordem do mais recente para o mais antigo. */
    fun list(): List<Pair<String, String>> =
        (prefs.getString(KEY, "") ?: "").split('\n').filter { it.isNotBlank() }
            .mapNotNull { line ->
                val slash = line.indexOf('/')
                // Drops lines with no slash, or a slash first or last, so both parts are
                // non-empty; the split is at the first slash, so an id may contain slashes.
                if (slash <= 0 || slash == line.length - 1) null
                else line.substring(0, slash) to line.substring(slash + 1)
            }

    /** Adiciona [cc]/[id] no topo da lista, sem duplicados e mantendo [MAX] itens. */
    fun add(cc: String, id: String) {
        if (cc.isEmpty() || id.isEmpty()) return
        val key = "$cc/$id"
        // Re-adding an entry moves it to the top, so [a/1, b/2] plus b/2 gives [b/2, a/1].
        val next = (listOf(key) + list().map { "${it.first}/${it.second}" }.filter { it != key })
            .take(MAX).joinToString("\n")
        prefs.edit().putString(KEY, next).apply()
    }

    private companion object {
        const val KEY = "played"
        const val MAX = 20
    }
}
