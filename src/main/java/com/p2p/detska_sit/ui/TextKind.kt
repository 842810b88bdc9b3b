package com.p2p.detska_sit.ui

/** Kind of a formatted text block. */
enum class TextKind { Paragraph, Heading2, Heading3, Quote, Code }
