package com.jallevio.assistant.domain

/** Overlay presentation states. */
enum class VisibilityMode { EXPANDED, COLLAPSED, HIDDEN }
