package com.p2p.detska_sit.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The interface languages: Czech is the source language, the others have a dictionary. */
enum class AppLocale(val code: String, val label: String, internal val dict: (() -> Map<String, String>)?) {
    Cs("cs", "Čeština", null),
    Da("da", "Dansk", ::dictDa),
    De("de", "Deutsch", ::dictDe),
    En("en", "English", ::dictEn),
    Es("es", "Español", ::dictEs),
    Et("et", "Eesti", ::dictEt),
    Fi("fi", "Suomi", ::dictFi),
    Fr("fr", "Français", ::dictFr),
    Ga("ga", "Gaeilge", ::dictGa),
    Hr("hr", "Hrvatski", ::dictHr),
    Hu("hu", "Magyar", ::dictHu),
    It("it", "Italiano", ::dictIt),
    Lt("lt", "Lietuvių", ::dictLt),
    Lv("lv", "Latviešu", ::dictLv),
    Mt("mt", "Malti", ::dictMt),
    Nb("nb", "Norsk bokmål", ::dictNb),
    Nl("nl", "Nederlands", ::dictNl),
    Pl("pl", "Polski", ::dictPl),
    Pt("pt", "Português", ::dictPt),
    Ro("ro", "Română", ::dictRo),
    Sk("sk", "Slovenčina", ::dictSk),
    Sl("sl", "Slovenščina", ::dictSl),
    Sv("sv", "Svenska", ::dictSv);

    companion object {
        fun of(code: String?): AppLocale? = entries.firstOrNull { it.code == code?.lowercase()?.substringBefore('-') }
    }
}

/** The chosen interface language; Compose reads it as state, so a new choice recomposes the texts. */
object I18n {
    private var current by mutableStateOf(AppLocale.Cs)
    private var dict: Map<String, String> = emptyMap()

    /** The code of the chosen language, sent as Accept-Language. */
    val locale: String get() = current.code

    /** The preferred language if it is known, else the system language, else Czech. */
    fun select(preferred: String?, systemLanguage: String) {
        val locale = AppLocale.of(preferred) ?: AppLocale.of(systemLanguage) ?: AppLocale.Cs
        dict = locale.dict?.invoke() ?: emptyMap()
        current = locale
    }

    internal fun lookup(key: String): String = if (current.dict == null) key else dict[key] ?: key
}

/** The text of [key] in the chosen language (the key itself where it has no translation), {1}..{4} filled from [args]. */
fun tr(key: String, vararg args: Any?): String {
    var text = I18n.lookup(key)
    args.forEachIndexed { i, arg -> text = text.replace("{${i + 1}}", arg.toString()) }
    return text
}

/** A dictionary written as key, translation, key, translation, … */
fun pairs(vararg texts: String): Map<String, String> = texts.toList().chunked(2).associate { it[0] to it[1] }
