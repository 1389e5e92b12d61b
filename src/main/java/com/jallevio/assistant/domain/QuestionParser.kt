package com.jallevio.assistant.domain

class QuestionParser {
    fun parse(lines: List<OcrLine>): List<Question> = TODO()
    fun parseText(text: String): List<Question> = TODO()
}
