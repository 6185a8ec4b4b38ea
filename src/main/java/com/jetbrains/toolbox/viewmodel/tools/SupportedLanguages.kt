/*
 * Supplies the bold HTML headings, one per UI language, that open the languages-and-technologies
 * section of a tool's HTML description. AvailableToolViewState searches the description for them
 * in this order and parses the text after the first one found.
 */
@file:JvmName("AvailableToolViewStateKt")

package com.jetbrains.toolbox.viewmodel.tools

/**
 * An entry only matches when its text, including the <b> tags, is exactly as it appears in the
 * HTML.
 */
@Suppress("SpellCheckingInspection")
internal fun getSupportedLanguagesPrefixes(): List<String> {
    return listOf(
        "<b>Падтрымліваюцца наступныя мовы праграмавання і тэхналогіі</b>",
        "<b>Поддържани езици и технологии</b>",
        "<b>Podporované jazyky a technologie</b>",
        "<b>Unterstützte Sprachen und Technologien</b>",
        "<b>Supported languages and technologies</b>",
        "<b>Lenguajes y tecnologías compatibles</b>",
        "<b>Langages et technologies pris en charge</b>",
        "<b>Támogatott nyelvek és technológiák</b>",
        "<b>Linguaggi e tecnologie supportati</b>",
        "<b>サポート対象の言語とテクノロジー</b>",
        "<b>지원되는 언어 및 기술</b>",
        "<b>Ondersteunde talen en technologieën</b>",
        "<b>Obsługiwane języki i technologie</b>",
        "<b>Linguagens e tecnologias suportadas</b>",
        "<b>Поддерживаемые языки и технологии</b>",
        "<b>Мови і технології, що підтримуються</b>",
        "<b>支持的语言和技术</b>",
        "<b>支援的語言和技術</b>"
    )
}
