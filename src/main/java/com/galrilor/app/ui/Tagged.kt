package com.galrilor.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange

/** Text together with the ranges of its tagged spans. */
internal class Tagged(val text: AnnotatedString, val tags: List<TextRange>)
