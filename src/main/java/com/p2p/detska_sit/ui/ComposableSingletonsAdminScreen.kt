/*
 * Holds ready-made composable lambdas in top-level vals, and each one draws a single Material3
 * Text whose string is passed through tr, except where noted. The vals with a RowScope receiver
 * fit button content slots, and the vals without a receiver fit label slots such as those of text
 * fields. A top-level val is set up once, so each lambda is created a single time and shared by
 * every composition that uses it, not rebuilt on each recomposition. No state is kept here, and
 * the vals can be read in any order.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.p2p.detska_sit.i18n.tr

/**
 * Text-field labels and button contents used by [AdminScreen].
 */
internal val schoolNameLabel: @Composable () -> Unit = {
    Text(text = tr("Název školy"))
}

internal val placeLabel: @Composable () -> Unit = {
    Text(text = tr("Město"))
}

internal val addSchoolButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Přidat školu"))
}

/**
 * Labels for removing or cancelling actions are drawn in Rose600, which sets them apart from the
 * neutral labels in the same button rows. Keep that color when adding another such label so the
 * look stays the same.
 */
internal val deleteSchoolTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Smazat"), color = Rose600)
}

/**
 * addButton and addButton2 draw the same text in the default color. Each val holds its own lambda,
 * so editing one leaves the other as it was.
 */
internal val addButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Přidat"))
}

/**
 * Draws the same text in the same Rose600 color as deleteSchoolTextButton. A change of wording or
 * color has to be made in both vals for them to stay alike.
 */
internal val deleteTextButtonSecond: @Composable RowScope.() -> Unit = {
    Text(text = tr("Smazat"), color = Rose600)
}

internal val addButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Přidat"))
}

internal val newGroupLabel: @Composable () -> Unit = {
    Text(text = tr("Nová skupina (např. 3.A)"))
}

internal val addGroupButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Přidat skupinu"))
}

internal val linkButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Propojit"))
}

internal val parentLoginLabel: @Composable () -> Unit = {
    Text(text = tr("Přihlašovací jméno nebo e-mail rodiče"))
}

/**
 * Shares its tr text with no other val here, unlike the plain link buttons, which only carry the
 * verb.
 */
internal val linkParentFromOtherSchoolButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Propojit rodiče z jiné školy"))
}

/**
 * cancelButton, cancelTextButton and cancelTextButton2 draw the same Rose600 text, and each has to
 * be edited separately.
 */
internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Zrušit"), color = Rose600)
}

internal val searchSchoolLabel: @Composable () -> Unit = {
    Text(text = tr("Hledat školu podle názvu nebo obce"))
}

internal val schoolNameLabelInField: @Composable () -> Unit = {
    Text(text = tr("Název školy"))
}

internal val placeLabel2: @Composable () -> Unit = {
    Text(text = tr("Město"))
}

internal val addSchoolButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Přidat školu"))
}

/**
 * The three backToSchoolButton vals draw the same text with the same marker in front. They are
 * separate lambdas, so a change of wording has to be made in all three.
 */
internal val backToSchoolButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("‹ Zpět na školu"))
}

internal val backToSchoolButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("‹ Zpět na školu"))
}

internal val backToSchoolButton3: @Composable RowScope.() -> Unit = {
    Text(text = tr("‹ Zpět na školu"))
}

internal val allSchoolsButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("‹ Všechny školy"))
}

/**
 * Unlike deleteSchoolTextButton, whose text is only the verb, this label also names the school,
 * and it keeps the Rose600 color.
 */
internal val deleteSchoolButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Smazat školu"), color = Rose600)
}

internal val saveButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Uložit"))
}

internal val loginNameLabel: @Composable () -> Unit = {
    Text(text = tr("Přihlašovací jméno"))
}

internal val emailOptionalLabel: @Composable () -> Unit = {
    Text(text = tr("E-mail (nepovinný)"))
}

/**
 * The length hint is only part of the label text, and nothing in this code checks what is typed
 * into the field.
 */
internal val initialPasswordLabel: @Composable () -> Unit = {
    Text(text = tr("Počáteční heslo (8+ znaků)"))
}

internal val createAccountButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Vytvořit účet"))
}

internal val searchUsersLabel: @Composable () -> Unit = {
    Text(text = tr("Hledat jméno, přihlašovací jméno, e-mail"))
}

internal val editTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Upravit"))
}

internal val closeTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Zavřít"))
}

/**
 * loginNameLabel2, firstNameLabel2 and lastNameLabel2 pair with the other name labels by text only
 * and share no code with them.
 */
internal val loginNameLabel2: @Composable () -> Unit = {
    Text(text = tr("Přihlašovací jméno"))
}

internal val firstNameLabel2: @Composable () -> Unit = {
    Text(text = tr("Jméno"))
}

internal val lastNameLabel2: @Composable () -> Unit = {
    Text(text = tr("Příjmení"))
}

internal val phoneLabel: @Composable () -> Unit = {
    Text(text = tr("Telefon"))
}

internal val gradeLabel: @Composable () -> Unit = {
    Text(text = tr("Ročník"))
}

internal val birthDateLabel: @Composable () -> Unit = {
    Text(text = tr("Datum narození (12.5.2017)"))
}

internal val profileDescriptionLabel: @Composable () -> Unit = {
    Text(text = tr("Popis v profilu"))
}

internal val saveButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Uložit"))
}

internal val removePhotoButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Odebrat fotku"))
}

internal val newPasswordShortLabel: @Composable () -> Unit = {
    Text(text = tr("Nové heslo (8+ znaků)"))
}

internal val setButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Nastavit"))
}

/**
 * Keeps the default color, which pairs it with revokeAdminTextButton below.
 */
internal val grantAdminTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Udělat správcem"))
}

/**
 * Revoking admin rights is drawn in Rose600 like removal, while granting them keeps the default
 * color.
 */
internal val revokeAdminTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Zrušit správcovství"), color = Rose600)
}

internal val removeFromSchoolTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Odebrat ze školy"), color = Rose600)
}

internal val addTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Přidat"))
}

internal val removeTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Odebrat"), color = Rose600)
}

internal val addToGroupTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Přidat do skupiny"))
}

internal val cancelTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Zrušit"), color = Rose600)
}

/**
 * Same text as parentLoginLabel, kept as a separate lambda.
 */
internal val parentLoginLabel2: @Composable () -> Unit = {
    Text(text = tr("Přihlašovací jméno nebo e-mail rodiče"))
}

internal val linkTextButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Propojit"))
}

internal val cancelTextButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Zrušit"), color = Rose600)
}

internal val linkTextButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Propojit"))
}

internal val editTextButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Upravit"))
}

internal val removeTextButton2: @Composable RowScope.() -> Unit = {
    Text(text = tr("Odebrat"), color = Rose600)
}

internal val functionLabel: @Composable () -> Unit = {
    Text(text = tr("Funkce (např. Školní metodik prevence)"))
}

internal val firstNameLabel3: @Composable () -> Unit = {
    Text(text = tr("Jméno"))
}

internal val phoneLabel2: @Composable () -> Unit = {
    Text(text = tr("Telefon"))
}

/**
 * This is the only label here whose text skips tr, so it shows the literal string whatever tr
 * would return for other text.
 */
internal val emailLabel2: @Composable () -> Unit = {
    Text(text = "E-mail")
}

internal val whenAndWhereLabel: @Composable () -> Unit = {
    Text(text = tr("Kdy a kde (např. út a čt 13–15, kabinet 12)"))
}

/**
 * Unlike every other cancel label here, this one sets no Rose600 color, so it keeps the default
 * color of whatever button hosts it.
 */
internal val cancelOutlinedButton: @Composable RowScope.() -> Unit = {
    Text(text = tr("Zrušit"))
}
